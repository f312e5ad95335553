package talmelia.pro.library.account;

// holds info about the account
public class AccountInfo {
	public String email;
	public String password;
	public String sessionToken;
	public long sessionExpiry;
	public String phone;
	public String zipCode;
	public String fullName;
	public String title;
	public int postCount;
	public String category;
	public int status;
	
	/**
	 * Returns the text before the first space. That is the whole name when it has no space, and ""
	 * for an empty name.
	 */
	public String getFirstName() {
		String [] tokens = fullName.split(" ");
		return tokens[0];
	}
	
	/**
	 * Every string starts as "" rather than null.
	 */
	public AccountInfo() {
		email = password = sessionToken = phone = zipCode = fullName = title = 
				category = "";
		sessionExpiry = 0;
		postCount = 0;
		status = 0;
	}
	
	public void clearSession() {
		sessionToken = "";
		sessionExpiry = 0;
	}
}
