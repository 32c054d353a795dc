/*
 * Android host card-emulation service that admits an NFC exchange only when the user is logged in,
 * the device is not locked, no refresh is running and no BLE connection is underway, then relays
 * command APDUs to an ApduHandler. processCommandApdu returns null at once and posts the work to
 * the NFC handler thread; the response goes out on the main handler through sendResponseApdu.
 * After each response to an unfinished session, a 3-second timeout is armed; the next command
 * cancels it, and if it fires it aborts the session. Disconnects and permission errors are
 * forwarded to the DeviceApi on a separate error thread.
 */
package fi.oblenex.service.resource.communication;

import app.logic.OblenexLogic;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import fi.oblenex.service.OblenexException;
import fi.oblenex.service.OblenexService;
import fi.oblenex.service.common.Util;

import apdu.ApduHandler;

import ble.BleService;

import protocol.DeviceApi;

import resource.ResourceConnectorImpl;
import resource.ResourceConnectorProvider;

public class NFCService extends HostApduService {

    private ApduHandler apduHandler = null;
    private Handler nfcHandler = null;
    private Handler errorHandler = null;
    private Handler mainHandler = null;
    private DeviceApi listener = null;
    /**
     * Static, so it is shared by all instances; true from the first admitted command until
     * deactivation, a refusal or a timeout, and it decides whether allowed is re-evaluated.
     */
    private static boolean active;
    /**
     * Set and cleared on the main handler and on the NFC handler.
     */
    private Runnable timeoutTask = null;

    /**
     * Result of the last isNfcAllowed check; it also decides whether a deactivation is forwarded
     * to the handler.
     */
    private boolean allowed = true;

    /**
     * Checks run in order and stop at the first refusal, each logging its reason.
     */
    private boolean isNfcAllowed() {

        if (!OblenexLogic.isLoggedIn()) {
            Util.log(NFCService.class.getSimpleName(), "User not logged in, ignoring NFC connection!");
            return false;
        }

        if (Util.isKeyguardRestricted()) {
            Util.log(NFCService.class.getSimpleName(), "Device locked, ignoring NFC connection!");
            return false;
        }

        if (OblenexLogic.getRefreshing()) {
            Util.log(NFCService.class.getSimpleName(), "NFC paused, ignoring NFC connection!");
            return false;
        }

        if (BleService.isConnecting()) {
            Util.log(NFCService.class.getSimpleName(), "BLE connection active, ignoring NFC connection!");
            return false;
        }

        return true;
    }

    public static boolean isActive() {
        return active;
    }

    @Override
    public void onCreate() {
        logMessage("onCreate");
        try {
            OblenexService.getInstance(getApplicationContext(), null);
        } catch (OblenexException e) {
            Util.log(NFCService.class.getSimpleName(), e.getMessage(), e);
        }
        this.listener = ((ResourceConnectorImpl)ResourceConnectorProvider.getInstance()).getProtocol();
        // One ApduHandler without a resource serves every exchange of this service instance, so
        // per-session state is reset by SELECT rather than by a new handler.
        this.apduHandler = new ApduHandler();
        this.apduHandler.setMtu(240);
        this.nfcHandler = Util.getHandler("NFCHandler");
        this.errorHandler = Util.getHandler("NFCErrorHandler");
        this.mainHandler = Util.getHandler("MAIN");
        // Evaluated here and again at the start of each exchange in processCommandApdu, so later
        // changes to login, lock or refresh state are seen by the next exchange.
        this.allowed = isNfcAllowed();
    }

    @Override
    public void onDeactivated(int reason) {

        String reasonString = "UNKNOWN (" + reason + ")";
        if (reason == DEACTIVATION_LINK_LOSS) reasonString = "LINK_LOSS";
        else if (reason == DEACTIVATION_DESELECTED) reasonString = "DESELECTED";
        active = false;
        logMessage("onDeactivated(" + reasonString + ")");

        // Deactivation of a refused exchange is not forwarded, so a session that never started
        // produces no disconnect report.
        if (this.allowed) {
            errorHandler.post(new Runnable() {
                @Override
                public void run() {
                    apduHandler.onResourceDisconnected();
                }
            });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logMessage("onStartCommand");
        int result = START_STICKY;
        // Without the NFC permission, -9 is reported and the service asks not to be restarted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.NFC) != PackageManager.PERMISSION_GRANTED) {
            Util.log(NFCService.class.getSimpleName(), "Application does not have NFC permission!");
            notifyError(listener, -9);
            result = START_NOT_STICKY;
        }
        return result;
    }

    @Override
    public byte[] processCommandApdu(final byte[] command, Bundle extras) {

        // allowed is re-checked only at the start of an exchange, so conditions that change
        // mid-exchange do not cut it off.
        if (!active) {
            this.allowed = isNfcAllowed();
        }

        if (!this.allowed) {
            notifyUnhandled();
            active = false;
            return null;
        }

        active = true;
        logMessage("CAPDU> " + Util.bytesToHex(command));

        // A new command cancels the pending timeout on the NFC handler it was posted to, before
        // the handler processes the APDU.
        if (timeoutTask != null) {
            nfcHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }

        nfcHandler.post(new Runnable() {
            @Override
            public void run() {
                final byte[] rapdu = apduHandler.processApdu(command);
                sendResponse(rapdu);
            }
        });
        // Returning null tells the platform the response will be sent later through
        // sendResponseApdu.
        return null;
    }

    private void sendResponse(final byte[] rapdu) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                logMessage("RAPDU> " + Util.bytesToHex(rapdu));
                sendResponseApdu(rapdu);
                // wait 3 seconds for the next command APDU before aborting
                if (!apduHandler.isReady()) {
                    timeoutTask = new Runnable() {
                        @Override
                        public void run() {
                            timeoutTask = null;
                            // Re-checked when the timer fires, since the session may have finished
                            // in the meantime.
                            if (!apduHandler.isReady()) {
                                active = false;
                                logMessage("timeout for waiting next CAPDU!");
                                apduHandler.abortSession();
                            }
                        }
                    };
                    nfcHandler.postDelayed(timeoutTask, 3000L);
                }
            }
        });
    }

    private void logMessage(String message) {
        Util.log("NFCService", message);
    }

    private void notifyError(final DeviceApi api, final int resultCode) {
        // Marks the handler's error as sent first, so the handler does not report a second code
        // for this session.
        apduHandler.setErrorSent(true);
        errorHandler.post(new Runnable() {
            @Override
            public void run() {
                api.setResourceStatus(resultCode, null);
            }
        });
    }
}
