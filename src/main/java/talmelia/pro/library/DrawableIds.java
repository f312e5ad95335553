package talmelia.pro.library;

/**
 * The code's names for the drawables of R.
 */
public final class DrawableIds {
	public static final int addLicenseIcon = R.drawable.add_license_icon;
	public static final int addPhotoIcon = R.drawable.add_photo_icon;
	public static final int archive_icon = R.drawable.archive_icon;
	public static final int commentBackground = R.drawable.comment_background;
	public static final int cpro_header_icon = R.drawable.cpro_header_icon;
	public static final int dash = R.drawable.dash;
	public static final int deleteIcon = R.drawable.delete_icon;
	public static final int doneIcon = R.drawable.done_icon;
	public static final int dropdownArrow = R.drawable.dropdown_arrow;
	public static final int expert = R.drawable.expert;
	public static final int knight = R.drawable.knight;
	public static final int levelExpert = R.drawable.expert;
	public static final int levelKnight = R.drawable.knight;
	public static final int levelMaster = R.drawable.master;
	public static final int levelNovice = R.drawable.novice;
	public static final int levelRoyalty = R.drawable.royalty;
	public static final int levelWizard = R.drawable.wizard;
	public static final int mapMarker = R.drawable.map_marker;
	public static final int markerIcon = R.drawable.marker_icon;
	public static final int master = R.drawable.master;
	public static final int notificationIcon = R.drawable.notification_icon;
	public static final int novice = R.drawable.novice;
	public static final int offerAvailableIcon = R.drawable.offer_available_icon;
	public static final int offerDoneIcon = R.drawable.offer_done_icon;
	public static final int offerTimerIcon = R.drawable.offer_timer_icon;
	public static final int progressBackground = R.drawable.progress_background;
	public static final int progressFill = R.drawable.progress_fill;
	public static final int removeIcon = R.drawable.remove_icon;
	public static final int restore_icon = R.drawable.restore_icon;
	public static final int royalty = R.drawable.royalty;
	public static final int searchIcon = R.drawable.search_icon;
	public static final int starEmpty = R.drawable.star_empty;
	public static final int starFull = R.drawable.star_full;
	public static final int swipeIcon = R.drawable.swipe_icon;
	public static final int trophy = R.drawable.trophy;
	public static final int wizard = R.drawable.wizard;
}
