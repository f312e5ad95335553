package talmelia.pro.library;

/**
 * The code's names for the drawables of R.
 */
public final class DrawableIds {
	public static final int commentBackground = R.drawable.comment_background;
	public static final int deleteIcon = R.drawable.delete_icon;
	public static final int removeIcon = R.drawable.remove_icon;
	public static final int searchIcon = R.drawable.search_icon;
	public static final int swipeIcon = R.drawable.swipe_icon;
}
