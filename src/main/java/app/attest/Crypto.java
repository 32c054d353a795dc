package app.attest;

import java.security.cert.Certificate;

/**
 * Contract for the device key store. init() must complete before configure(), sign() or
 * getCertificate() can work.
 */
public interface Crypto {
    /**
     * Initialize Crypto system, generate key pair if necessary
     */
    void init(CryptoCallback callback) throws CryptoException;

    /**
     * Store a symmetric key wrapped with the user certificate
     * @param data Wrapped key data
     */
    void configure(byte[] data) throws CryptoException;

    /**
     * Check if there is a stored symmetric key
     * @return True if symmetric key is available, otherwise false
     */
    boolean hasKey();

    /**
     * Digitally sign data based on the symmetric key
     * @param data Data to be signed
     * @return Digital signature based on the symmetric key
     */
    byte[] sign(byte[] data) throws CryptoException;

    /**
     * Get the X509 certificate of the user key pair
     * @return X509 certificate
     */
    Certificate getCertificate() throws CryptoException;

    /**
     * Get the stored device attestation
     * @return Device attestation, or null if none is stored
     */
    String getAttestation() throws CryptoException;

    /**
     * Reset the keys and involved stored data
     */
    void reset() throws CryptoException;

    /**
     * Receives the device attestation, which may be null when none is available.
     */
    interface CryptoCallback {
        void onResult(String attestation);
    }
}
