/*
 * Holds the state of the search filters and builds a per-category table of filter defaults. Every
 * filter pair and selected category starts as the same label and code pair. The constructor parses
 * categoryFilterSpecs into filterDefaults, so each category name maps to filter names whose values
 * keep a "type:default" string.
 */
package talmelia.pro.library;

import java.util.HashMap;

public class SearchFilters{

	public HashMap<String,HashMap<String,String>> filterDefaults = null;
	/**
	 * Each spec is a comma-separated list of name:type:default entries. populateFilters splits on
	 * both separators, so names and defaults must not contain a comma or a colon.
	 */
	public final HashMap<String,String> categoryFilterSpecs = new HashMap<String,String>() {{
		put("For Sale", "range-from:int:0," +
                "range-to:int:0,year-from:int:0,year-to:int:0,"
                + "miles-from:int:0,miles-to:int:0");
		put("Housing", "cats:boolean:false,dogs:boolean:false," +
                "rent-min:int:0,rent-max:int:0,slider:int:0,"
                + "housing_type:int:0");
		put("Jobs", "telecommute:boolean:false,contract:boolean:false," +
                "internship:boolean:false,part-time:boolean:false," +
                "non-profit:boolean:false");
		put("Gigs", "pay:boolean:false,no-pay:boolean:false");
		put("Dating", "range-from:int:0,range-to:int:0");
	}};
	
	public StringPair primaryFilter = null;
	public StringPair secondaryFilter = null;
	public StringPair tertiaryFilter = null;
	public StringPair quaternaryFilter = null;
	public boolean hasPriceFilter = false;
	public boolean hasDateFilter = false;
	public boolean hasLocationFilter = false;
	public int selectedCount = 0;
	public StringPair selectedCategory = new StringPair("For Sale", "sss");
	public StringPair selectedMainCategory = new StringPair("For Sale", "sss");
	public StringPair cproSelectedCategory = new StringPair("For Sale", "sss");
	public StringPair cproSelectedMainCategory = new StringPair("For Sale", "sss");
	public boolean listingsWithPhotos = false;
	public boolean searchTitlesOnly = false;
	public boolean excludeNearbyListings = true;
	public int sortBy = 0;
	
	public SearchFilters(){
		primaryFilter = new StringPair("For Sale", "sss");
		secondaryFilter = new StringPair("For Sale", "sss");
		tertiaryFilter = new StringPair("For Sale", "sss");
		quaternaryFilter = new StringPair("For Sale", "sss");
		hasPriceFilter = false;
		hasDateFilter = false;
		hasLocationFilter = false;
		selectedCount = 0;
		populateFilters();
	}
	/**
	 * Rebuilds filterDefaults from scratch, discarding anything stored there before. Example:
	 * "miles-to:int:0" under "For Sale" becomes the key "miles-to" with the value "int:0". An
	 * entry with fewer than three parts would make the cParts[2] access throw.
	 */
	public void populateFilters(){
		filterDefaults = new HashMap<String,HashMap<String,String>>();
		String tempParts[];
		for(String category : categoryFilterSpecs.keySet()){
			filterDefaults.put(category, new HashMap<String,String>());
			tempParts = categoryFilterSpecs.get(category).split(",");
			for(String csp : tempParts){
        		// split(":") also drops trailing empty parts, so an entry with an empty default
        		// fails the same way.
        		String cParts[] = csp.split(":"); // name:type:default value
        		String na = cParts[0];
				String ty = cParts[1];
				String va = cParts[2];
				filterDefaults.get(category).put(na, (ty + ":" + va));
			}
		}
	}
	
}
