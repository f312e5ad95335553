/*
 * Mutable holder for two strings with public fields.
 */
package talmelia.pro.library;

public class StringPair{
	public String first;
	public String second;
	public StringPair(String firstVal, String secondVal) {
		first = firstVal;
		second = secondVal;
	}
}
