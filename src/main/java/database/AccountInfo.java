/*
 * Holds one account's name, numeric id, postal address, role and support contacts as a plain value
 * object. Each setter stores its argument and returns the same instance, so an object can be built
 * in one chained expression. toString renders the fields one per indented line for logging.
 */
package database;

public class AccountInfo {
	private String accountName  = null;
	private String street      = null;
	private String zipcode     = null;
	private String city        = null;
	private String country     = null;
	private String email       = null;
	private String role        = null;
	private String supportEmail = null;
	private String supportNumber = null;

	/**
	 * A primitive int, so an account whose setAccountId was never called reports 0 rather than
	 * null, and 0 cannot be told apart from an explicit id of 0.
	 */
	private int accountId;

	public int getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getStreet() {
		return street;
	}

	public String getSupportEmail() {
		return supportEmail;
	}

	public String getSupportNumber() {
		return supportNumber;
	}

	public String getRole() {
		return role;
	}

	public String getZipcode() {
		return zipcode;
	}

	@Override
	public String toString() {
		// Fields are appended as they are: a field that is still null is written as the text null,
		// because StringBuffer.append renders a null String that way.
		StringBuffer buffer = new StringBuffer();
		buffer.append("Account info \n");
		buffer.append("  Account name: ").append(accountName).append("\n");
		buffer.append("  Account Id: ").append(accountId).append("\n");
		buffer.append("  Street address: ").append(street).append("\n");
		buffer.append("  Zipcode: ").append(zipcode).append("\n");
		buffer.append("  City: ").append(city).append("\n");
		buffer.append("  Country: ").append(country).append("\n");
		buffer.append("  Email: ").append(email).append("\n");
		buffer.append("  Role: ").append(role).append("\n");
		buffer.append("  Support email: ").append(supportEmail).append("\n");
		buffer.append("  Support number: ").append(supportNumber).append("\n");

		return buffer.toString();
	}

	public AccountInfo setAccountId(int accountId) {
		this.accountId = accountId;
		return this;
	}

	public AccountInfo setCity(String city) {
		this.city = city;
		return this;
	}

	public AccountInfo setCountry(String country) {
		this.country = country;
		return this;
	}

	public AccountInfo setStreet(String street) {
		this.street = street;
		return this;
	}

	public AccountInfo setSupportEmail(String supportEmail) {
		this.supportEmail = supportEmail;
		return this;
	}

	public AccountInfo setSupportNumber(String supportNumber) {
		this.supportNumber = supportNumber;
		return this;
	}

	public AccountInfo setRole(String role) {
		this.role = role;
		return this;
	}

	public AccountInfo setZipcode(String zipcode) {
		this.zipcode = zipcode;
		return this;
	}

	/**
	 * Returns this rather than void, so calls such as new
	 * AccountInfo().setAccountId(5).setAccountName(name) build the object in one expression.
	 */
	public AccountInfo setAccountName(String accountName) {
		this.accountName = accountName;
		return this;
	}
}
