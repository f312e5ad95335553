package talmelia.pro.library;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

import imagecache.ImageCache;
import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.SettingsManager;
import talmelia.pro.library.listing.Listing;
import talmelia.pro.library.map.ShowSelectedOnMap;

/**
 * One listing of AppUtils.listingIds, the one at extra "iListing", as the screens that open it hand
 * it over ("searchQuery", when given, heads the screen); Previous and Next go through the others.
 * The listing comes from GET https://{listingHost}/l/<id>.x as one listing line (see Listing). Its
 * photos show as thumbnails, each opening PhotoGallery at that photo. From a listing the user goes on
 * to its questions, the poster's reviews, a message or an offer to the poster, the listing's place on
 * the map and its original posting, with what those screens read, and keeps it as a favourite.
 */
public class CProListingDisplay extends FragmentActivity implements View.OnClickListener {
	private int position = 0;
	private Listing listing = null;
	private ArrayList<String> photoUrls = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.cproListingDisplay);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			position = extras.getInt("iListing", 0);
			String searchQuery = extras.getString("searchQuery", "");
			if (searchQuery.length() > 0) {
				((TextView) findViewById(ViewIds.headerText)).setText(searchQuery);
			}
		}
		findViewById(ViewIds.closeButton).setOnClickListener(this);
		findViewById(ViewIds.previousButton).setOnClickListener(this);
		findViewById(ViewIds.nextButton).setOnClickListener(this);
		findViewById(ViewIds.questionsButton).setOnClickListener(this);
		findViewById(ViewIds.reviewsButton).setOnClickListener(this);
		findViewById(ViewIds.contactButton).setOnClickListener(this);
		findViewById(ViewIds.mapButton).setOnClickListener(this);
		findViewById(ViewIds.offerButton).setOnClickListener(this);
		findViewById(ViewIds.favoriteButton).setOnClickListener(this);
		findViewById(ViewIds.originalPostingButton).setOnClickListener(this);
		showListing();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.closeButton) {
			finish();
		} else if (v.getId() == ViewIds.previousButton) {
			position--;
			showListing();
		} else if (v.getId() == ViewIds.nextButton) {
			position++;
			showListing();
		} else if (v.getId() == ViewIds.favoriteButton && listing != null) {
			saveFavorite();
		} else if (listing != null) {
			openFromListing(v.getId());
		}
	}

	/**
	 * Questions, reviews, a message or an offer to the poster, the map or the original posting, for
	 * the listing shown.
	 */
	private void openFromListing(int button) {
		int posterId = AppUtils.parseIntInRange(listing.userId, 0, 0, Integer.MAX_VALUE);
		String firstName = listing.fullName.split(" ")[0];
		String posterPhotoUrl = "https://" + AppUtils.photoHost(posterId) + "/ff/" + posterId + "/" + String.format("%04d", posterId % 10000);
		Intent intent;
		if (button == ViewIds.offerButton) {
			intent = new Intent(this, Offer_cPro.class);
			intent.putExtra("posters_photo_url", posterPhotoUrl);
			intent.putExtra("posters_first_name", firstName);
			intent.putExtra("poster_id", listing.userId);
			intent.putExtra("posting_id", listing.postingId);
			intent.putExtra("short_title", listing.title);
			intent.putExtra("cat_subcat", listing.category + "::" + listing.subcategory);
			intent.putExtra("listing_url", listing.listingUrl);
			intent.putExtra("img_server_ip", listing.photoServer);
		} else if (button == ViewIds.originalPostingButton) {
			intent = new Intent(this, OriginalPosting.class);
			intent.putExtra("url", listing.listingUrl);
		} else if (button == ViewIds.contactButton) {
			intent = new Intent(this, ContactUser.class);
			intent.putExtra("user_id", posterId);
			intent.putExtra("first_name", firstName);
			intent.putExtra("posting_id", listing.postingId);
			intent.putExtra("short_title", listing.title);
			intent.putExtra("cat_subcat", listing.category + "::" + listing.subcategory);
		} else if (button == ViewIds.mapButton) {
			// A place given as coordinates starts with "@"; without them the location is looked up.
			boolean placed = listing.latitude != 0 || listing.longitude != 0;
			AppUtils.selectedLocation = placed ? "@" + listing.latitude + "," + listing.longitude : listing.location;
			AppUtils.selectedTitle = listing.title;
			intent = new Intent(this, ShowSelectedOnMap.class);
		} else {
			intent = new Intent(this, button == ViewIds.questionsButton ? Questions_cPro.class : Reviews_cPro.class);
			intent.putExtra("posters_photo_url", posterPhotoUrl);
			intent.putExtra("posters_first_name", firstName);
			intent.putExtra("poster_id", listing.userId);
			intent.putExtra("posting_id", listing.postingId);
			intent.putExtra("listing_title", listing.title);
			intent.putExtra("listing_url", listing.listingUrl);
			intent.putExtra("center_id", listing.centerId);
		}
		startActivity(intent);
	}

	private void showListing() {
		int count = AppUtils.listingIds.size();
		TextView statusText = (TextView) findViewById(ViewIds.statusText);
		findViewById(ViewIds.listingContent).setVisibility(View.GONE);
		findViewById(ViewIds.previousButton).setVisibility(position > 0 && position < count ? View.VISIBLE : View.INVISIBLE);
		findViewById(ViewIds.nextButton).setVisibility(position >= 0 && position < count - 1 ? View.VISIBLE : View.INVISIBLE);
		if (position < 0 || position >= count) {
			((TextView) findViewById(ViewIds.positionText)).setText("");
			statusText.setText("This listing is not available.");
			return;
		}
		((TextView) findViewById(ViewIds.positionText)).setText((position + 1) + " of " + count);
		statusText.setText("Loading…");
		statusText.setVisibility(View.VISIBLE);

		final String postingId = AppUtils.listingIds.get(position);
		final int shownPosition = position;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "https://" + AppUtils.listingHost + "/l/" + AppUtils.encodeField(postingId) + ".x";
				final String body = HttpHelper.sendRequest("GET", url, new HashMap<String, String>(), false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (shownPosition == position && !isFinishing()) {
							bindListing(body);
						}
					}
				});
			}
		}).start();
	}

	private void bindListing(String body) {
		TextView statusText = (TextView) findViewById(ViewIds.statusText);
		Listing loaded = body.contains("\"posting_id\"") ? new Listing(body) : null;
		if (loaded == null || loaded.postingId.length() == 0) {
			statusText.setText("This listing could not be loaded.");
			return;
		}
		listing = loaded;
		statusText.setVisibility(View.GONE);
		findViewById(ViewIds.listingContent).setVisibility(View.VISIBLE);
		((TextView) findViewById(ViewIds.titleText)).setText(AppUtils.fromHtml(listing.title));
		((TextView) findViewById(ViewIds.priceText)).setText(listing.price.length() > 0 ? "$" + listing.price : "");
		((TextView) findViewById(ViewIds.summaryText)).setText(listing.summary);
		((TextView) findViewById(ViewIds.categoryText)).setText(AppUtils.buildCategoryLabel(listing.category, listing.subcategory));
		((TextView) findViewById(ViewIds.posterText)).setText(listing.fullName.length() > 0 ? "Posted by " + listing.fullName : "");
		((TextView) findViewById(ViewIds.bodyText)).setText(listing.text);
		showPhotos();
		showFavorite();
	}

	/**
	 * Keeps the listing shown as a favourite, as Favorites_cPro reads it from
	 * AppUtils.cproActiveFavorites: "UPDATE:" and its fields (id, URL-encoded title, price, category,
	 * photos "count:host", seconds saved, URL-encoded place, latitude, longitude) joined by "=_#".
	 */
	private void saveFavorite() {
		String record = "id:" + listing.postingId + "=_#tt:" + AppUtils.encodeField(listing.title) + "=_#pr:" + listing.price
				+ "=_#ct:" + listing.category + "=_#ph:" + listing.photoCount + ":" + listing.photoServer
				+ "=_#ts:" + AppUtils.currentTimestamp() + "=_#lc:" + AppUtils.encodeField(listing.location)
				+ "=_#lt:" + listing.latitude + "=_#lg:" + listing.longitude;
		AppUtils.cproActiveFavorites.put(listing.postingId, "UPDATE:" + record);
		SettingsManager.saveCproActiveFavorites(this);
		showFavorite();
	}

	/** Whether the listing shown is among the favourites (kept, and not deleted since). */
	private void showFavorite() {
		String pending = AppUtils.cproActiveFavorites.get(listing.postingId);
		boolean saved = pending != null ? pending.startsWith("UPDATE:") : AppUtils.knownListings.containsKey(listing.postingId);
		TextView favoriteButton = (TextView) findViewById(ViewIds.favoriteButton);
		favoriteButton.setText(saved ? "In Favorites" : "Add to Favorites");
		favoriteButton.setEnabled(!saved);
	}

	/**
	 * One thumbnail ("<n>m") per photo, captioned; the gallery shows the large ones ("<n>w").
	 */
	private void showPhotos() {
		LinearLayout photoStrip = (LinearLayout) findViewById(ViewIds.photoStrip);
		photoStrip.removeAllViews();
		photoUrls.clear();
		ArrayList<String> thumbUrls = new ArrayList<String>();
		if (listing.dateTimePosting && listing.photoUrl.length() > 0) {
			photoUrls.add(listing.photoUrl);
			thumbUrls.add(listing.photoUrl);
		} else {
			for (int i = 1; i <= listing.photoCount; i++) {
				String base = "http://" + listing.photoServer + "/ph/" + listing.postingId + "/" + i;
				photoUrls.add(base + "w");
				thumbUrls.add(base + "m");
			}
		}
		final int size = AppUtils.dpToPx(96);
		for (int i = 0; i < thumbUrls.size(); i++) {
			// A thumbnail over its caption, "Photo <n>".
			LinearLayout cell = new LinearLayout(this);
			cell.setOrientation(LinearLayout.VERTICAL);
			final ImageView thumb = new ImageView(this);
			thumb.setBackgroundColor(0xFFDDDDDD);
			cell.addView(thumb, new LinearLayout.LayoutParams(size, size));
			TextView caption = new TextView(this);
			caption.setText("Photo " + (i + 1));
			cell.addView(caption);
			final String thumbUrl = thumbUrls.get(i);
			final int photoIndex = i;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = AppUtils.dpToPx(4);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openGallery(photoIndex);
				}
			});
			photoStrip.addView(cell, params);
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = ImageCache.loadBitmap(thumbUrl, CProListingDisplay.this, size, size);
					if (bitmap != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								thumb.setImageBitmap(bitmap);
							}
						});
					}
				}
			}).start();
		}
		photoStrip.setVisibility(thumbUrls.size() > 0 ? View.VISIBLE : View.GONE);
	}

	private void openGallery(int photoIndex) {
		Intent intent = new Intent(this, PhotoGallery.class);
		intent.putExtra("url_list", TextUtils.join("-:-", photoUrls));
		intent.putExtra("starting_photo", photoIndex);
		startActivity(intent);
	}
}
