package talmelia.pro.library;

/**
 * The code's names for the layouts of R.
 */
public final class LayoutIds {
	public static final int splashAndLoadParams = R.layout.splash_and_load_params;
}
