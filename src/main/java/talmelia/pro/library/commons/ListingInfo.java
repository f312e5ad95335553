package talmelia.pro.library.commons;

import java.util.ArrayList;

/**
 * One item of a story list (the feed, my stories, a user's page), as AppUtils.parseStoryList,
 * parseStories and parseStoryRecord fill it. The screens keep a story in these fields: title is
 * the story id, imageUrl its text, location its photo ("count:host", "" for none), email the
 * poster's first name, posterId the poster's user id, widthPx its likes, heightPx its views, rank
 * the poster's followers, retries its comment count, imageUrls its latest comments
 * ("id:userId:seconds:name:text", name and text URL-encoded), timestamp when it was posted
 * (seconds). count is the poster's user id in the feed and my stories, and the views on a user's
 * page.
 */
public class ListingInfo
{
	public enum ImageState
	{
		IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE
	}

	/**
	 * Progress of the item's image download.
	 */
	public ImageState imageState = ImageState.IMG_NEEDED;
	public String title = "";
	public String imageUrl = "";
	public String location = "";
	public String email = "";
	public ArrayList<String> imageUrls = new ArrayList<String>();
	public int count = 0;
	public int posterId = 0;
	public int widthPx = 0;
	public int heightPx = 0;
	public int rank = 0;
	public int retries = 0;
	public long timestamp = 0;
}
