package talmelia.pro.library;

/**
 * The code's names for the colours of R.
 */
public final class ColorIds {
	public static final int highlight = R.color.highlight;
}
