// Stand-in for the payment SDK's error (the SDK is not in the tree).
package eu.quamera.pia.data.exception;

import java.io.Serializable;

public class PiaError implements Serializable {
    public final PiaErrorCode code;
    public final String message;

    public PiaError(PiaErrorCode code) {
        this(code, null);
    }

    public PiaError(PiaErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return message == null ? code.name() : code + ": " + message;
    }
}
