/*
 * Carries one authentication token: its string value, owner, issuer, label and TokenType, an
 * optional byte payload, an expiry figure and a retry count. All of these are set through chained
 * setters that return the same object.
 */
package database;

public class AuthToken {
	/**
	 * The four kinds a token can be tagged with; the type field stays null until setType is
	 * called.
	 */
	public enum TokenType { REGULAR_TOKEN, TEST_TOKEN, FACTORY_TOKEN, ANY_USER_TOKEN }

	private String value     = null;
	private String owner     = null;
	private byte[] payload   = null;
	private String issuer    = null; // Issuer
	private String label     = null; // Label
	private TokenType type  = null; // Type

	private int expiresIn;
	private int retries;

	public AuthToken setValue(String value) {
		this.value = value;
		return this;
	}

	public AuthToken setOwner(String owner) {
		this.owner = owner;
		return this;
	}

	public AuthToken setLabel(String label) {
		this.label = label;
		return this;
	}

	public AuthToken setIssuer(String issuer) {
		this.issuer = issuer;
		return this;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public TokenType getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public String getIssuer() {
		return issuer;
	}

	public boolean hasPayload() {
		// Returns false both for a missing payload and for a zero-length array, so callers can
		// test it before getPayload without a separate null check.
		return (payload != null && payload.length > 0);
	}

	public AuthToken setPayload(byte[] payload) {
		this.payload = payload;
		return this;
	}

	public AuthToken setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
		return this;
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getRetries() {
		return retries;
	}

	public AuthToken setType(TokenType type) {
		this.type = type;
		return this;
	}

	public String getOwner() {
		return owner;
	}

	public AuthToken setRetries(int retries) {
		this.retries = retries;
		return this;
	}

	public String getValue() {
		return value;
	}
}
