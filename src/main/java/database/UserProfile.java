/*
 * Holds a person's contact profile as a value object: name parts, postal address with district and
 * region, email, phone, mobile and company. It is built through chained setters that each return
 * the same instance. toString writes a fixed subset of these fields, one per indented line, for
 * logging.
 */
package database;

public class UserProfile {
	/**
	 * Every field starts null, and no setter rejects null or empty values, so any getter may
	 * return null.
	 */
	private String firstName   = null;
	private String lastName    = null;
	private String street      = null;
	private String zipcode     = null;
	private String city        = null;
	private String country     = null;
	private String email       = null;
	/**
	 * phone and mobile are separate fields that are set independently; only phone appears in
	 * toString.
	 */
	private String phone       = null;
	private String mobile      = null;
	private String company     = null;
	private String middleName  = null;
	private String prefix      = null;
	private String district    = null;
	private String region      = null;
	private String suffix      = null;

	public String getMiddleName() {
		return middleName;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhone() {
		return phone;
	}

	public String getMobile() {
		return mobile;
	}

	public String getCompany() {
		return company;
	}

	public String getStreet() {
		return street;
	}

	public String getRegion() {
		return region;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getDistrict() {
		return district;
	}

	public String getZipcode() {
		return zipcode;
	}

	@Override
	public String toString() {
		// Only first and last name, street, zipcode, city, country, email and phone are printed.
		// Middle name, prefix, suffix, mobile, company, district and region never appear, and
		// unset fields show as the text null.
		StringBuffer buffer = new StringBuffer();
		buffer.append("User\n");
		buffer.append("  First name: ").append(firstName).append("\n");
		buffer.append("  Last name: ").append(lastName).append("\n");
		buffer.append("  Street address: ").append(street).append("\n");
		buffer.append("  Zipcode: ").append(zipcode).append("\n");
		buffer.append("  City: ").append(city).append("\n");
		buffer.append("  Country: ").append(country).append("\n");
		buffer.append("  Email: ").append(email).append("\n");
		buffer.append("  Phone number: ").append(phone).append("\n");

		return buffer.toString();
	}

	/**
	 * Setters store the argument without trimming or validation, so each getter returns exactly
	 * what was passed, including an empty string.
	 */
	public UserProfile setMiddleName(String middleName) {
		this.middleName = middleName;
		return this;
	}

	public UserProfile setPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}

	public UserProfile setCity(String city) {
		this.city = city;
		return this;
	}

	public UserProfile setCountry(String country) {
		this.country = country;
		return this;
	}

	public UserProfile setEmail(String email) {
		this.email = email;
		return this;
	}

	public UserProfile setFirstName(String firstName) {
		this.firstName = firstName;
		return this;
	}

	public UserProfile setLastName(String lastName) {
		this.lastName = lastName;
		return this;
	}

	public UserProfile setPhone(String phone) {
		this.phone = phone;
		return this;
	}

	public UserProfile setMobile(String mobile) {
		this.mobile = mobile;
		return this;
	}

	public UserProfile setCompany(String company) {
		this.company = company;
		return this;
	}

	public UserProfile setStreet(String street) {
		this.street = street;
		return this;
	}

	public UserProfile setRegion(String region) {
		this.region = region;
		return this;
	}

	public UserProfile setSuffix(String suffix) {
		this.suffix = suffix;
		return this;
	}

	public UserProfile setDistrict(String district) {
		this.district = district;
		return this;
	}

	public UserProfile setZipcode(String zipcode) {
		this.zipcode = zipcode;
		return this;
	}
}
