package fi.oblenex.service;

/**
 * Error thrown by the service API. The error code is one of the codes passed to the callbacks'
 * onError, or -1 when the error has none.
 */
public class OblenexException extends Exception {

    private int errorCode = -1;

    public OblenexException(String message) {
        super(message);
    }

    public OblenexException(String message, Throwable cause) {
        super(message, cause);
    }

    public OblenexException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
