package talmelia.pro.library;

/**
 * The code's names for the view ids of R.
 */
public final class ViewIds {
	public static final int bannerImage = R.id.bannerImage;
	public static final int bannerText = R.id.bannerText;
	public static final int blueLineLayout = R.id.blueLineLayout;
	public static final int menuButton = R.id.menuButton;
	public static final int menuPanel = R.id.menuPanel;
	public static final int slideInLayout = R.id.slideInLayout;
	public static final int statusLayout = R.id.statusLayout;
	public static final int statusText = R.id.statusText;
}
