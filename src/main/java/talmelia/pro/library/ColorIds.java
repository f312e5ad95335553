package talmelia.pro.library;

/**
 * The code's names for the colours of R.
 */
public final class ColorIds {
	public static final int accent = R.color.accent;
	public static final int highlight = R.color.highlight;
	public static final int liked = R.color.liked;
	public static final int likedColor = R.color.liked_color;
	public static final int postButton = R.color.post_button;
	public static final int waitingHighlight = R.color.waiting_highlight;
}
