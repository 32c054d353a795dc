package apdu;

public class ApduException extends Exception {

    public ApduException(String message) {
        super(message);
    }
}
