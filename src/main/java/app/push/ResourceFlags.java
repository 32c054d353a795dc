/*
 * Holds three boolean flags that are fixed once built through the nested builder.
 */
package app.push;

public final class ResourceFlags {
    private boolean flagA;
    private boolean flagB;
    private boolean flagC;

    /**
     * Private, so instances come only from ResourceFlagsBuilder.
     */
    private ResourceFlags(boolean flagA, boolean flagB, boolean flagC) {
        this.flagA = flagA;
        this.flagB = flagB;
        this.flagC = flagC;
    }

    public boolean getFlagC() {
        return flagC;
    }

    public boolean getFlagB() {
        return flagB;
    }

    public boolean getFlagA() {
        return flagA;
    }

    /**
     * Builder for ResourceFlags
     */
    public static final class ResourceFlagsBuilder {

        private boolean flagA = false;
        private boolean flagB = false;
        private boolean flagC = false;

        /**
         * Builds a ResourceFlags instance.
         * @return ResourceFlags
         */
        public ResourceFlags build() {
            return new ResourceFlags(flagA, flagB, flagC);
        }

        /**
         * The builder's only setter, so a built instance has either all three flags false (plain
         * build) or all three true.
         */
        public ResourceFlagsBuilder setAll() {
          this.flagA = true;
          this.flagB = true;
          this.flagC = true;
          return this;
        }
    }
}
