/*
 * Collects a resource's configuration parts. Six of them arrive as Base64 text and are kept
 * decoded as byte arrays. Five of those six carry their own int status, next to a raw resource id,
 * request id, name, tag and active flag. Setters decode through Util.base64Decode on the way in
 * and getters return the stored arrays. toString prints each part as hex through Util.bytesToHex,
 * followed by its status, for logging.
 */
package database;

import fi.oblenex.service.common.Util;

public class ResourceConfig {
	/**
	 * resourceId is taken as raw bytes, while testToken arrives as Base64 text and, unlike the
	 * other decoded parts, has no status field.
	 */
	private byte[] resourceId     = null;
	private byte[] testToken      = null;

	private byte[] keyUpdate          = null;
	private byte[] configTime         = null;
	private byte[] desfireConfig      = null;
	private byte[] resourceConfig     = null;
	private byte[] bleConfig          = null;

	/**
	 * The status fields are plain ints that start at 0; this class only stores them and attaches
	 * no meaning to their values.
	 */
	private int requestId;
	private String resourceName;
	private int keyUpdateStatus;
	private int configTimeStatus;
	private int desfireConfigStatus;
	private int resourceConfigStatus;
	private int bleConfigStatus;
	private boolean active;
	private String tag;

	/**
	 * Unlike the other byte setters, this one stores the caller's array reference without
	 * decoding, so it must receive bytes that are already raw.
	 */
	public ResourceConfig setResourceId(byte[] resourceId) {
		this.resourceId = resourceId;
		return this;
	}

	/**
	 * Decoding happens here rather than in the getter, so getDesfireConfig returns bytes and the
	 * Base64 text is not kept; null or malformed input is handled however Util.base64Decode
	 * handles it.
	 */
	public ResourceConfig setDesfireConfig(String value) {
		desfireConfig = Util.base64Decode(value);
		return this;
	}

	public ResourceConfig setRequestId(int requestId) {
		this.requestId = requestId;
		return this;
	}

	public ResourceConfig setResourceConfig(String value) {
		resourceConfig = Util.base64Decode(value);
		return this;
	}

	public ResourceConfig setKeyUpdate(String value) {
		keyUpdate = Util.base64Decode(value);
		return this;
	}

	public ResourceConfig setResourceName(String resourceName) {
		this.resourceName = resourceName;
		return this;
	}

	public ResourceConfig setConfigTime(String value) {
		configTime = Util.base64Decode(value);
		return this;
	}

	public ResourceConfig setTestToken(String value) {
		testToken = Util.base64Decode(value);
		return this;
	}

	public byte[] getResourceId() {
		return resourceId;
	}

	public byte[] getKeyUpdate() {
		return keyUpdate;
	}

	public int getKeyUpdateStatus() {
		return keyUpdateStatus;
	}

	public String getResourceName() {
		return resourceName;
	}

	public byte[] getConfigTime() {
		return configTime;
	}

	public int getConfigTimeStatus() {
		return configTimeStatus;
	}

	public byte[] getTestToken() {
		return testToken;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public String toString() {
		// The output order is fixed: request id, resource id, then each decoded part as hex with
		// an indented status line below it. The test token comes last without a status line, and
		// the output has no trailing newline.
		StringBuffer buffer = new StringBuffer();

		buffer.append("ResourceConfig:\n");
		buffer.append("  RequestId:      ").append(getRequestId()).append("\n");
		buffer.append("  ResourceId:     ").append(Util.bytesToHex(getResourceId())).append("\n");
		buffer.append("  SetTime:        ").append(Util.bytesToHex(getConfigTime())).append("\n");
		buffer.append("   - status:      ").append(getConfigTimeStatus()).append("\n");
		buffer.append("  KeyUpdate:      ").append(Util.bytesToHex(getKeyUpdate())).append("\n");
		buffer.append("   - status:      ").append(getKeyUpdateStatus()).append("\n");
		buffer.append("  DesfireConfig:  ").append(Util.bytesToHex(getDesfireConfig())).append("\n");
		buffer.append("   - status:      ").append(getDesfireConfigStatus()).append("\n");
		buffer.append("  ResourceConfig: ").append(Util.bytesToHex(getResourceConfig())).append("\n");
		buffer.append("   - status:      ").append(getResourceConfigStatus()).append("\n");
		buffer.append("  BleConfig:      ").append(Util.bytesToHex(getBleConfig())).append("\n");
		buffer.append("   - status:      ").append(getBleConfigStatus()).append("\n");
		buffer.append("  TestToken:      ").append(Util.bytesToHex(getTestToken()));

		return buffer.toString();
	}

	public ResourceConfig setBleConfig(String value) {
		bleConfig = Util.base64Decode(value);
		return this;
	}

	public ResourceConfig setDesfireConfigStatus(int desfireConfigStatus) {
		this.desfireConfigStatus = desfireConfigStatus;
		return this;
	}

	public ResourceConfig setTag(String tag) {
		this.tag = tag;
		return this;
	}

	public ResourceConfig setResourceConfigStatus(int resourceConfigStatus) {
		this.resourceConfigStatus = resourceConfigStatus;
		return this;
	}

	public ResourceConfig setKeyUpdateStatus(int keyUpdateStatus) {
		this.keyUpdateStatus = keyUpdateStatus;
		return this;
	}

	public ResourceConfig setConfigTimeStatus(int configTimeStatus) {
		this.configTimeStatus = configTimeStatus;
		return this;
	}

	public byte[] getDesfireConfig() {
		return desfireConfig;
	}

	public int getDesfireConfigStatus() {
		return desfireConfigStatus;
	}

	public byte[] getResourceConfig() {
		return resourceConfig;
	}

	public int getResourceConfigStatus() {
		return resourceConfigStatus;
	}

	public byte[] getBleConfig() {
		return bleConfig;
	}

	public int getBleConfigStatus() {
		return bleConfigStatus;
	}

	public ResourceConfig setBleConfigStatus(int bleConfigStatus) {
		this.bleConfigStatus = bleConfigStatus;
		return this;
	}

	public int getRequestId() {
		return requestId;
	}

	public String getTag() {
		return tag;
	}

	public ResourceConfig setActive(boolean active) {
		this.active = active;
		return this;
	}
}
