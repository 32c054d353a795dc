/*
 * Holds nine key byte arrays, a secure flag, an enabled flag and two callbacks, created only
 * through the nested builder because the constructor is private. The builder collects values
 * through chainable setters, each starting as null or false, and build passes them all to the
 * constructor in one call. Instances expose getters and has-checks but no setters, so a built
 * config does not change its references.
 */
package app.push;

public final class ResourceConfig {

  private byte[] keyA;
  private byte[] keyB;
  private byte[] keyC;
  private byte[] keyD;
  private byte[] keyE;
  private byte[] keyF;
  private byte[] keyG;
  private byte[] keyH;
  private byte[] keyI;
  private boolean secure;
  private boolean enabled;
  private DataListener listenerB;
  private ResultListener listenerA;

  /**
   * Arrays and listeners are stored by reference, not copied, so later changes to a caller's array
   * show through the getters.
   */
  private ResourceConfig(boolean secure, byte[] keyA, byte[] keyB, byte[] keyC, byte[] keyD,
                        byte[] keyE, byte[] keyF, byte[] keyG, byte[] keyH, byte[] keyI,
                        boolean enabled, ResultListener listenerA, DataListener listenerB) {
    this.secure = secure;
    this.keyA = keyA;
    this.keyB = keyB;
    this.keyC = keyC;
    this.keyD = keyD;
    this.keyE = keyE;
    this.keyF = keyF;
    this.keyG = keyG;
    this.keyH = keyH;
    this.keyI = keyI;
    this.enabled = enabled;
    this.listenerA = listenerA;
    this.listenerB = listenerB;
  }

  public byte[] getKeyG() {
    return keyG;
  }

  public byte[] getKeyD() {
    return keyD;
  }

  public byte[] getKeyC() {
    return keyC;
  }

  public byte[] getKeyA() {
    return keyA;
  }

  public byte[] getKeyI() {
    return keyI;
  }

  public DataListener getListenerB() {
    return listenerB;
  }

  public ResultListener getListenerA() {
    return listenerA;
  }

  public byte[] getKeyH() {
    return keyH;
  }

  public byte[] getKeyE() {
    return keyE;
  }

  public byte[] getKeyB() {
    return keyB;
  }

  /**
   * Presence means non-null only; an empty array counts as present, and the same holds for every
   * hasKey check below.
   */
  public boolean hasKeyG() {
    return keyG != null;
  }

  public boolean hasKeyD() {
    return keyD != null;
  }

  public boolean hasKeyC() {
    return keyC != null;
  }

  public boolean hasKeyA() {
    return keyA != null;
  }

  public boolean hasKeyI() {
    return keyI != null;
  }

  public boolean hasKeyH() {
    return keyH != null;
  }

  public boolean hasKeyE() {
    return keyE != null;
  }

  public boolean hasKeyB() {
    return keyB != null;
  }

  public boolean isSecure() {
    return secure;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public interface DataListener {

    void onData(byte[] data);
  }

  public interface ResultListener {

    void onResult(byte[] result);
  }

  /**
   * Builder for ResourceConfig
   */
  public static final class ResourceConfigBuilder {

    /**
     * Every field defaults to null or false, so an unset key makes its hasKey check false and an
     * unset listener's getter return null.
     */
    private byte[] keyA = null;
    private byte[] keyB = null;
    private byte[] keyC = null;
    private byte[] keyD = null;
    private byte[] keyE = null;
    private byte[] keyF = null;
    private byte[] keyG = null;
    private byte[] keyH = null;
    private byte[] keyI = null;
    private boolean secure = false;
    private boolean enabled = false;
    private DataListener listenerB = null;
    private ResultListener listenerA = null;

    public ResourceConfigBuilder setKeyG(byte[] keyG) {
      this.keyG = keyG;
      return this;
    }

    /**
     * Takes no argument and only sets true, so once called the builder cannot turn secure off
     * again.
     */
    public ResourceConfigBuilder setSecure() {
      this.secure = true;
      return this;
    }

    public ResourceConfigBuilder setKeyC(byte[] keyC) {
      this.keyC = keyC;
      return this;
    }

    public ResourceConfigBuilder setKeyA(byte[] keyA) {
      this.keyA = keyA;
      return this;
    }

    public ResourceConfigBuilder setKeyH(byte[] keyH) {
      this.keyH = keyH;
      return this;
    }

    public ResourceConfigBuilder setKeyE(byte[] keyE) {
      this.keyE = keyE;
      return this;
    }

    public ResourceConfigBuilder setKeyB(byte[] keyB) {
      this.keyB = keyB;
      return this;
    }

    public ResourceConfigBuilder setKeyD(byte[] keyD) {
      this.keyD = keyD;
      return this;
    }

    /**
     * Unlike setSecure, this takes a value, so enabled can be set either way.
     */
    public ResourceConfigBuilder setEnabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    public ResourceConfigBuilder setKeyF(byte[] keyF) {
      this.keyF = keyF;
      return this;
    }

    public ResourceConfigBuilder setListenerA(ResultListener listenerA) {
      this.listenerA = listenerA;
      return this;
    }

    public ResourceConfigBuilder setListenerB(DataListener listenerB) {
      this.listenerB = listenerB;
      return this;
    }

    /**
     * Builds a ResourceConfig instance.
     * @return ResourceConfig
     */
    public ResourceConfig build() {
      // Arguments are matched by position and all nine keys are byte[], so a reordering here would
      // swap keys without a compile error; listenerA must come before listenerB to match the
      // constructor.
      return new ResourceConfig(secure, keyA, keyB, keyC, keyD, keyE, keyF, keyG, keyH, keyI,
              enabled, listenerA, listenerB);
    }
  }
}
