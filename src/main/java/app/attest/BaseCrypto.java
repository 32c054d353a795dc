/*
 * Manages an RSA key pair kept in AndroidKeyStore under the alias "oblenex.user_cert", together
 * with an attestation string derived from its certificate. init creates the pair on first use.
 * Below API 23 it uses a KeyPairGeneratorSpec, and from API 23 on a KeyGenParameterSpec. It then
 * posts work to the "CryptoHandler" handler, which hashes the certificate, passes the digest to
 * DeviceAttestation and stores the answer in SettingsStore under "attestation". decrypt and
 * unwrapKey both need the private key of that pair, so init must have produced it first. reset
 * removes every keystore entry and both stored settings, so the next init generates a fresh pair.
 */
package app.attest;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.prefs.SettingsStore;

import fi.oblenex.service.common.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * Keeps one RSA key pair under the alias "oblenex.user_cert" in AndroidKeyStore. Its private key
 * decrypts and unwraps data sent to this device. Subclasses supply configure, hasKey and sign.
 */
public abstract class BaseCrypto implements Crypto {
    /**
     * Context kept from the constructor; init uses it to build the pre-API-23 generator spec, and
     * attestDevice passes it to DeviceAttestation.
     */
    private Context context = null;

    /**
     * Handle to the AndroidKeyStore provider. The constructor only logs a failed getInstance, so
     * in that case this stays null. getKeyStore reloads it on every use.
     */
    private KeyStore keyStore = null;

    /**
     * A KeyStoreException is logged rather than thrown, so a missing provider does not stop
     * construction; it surfaces later when the keystore is used.
     */
    public BaseCrypto(Context context) {
        try {
            this.context = context;
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException ex) {
            Util.log("BaseCrypto", ex.getMessage(), ex);
        }
    }

    /**
     * Hashes the DER encoding of the user certificate with SHA-256 and passes the 32-byte digest
     * to DeviceAttestation as the nonce. The answer is saved before the caller's callback runs.
     */
    private void attestDevice(final Crypto.CryptoCallback callback) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        final X509Certificate userCert = (X509Certificate)getKeyStore().getCertificate("oblenex.user_cert");
        final MessageDigest msgDigest = MessageDigest.getInstance("SHA256");
        msgDigest.reset();
        msgDigest.update(userCert.getEncoded());
        byte[] digest = msgDigest.digest();

        DeviceAttestation.performAttestation(getContext(), digest, new DeviceAttestation.AttestationCallback() {
            @Override
            public void onResult(String response) {
                // Saved first so that code reacting to the callback can already read the same
                // value through getAttestation, and later init calls replay it.
                SettingsStore.getInstance().setProperty("attestation", response);
                callback.onResult(response);
            }
        });
    }

    /**
     * Initialize Crypto system, generate key pair if necessary
     */
    @Override
    public final synchronized void init(final Crypto.CryptoCallback callback) throws CryptoException {
        try {
            // Generation happens only when the alias is absent. Otherwise the callback receives
            // the previously stored attestation, which is null if none was ever saved.
            if (!hasUserCert()) {
                Util.log("BaseCrypto", "Generating key pair...");
                // The certificate validity window runs from now to ten calendar years later,
                // computed by adding to the same Calendar.
                Calendar cal = Calendar.getInstance();
                Date dateNow = cal.getTime();
                cal.add(Calendar.YEAR, 10);
                Date dateExpire = cal.getTime();

                int version = Build.VERSION.SDK_INT;
                // Below API 23 (M), KeyPairGeneratorSpec is the only spec API available for
                // AndroidKeyStore key pairs.
                if (version < Build.VERSION_CODES.M) {
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(getContext())
                            .setAlias("oblenex.user_cert")
                            .setKeyType("RSA")
                            .setKeySize(2048)
                            .setSubject(new X500Principal("CN=Example Client"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(dateNow)
                            .setEndDate(dateExpire)
                            .setEncryptionRequired()
                            .build();

                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    generator.initialize(spec);
                    generator.generateKeyPair();
                } else if (version == Build.VERSION_CODES.M) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    generator.initialize(new KeyGenParameterSpec.Builder(
                            "oblenex.user_cert", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setCertificateSerialNumber(BigInteger.ONE)
                            .setKeySize(2048)
                            .setCertificateNotBefore(dateNow)
                            .setCertificateNotAfter(dateExpire)
                            .setCertificateSerialNumber(BigInteger.ONE)
                            .setCertificateSubject(new X500Principal("CN=Example Client"))
                            .setRandomizedEncryptionRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                            .build());
                    generator.generateKeyPair();
                } else if (version >= Build.VERSION_CODES.N) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    generator.initialize(new KeyGenParameterSpec.Builder(
                            "oblenex.user_cert", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setCertificateSerialNumber(BigInteger.ONE)
                            .setKeySize(2048)
                            .setCertificateNotBefore(dateNow)
                            .setCertificateNotAfter(dateExpire)
                            .setCertificateSerialNumber(BigInteger.ONE)
                            .setCertificateSubject(new X500Principal("CN=Example Client"))
                            .setRandomizedEncryptionRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                            .build());
                    generator.generateKeyPair();
                }
                // Attestation runs on the "CryptoHandler" handler instead of inside the
                // synchronized init, so init returns as soon as the key exists. A failure there
                // reaches the callback as null instead of as an exception from init.
                Util.getHandler("CryptoHandler").post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Util.log("BaseCrypto", "Generating device attestation...");
                            attestDevice(callback);
                        } catch (Exception ex) {
                            Util.log("BaseCrypto", ex.getMessage(), ex);
                            // No attestation available, report null instead of crashing
                            callback.onResult(null);
                        }
                    }
                });
            } else {
                // The stored value is also delivered through the handler, so the callback is
                // asynchronous in both branches.
                Util.getHandler("CryptoHandler").post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(SettingsStore.getInstance().getProperty("attestation"));
                    }
                });
            }

        } catch (Exception ex) {
            // Any generation failure, including a missing keystore provider, is logged and
            // rethrown as CryptoException with the cause's message.
            Util.log("BaseCrypto", ex.getMessage(), ex);
            throw new CryptoException("Keypair generation failed: " + ex.getMessage());
        }
    }

    /**
     * Decrypts with the private key of the user pair using RSA/ECB/PKCS1Padding. With the 2048-bit
     * key, the input is one 256-byte block. getKey is called with a null password.
     */
    protected synchronized byte[] decrypt(byte[] encrypted)
            throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException,
            NoSuchPaddingException, CertificateException
    {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, getKeyStore().getKey("oblenex.user_cert", null));
        return cipher.doFinal(encrypted);
    }

    /**
     * Deletes every alias in the keystore, not only the ones this code creates, and then clears
     * the attestation and the pre-API-23 stored key. If a deletion throws, the settings are left
     * as they were and a CryptoException carries the message.
     */
    @Override
    public void reset() throws CryptoException {
        try {
            KeyStore keyStore = getKeyStore();
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Util.log("BaseCrypto", "Deleting '" + alias + "'");
                keyStore.deleteEntry(alias);
            }
            SettingsStore.getInstance().setProperty("attestation", null);
            SettingsStore.getInstance().setProperty("oblenex.user_key", null);
        } catch (Exception ex) {
            Util.log("BaseCrypto", ex.getMessage(), ex);
            throw new CryptoException(ex.getMessage());
        }
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Calls load(null) on every access, so the returned KeyStore reflects entries added or removed
     * since the previous call.
     */
    protected KeyStore getKeyStore() throws CertificateException, NoSuchAlgorithmException, IOException {
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Presence of the alias is the only test init uses to decide whether to generate a new pair.
     */
    protected boolean hasUserCert() throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
        if (getKeyStore().containsAlias("oblenex.user_cert")) {
            return true;
        }
        return false;
    }

    @Override
    public synchronized Certificate getCertificate() throws CryptoException {
        try {
            return getKeyStore().getCertificate("oblenex.user_cert");
        } catch (Exception ex) {
            throw new CryptoException("Certificate not available, call Crypto.init() first", ex);
        }
    }

    @Override
    public synchronized String getAttestation() throws CryptoException {
        return SettingsStore.getInstance().getProperty("attestation");
    }

    /**
     * Unwraps an RSA-encrypted secret as an HmacSHA1 key using the private key. It then throws
     * InvalidKeyException("Bad key") when every byte is 0x00 or every byte is 0xFF. For example, a
     * 20-byte result of all 0xFF is rejected, while the same bytes with one different value pass.
     */
    protected SecretKey unwrapKey(byte[] encryptedKey)
            throws NoSuchPaddingException, NoSuchAlgorithmException, CertificateException, IOException,
            InvalidKeyException, UnrecoverableKeyException, KeyStoreException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.UNWRAP_MODE, getKeyStore().getKey("oblenex.user_cert", null));
        SecretKey unwrappedKey = (SecretKey)cipher.unwrap(encryptedKey, "HmacSHA1", Cipher.SECRET_KEY);
        if (Util.isAllZero(unwrappedKey.getEncoded()) || Util.isAllBytesEqual((byte)0xFF, unwrappedKey.getEncoded())) {
            throw new InvalidKeyException("Bad key");
        }
        return unwrappedKey;
    }
}
