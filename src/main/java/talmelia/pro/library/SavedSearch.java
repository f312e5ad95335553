/*
 * Mutable record of one saved search: title, location, match counters, timestamps, enabled flag
 * and a parameter string.
 */
package talmelia.pro.library;

public class SavedSearch {
	public String id = ""; 
	public String title = "";
	public int newMatchCount = 0;
	public String location = "n/a";
	public long createdTime = 0;
	public long lastCheckedTime = 0;
	public long lastUpdatedTime = 0;
	public int updateCount = 0;
	public boolean enabled = false;
	public String paramValues = "";
}
