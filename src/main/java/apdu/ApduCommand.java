/*
 * Wraps one raw command APDU: it copies the bytes, rejects a short header, a class byte other than
 * zero or an unrecognised instruction, and exposes the header fields and the data slice. For
 * SELECT, CHALLENGE, PROTOCOL_COMPLETE and MAINTENANCE, the one-byte length at offset 4 must match
 * exactly the bytes that follow. GET_RESPONSE is accepted with any trailing length. Static helpers
 * parse an application identifier into a domain string and a dotted version, check it against the
 * versions Util reports as supported, and treat versions outside the 1.x line as incompatible.
 */
package apdu;

import fi.oblenex.service.common.Util;

import java.util.Arrays;

public class ApduCommand {

    // Legacy AID ("flefsa"), treated as protocol version 1.3.0
    public static final byte[] aidFlefs = new byte[] { 0x66, 0x6c, 0x65, 0x66, 0x73, 0x61 };
    // AID for protocol version 1.4.0
    public static final byte[] aidVersion14 = new byte[] { 0x08, 0x42, 0x69, 0x74, 0x77, 0x61, 0x72, 0x64, 0x73, 0x03, 0x01, 0x04, 0x00 };
    // AID for protocol version 1.5.0
    public static final byte[] aidVersion15 = new byte[] { 0x08, 0x42, 0x69, 0x74, 0x77, 0x61, 0x72, 0x64, 0x73, 0x03, 0x01, 0x05, 0x00 };
    // AID for protocol version 1.6.0
    public static final byte[] aidVersion16 = new byte[] { 0x08, 0x42, 0x69, 0x74, 0x77, 0x61, 0x72, 0x64, 0x73, 0x03, 0x01, 0x06, 0x00 };
    // AID for protocol version 2.0.0
    public static final byte[] aidVersion20 = new byte[] { 0x08, 0x42, 0x69, 0x74, 0x77, 0x61, 0x72, 0x64, 0x73, 0x03, 0x02, 0x00, 0x00 };

    // AID prefix: length-prefixed domain name followed by the version length
    private static final byte[] aidPrefix = new byte[] { 0x08, 0x42, 0x69, 0x74, 0x77, 0x61, 0x72, 0x64, 0x73, 0x03 };

    // 0x9000
    public static final byte[] statusSuccess = new byte[] { (byte) 0x90, 0x00 };
    // 0x6900
    public static final byte[] statusFailure = new byte[] { 0x69, 0x00 };

    /**
     * Private copy that every getter indexes into; header offsets 0 to 3 are only guaranteed to
     * exist once validateHeader has passed.
     */
    private byte[] apduBytes = null;

    /**
     * rawApdu must be non-null; the clone means later changes to the caller's array do not alter
     * this command.
     */
    public ApduCommand(byte[] rawApdu) throws ApduException {
        this.apduBytes = rawApdu.clone();
        validateHeader();
    }

    /**
     * Requires five header bytes plus exactly getDataLength() data bytes, so a length byte of 3
     * needs an 8-byte array; a bare four-byte header gives length 0 and fails, since 0 + 5 differs
     * from 4.
     */
    private void validateLength() throws ApduException {
        if (this.getDataLength() + 5 != apduBytes.length) {
            throw new ApduException(String.format("APDU - payload data length mismatch, APDU header length=%d, APDU payload length=%d", this.getDataLength(), apduBytes.length - 5));
        }
    }

    /**
     * The length check must come first because getCla and getIns read indexes 0 and 1, and getIns
     * reads index 1 only after the class is known to be zero.
     */
    private void validateHeader() throws ApduException {
        if (apduBytes.length < 4) {
            throw new ApduException(String.format("APDU - header too short, length=%d", apduBytes.length));
        }
        if (this.getCla() != 0x00) {
            throw new ApduException(String.format("APDU - unknown CLASS: 0x%02X", this.getCla()));
        }
        switch (this.getIns()) {
            case (byte) 0xA4: // SELECT
            case 0x02: // CHALLENGE
            case 0x04: // PROTOCOL_COMPLETE
            case 0x10: // MAINTENANCE
                validateLength();
                break;
            // GET_RESPONSE skips validateLength, so its byte at offset 4 is read by the handler as
            // the number of response bytes requested rather than a count of following data.
            case (byte) 0xC0: // GET_RESPONSE
                break;
            default:
                throw new ApduException(String.format("APDU - unknown COMMAND: 0x%02X", this.getIns()));
        }
    }

    public byte getCla() {
        return apduBytes[0];
    }
    public byte getIns() {
        return apduBytes[1];
    }
    /**
     * Returns a fresh copy of the bytes after the five-byte header, or an empty array when there
     * is no length byte or it is zero.
     */
    public byte[] getData() {
        return getDataLength() > 0 ? Arrays.copyOfRange(apduBytes, 5, getDataLength() + 5) : new byte[0];
    }
    /**
     * Masks with 0xff so a length byte such as 0xF0 reads as 240 instead of a negative number;
     * returns 0 when the array ends at the header.
     */
    public int getDataLength() {
        return apduBytes.length > 4 ? apduBytes[4] & 0xff : 0;
    }
    public byte getP1() {
        return apduBytes[2];
    }
    public byte getP2() {
        return apduBytes[3];
    }

    /*
        type: "version", "domain"
        returns null for invalid AID
    */
    public static String getAidProperty(byte[] aid, final String type) {
        // Any parse error, including an index past the end of a short AID, is caught below, logged
        // and turned into a null result.
        try {

            // The legacy AID is matched as a whole because it does not follow the length-prefixed
            // layout; its type names are compared case-sensitively, unlike the branch further
            // down.
            if (Arrays.equals(aidFlefs, aid)) {
                if ("domain".equals(type)) {
                    return "Legacy";
                } else if ("version".equals(type)) {
                    return "1.3.0";
                } else {
                    throw new ApduException("Bad type: " + type);
                }
            }


            // Layout: byte 0 gives the domain length N, bytes 1 to N the domain, byte N+1 the
            // version length, which must be 3, and the next three bytes the major, minor and patch
            // numbers.
            int domainNameLen = aid[0] & 0xff;
            final byte[] nameBytes = new byte[domainNameLen];
            System.arraycopy(aid, 1, nameBytes, 0, domainNameLen);
            // Decoded with the platform default charset.
            final String domain = new String(nameBytes);

            final byte versionData = aid[domainNameLen + 1];
            if (versionData != 3) {
                throw new ApduException("Malformed version");
            }

            final byte[] versionBytes = new byte[versionData];
            System.arraycopy(aid, domainNameLen + 2, versionBytes, 0, versionData);
            // Each part is masked to an unsigned value, so trailing bytes 3, 2, 0, 0 produce
            // "2.0.0".
            final String version = (versionBytes[0] & 0xff) + "." + (versionBytes[1] & 0xff) + "." + (versionBytes[2] & 0xff);

            if ("domain".equalsIgnoreCase(type)) {
                return domain;
            } else if ("version".equalsIgnoreCase(type)) {
                return version;
            } else {
                throw new ApduException("Bad type: " + type);
            }

        } catch (Exception e) {
            Util.log("Apdu", "Bad AID: " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Supported only when the AID parses to a domain and Util.isApduProtocolSupported accepts its
     * version; the AID is parsed twice along this path.
     */
    public static boolean isSupportedAid(byte[] aid) {

        if (getAidProperty(aid, "domain") != null && Util.isApduProtocolSupported(getAidProperty(aid, "version"))) {

            return true;

        } else {

            // Reparsed only to log a warning when the format is valid but the version is rejected;
            // a malformed AID yields null and logs nothing extra here.
            String version = getAidVersion(aid);
            if (version != null) {
                Util.log("Apdu", "WARNING: AID is in correct format, but the APDU protocol version (" + version +
                        ") is not supported by this version of Oblenex SDK.");
            }

            return false;
        }
    }

    /**
     * Gives the same result as getAidProperty with "version", short-cutting the legacy case.
     */
    public static String getAidVersion(byte[] aid) {

        if (Arrays.equals(aidFlefs, aid)) {
            return "1.3.0";
        }

        return getAidProperty(aid, "version");
    }

    /**
     * Any version not starting with "1." counts as incompatible, for example "2.0.0"; a null
     * argument throws NullPointerException.
     */
    public static boolean isIncompatibleVersion(String version) {
        return !version.startsWith("1.");
    }
}
