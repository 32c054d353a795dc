package app.logic;

/**
 * Failure of a server call or of parsing its reply. The result holds the RESULT_* code or the
 * message the call ended with.
 */
public class JsonFailureException extends Exception {

    private String result;

    public JsonFailureException(String message) {
        super(message);
    }

    public JsonFailureException(Throwable cause) {
        super(cause);
    }

    public JsonFailureException withResult(String result) {
        this.result = result;
        return this;
    }

    public String getResult() {
        return result;
    }
}
