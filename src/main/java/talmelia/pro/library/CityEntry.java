package talmelia.pro.library;

/**
 * A selected city: its place and the name shown for it.
 */
public class CityEntry {
	public double latitude;
	public double longitude;
	public String name;

	public CityEntry(double latitude, double longitude, String name) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
	}
}
