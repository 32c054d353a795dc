/*
 * Checked exception for crypto failures, with a message and an optional cause.
 */
package app.attest;

public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

}
