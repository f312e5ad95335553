package talmelia.pro.library;

/**
 * The code's names for the layouts of R.
 */
public final class LayoutIds {
	public static final int coinsPurchaseView = R.layout.coins_purchase_view;
	public static final int cproListingDisplay = R.layout.cpro_listing_display;
	public static final int fullSizePhotoView = R.layout.full_size_photo_view;
	public static final int fullWebView = R.layout.full_web_view;
	public static final int gpsWaiting = R.layout.gps_waiting;
	public static final int gpsWaitingLayout = R.layout.gps_waiting_layout;
	public static final int myPostings = R.layout.my_postings;
	public static final int myPostingsRow = R.layout.my_postings_row;
	public static final int photoChoice = R.layout.photo_choice;
	public static final int photoGallery = R.layout.photo_gallery;
	public static final int photoTransparency = R.layout.photo_transparency;
	public static final int postAnAd = R.layout.post_an_ad;
	public static final int purchaseProPlus = R.layout.purchase_pro_plus;
	public static final int restoreDialog = R.layout.restore_dialog;
	public static final int splashAndLoadParams = R.layout.splash_and_load_params;
	public static final int upgradeDetailsLayout = R.layout.upgrade_details_layout;
	public static final int upgradeLayout = R.layout.upgrade_layout;
	public static final int webResult = R.layout.web_result;
}
