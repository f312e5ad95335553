/*
 * Mutable pair of two strings, set together by the constructor.
 */
package talmelia.pro.library.account;

public class NameValuePair {
	public String key = "", value = "";
	
	public NameValuePair(String aKey, String aValue) {
		this.key = aKey;
		this.value = aValue;
	}
}
