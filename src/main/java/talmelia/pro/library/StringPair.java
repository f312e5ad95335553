package talmelia.pro.library;

/**
 * Plain mutable pair. Both fields are public and stored as given, including null.
 */
public class StringPair{
	public String primary;
	public String secondary;
	public StringPair(String firstVal, String secondVal) {
		primary = firstVal;
		secondary = secondVal;
	}
}
