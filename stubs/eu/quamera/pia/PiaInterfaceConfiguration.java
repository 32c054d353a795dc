// Stand-in for the payment SDK's interface settings (the SDK is not in the tree).
package eu.quamera.pia;

import java.util.Locale;

public final class PiaInterfaceConfiguration {

    private static final PiaInterfaceConfiguration instance = new PiaInterfaceConfiguration();

    /** No card scanning with the camera. */
    public boolean disableCardIO;
    /** The payer is not offered to store the card. */
    public boolean disableSaveCardOption;
    /** Language of the SDK's screens; null keeps the device's. */
    public Locale piaLanguage;

    public static PiaInterfaceConfiguration getInstance() {
        return instance;
    }

    public Locale getPiaLanguage() {
        return piaLanguage;
    }
}
