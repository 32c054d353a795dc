// Stand-in for the payment SDK's older result form (the SDK is not in the tree).
package eu.quamera.pia.data.model;

import java.io.Serializable;

import eu.quamera.pia.data.exception.PiaError;

public class PiaResult implements Serializable {
    public final boolean success;
    public final PiaError error;

    public PiaResult(boolean success) {
        this(success, null);
    }

    public PiaResult(boolean success, PiaError error) {
        this.success = success;
        this.error = error;
    }

    @Override
    public String toString() {
        return success ? "PiaResult(success)" : "PiaResult(failure, " + error + ")";
    }
}
