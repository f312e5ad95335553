package talmelia.pro.library.commons;

/**
 * The status statistics that the server has switched on, kept by SettingsManager.
 */
public class StatsSettings {
	public static String activeStats = "";
}
