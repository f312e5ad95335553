/*
 * Mutable holder for one account's identity, session and profile fields. The constructor starts
 * every string at empty and every number at zero, and clearSession resets only the session id and
 * its timestamp.
 */
package talmelia.pro.library.account;

// holds info about the account
public class AccountInfo {
	public String userId;
	public String username;
	public String sessionId;
	public long sessionIdTimestamp;
	public String email;
	public String password;
	public String fullName;
	public String cityState;
	public int emailValidated;
	public String key;
	public int hasPhoto;
	/** Set at sign-up (SignUpLogin), read by nothing yet. */
	public int subscribed;
	public String categoryId;
	
	/**
	 * Returns the text before the first space of fullName, for example "Ann Lee" gives "Ann", and
	 * an empty fullName gives "".
	 */
	public String getFirstName() {
		String [] tokens = fullName.split(" ");
		return tokens[0];
	}
	
	public AccountInfo() {
		userId = username = sessionId = email = password = fullName = cityState = 
				key = categoryId = "";
		sessionIdTimestamp = 0;
		emailValidated = 0;
		hasPhoto = 0;
		subscribed = 0;
	}
	
	public void clearSession() {
		sessionId = "";
		sessionIdTimestamp = 0;
	}
}
