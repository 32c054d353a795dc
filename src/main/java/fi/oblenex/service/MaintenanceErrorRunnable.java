/*
 * Reports a failed maintenance run: run takes the exception's error code and passes it, with the
 * runnable's resource, to that runnable's callback onError.
 */
package fi.oblenex.service;

class MaintenanceErrorRunnable implements Runnable {
    final MaintenanceRunnable runnable;
    final OblenexException exception;

    /* package */ MaintenanceErrorRunnable(MaintenanceRunnable runnable, OblenexException exception) {
        this.runnable = runnable;
        this.exception = exception;
    }

    @Override
    public void run() {
        int errorCode = exception.getErrorCode();
        // Error code -2 is reported to the callback as -10
        if (errorCode == -2) errorCode = -10;

        runnable.callback.onError(runnable.resource, errorCode);
    }
}
