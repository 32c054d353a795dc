/*
 * Holds a token configuration: request id, raw resource id, four parts decoded from Base64
 * (configuration time, DESFire configuration, BLE configuration and test token), four int
 * statuses, a key label, key name and active flag. The resource configuration here is a list of
 * KeyPart entries, each a key piece with a wrapped key, salt, alias, kind, revision and validity
 * range. toString lists the parts for logging, printing byte parts as hex.
 */
package database;

import fi.oblenex.service.common.Util;

import java.util.List;

public class TokenConfig {
	/**
	 * A long, so request ids beyond the int range fit, and toString prints them in full.
	 */
	private long requestId;

	/**
	 * Unlike the outer class, KeyPart's setters return void, so they cannot be chained and must
	 * each be called as a separate statement.
	 */
	public static class KeyPart {
		private byte[] wrappedKey       = null;
		private byte[] salt        		= null;
		private String alias		    = null;
		private String kind		        = null;

		private int revision;
		/**
		 * validFrom and validUntil are stored as given; nothing here checks their order or fixes
		 * the unit they are measured in.
		 */
		private long validFrom;
		private long validUntil;

		public void setWrappedKey(byte[] wrappedKey) {
			this.wrappedKey = wrappedKey;
		}

		public void setValidFrom(long validFrom) {
			this.validFrom = validFrom;
		}

		public int getRevision() {
			return revision;
		}

		public byte[] getSalt() {
			return salt;
		}

		public long getValidUntil() {
			return validUntil;
		}

		public byte[] getWrappedKey() {
			return wrappedKey;
		}

		public long getValidFrom() {
			return validFrom;
		}

		public void setValidUntil(long validUntil) {
			this.validUntil = validUntil;
		}

		public String getKind() {
			return kind;
		}

		/**
		 * Only the salt is decoded from Base64 here; setWrappedKey takes its value as raw bytes.
		 */
		public void setSalt(String value) {
			salt = Util.base64Decode(value);
		}

		public void setRevision(int revision) {
			this.revision = revision;
		}

		public void setKind(String kind) {
			this.kind = kind;
		}

		public String getAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}
	}

	private byte[] resourceId     = null;
	private byte[] testToken      = null;
	private byte[] configTime         = null;
	private byte[] desfireConfig      = null;
	private byte[] bleConfig          = null;

	private int configTimeStatus;
	private int desfireConfigStatus;
	/**
	 * A list of KeyPart rather than decoded bytes, and null until setResourceConfig is called; its
	 * status is still kept separately in resourceConfigStatus.
	 */
	private List<KeyPart> resourceConfig;
	private int resourceConfigStatus;
	private int bleConfigStatus;

	private boolean active;
	private String keyLabel;

	private String keyName;

	public TokenConfig setResourceId(byte[] resourceId) {
		this.resourceId = resourceId;
		return this;
	}

	public TokenConfig setDesfireConfig(String value) {
		desfireConfig = Util.base64Decode(value);
		return this;
	}

	public TokenConfig setKeyLabel(String keyLabel) {
		this.keyLabel = keyLabel;
		return this;
	}

	public TokenConfig setConfigTime(String value) {
		configTime = Util.base64Decode(value);
		return this;
	}

	public TokenConfig setTestToken(String value) {
		testToken = Util.base64Decode(value);
		return this;
	}

	public TokenConfig setKeyName(String keyName) {
		this.keyName = keyName;
		return this;
	}

	public byte[] getResourceId() {
		return resourceId;
	}

	public String getKeyLabel() {
		return keyLabel;
	}

	public byte[] getConfigTime() {
		return configTime;
	}

	public int getConfigTimeStatus() {
		return configTimeStatus;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("ResourceConfig:\n");
		buffer.append("  RequestId:      ").append(getRequestId()).append("\n");
		buffer.append("  ResourceId:     ").append(Util.bytesToHex(getResourceId())).append("\n");
		buffer.append("  SetTime:        ").append(Util.bytesToHex(getConfigTime())).append("\n");
		buffer.append("   - status:      ").append(getConfigTimeStatus()).append("\n");
		buffer.append("  DesfireConfig:  ").append(Util.bytesToHex(getDesfireConfig())).append("\n");
		buffer.append("   - status:      ").append(getDesfireConfigStatus()).append("\n");
		// The list is printed through its own toString. KeyPart defines no toString, so each
		// element shows as Object's default class-name-and-hash form, and a list that is still
		// null prints as the text null.
		buffer.append("  ResourceConfig: ").append(getResourceConfig()).append("\n");
		buffer.append("   - status:      ").append(getResourceConfigStatus()).append("\n");
		buffer.append("  BleConfig:      ").append(Util.bytesToHex(getBleConfig())).append("\n");
		buffer.append("   - status:      ").append(getBleConfigStatus()).append("\n");
		buffer.append("  TestToken:      ").append(Util.bytesToHex(getTestToken()));

		return buffer.toString();
	}

	public TokenConfig setRequestId(long requestId) {
		this.requestId = requestId;
		return this;
	}

	public TokenConfig setDesfireConfigStatus(int desfireConfigStatus) {
		this.desfireConfigStatus = desfireConfigStatus;
		return this;
	}

	public TokenConfig setResourceConfigStatus(int resourceConfigStatus) {
		this.resourceConfigStatus = resourceConfigStatus;
		return this;
	}

	public TokenConfig setConfigTimeStatus(int configTimeStatus) {
		this.configTimeStatus = configTimeStatus;
		return this;
	}

	public List<KeyPart> getResourceConfig() {
		return resourceConfig;
	}

	public int getResourceConfigStatus() {
		return resourceConfigStatus;
	}

	public TokenConfig setResourceConfig(List<KeyPart> resourceConfig) {
		this.resourceConfig = resourceConfig;
		return this;
	}

	public int getBleConfigStatus() {
		return bleConfigStatus;
	}

	public int getDesfireConfigStatus() {
		return desfireConfigStatus;
	}

	public TokenConfig setBleConfig(String value) {
		bleConfig = Util.base64Decode(value);
		return this;
	}

	public TokenConfig setBleConfigStatus(int bleConfigStatus) {
		this.bleConfigStatus = bleConfigStatus;
		return this;
	}

	public TokenConfig setActive(boolean active) {
		this.active = active;
		return this;
	}

	public byte[] getDesfireConfig() {
		return desfireConfig;
	}

	public byte[] getBleConfig() {
		return bleConfig;
	}

	public byte[] getTestToken() {
		return testToken;
	}

	public String getKeyName() {
		return keyName;
	}

	public long getRequestId() {
		return requestId;
	}

	public boolean isActive() {
		return active;
	}
}
