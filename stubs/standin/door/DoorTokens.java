/*
 * Stand-in for the door-access system's own credential formats, shared by the stand-in door
 * server (which makes them) and the stand-in lock (which checks them). The library treats all of
 * them as opaque bytes it stores and forwards, so the format is the stand-ins' own:
 *
 * TLV: 1-byte tag, 2-byte big-endian length, value (as the library's tlv.Tlv).
 * Times: minutes since 2000-01-01 00:00 UTC, 4 bytes big-endian (as ResourceInfoImpl reads them).
 * Every credential ends in a 0xEE AuthenticationChecksumExplicit TLV holding the HMAC-SHA1, keyed
 * with the lock key, of all TLV bytes before it.
 *
 *   access token (0x04 value): 0x16 TokenId(4) | 0x01 ResourceId | 0x25 Timestamp(notBefore,
 *       notAfter, issued) | [0x27 RegularSchedule: per rule fromDay,toDay (Calendar 1..7),
 *       fromMinute(2),toMinute(2)] | 0x66 UserRole(1: 0 user, 1 test) | [0x11 UserAuthKey: IV(16) +
 *       AES-128-CBC(lock key) of the device's HMAC key] | 0xEE
 *   set time (0x35 value): 0x25 Timestamp(now) | 0xEE
 *   key update (0x31 value): 0x01 new ResourceId | 0x05 NewEncryptionKey(IV + AES-CBC(old key)) | 0xEE
 *   blacklist (0x32 value): 0x09 BlacklistVersion | 0x08 BlacklistedFsaTokenId(4)* | 0xEE
 *   pin codes (0x60 value): 0x62 PinCodeArray(ASCII codes, ',' separated) | 0xEE
 *   configuration (0x36/0x38/0x39 value): opaque settings | 0xEE
 */
package standin.door;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DoorTokens {

    public static final long EPOCH_2000 = 946684800000L;
    public static final int RESOURCE_ID = 0x01, TOKEN = 0x04, NEW_KEY = 0x05, BLACKLISTED_TOKEN = 0x08,
            BLACKLIST_VERSION = 0x09, USER_AUTH_KEY = 0x11, CHALLENGE = 0x15, TOKEN_ID = 0x16,
            TIMESTAMP = 0x25, REGULAR_SCHEDULE = 0x27, KEY_UPDATE = 0x31, UPDATE_BLACKLIST = 0x32,
            SET_TIME = 0x35, DESFIRE = 0x36, RESOURCE_CONFIG = 0x38, BLE_CONFIG = 0x39,
            PIN_CODE_SETTING = 0x60, PIN_CODE_ARRAY = 0x62, USER_ROLE = 0x66, CHECKSUM = 0xEE;

    private static final SecureRandom RANDOM = new SecureRandom();

    private DoorTokens() {
    }

    /** One parsed TLV. */
    public static final class Tlv {
        public final int tag;
        public final byte[] value;

        Tlv(int tag, byte[] value) {
            this.tag = tag;
            this.value = value;
        }
    }

    /** A checked access token. */
    public static final class Token {
        public int tokenId;
        public byte[] resourceId;
        public long notBefore, notAfter, issued;
        public final List<int[]> rules = new ArrayList<>();
        public int role;
        public byte[] userKey;

        /** True when at the given time the token's window and (if any) one of its rules hold. */
        public boolean allows(long now, TimeZone zone) {
            if (now < notBefore || now >= notAfter) return false;
            if (rules.isEmpty()) return true;
            Calendar c = Calendar.getInstance(zone);
            c.setTimeInMillis(now);
            int day = c.get(Calendar.DAY_OF_WEEK), minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            for (int[] r : rules) {
                if (r[0] <= day && day <= r[1] && r[2] <= minute && minute < r[3]) return true;
            }
            return false;
        }
    }

    public static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] p : parts) value.write(p, 0, p.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        out.write(value.size() >> 8);
        out.write(value.size());
        out.write(value.toByteArray(), 0, value.size());
        return out.toByteArray();
    }

    /** Parses a TLV list; null when the bytes are not one. */
    public static List<Tlv> parse(byte[] data) {
        if (data == null) return null;
        List<Tlv> list = new ArrayList<>();
        int pos = 0;
        while (pos < data.length) {
            if (data.length - pos < 3 || data[pos] == 0) return null;
            int len = ((data[pos + 1] & 0xff) << 8) | (data[pos + 2] & 0xff);
            if (pos + 3 + len > data.length) return null;
            list.add(new Tlv(data[pos] & 0xff, Arrays.copyOfRange(data, pos + 3, pos + 3 + len)));
            pos += 3 + len;
        }
        return list;
    }

    public static byte[] find(List<Tlv> list, int tag) {
        if (list != null) for (Tlv t : list) if (t.tag == tag) return t.value;
        return null;
    }

    /** Appends the checksum TLV to a credential body. */
    public static byte[] seal(byte[] key, byte[] body) {
        return concat(body, tlv(CHECKSUM, hmac(key, body)));
    }

    /** The bytes before the checksum when it verifies with the key, else null. */
    public static byte[] unseal(byte[] key, byte[] sealed) {
        int n = sealed == null ? 0 : sealed.length;
        if (n < 23 || (sealed[n - 23] & 0xff) != CHECKSUM || sealed[n - 22] != 0 || sealed[n - 21] != 20) return null;
        byte[] body = Arrays.copyOf(sealed, n - 23);
        return MessageDigest.isEqual(hmac(key, body), Arrays.copyOfRange(sealed, n - 20, n)) ? body : null;
    }

    /** The TLVs of a sealed credential when its checksum verifies with the key, else null. */
    public static List<Tlv> open(byte[] key, byte[] sealed) {
        byte[] body = unseal(key, sealed);
        return body == null ? null : parse(body);
    }

    public static byte[] makeToken(byte[] lockKey, int tokenId, byte[] resourceId, long notBefore, long notAfter,
                                   List<int[]> rules, int role, byte[] userKey) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        write(body, tlv(TOKEN_ID, ByteBuffer.allocate(4).putInt(tokenId).array()));
        write(body, tlv(RESOURCE_ID, resourceId));
        write(body, tlv(TIMESTAMP, minutes(notBefore), minutes(notAfter), minutes(System.currentTimeMillis())));
        if (rules != null && !rules.isEmpty()) {
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            for (int[] rule : rules) {
                write(r, new byte[]{(byte) rule[0], (byte) rule[1], (byte) (rule[2] >> 8), (byte) rule[2],
                        (byte) (rule[3] >> 8), (byte) rule[3]});
            }
            write(body, tlv(REGULAR_SCHEDULE, r.toByteArray()));
        }
        write(body, tlv(USER_ROLE, new byte[]{(byte) role}));
        if (userKey != null) write(body, tlv(USER_AUTH_KEY, encrypt(lockKey, userKey)));
        return seal(lockKey, body.toByteArray());
    }

    /** Reads and checks a token made with the lock key; null when it was not. */
    public static Token readToken(byte[] lockKey, byte[] data) {
        List<Tlv> body = open(lockKey, data);
        byte[] id = find(body, TOKEN_ID), rid = find(body, RESOURCE_ID), ts = find(body, TIMESTAMP);
        if (id == null || id.length != 4 || rid == null || ts == null || ts.length != 12) return null;
        Token t = new Token();
        t.tokenId = ByteBuffer.wrap(id).getInt();
        t.resourceId = rid;
        t.notBefore = millis(ts, 0);
        t.notAfter = millis(ts, 4);
        t.issued = millis(ts, 8);
        byte[] rules = find(body, REGULAR_SCHEDULE);
        for (int i = 0; rules != null && i + 6 <= rules.length; i += 6) {
            t.rules.add(new int[]{rules[i], rules[i + 1], ((rules[i + 2] & 0xff) << 8) | (rules[i + 3] & 0xff),
                    ((rules[i + 4] & 0xff) << 8) | (rules[i + 5] & 0xff)});
        }
        byte[] role = find(body, USER_ROLE);
        t.role = role != null && role.length == 1 ? role[0] : 0;
        byte[] uk = find(body, USER_AUTH_KEY);
        t.userKey = uk != null ? decrypt(lockKey, uk) : null;
        return t;
    }

    public static byte[] makeSetTime(byte[] lockKey, long now) {
        return tlv(SET_TIME, seal(lockKey, tlv(TIMESTAMP, minutes(now))));
    }

    public static byte[] makeKeyUpdate(byte[] oldKey, byte[] newResourceId, byte[] newKey) {
        return tlv(KEY_UPDATE, seal(oldKey, concat(tlv(RESOURCE_ID, newResourceId), tlv(NEW_KEY, encrypt(oldKey, newKey)))));
    }

    public static byte[] makeBlacklist(byte[] lockKey, String version, List<Integer> tokenIds) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        write(body, tlv(BLACKLIST_VERSION, version.getBytes()));
        for (int id : tokenIds) write(body, tlv(BLACKLISTED_TOKEN, ByteBuffer.allocate(4).putInt(id).array()));
        return tlv(UPDATE_BLACKLIST, seal(lockKey, body.toByteArray()));
    }

    public static byte[] makePinCodes(byte[] lockKey, List<String> codes) {
        return tlv(PIN_CODE_SETTING, seal(lockKey, tlv(PIN_CODE_ARRAY, String.join(",", codes).getBytes())));
    }

    public static byte[] makeConfig(byte[] lockKey, int tag, String settings) {
        return tlv(tag, seal(lockKey, settings.getBytes()));
    }

    public static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** IV followed by AES-128-CBC ciphertext. */
    public static byte[] encrypt(byte[] key, byte[] plain) {
        try {
            byte[] iv = random(16);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return concat(iv, c.doFinal(plain));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] decrypt(byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return c.doFinal(data, 16, data.length - 16);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    public static byte[] minutes(long millis) {
        return ByteBuffer.allocate(4).putInt((int) Math.max(0, (millis - EPOCH_2000) / 60000L)).array();
    }

    public static long millis(byte[] b, int off) {
        return (ByteBuffer.wrap(b, off, 4).getInt() & 0xffffffffL) * 60000L + EPOCH_2000;
    }

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }
}
