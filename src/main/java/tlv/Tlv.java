/*
 * Encodes and decodes tag-length-value records made of a one-byte tag, a two-byte big-endian
 * length and that many value bytes, and renders them as indented text dumps. readOne reads records
 * from a stream one at a time, and readAll and the byte-array helpers call it in a loop until the
 * input is used up. describe tries to parse each value as nested records and recurses into them.
 * If that fails, it prints the value as hex rows with an ASCII, timestamp or version column chosen
 * by the tag. Instances copy their value on construction and on getValue.
 */
package tlv;

import fi.oblenex.service.common.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Tlv {

	/**
	 * Display names keyed by tag byte, looked up only by describe; a tag missing here is printed
	 * as "Unknown TLV type".
	 */
	public static final Map<Byte, String> TAG_NAMES = new HashMap<Byte, String>();
	static {
		TAG_NAMES.put((byte)0x01, "ResourceId");
		TAG_NAMES.put((byte)0x03, "BatteryCriticality");
		TAG_NAMES.put((byte)0x04, "Token");
		TAG_NAMES.put((byte)0x05, "NewEncryptionKey");
		TAG_NAMES.put((byte)0x06, "NewAuthenticationKey");
		TAG_NAMES.put((byte)0x07, "BlacklistedDesfireId");
		TAG_NAMES.put((byte)0x08, "BlacklistedFsaTokenId");
		TAG_NAMES.put((byte)0x09, "BlacklistVersion");
		TAG_NAMES.put((byte)0x11, "UserAuthKey");
		TAG_NAMES.put((byte)0x13, "TokenDelegationSpecifier");
		TAG_NAMES.put((byte)0x14, "TokenDelegationValue");
		TAG_NAMES.put((byte)0x15, "Challenge");
		TAG_NAMES.put((byte)0x16, "TokenId");
		TAG_NAMES.put((byte)0x19, "ResourceProtocolVersion");
		TAG_NAMES.put((byte)0x20, "BuildHash");
		TAG_NAMES.put((byte)0x21, "SerialNumber");
		TAG_NAMES.put((byte)0x22, "Log");
		TAG_NAMES.put((byte)0x23, "BatteryAlarm");
		TAG_NAMES.put((byte)0x24, "FirmwareInfo");
		TAG_NAMES.put((byte)0x25, "Timestamp");
		TAG_NAMES.put((byte)0x26, "BleMacAddress");
		TAG_NAMES.put((byte)0x27, "RegularSchedule");
		TAG_NAMES.put((byte)0x28, "ExceptionSchedule");
		TAG_NAMES.put((byte)0x29, "TimeZone");

		TAG_NAMES.put((byte)0x31, "KeyUpdate");
		TAG_NAMES.put((byte)0x32, "UpdateBlacklist");
		TAG_NAMES.put((byte)0x33, "AllLogRequest");
		TAG_NAMES.put((byte)0x34, "ResourceInfoRequest");
		TAG_NAMES.put((byte)0x35, "SetTime");
		TAG_NAMES.put((byte)0x36, "Desfire");
		TAG_NAMES.put((byte)0x37, "ResourceTimeRequest");
		TAG_NAMES.put((byte)0x38, "ResourceConfig");
		TAG_NAMES.put((byte)0x39, "BleConfig");
		TAG_NAMES.put((byte)0x40, "NewDesfireKey");
		TAG_NAMES.put((byte)0x41, "DesfireApplicationId");
		TAG_NAMES.put((byte)0x42, "BleTransmitPower");
		TAG_NAMES.put((byte)0x43, "UsageType");

		TAG_NAMES.put((byte)0x6d, "ScheduleUpdateStatus");
		TAG_NAMES.put((byte)0x70, "ResourceConfigStatus");

		TAG_NAMES.put((byte)0x50, "AddId");
		TAG_NAMES.put((byte)0x51, "RemoveId");
		TAG_NAMES.put((byte)0x52, "ReplaceBlacklist");
		TAG_NAMES.put((byte)0x54, "BlacklistUpdateStatus");

		TAG_NAMES.put((byte)0x99, "ErrorNotification");

		TAG_NAMES.put((byte)0x60, "PinCodeSettingRequest");
		TAG_NAMES.put((byte)0x61, "TimeArraySchedule");
		TAG_NAMES.put((byte)0x62, "PinCodeArray");
		TAG_NAMES.put((byte)0x89, "DelegationConstraints");
		TAG_NAMES.put((byte)0x90, "CodeInConstraint");

        // authentication related TLVs
		TAG_NAMES.put((byte)0xDD, "DeviceAuthenticator");
		TAG_NAMES.put((byte)0xDE, "DelegationContainer");
		TAG_NAMES.put((byte)0xDF, "DelegationData");
		TAG_NAMES.put((byte)0xE0, "AuthenticationContainer");
		TAG_NAMES.put((byte)0xED, "AuthenticationChecksumImplicit");
		TAG_NAMES.put((byte)0xEE, "AuthenticationChecksumExplicit");
		TAG_NAMES.put((byte)0xEF, "AuthenticationData");
		TAG_NAMES.put((byte)0xF0, "EncoderContainer");
		TAG_NAMES.put((byte)0xFC, "EncoderInputData");
		TAG_NAMES.put((byte)0xFD, "EncoderPadding");
		TAG_NAMES.put((byte)0xFE, "EncoderIv");
		TAG_NAMES.put((byte)0xFF, "EncodedData");

		TAG_NAMES.put((byte)0x0a, "NfcUID");
		TAG_NAMES.put((byte)0x0b, "WhitelistFlags");
		TAG_NAMES.put((byte)0x48, "ResourceStatus");
		TAG_NAMES.put((byte)0x3a, "NfcWhitelistUpdate");

		TAG_NAMES.put((byte)0x63, "PinMonitorRequest");
		TAG_NAMES.put((byte)0x64, "PinScheduleArray");
		TAG_NAMES.put((byte)0x65, "OperatingMode");
		TAG_NAMES.put((byte)0x66, "UserRole");

		// delegation constraints
		TAG_NAMES.put((byte)0x87, "DelegationRevocation");
		TAG_NAMES.put((byte)0x91, "DelegationFreeText");
		TAG_NAMES.put((byte)0x92, "DelegationExtraUrl");
		TAG_NAMES.put((byte)0x93, "ConstraintTimePlain");
	}

	private byte type;
	private int length;
	private byte[] value = null;
	/**
	 * Shared formatter for formatDate, set to UTC once in the static block below, so dump text
	 * does not depend on the JVM's default time zone.
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm z");
	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}



	public static List<Tlv> parseFrom(byte[] data, int pos, int len) throws TlvException {
		// Only the slice starting at pos and running for len bytes is read; bytes before or after
		// it are ignored.
		return readAll(new ByteArrayInputStream(data, pos, len));
	}

	public static List<Tlv> readAll(InputStream s) throws TlvException {
		List<Tlv> tlvs = new LinkedList<Tlv>();
		Tlv tlv;
		// Stops when readOne returns null at the end of the input; a malformed record anywhere
		// throws, and the records gathered so far are dropped.
		while ((tlv = readOne(s)) != null) {
			tlvs.add(tlv);
		}
		return tlvs;
	}

	public static List<Tlv> parseAll(byte[] data) throws TlvException {
		return parseFrom(data, 0, data.length);
	}

	private static String asAscii(byte[] data) {
		return toAscii(data, 0, data.length);
	}

	public static List<String> describeAll(byte[] bytes) throws TlvException {
		// Yields one multi-line string per top-level record, each one including its nested
		// children.
		List<String> result = new LinkedList<String>();
		List<Tlv> tlvList = readAll(new ByteArrayInputStream(bytes));
		for(Tlv tlv : tlvList){
			result.add(tlv.toString());
		}
		return result;
	}

	public int getLength() {
		return length;
	}

	@Override
	public String toString() {
		return describe("");
	}

	private String formatTimestamp(byte[] data) {
		// Zero-pads short input to 12 bytes so the three 4-byte fields always exist, and bytes
		// past 12 are ignored; with 4 bytes of input, the second and third fields are zero and
		// print as empty strings.
		data = Arrays.copyOf(data, Math.max(data.length, 12));
		byte[] year = Arrays.copyOfRange(data, 0, 4);
		byte[] month = Arrays.copyOfRange(data, 4, 8);
		byte[] time = Arrays.copyOfRange(data, 8, 12);
		return formatDate(year) + ", " + formatDate(month) + ", " + formatDate(time);
	}

	public byte getType() {
		return type;
	}

	public static Tlv readOne(InputStream stream) throws TlvException {
		try {
			// An input already at its end is the normal stop signal for readAll, so null is
			// returned instead of an error.
			if (stream.available() == 0) {
				return null;
			}

			// One or two bytes left cannot hold a tag and length header, so they are an error
			// rather than the end.
			if (stream.available() < 3) {
				throw new TlvException("TLV data too short");
			}

			byte tlvType = (byte)(stream.read() & 0xff);
			// A zero tag is rejected, which makes any run of zero bytes fail to parse, so describe
			// falls back to hex for such data.
			if (tlvType == 0) {
				throw new TlvException("Bad TLV type: " + tlvType);
			}

			byte msb = (byte) (stream.read() & 0xff);
			byte lsb = (byte) (stream.read() & 0xff);
			// The length is unsigned big-endian, from 0 to 65535; for example, bytes 01 02 give
			// 258.
			int tlvLength = ((msb & 0xff) << 8) | (lsb & 0xff);

			if (tlvLength == 0) {
				// A zero-length record is complete after the header and gets an empty value rather
				// than null.
				return new Tlv(tlvType);
			}

			// The check runs before allocation, so a declared length past the end fails instead of
			// yielding a short value.
			if (stream.available() < tlvLength) {
				throw new TlvException("TLV length too big, not enough data");
			}

			byte[] buf = new byte[tlvLength];
			stream.read(buf);
			return new Tlv(tlvType, tlvLength, buf);

		} catch (IOException e) {
			throw new TlvException("TLV error: " + e.getMessage());
		}

	}

	public Tlv(byte c) {
		type = c;
		length = 0;
		value = new byte[0];
	}


	public Tlv(byte c, int l, byte[] v) {
		type = c;
		length = l;
		// The value is copied so later changes to the caller's array do not alter this record;
		// length is stored as given rather than taken from v, and toBytes writes it into the
		// header.
		value = Arrays.copyOf(v, v.length);
	}

	public byte[] toBytes() {
		int l = length;
		// Output is the 3-byte header followed by the value; for example, tag 0x25 with 4 value
		// bytes gives 25 00 04 and then the 4 bytes, 7 bytes in all.
		int total = 3 + l;
		byte[] bytes = new byte[total];
		bytes[0] = type;
		bytes[1] = (byte) ((l >> 8) & 0x0FF); // MSB
		bytes[2] = (byte) (l & 0x0FF); // LSB
		System.arraycopy(value, 0, bytes, 3, value.length);
		return bytes;
	}

	private static String toAscii(byte[] data, int pos, int len) {
		StringBuilder asciiBuf = new StringBuilder();
		for (int idx = 0; idx < len; idx++) {
			byte ch = data[pos + idx];
			if (isPrintable(ch)) {
				asciiBuf.append((char) ch);
			} else {
				asciiBuf.append('.');
			}
		}
		return asciiBuf.toString();
	}

	/**
	 * Parses a single record starting at pos without a stream; unlike readOne, it accepts a zero
	 * tag and ignores any bytes after the record.
	 */
	public Tlv(byte[] data, int pos) throws TlvException {
		if (data.length - pos < 3) {
			throw new TlvException("TLV data too short: " + (data.length - pos));
		}

		byte c = data[pos];
		type = c;

		byte msb = data[pos + 1];
		byte lsb = data[pos + 2];
		length = ((msb & 0xff) << 8) | (lsb & 0xff);

		// Compares against the bytes left after the 3-byte header, so a record ending exactly at
		// the array end is accepted.
		if (length > (data.length - pos - 3)) {
			throw new TlvException("TLV length too big, not enough data");
		}

		value = Arrays.copyOfRange(data, pos + 3, pos + length + 3);
	}

	private static String formatDate(byte[] bytes) {
		// 946684800 seconds from 1970, 2000-01-01 00:00:00
		long seconds = 0;
		// Builds an unsigned big-endian number from all the bytes, so 4 bytes give 0 to 2^32-1.
		for (int idx = 0; idx < bytes.length; idx++) {
			long byteVal = (long)(bytes[idx]&0xff);
			long shifted = byteVal << ((bytes.length - 1 - idx) * 8);
			seconds += shifted;
		}

		// An all-zero field prints as empty text, which hides the zero padding added by
		// formatTimestamp.
		if (seconds == 0) {
			return "";
		}

		// The number is scaled by 60 000, so it is read as minutes after 2000-01-01 00:00 UTC; for
		// example, 00 00 00 3C is 60 and prints 2000-01-01 01:00 UTC.
		long millis = seconds * 60 * 1000 + 946684800000L;
		return DATE_FORMAT.format(new Date(millis));
	}

	private String formatVersion(byte[] versionBytes) {
		String asciiString = asAscii(versionBytes);
		// Exactly three bytes print as unsigned dotted numbers, so 01 02 0A gives 1.2.10; any
		// other length falls back to the ASCII view.
		if (versionBytes.length == 3) {
			return (versionBytes[0]&0xff) + "." + (versionBytes[1]&0xff) + "." + (versionBytes[2]&0xff);
		}
		return asciiString;
	}

	public byte[] getValue() {
		return Arrays.copyOf(value, value.length);
	}

	private static boolean isPrintable(byte c) {
		// Accepts only 0x21 to 0x7E; space, control bytes and bytes 0x80 and up (negative as a
		// signed byte) are shown as a dot.
		return c > ' ' && c < 127;
	}

	public String describe(String indent) {
		String typeName = TAG_NAMES.get(getType());
		if (typeName == null) {
			typeName = "Unknown TLV type";
		}
		StringBuffer buff = new StringBuffer();
		// The header line shows the tag as two hex digits and the length as four, then the name
		// and the decimal length, such as 25 0004 ... # Timestamp[4].
		buff.append(indent).append(String.format("%02X %04X", getType(), getLength()));
		buff.append("                              # ").append(typeName) .append("[").append(getLength()).append("]\n");

		try {
			// Any value that parses cleanly as records is shown as children, even if it holds raw
			// data; an empty value parses to no children and adds nothing more.
			List<Tlv> children = parseAll(getValue());
			for (Tlv t : children) {
				buff.append(t.describe(indent + "   "));
			}
		} catch (TlvException e) {
			// not TLV
			try {
				InputStream in = new ByteArrayInputStream(getValue());
				int avail = in.available();
				while (avail > 0) {
					byte[] b2;
					// The value is dumped in rows of 16 bytes, with a shorter last row.
					if (avail > 16) {
						b2 = new byte[16];
					} else {
						b2 = new byte[avail];
					}
					in.read(b2);
					String asHex = Util.bytesToHex(b2);
					// Appends one two-space pair for each position from the row length up to 16,
					// so a 10-byte row gets seven pairs and a full row gets one.
					for (int i = b2.length; i < 17; i++) {
						asHex += "  ";
					}
					buff.append(indent).append("   ").append(asHex);
					buff.append("# ");

					// special cases:
					switch (getType()) {
					case 0x25: // Timestamp
						buff.append(formatTimestamp(b2));
						break;

					case 0x19: // ResourceProtocolVersion
						buff.append(formatVersion(b2));
						break;

					default:
						buff.append(asAscii(b2));
						break;
					}

					buff.append("\n");
					avail = in.available();
				}
			} catch (IOException x) {
				// never happens
			}
		}
		return buff.toString();
	}
}
