/*
 * Parses lowercase feature names into the three constants; an unmatched string returns null, while
 * a null string throws NullPointerException from the String switch.
 */
package fi.weldevel.aaltospace.models;

public enum FacilityFeature {
    SCREEN,
    SPEAKERS,
    BOARD;


    public static FacilityFeature fromString(String string) {

        switch (string) {
            case "screen":
                return SCREEN;
            case "speakers":
                return SPEAKERS;
            case "board":
                return BOARD;
        }

        return null;
    }

}
