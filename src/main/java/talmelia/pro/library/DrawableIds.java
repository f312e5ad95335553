package talmelia.pro.library;

/**
 * The code's names for the drawables of R.
 */
public final class DrawableIds {
	public static final int dash = R.drawable.dash;
	public static final int expert = R.drawable.expert;
	public static final int knight = R.drawable.knight;
	public static final int levelExpert = R.drawable.expert;
	public static final int levelKnight = R.drawable.knight;
	public static final int levelMaster = R.drawable.master;
	public static final int levelNovice = R.drawable.novice;
	public static final int levelRoyalty = R.drawable.royalty;
	public static final int levelWizard = R.drawable.wizard;
	public static final int master = R.drawable.master;
	public static final int novice = R.drawable.novice;
	public static final int progressBackground = R.drawable.progress_background;
	public static final int progressFill = R.drawable.progress_fill;
	public static final int removeIcon = R.drawable.remove_icon;
	public static final int royalty = R.drawable.royalty;
	public static final int searchIcon = R.drawable.search_icon;
	public static final int trophy = R.drawable.trophy;
	public static final int wizard = R.drawable.wizard;
}
