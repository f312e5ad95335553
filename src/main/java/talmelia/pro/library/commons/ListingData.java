/*
 * Holds one listing's text fields and an image status as public mutable fields, all starting as
 * empty strings and IMG_NEEDED.
 */
package talmelia.pro.library.commons;

public class ListingData
{
	public enum ImageStatus 
	{
		IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE
	}
	
	public ImageStatus status = ImageStatus.IMG_NEEDED;
	public String title = "";
	public String phone = "";
	public String location = "";
	public String price = "";
	public String description = "";
	public String source = "";
	public String details = "";
	public String imageUrl = "";
	public String url = "";
	
	public ListingData()
	{
		title = ""; phone = ""; location = ""; price = ""; description = "";
		status = ImageStatus.IMG_NEEDED;
	}
	
	/**
	 * Copies all nine text fields, but the copy's status is always IMG_NEEDED whatever another's
	 * status is. A null another throws.
	 */
	public ListingData( ListingData another )
	{
		title = another.title;
		phone = another.phone;
		location = another.location;
		price = another.price;
		description = another.description;
		source = another.source;
		details = another.details;
		imageUrl = another.imageUrl;
		url = another.url;
		status = ImageStatus.IMG_NEEDED;
	}
	
	public boolean isComplete()
	{
		// Only title, phone, location and price are required, and a null field counts as filled
		// because "".equals(null) is false.
		return !"".equals(title) && !"".equals(phone) && !"".equals(location) && !"".equals(price);
	}

	/**
	 * A news item can be shown when it has a title and the address of its article.
	 */
	public boolean isValid()
	{
		return !"".equals(title) && !"".equals(url);
	}

}
