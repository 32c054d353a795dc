package app.attest;

import android.content.Context;

import fi.oblenex.service.common.Util;

/**
 * Holds one shared Crypto instance, created on the first getInstance() call.
 */
public class CryptoManager {
    private static Crypto instance = null;

    /**
     * Factory to get an instance of the Crypto class.
     */
    public static synchronized Crypto getInstance() throws CryptoException {
        if (instance == null) {
            // Built with the context passed to initialize(), so initialize() must run first. Later
            // initialize() calls do not change an instance that already exists.
            instance = new HmacSha1Crypto(Util.getContext());
        }
        return instance;
    }

    /**
     * Initialize the class with an application context
     */
    public static synchronized void initialize(Context context) {
        // The application context outlives any Activity, so the shared instance holds no Activity
        // reference.
        Util.setContext(context.getApplicationContext());
    }
}
