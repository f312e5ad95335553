package talmelia.pro.library;

/**
 * The code's names for the drawables of R.
 */
public final class DrawableIds {
	public static final int archive_icon = R.drawable.archive_icon;
	public static final int commentBackground = R.drawable.comment_background;
	public static final int deleteIcon = R.drawable.delete_icon;
	public static final int notificationIcon = R.drawable.notification_icon;
	public static final int restore_icon = R.drawable.restore_icon;
	public static final int swipeIcon = R.drawable.swipe_icon;
}
