/*
 * Implements the symmetric part of Crypto. configure receives an HmacSHA1 key wrapped with
 * BaseCrypto's RSA key, stores it and test-signs once, and sign computes HMAC-SHA1 with that key.
 * Below API 23, the wrapped bytes are kept as Base64 in SettingsStore under "oblenex.user_key" and
 * unwrapped again on each sign. From API 23 on, the unwrapped key is imported into AndroidKeyStore
 * under the same alias. hasKey checks whichever of the two places the running SDK uses.
 */
package app.attest;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import app.prefs.SettingsStore;

import fi.oblenex.service.common.Util;

import java.security.KeyStore;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public class HmacSha1Crypto extends BaseCrypto {
    public HmacSha1Crypto(Context context) throws CryptoException {
        super(context);
    }

    @Override
    public synchronized boolean hasKey() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return (SettingsStore.getInstance().getProperty("oblenex.user_key") != null);
            } else {
                return getKeyStore().containsAlias("oblenex.user_key");
            }
        } catch (Exception ex) {
            Util.log("HmacSHA1Crypto", ex.getMessage(), ex);
            return false;
        }
    }

    @Override
    public void configure(byte[] data) throws CryptoException {
        try {
            Util.log("HmacSHA1Crypto", "Configuring Crypto for HmacSHA1...");
            // Unwrap the received key with our RSA key, rejecting all-zero or all-0xFF keys
            SecretKey userKey = unwrapKey(data);

            // This SDK test must match the one in sign and hasKey, because a key stored on one
            // path is not looked up on the other.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Util.log("HmacSHA1Crypto", "Not using KeyStore to store the key (older than Android M)");
                // Verify that we can actually leverage the key, but without storing the key secretly
                decrypt(data);
                // Store in settings, encrypted with User Cert
                SettingsStore.getInstance().setProperty("oblenex.user_key", Util.toBase64String(data));
            } else {
                Util.log("HmacSHA1Crypto", "Using KeyProtection (Android M or newer)");
                // PURPOSE_SIGN is the purpose the Mac in sign needs when it uses the imported key.
                KeyProtection protection = new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN)
                        .setRandomizedEncryptionRequired(true)
                        .build();
                // KeyStore.setEntry replaces any existing entry under the alias, so calling
                // configure again swaps in the new key.
                getKeyStore().setEntry("oblenex.user_key", new KeyStore.SecretKeyEntry(userKey), protection);
            }

            // Test sign() once to verify that the stored key can actually be used
            sign("ExampleTestingSigning".getBytes());
        }
        catch(Exception ex) {
            Util.log("HmacSHA1Crypto", ex.getMessage(), ex);
            throw new CryptoException(ex.getMessage());
        }
    }

    @Override
    public byte[] sign(byte[] data) throws CryptoException {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Note: Not using the KeyStore to store the key (older than Android M)
                SecretKey secretKey = unwrapKey(Util.base64Decode(SettingsStore.getInstance().getProperty("oblenex.user_key")));
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(secretKey);
                byte[] signature = mac.doFinal(data);
                return signature;
            } else {
                SecretKey key = (SecretKey) getKeyStore().getKey("oblenex.user_key", null);
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(key);
                byte[] signature = mac.doFinal(data);
                return signature;
            }
        } catch (Exception ex) {
            Util.log("HmacSHA1Crypto", ex.getMessage(), ex);
            throw new CryptoException(ex.getMessage());
        }
    }
}
