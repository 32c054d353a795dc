/*
 * Carries a failed BLE maintenance connection back to its caller: BleMaintenanceRunnable posts one
 * to the callback handler on OblenexException.
 */
package fi.oblenex.service;

class BleMaintenanceErrorRunnable implements Runnable {
    final BleMaintenanceRunnable runnable;
    final OblenexException exception;

    /* package */ BleMaintenanceErrorRunnable(BleMaintenanceRunnable runnable, OblenexException exception) {
        this.runnable = runnable;
        this.exception = exception;
    }

    @Override
    public void run() {
        int errorCode = exception.getErrorCode();
        // Error code -2 is reported to the callback as -10
        if (errorCode == -2) errorCode = -10;

        // Callback and resource are read from the failed runnable, not stored here.
        runnable.callback.onError(runnable.resource, errorCode);
    }
}
