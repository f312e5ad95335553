package talmelia.pro.library;

/**
 * The code's names for the layouts of R.
 */
public final class LayoutIds {
	public static final int activityFollowers = R.layout.activity_followers;
	public static final int blocked_user_row = R.layout.blocked_user_row;
	public static final int blocked_users = R.layout.blocked_users;
	public static final int blocked_users_header = R.layout.blocked_users_header;
	public static final int categoryRow = R.layout.category_row;
	public static final int categorySelector = R.layout.category_selector;
	public static final int citySelector = R.layout.city_selector;
	public static final int coinsPurchaseView = R.layout.coins_purchase_view;
	public static final int contactUser = R.layout.contact_user;
	public static final int conversation_row = R.layout.conversation_row;
	public static final int cproListingDisplay = R.layout.cpro_listing_display;
	public static final int faq = R.layout.faq;
	public static final int followerRow = R.layout.follower_row;
	public static final int full_screen_web_view = R.layout.full_screen_web_view;
	public static final int fullSizePhotoView = R.layout.full_size_photo_view;
	public static final int fullWebView = R.layout.full_web_view;
	public static final int gpsWaiting = R.layout.gps_waiting;
	public static final int gpsWaitingLayout = R.layout.gps_waiting_layout;
	public static final int info = R.layout.info;
	public static final int list_footer = R.layout.list_footer;
	public static final int listingRow = R.layout.listing_row;
	public static final int locationAlert = R.layout.location_alert;
	public static final int locationSettingsPrompt = R.layout.location_settings_prompt;
	public static final int messaging = R.layout.messaging;
	public static final int myPostings = R.layout.my_postings;
	public static final int myPostingsRow = R.layout.my_postings_row;
	public static final int myProfile = R.layout.my_profile;
	public static final int myStories = R.layout.my_stories;
	public static final int myStoryItem = R.layout.my_story_item;
	public static final int notificationSettingsDialog = R.layout.notification_settings_dialog;
	public static final int offerAction = R.layout.offer_action;
	public static final int offerActivity = R.layout.offer_activity;
	public static final int offerCompletion = R.layout.offer_completion;
	public static final int offerRowAccepted = R.layout.offer_row_accepted;
	public static final int offerRowBuyer = R.layout.offer_row_buyer;
	public static final int offerRowSeller = R.layout.offer_row_seller;
	public static final int offersScreen = R.layout.offers_screen;
	public static final int penguinStats = R.layout.penguin_stats;
	public static final int photo_upload_purchase_dialog = R.layout.photo_upload_purchase_dialog;
	public static final int photoChoice = R.layout.photo_choice;
	public static final int photoGallery = R.layout.photo_gallery;
	public static final int photoTransparency = R.layout.photo_transparency;
	public static final int postAnAd = R.layout.post_an_ad;
	public static final int profile_camera_photo = R.layout.profile_camera_photo;
	public static final int purchaseProPlus = R.layout.purchase_pro_plus;
	public static final int recentQueriesLayout = R.layout.recent_queries_layout;
	public static final int recentQueryRowLayout = R.layout.recent_query_row_layout;
	public static final int replyToStoryEntry = R.layout.reply_to_story_entry;
	public static final int restoreDialog = R.layout.restore_dialog;
	public static final int searchResultRow = R.layout.search_result_row;
	public static final int selectedCityRow = R.layout.selected_city_row;
	public static final int signUpLogin = R.layout.sign_up_login;
	public static final int splashAndLoadParams = R.layout.splash_and_load_params;
	public static final int storiesScreen = R.layout.stories_screen;
	public static final int storyCell = R.layout.story_cell;
	public static final int storyRow = R.layout.story_row;
	public static final int upgradeDetailsLayout = R.layout.upgrade_details_layout;
	public static final int upgradeLayout = R.layout.upgrade_layout;
	public static final int usersStoriesAndListings = R.layout.users_stories_and_listings;
	public static final int wallet = R.layout.wallet;
	public static final int webResult = R.layout.web_result;
}
