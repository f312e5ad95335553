package talmelia.pro.library;

/**
 * The code's names for the raw data files of R.
 */
public final class RawResources {
	public static final int categories = R.raw.categories;
	public static final int filterDefinitions = R.raw.filter_definitions;
	public static final int productCatalogData = R.raw.product_catalog_data;
	public static final int secondaryCategories = R.raw.secondary_categories;
	public static final int tabbedEntries = R.raw.tabbed_entries;
}
