package talmelia.pro.library;

/**
 * The code's names for the colours of R.
 */
public final class ColorIds {
	public static final int accent = R.color.accent;
	public static final int highlight = R.color.highlight;
	public static final int waitingHighlight = R.color.waiting_highlight;
}
