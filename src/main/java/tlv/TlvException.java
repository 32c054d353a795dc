package tlv;

public class TlvException extends Exception {

    public TlvException(String message) {
        super(message);
    }
}
