/*
 * Answers an attestation request by logging it and then handing the callback a null result.
 */
package app.attest;

import android.content.Context;

import fi.oblenex.service.common.Util;

public class DeviceAttestation {
    public static interface AttestationCallback {
        void onResult(String attestation);
    }

    public static final synchronized void performAttestation(final Context context, byte[] nonce, final AttestationCallback callback) {
        Util.log("DeviceAttestation", "performAttestation");
        Util.log("DeviceAttestation", "WARNING: Google Play Integrity check skipped for now!");

        // The result is posted to the main handler 100 ms later, so the callback always runs
        // asynchronously on the main thread.
        Util.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onResult(null);
            }
        }, 100);
    }
}
