package talmelia.pro.library;

/**
 * The code's names for the drawables of R.
 */
public final class DrawableIds {
	public static final int cpro_header_icon = R.drawable.cpro_header_icon;
	public static final int levelExpert = R.drawable.level_expert;
	public static final int levelKnight = R.drawable.level_knight;
	public static final int levelMaster = R.drawable.level_master;
	public static final int levelNovice = R.drawable.level_novice;
	public static final int levelRoyalty = R.drawable.level_royalty;
	public static final int levelWizard = R.drawable.level_wizard;
	public static final int mapMarker = R.drawable.map_marker;
	public static final int starEmpty = R.drawable.star_empty;
	public static final int starFull = R.drawable.star_full;
}
