package talmelia.pro.library;

/**
 * The code's names for the drawables of R.
 */
public final class DrawableIds {
	public static final int removeIcon = R.drawable.remove_icon;
	public static final int searchIcon = R.drawable.search_icon;
}
