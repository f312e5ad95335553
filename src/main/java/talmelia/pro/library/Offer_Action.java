/*
 * Runs the screen for one accepted offer and checks three steps in turn: enough coins, the two
 * parties close enough together, then completion. onCreate splits the offer record passed in the
 * intent, fills the header and starts parallel async tasks for the item image, level badge,
 * transaction history and balance. A one-second scheduled pollTask then starts balance, location
 * and completion checks again at their own intervals while the activity is in the foreground. Each
 * task's onPostExecute writes shared fields and calls refreshStatus, which sets the step rows
 * through setStep and the banner through setStatusBanner. The exit paths set finishing_b, which
 * makes late task results return early and lets the poller shut itself down.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.HttpFetcher;
import imagecache.ImageCache;

/**
 * Acts as its own click handler, dialog result listener, map ready callback and GPS listener, so
 * all callbacks share the fields below.
 */
public class Offer_Action extends FragmentActivity implements View.OnClickListener, DialogResultListener, OnMapReadyCallback, LocationListener {
	
	// ── Transaction data ────────────────────────────────────────────────
	String offerRecord_s = "";			// Offer record passed in the intent
	String imageurl_s = "";				// Full URL of the item image
	String offerToken_s = "";			// Offer token
	String price_s = "";				// Offer price
	String seller_id_s = "";			// Other party's user ID
	String seller_name_s = "";			// Other party's display name
	/**
	 * True when field 0 of the offer record is "1". It chooses which panels and step texts are
	 * shown, whether the completion button leads anywhere, and whose account BalanceTask queries.
	 */
	boolean is_seller_b = false;
	String item_title_s = "";			// Listing title

	// ── Coins ───────────────────────────────────────────────────────────
	int price_coins_i;					// Price in coins

	// ── Scrambled cipher key and IV ─────────────────────────────────────
	String aesKeySource = "fk64O68cbXW2RjI6BcIxLEk1WLneGndUKsszTQo5JLR=";
	/**
	 * Both strings go through AppUtils.decodeString. The first 16 characters of the key result and
	 * the IV result form the AES key and IV used by OfferCompletionTask, TransactionsTask and
	 * LocationTask.
	 */
	String ivSource = "dmN0dH8iJykgKGF4dCIpIQ==";

	// ── Transactions data ───────────────────────────────────────────────
	String transactions_s = "";					// Transaction history string
	/**
	 * String.split reads this as a regex, but none of its characters are special outside a
	 * character class, so it matches literally.
	 */
	String field_sep_s = "_=::-";				// Offer record field separator
	String host_s = "";					// Host of the offer
	String listing_id_s = "";			// Listing ID of the offer

	// ── Polling config & state ──────────────────────────────────────────
	boolean paused_b = true;			// Activity paused
	boolean complete_poll_b = false;	// Poll for offer completion
	boolean low_funds_b = false;		// Flag for insufficient funds
	boolean location_poll_b = true;		// Flag for sending location requests
	/**
	 * Single-thread pool created in onCreate that runs pollTask every second. It is shut down by
	 * onDestroy, closeOffer, openCompletion, or by pollTask itself once finishing_b is set.
	 */
	ScheduledExecutorService scheduler;
	// ── Polling intervals & timestamps ──────────────────────────────────
	int balance_poll_secs_i = 60;
	int location_poll_secs_i = 30;
	int complete_poll_secs_i = 4;
	/**
	 * Epoch seconds of the last finished poll of each kind. The starting value of -1 makes the
	 * first due check pass at once, because any current time minus -1 exceeds the interval.
	 */
	int balance_polled_i = -1;
	int location_polled_i = -1;
	int complete_polled_i = -1;
	/**
	 * Each flag is set when pollTask starts a task and cleared in that task's onPostExecute, so
	 * pollTask never starts a second task of the same kind while one is pending.
	 */
	boolean balance_polling_b = false;
	boolean location_polling_b = false;
	boolean complete_polling_b = false;
	/**
	 * Set once the server confirms completion. It stops setStep(3) from turning completion polling
	 * back on.
	 */
	boolean completed_b = false;

	// ── Balance state ───────────────────────────────────────────────────
	int bal_avail_i = 0;				// Coins available in account
	int bal_pend_i = 0;					// Coins pending in account
	boolean loading_tx_b = true;		// Flag for loading transactions data
	boolean loading_bal_b = true;		// Flag for retrieving balance data

	// ── Location state ──────────────────────────────────────────────────
	boolean location_stale_b = true;	// Other party's location is missing or stale
	boolean location_enabled_b = false;	// Whether a device location is available
	/**
	 * Created when first needed by LocationTask or requestLocationUpdates. onDestroy unregisters
	 * this listener and drops the reference.
	 */
	public LocationManager locationManager = null;
	String seller_location_s = "";		// Other party's last reported location (lat#lng#time)
	/**
	 * Only one marker for the other party is kept: placeSellerMarker removes the previous marker
	 * before it adds the new one.
	 */
	Marker sellerMarker = null;
	
	/**
	 * 180 / 1125 = 0.16 degrees. moveToLocation and onMapReady centre the bounds on a point, so
	 * each edge lies 0.08 degrees from it.
	 */
	double cse = 180.0 / 1125.0;		// Latitude span of the map bounds
	double cse2 = 180.0 / 1125.0;		// Longitude span of the map bounds

	/**
	 * Direction for animatePanel. HIDE also finishes the activity when its animation ends.
	 */
	private enum AnimDirection { SHOW, HIDE };
	
	/**
	 * Null until onMapReady runs. Until then placeSellerMarker returns null and moveToLocation
	 * skips the camera move.
	 */
	private GoogleMap map;

	private static int ANIM_DURATION = 250; // in milliseconds
	
	boolean finishing_b = false;		// Activity is closing; stop background work
	
	// ═════════════════════════════════════════════════════════════════════════
	// Activity lifecycle
	// ═════════════════════════════════════════════════════════════════════════

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.offerAction);

		// ── Unpack intent ───────────────────────────────────────────────
		Bundle extras = getIntent().getExtras();

		// Without an offerRecord extra the record stays empty. The URL parse below then finds no
		// host or listing, so the whole setup block is skipped and no task or poller starts.
		if (extras != null) {
			if (extras.getString("offerRecord") != null) {
				offerRecord_s = extras.getString("offerRecord");
			}
		}

		String[] offer_dets_arr = offerRecord_s.split(field_sep_s);
		// Field 7 holds the listing URL. A record with fewer fields gives an empty URL, which
		// fails the host and listing checks.
		String offer_url_s = offer_dets_arr.length >= 8 ? offer_dets_arr[7] : "";

		String[] imageurl_arr = offer_url_s.split(".shopboard.example");

		if (imageurl_arr.length == 2) {
			String[] host_dets_arr = imageurl_arr[0].split("\\/\\/s");

			if (host_dets_arr.length == 2) {
				host_s = host_dets_arr[1];
			}

			String[] listing_id_arr = imageurl_arr[1].split("\\/l\\/");

			if (listing_id_arr.length == 2) {
				listing_id_s = listing_id_arr[1].replaceAll("\\/$", "");
			}
		}

		// Field 0 is read without a length check because split always returns at least one
		// element.
		if (!("").equals(listing_id_s) && !("").equals(host_s)) {
			// ── Parse offer fields ──────────────────────────────────────
			is_seller_b = "1".equals(offer_dets_arr[0]);
			seller_id_s = offer_dets_arr.length >= 2 ? offer_dets_arr[1] : "";
			seller_name_s = offer_dets_arr.length >= 3
					? AppUtils.decodeField(offer_dets_arr[2])
					: "";

			String imagekey_s = offer_dets_arr.length >= 11 ? offer_dets_arr[10] : "";

			item_title_s = offer_dets_arr.length >= 9 ? AppUtils.decodeField(offer_dets_arr[8]) : "";
			price_s = offer_dets_arr.length >= 7 ? offer_dets_arr[6] : "";
			price_coins_i = AppUtils.parseIntInRange(price_s, 0, 0, Integer.MAX_VALUE);
			offerToken_s = offer_dets_arr.length >= 12 ? offer_dets_arr[11] : "";
			// buildImageUrl returns "" when the image key in field 10 is empty. SellerImageTask
			// then finds no URL and loads nothing.
			imageurl_s = buildImageUrl(imagekey_s, AppUtils.parseIntInRange(seller_id_s, 0, 0, Integer.MAX_VALUE));

			// ── Defaults ────────────────────────────────────────────────
			if (seller_name_s.length() == 0) {
				// Fallback display name used when field 2 is missing or decodes to an empty
				// string.
				seller_name_s = "Tradepost user";
			}

			// ── Initialize Google Maps ──────────────────────────────────
			MapsInitializer.initialize(this);

			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(ViewIds.mapFragment);

			// The map arrives later through onMapReady, so early task results can arrive while map
			// is still null and no marker is drawn yet.
			mapFragment.getMapAsync(this);

			// ── Button listeners ────────────────────────────────────────
			((Button) findViewById(ViewIds.closeButton)).setOnClickListener(this);

			((Button) findViewById(ViewIds.fundsStepButton)).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							openPurchaseCoins();
						}
					});

			((Button) findViewById(ViewIds.completeStepButton)).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							openCompletion();
						}
					});

			// ── Show role-specific panels ───────────────────────────────
			((RelativeLayout) findViewById(ViewIds.buyerInfoLayout)).setVisibility(is_seller_b ? View.VISIBLE : View.GONE);
			((RelativeLayout) findViewById(ViewIds.buyerBalanceLayout)).setVisibility(is_seller_b ? View.VISIBLE : View.GONE);

			// With is_seller_b the completion step gets a button that opens Offer_Completion.
			// Otherwise the button is hidden and the step only tells the user to meet.
			if (is_seller_b) {
				((TextView) findViewById(ViewIds.fundsStepText)).setText("Insufficient funds to complete this purchase.");
				((TextView) findViewById(ViewIds.completeStepText)).setText("After you receive the item from the seller, tap the button below to complete the transaction by taking a picture of the received item.");
				((Button) findViewById(ViewIds.completeStepButton)).setText("Complete the Purchase");
			} else {
				((TextView) findViewById(ViewIds.fundsStepText)).setText("Insufficient funds in the buyer's account.\nDo not meet yet.");
				((TextView) findViewById(ViewIds.completeStepText)).setText("Meet the buyer to complete the transaction.");
				((Button) findViewById(ViewIds.completeStepButton)).setVisibility(View.GONE);
			}

			// ── Initialize pipeline UI ──────────────────────────────────
			setStep(1, -1, "", false);
			// Starting state: funds shown red, and the location and completion steps gray and
			// disabled, until refreshStatus has both the transactions and the balance results.
			setStep(2, 0, "", false);
			setStep(3, 0, "", false);

			// ── Populate header ─────────────────────────────────────────
			((TextView) findViewById(ViewIds.userNameText)).setText(seller_name_s);
			((TextView) findViewById(ViewIds.priceText)).setText(AppUtils.formatCoins(price_s) + " Tradepost Coins");
			((TextView) findViewById(ViewIds.itemTitleText)).setText(item_title_s);

			// ── Slide in panel ──────────────────────────────────────────
			animatePanel(AnimDirection.SHOW);

			// Register this activity
			AppUtils.onActivityResumed(this);

			// Gray banner that stays until the first refreshStatus pass after both loads finish.
			setStatusBanner(0, "loading...");

			// ── Kick off data loading ───────────────────────────────────
			new SellerImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		// Load the item image

			new LevelBadgeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		// Retrieve level badge

			new TransactionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	// Retrieve the transaction details

			new BalanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		// Retrieve balance details

			scheduler = Executors.newScheduledThreadPool(1);
			// Fires with no initial delay and then every second. The per-kind intervals are
			// enforced inside pollTask by comparing epoch seconds.
			scheduler.scheduleAtFixedRate(pollTask, 0, 1, TimeUnit.SECONDS);

			AppUtils.checkPermission(this, 3);
			AppUtils.checkPermission(this, 4);
		}
	}


	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Registers this activity again each time its fragments resume, matching the call made at
		// the end of setup.
		AppUtils.onActivityResumed(this);
	}
	

	@Override
	protected void onResume() {
		super.onResume();

		// paused_b gates pollTask, so no network polls start while the activity is in the
		// background.
		paused_b = false;
	}

	@Override
	protected void onPause() {
		paused_b = true;

		super.onPause();
	}


	@Override
	protected void onDestroy() {
		// scheduler is null when onCreate skipped setup because the offer record had no host or
		// listing.
		if (scheduler != null) {
			scheduler.shutdown();
		}

		if (locationManager != null) {
			try {
				// A SecurityException from removeUpdates is ignored, and the manager reference is
				// cleared either way.
				locationManager.removeUpdates(this);
			} catch (SecurityException e) { }

			locationManager = null;
		}

		super.onDestroy();
	}

	// ═════════════════════════════════════════════════════════════════════════
	// Scheduled polling tasks
	// ═════════════════════════════════════════════════════════════════════════

	Runnable pollTask = new Runnable() {

		@Override
		public void run() {
			if (finishing_b) {
				// Shutting down from inside the scheduled run stops further runs once any exit
				// path has set finishing_b.
				scheduler.shutdown();
			} else {
				if (!paused_b) {
					// Epoch seconds cut to int, compared with the *_polled_i values that the tasks
					// set when their results arrive.
					int t = (int) (System.currentTimeMillis() / 1000);

					// Balance is polled again only while funds are short. For example, with price
					// 500 and 300 available, a new BalanceTask starts more than 60 seconds after
					// each result until a result shows enough coins.
					if (low_funds_b && !balance_polling_b && t - balance_polled_i > balance_poll_secs_i) {
						balance_polling_b = true;

						new BalanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // Retrieve balance details
					}

					// The location exchange repeats more than 30 seconds after each LocationTask
					// result.
					if (location_poll_b && !location_polling_b && t - location_polled_i > location_poll_secs_i) {
						location_polling_b = true;

						new LocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // Retrieve the other party's location
					}

					// complete_poll_b is armed by setStep(3) only for the non-seller role when
					// step 3 is green. A check then follows more than 4 seconds after each result
					// until the server confirms completion.
					if (complete_poll_b && !complete_polling_b && t - complete_polled_i > complete_poll_secs_i) {
						complete_polling_b = true;

						new OfferCompletionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // Check offer completion
					}
				}
			}
		}

	};


	// ═════════════════════════════════════════════════════════════════════════
	// UI state & pipeline management
	// ═════════════════════════════════════════════════════════════════════════

	private void refreshStatus() {
		// Runs only after both the transaction history and a balance have arrived. Before that,
		// the calls from the tasks return without touching the steps.
		if (!loading_tx_b && !loading_bal_b) {
			((RelativeLayout) findViewById(ViewIds.loadingLayout)).setVisibility(View.GONE);

			// ── Step 1: Funds check ─────────────────────────────────────
			if (bal_avail_i < price_coins_i) {
				// Funds fail when available coins are below the price, for example 300 available
				// against a price of 500. All later steps are left gray.
				setStep(1, -1, "", false);
				setStep(2, 0, "", false);
				setStep(3, 0, "", false);
				setStatusBanner(-1, "insufficient funds");

				return;
			}

			// ── Step 2: Location check ──────────────────────────────────
			if (!AppUtils.hasLocation()) {
				location_enabled_b = false;

				// validateNext true hides the funds row once funds suffice.
				setStep(1, 1, "", true);
				setStep(2, -1, "Waiting for GPS coordinates...", false);
				setStep(3, 0, "", false);
				setStatusBanner(-1, "waiting for GPS coordinates...");

				return;
			}

			location_enabled_b = true;

			// currentDistance also updates location_stale_b, so it must run before the staleness
			// test below.
			double dist = currentDistance();

			// A stale or missing report from the other party is shown as offline.
			if (location_stale_b || dist < 0) {
				setStep(1, 1, "", true);
				setStep(2, -1, seller_name_s + " is offline", false);
				setStep(3, 0, "", false);
				setStatusBanner(-1, "meet the " + (is_seller_b ? "seller" : "buyer")
						+ " to activate this transaction");

				return;
			}

			// The parties count as met within 0.05 miles, about 264 feet.
			if (dist > 0.05) {
				// Precision grows as the distance shrinks: 35.4 shows "35", 7.26 shows "7.3" and
				// 0.734 shows "0.73".
				String distStr = String.format("%.0f", dist);

				if (dist < 20.0) {
					distStr = String.format("%.1f", dist);
				}

				if (dist < 2.0) {
					distStr = String.format("%.2f", dist);
				}

				setStep(1, 1, "", true);
				setStep(2, -1, seller_name_s + " is " + distStr + " miles away", false);
				setStep(3, 0, "", false);
				setStatusBanner(-1, "meet the " + (is_seller_b ? "seller" : "buyer")
						+ " to activate this transaction");
			} else {
				// ── All steps passed ────────────────────────────────────
				setStep(1, 1, "", true);
				// Turning step 3 green here also arms completion polling for the non-seller role,
				// through setStep.
				setStep(2, 1, "", false);
				setStep(3, 1, "", false);
				setStatusBanner(1, "ready to proceed");
			}
		}
	}


	/**
	 * State 1 gives a green banner, -1 a red one and any other value gray. Every branch uses the
	 * same banner view.
	 */
	private void setStatusBanner(int state, String text) {
		String bgColor;
		RelativeLayout rl;

		if (state == 1) {
			bgColor = "#00aa00";
			rl = (RelativeLayout) findViewById(ViewIds.statusBanner);
		} else if (state == -1) {
			bgColor = "#aa0000";
			rl = (RelativeLayout) findViewById(ViewIds.statusBanner);
		} else {
			bgColor = "#cccccc";
			rl = (RelativeLayout) findViewById(ViewIds.statusBanner);
		}

		rl.setBackgroundColor(Color.parseColor(bgColor));
		((TextView) findViewById(ViewIds.statusBannerText)).setText(text);
	}


	/**
	 * Styles one checklist row. index picks row 1, 2 or 3. status 1, 0 or -1 picks green, gray or
	 * red. message fills the text only on the location row. validateNext hides the whole row.
	 */
	private void setStep(
			int index, int status, String message, boolean validateNext) {
		RelativeLayout rl = null;
		ImageView iv = null;
		TextView tv = null;
		TextView tv2 = null;
		Button btn = null;

		if (index == 1) {
			rl = (RelativeLayout) findViewById(ViewIds.fundsStepLayout);
			iv = (ImageView) findViewById(ViewIds.fundsStepIcon);
			tv = (TextView) findViewById(ViewIds.fundsStepText);
			btn = (Button) findViewById(ViewIds.fundsStepButton);
		} else if (index == 2) {
			rl = (RelativeLayout) findViewById(ViewIds.locationStepLayout);
			iv = (ImageView) findViewById(ViewIds.locationStepIcon);
			tv = (TextView) findViewById(ViewIds.locationStepTitle);  // title view
			tv2 = (TextView) findViewById(ViewIds.locationStepMessage); // message view
		} else if (index == 3) {
			rl = (RelativeLayout) findViewById(ViewIds.completeStepLayout);
			iv = (ImageView) findViewById(ViewIds.completeStepIcon);
			tv = (TextView) findViewById(ViewIds.completeStepText);
			btn = (Button) findViewById(ViewIds.completeStepButton);
		}

		// An index other than 1 to 3 finds no views and changes nothing.
		if (rl == null) return;

		rl.setVisibility(validateNext ? View.GONE : View.VISIBLE);

		// ── Icon tint ───────────────────────────────────────────────────
		if (iv != null) {
			String prefix = "";

			if (index == 1) {
				prefix = "ic_attach_money_";
			} else if (index == 2) {
				prefix = "ic_location_on_";
			} else if (index == 3) {
				prefix = "ic_sync_";
			}

			String colorSuffix = "";

			if (status == 1) {
				colorSuffix = "green";
			} else if (status == 0) {
				colorSuffix = "gray";
			} else if (status == -1) {
				colorSuffix = "red";
			}

			// The drawable name is built from row and status. For example, index 2 with status -1
			// gives "ic_location_on_red_24dp". A status outside -1 to 1 leaves the colour suffix
			// empty.
			String iconName = prefix + colorSuffix + "_24dp";
			int resId = getResources().getIdentifier(iconName, "drawable", getPackageName());
			iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resId, null));
		}

		// ── Text colors ─────────────────────────────────────────────────
		if (tv != null) {
			// Gray status (0) dims the text. Red and green both use black.
			tv.setTextColor(status != 0 ? Color.parseColor("#000000") : Color.parseColor("#aaaaaa"));
		}

		if (tv2 != null) {
			tv2.setTextColor(status != 0 ? Color.parseColor("#000000") : Color.parseColor("#aaaaaa"));
		}

		// ── Message ─────────────────────────────────────────────────────
		if (tv2 != null) {
			tv2.setText(message);
			// Only the location row has a message view, and an empty message hides it.
			tv2.setVisibility(("").equals(message) ? View.GONE : View.VISIBLE);
		}

		if (btn != null) {
			// Buttons are disabled only in the gray state.
			btn.setEnabled(status != 0);
			btn.setTextColor(status != 0 ? Color.parseColor("#000000") : Color.parseColor("#aaaaaa"));
		}

		// ── Step-specific behavior ──────────────────────────────────────
		if (index == 2) {
			TextView tv3 = (TextView) findViewById(ViewIds.distanceNoteText);

			if (tv3 != null) {
				String m3 = "";

				// The note under the location row shows a GPS hint when there is no device fix.
				// Otherwise, while the other party's report is stale, it shows the distance
				// recorded at acceptance.
				if (!location_enabled_b) {
					m3 = "Please make sure to enable GPS location for Tradepost.";
				} else if (location_stale_b) {
					double offerDist = acceptanceDistance();

					// Examples: 0.6 gives "< 1 mile", 12.34 gives "12.3 miles", 75 gives "75
					// miles" and 812 gives "> 500 miles".
					String v3 = offerDist > 40.0
							? String.format("%.0f", offerDist) + " miles"
							: String.format("%.1f", offerDist) + " miles";

					if (offerDist < 1.0) {
						v3 = "< 1 mile";
					}

					if (offerDist > 500.0) {
						v3 = "> 500 miles";
					}

					if (location_stale_b) {
						m3 = "(distance at offer acceptance: " + v3 + ")";
					}
				}

				tv3.setText(m3);
				tv3.setVisibility(!("").equals(m3) ? View.VISIBLE : View.GONE);
			}
		}

		// For the non-seller role, the completion text swaps between the meet prompt and the
		// hand-over instructions depending on whether step 3 is green.
		if (!is_seller_b && index == 3) {
			tv.setText(status == 1 ? "Hand the item to the buyer. The buyer should take a photo of it and transfer funds to your account after that." : "Meet the buyer to complete the transaction.");
		}

		// Completion polling is controlled only here. Any call for step 3 other than a green,
		// not-yet-completed, non-seller state turns it off, including refreshStatus passes that
		// fall back to an earlier step.
		if (index == 3) {
			((RelativeLayout) findViewById(ViewIds.awaitingFundsLayout)).setVisibility(!is_seller_b && status == 1 ? View.VISIBLE : View.GONE);

			if (!is_seller_b && status == 1 && !completed_b) {
				complete_poll_b = true;
			} else {
				complete_poll_b = false;
			}
		}
	}


	/**
	 * Request code 9030 is matched in onActivityResult to reload the balance or show the purchase
	 * error.
	 */
	private void openPurchaseCoins() {
		Intent intent = new Intent(this, CoinsPurchaseView.class);
		intent.putExtra("startingPage", "purchase_coins");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 9030);
	}


	private void openCompletion() {
		// Acts only for the is_seller_b role. The poller is stopped before this activity is
		// replaced by Offer_Completion without a transition animation.
		if (is_seller_b) {
			finishing_b = true;

			scheduler.shutdown();

			Intent intent = new Intent(this, Offer_Completion.class);
			intent.putExtra("offerRecord", offerRecord_s);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	// ═════════════════════════════════════════════════════════════════════════
	// Panel & layout helpers
	// ═════════════════════════════════════════════════════════════════════════

	private void animatePanel(AnimDirection mode) {
		// SHOW slides the panel down from half a screen height above. HIDE slides it up by a full
		// screen height and finishes the activity when the animation ends.
		RelativeLayout panel = (RelativeLayout) findViewById(ViewIds.panelLayout);

		TranslateAnimation animation;

		if (mode == AnimDirection.SHOW) {
			animation = new TranslateAnimation(0.0f, 0.0f, -AppUtils.screenHeightPx / 2, 0.0f);
		} else {
			animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -AppUtils.screenHeightPx);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) { finish(); }

				@Override
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationStart(Animation animation) { }

			});
		}

		animation.setDuration(ANIM_DURATION);
		// Keeps the panel at its end position, so a hidden panel does not snap back before finish
		// takes effect.
		animation.setFillAfter(true);
		panel.startAnimation(animation);
	}

	// ═════════════════════════════════════════════════════════════════════════
	// Async tasks
	// ═════════════════════════════════════════════════════════════════════════

	private class OfferCompletionTask extends AsyncTask<Void, Void, String> {

		/**
		 * Joins user ID, account key and offer token with "~", encrypts them with
		 * AES/CBC/PKCS5Padding, Base64-encodes the result, passes it through encodeField and posts
		 * it as field "e". Any exception leaves the result empty.
		 */
		@Override
		public String doInBackground(Void ... arg0) {
			String result = "";

			String ik = AppUtils.decodeString(aesKeySource, false).substring(0, 16);
			String mm = AppUtils.account.userId + "~" + AppUtils.account.key + "~" + offerToken_s;

			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				IvParameterSpec ivSpec = new IvParameterSpec(AppUtils.decodeString(ivSource, false).getBytes("UTF8"));
				SecretKeySpec keySpec = new SecretKeySpec(ik.getBytes("UTF8"), "AES");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
				String mme = AppUtils.encodeField(Base64.encodeToString(cipher.doFinal(mm.getBytes("UTF8")), Base64.DEFAULT));
				HashMap<String, String> params = new HashMap<String, String>();
				String host = "https" + "://" + AppUtils.apiHost + "/o/oc.php";
				params.put("e", mme);
				result = HttpHelper.sendRequest("POST", host, params, false).trim();
			} catch (Exception e) { }

			return result;
		}

		@Override
		public void onPostExecute(String xs) {
			// Results arriving after an exit path started are dropped.
			if (finishing_b) return;

			int t = (int) (System.currentTimeMillis() / 1000);

			complete_polled_i = t;

			// Only a reply starting "offer_completed:ok" stops polling and shows the sold alert.
			// Anything else, including the empty string from a failed request, keeps polling.
			if (xs.startsWith("offer_completed:ok")) {
				complete_poll_b = false;
				completed_b = true;

				complete_polling_b = false;

				showSoldAlert();
			} else {
				complete_poll_b = true;
				completed_b = false;

				complete_polling_b = false;
			}
		}

	}

	/**
	 * Calls showSellerImage on a pool thread. That method posts its own UI update to the main
	 * thread.
	 */
	private class SellerImageTask extends AsyncTask<Void, Void, String> {

		@Override
		public void onPreExecute() { }

		@Override
		public String doInBackground(Void... args) {
			if (!finishing_b) showSellerImage();

			return "";
		}

		@Override
		public void onPostExecute(String result) {
			boolean finished = finishing_b;
		}

	}

	/**
	 * Uses the same encrypted user, key and token payload as OfferCompletionTask, but a different
	 * endpoint, and returns the offer's transaction history.
	 */
	private class TransactionsTask extends AsyncTask<Void, Void, String> {

		@Override
		public String doInBackground(Void ... arg0) {
			String result = "";

			String k = AppUtils.decodeString(aesKeySource, false).substring(0, 16);
			String m = AppUtils.account.userId + "~" + AppUtils.account.key + "~" + offerToken_s;

			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				IvParameterSpec ivSpec = new IvParameterSpec(AppUtils.decodeString(ivSource, false).getBytes("UTF8"));
				SecretKeySpec keySpec = new SecretKeySpec(k.getBytes("UTF8"), "AES");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

				String me = AppUtils.encodeField(Base64.encodeToString(cipher.doFinal(m.getBytes("UTF8")), Base64.DEFAULT));
				HashMap<String, String> params = new HashMap<String, String>();

				String host = "https" + "://" + AppUtils.apiHost + "/o/tr.php";
				
	            params.put("e", me);

				result = HttpHelper.sendRequest("POST", host, params, false).trim();
			} catch (Exception e) { }

			return result;
		}

		@Override
		public void onPostExecute(String xs) {
			if (finishing_b) return;

			// Alert 3 leads to openMainScreen and alert 2 to closeOffer once the user confirms it,
			// through onDialogResult.
			if (xs.startsWith("error:no_match")) {
				showAlert(3, "", "This offer is no longer available.", true, false);
			} else {
				if (!xs.startsWith("transactions:")) {
					showAlert(2, "", "The server is not responding. Please try again in 10-15 minutes.", true, false);
				} else {
					// The history is kept for acceptanceDistance. Only a successful reply clears
					// loading_tx_b, so after an error refreshStatus never leaves the loading
					// state.
					transactions_s = xs.replace("transactions:", "");
					loading_tx_b = false;

					refreshStatus();
				}
			}
		}

	}

	/**
	 * Fetches the coin balance from the coins server. Its key and IV come from its own literal
	 * strings rather than the shared fields.
	 */
	private class BalanceTask extends AsyncTask<Void, Void, String> {

		@Override
		public String doInBackground(Void ... arg0) {
			String result = "";

			String k1 = AppUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false).substring(0, 16);
			// The is_seller_b role queries its own account. The other role queries the other
			// party's ID from the offer record.
			String s = is_seller_b ? AppUtils.account.userId : seller_id_s;
			String m1 = s + AppUtils.payloadSeparator + 7315 + AppUtils.payloadSeparator + 0;

			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				IvParameterSpec ivSpec = new IvParameterSpec(AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8"));
				SecretKeySpec keySpec = new SecretKeySpec(k1.getBytes("UTF8"), "AES");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

				String me1 = AppUtils.encodeField(Base64.encodeToString(cipher.doFinal(m1.getBytes("UTF8")), Base64.DEFAULT));
				HashMap<String, String> params = new HashMap<String, String>();

				String host = "https" + "://" + AppUtils.coinsServerHost + "/c/r.php";

				params.put("e", me1);

				result = HttpHelper.sendRequest("POST", host, params, false).trim();
			} catch (Exception e) { }

			return result;
		}

		@Override
		public void onPostExecute(String xs) {
			if (finishing_b) return;

			// An empty reply means the request failed. The poll timestamp is still set and the
			// alert shown, but loading_bal_b stays as it was.
			if (xs.length() == 0) {
				balance_polling_b = false;
				balance_polled_i = (int) (System.currentTimeMillis() / 1000);
				showAlert(2, "", "The server is not responding. Please try again in 10-15 minutes.", true, false);
				return;
			}

			// The reply has the form "cc:<available>,pc:<pending>". For example, "cc:1200,pc:50"
			// gives 1200 available and 50 pending. A missing or unprefixed part keeps the previous
			// value.
			String[] bs = xs.split(",");

			if (bs.length >= 2 && bs[1].startsWith("pc:")) {
				bal_pend_i = AppUtils.parseIntInRange(bs[1].replace("pc:", ""), 0, 0, Integer.MAX_VALUE);
			}

			if (bs.length >= 1 && bs[0].startsWith("cc:")) {
				bal_avail_i = AppUtils.parseIntInRange(bs[0].replace("cc:", ""), 0, 0, Integer.MAX_VALUE);
			}

			TextView tv = (TextView) findViewById(ViewIds.balanceText);

			if (tv != null) {
				tv.setText("available: " + AppUtils.formatCoins("" + bal_avail_i) + "  \u2219  pending: " + bal_pend_i);
			}

			// low_funds_b controls whether pollTask keeps polling the balance.
			if (price_coins_i > bal_avail_i) {
				low_funds_b = true;
			} else {
				low_funds_b = false;
			}

			int t = (int) (System.currentTimeMillis() / 1000);

			balance_polled_i = t;
			balance_polling_b = false;
			loading_bal_b = false;

			refreshStatus();
		}

	}

	/**
	 * Sends this device's coordinates along with user ID, account key and the other party's ID,
	 * and gets back that party's last report. It returns "" without a request when there is no
	 * device fix or no other party ID.
	 */
	private class LocationTask extends AsyncTask<Void, Void, String> {

		@Override
		public String doInBackground(Void ... arg0) {
			String result = "";

			if (AppUtils.hasLocation() && !("").equals(seller_id_s)) {
				String k6 = AppUtils.decodeString(aesKeySource, false).substring(0, 16);
				String v6 = AppUtils.deviceLatitude + "," + AppUtils.deviceLongitude;
				String m = AppUtils.account.userId + "~" + AppUtils.account.key + "~" + seller_id_s + "~" + v6;

				try {
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					IvParameterSpec ivSpec = new IvParameterSpec(AppUtils.decodeString(ivSource, false).getBytes("UTF8"));
					SecretKeySpec keySpec = new SecretKeySpec(k6.getBytes("UTF8"), "AES");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

					String me6 = AppUtils.encodeField(Base64.encodeToString(cipher.doFinal(m.getBytes("UTF8")), Base64.DEFAULT));

					HashMap<String, String> params = new HashMap<String, String>();
					String host = "https" + "://" + AppUtils.apiHost + "/o/exl.php";
					params.put("e", me6);
					result = HttpHelper.sendRequest("POST", host, params, false).trim();
				} catch (Exception e) { }
			}

			return result;
		}

		@Override
		public void onPostExecute(String xs) {
			if (finishing_b) return;

			if (xs.startsWith("ol:")) {
				// Only the first line of the reply is used. After the "ol:" prefix it must hold
				// lat#lng#time, which currentDistance reads later.
				seller_location_s = xs.split("\n")[0].replace("ol:", "");

				String[] latlon_arr = seller_location_s.split("#");

				// A report without exactly three parts is still stored but places no marker.
				if (latlon_arr.length == 3) {
					double eLt = AppUtils.parseDoubleInRange(latlon_arr[0], 0, -1000000, 1000000);
					double eLn = AppUtils.parseDoubleInRange(latlon_arr[1], 0, -1000000, 1000000);

					LatLng sellerLatlon = new LatLng(eLt, eLn);

					placeSellerMarker(sellerLatlon, true);
				}
			}

			// The first result of any kind starts GPS updates. Later results find the manager
			// already set.
			if (locationManager == null) {
				locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

				requestLocationUpdates();
			}

			int t = (int) (System.currentTimeMillis() / 1000);

			location_polled_i = t;
			location_polling_b = false;

			refreshStatus();
		}

	}

	/**
	 * Downloads the other party's status and maps key "s" to a badge. Values 0 to 5 select a badge
	 * whose label is one higher, so 2 shows "level 3 expert". Values above 5 fall back to 0.
	 */
	private class LevelBadgeTask extends AsyncTask<Void, Void, String> {

		@Override
		public String doInBackground(Void ... arg0) {
			String result = "";

			if (!("").equals(seller_id_s)) {
				String host = "https" + "://" + AppUtils.statusHost + "/s/r.x?u=" + seller_id_s;
				result = HttpFetcher.downloadFlat(host);
			}

			return result;
		}

		@Override
		public void onPostExecute(String xs) {
			if (finishing_b) return;

			HashMap<String, String> params = AppUtils.parseResponse(xs);
			int level = params.containsKey("s") ? AppUtils.parseIntInRange(params.get("s"), 0, 0, 1000) : 0;

			if (level > 5) {
				level = 0;
			}

			if (level == 0) {
				((ImageView) findViewById(ViewIds.levelBadgeImage)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.levelNovice, null));
				((TextView) findViewById(ViewIds.levelBadgeText)).setText("level 1\nnovice");
			} else if (level == 1) {
				((ImageView) findViewById(ViewIds.levelBadgeImage)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.levelMaster, null));
				((TextView) findViewById(ViewIds.levelBadgeText)).setText("level 2\nmaster");
			} else if (level == 2) {
				((ImageView) findViewById(ViewIds.levelBadgeImage)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.levelExpert, null));
				((TextView) findViewById(ViewIds.levelBadgeText)).setText("level 3\nexpert");
			} else if (level == 3) {
				((ImageView) findViewById(ViewIds.levelBadgeImage)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.levelWizard, null));
				((TextView) findViewById(ViewIds.levelBadgeText)).setText("level 4\nwizard");
			} else if (level == 4) {
				((ImageView) findViewById(ViewIds.levelBadgeImage)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.levelKnight, null));
				((TextView) findViewById(ViewIds.levelBadgeText)).setText("level 5\nknight");
			} else if (level == 5) {
				((ImageView) findViewById(ViewIds.levelBadgeImage)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.levelRoyalty, null));
				((TextView) findViewById(ViewIds.levelBadgeText)).setText("level 6\nroyalty");
			}

			((ImageView) findViewById(ViewIds.levelBadgeImage)).setVisibility(View.VISIBLE);
			((TextView) findViewById(ViewIds.levelBadgeText)).setVisibility(View.VISIBLE);
		}

	}


	// ═════════════════════════════════════════════════════════════════════════
	// Location & map helpers
	// ═════════════════════════════════════════════════════════════════════════

	private Marker placeSellerMarker(LatLng latLng, boolean ev) {
		// Returns null and draws nothing until onMapReady has set map.
		if (map == null) {
			return null;
		}

		if (sellerMarker != null) {
			sellerMarker.remove();
		}
		
		MarkerOptions overlay = new MarkerOptions();
		
        overlay.position(latLng);
        overlay.anchor(0.5f, 0.5f);

        BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inMutable = true;
	    // Decodes the marker icon from resources. If decoding fails, the marker keeps the map's
	    // default icon.
	    Bitmap bmp = BitmapFactory.decodeResource(getResources(), DrawableIds.markerIcon, options);
	    
	    if (bmp != null) {
            overlay.icon(BitmapDescriptorFactory.fromBitmap(bmp));
            bmp.recycle();
        }
        
        sellerMarker = map.addMarker(overlay);
		
        // ev requests the drop animation. LocationTask always passes true.
        if (ev) {
			animateMarkerDrop(sellerMarker);
        }
        
		return sellerMarker;
	}
	

	/**
	 * Starts the marker 25 screen pixels above its target, projected back to a LatLng. It moves
	 * the marker along a bounce curve over roughly one second of elapsed time and reposts every 16
	 * ms while the curve value is below 1.
	 */
	public void animateMarkerDrop(final Marker marker) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection projection = map.getProjection(); 
		final LatLng target = marker.getPosition();
		final Point point = projection.toScreenLocation(target);
		point.offset(0, -25);
		final LatLng startPos = projection.fromScreenLocation(point);

		final Interpolator interpolator = new BounceInterpolator();

		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				// Calculate t for bounce based on elapsed time
				float t = interpolator.getInterpolation((float) elapsed / 1000);
				// Move the marker
				marker.setPosition(new LatLng(target.latitude * t + startPos.latitude * (1 - t),
				  target.longitude * t + startPos.longitude * (1 - t)));
				if (t < 1.0) {
					// Post again 16ms later.
					handler.postDelayed(this, 16);
				}
			}
		});
	}
	
	/**
	 * Marks the activity as finishing, stops the poller and releases the activity registration.
	 * finish runs when the HIDE animation ends.
	 */
	private void closeOffer() {
		finishing_b = true;
		
		if (scheduler != null) {
			scheduler.shutdown();
		}
		
		AppUtils.releaseActivity(this);
		
		animatePanel(AnimDirection.HIDE);
	}

	private void openMainScreen() {
		// finishing_b makes pending task results return early. CLEAR_TOP with SINGLE_TOP brings an
		// existing main screen forward and clears the activities above it.
		finishing_b = true;

		Intent intent = new Intent(this, MainScreen_Integrated.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(intent);
	}
	

	private void requestLocationUpdates() {
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}

		try {
			// The last known GPS fix recentres the map at once, before the first new fix arrives.
			Location veh = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (veh != null) {
				moveToLocation(veh);
			}

			// Zero minimum time and distance ask for every GPS fix. A SecurityException from
			// missing permission is ignored and leaves updates off.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		} catch (SecurityException se) { }
	}
	

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			moveToLocation(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Status and provider changes register for updates again.
		requestLocationUpdates();
	}

	@Override
	public void onProviderEnabled(String provider) {
		requestLocationUpdates();
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (SecurityException se) { }
		}
	}


	public void showSoldAlert() {
	    // finishing_b makes later results return early, and pollTask shuts the scheduler down on
	    // its next tick. Alert 3 leads to the main screen.
	    finishing_b = true;

	    ((RelativeLayout) findViewById(ViewIds.awaitingFundsLayout)).setVisibility(View.GONE);
	    
	    showAlert(3, "Sold!", "Funds received. Please check your email for the receipt.", true, false);
	}


	private void moveToLocation(Location location) {
		if (location != null) {
			// Broadcasts the device position as "lat,lng" under the action "GeoMapDevicePosition"
			// before recentring the map.
			Intent notificationIntent = new Intent("GeoMapDevicePosition");
			notificationIntent.putExtra("notificationParamStr", "" + location.getLatitude() + "," + location.getLongitude());

			sendBroadcast(notificationIntent);
			
			double lt = location.getLatitude();
			double ln = location.getLongitude();
			
			LatLng southWest_ = new LatLng(lt - (cse / 2), ln - (cse2 / 2));
	        LatLng northEast_ = new LatLng(lt + (cse / 2), ln + (cse2 / 2));
	        LatLngBounds bounds = new LatLngBounds(southWest_, northEast_);
	        
	        if (map != null) {
	        	map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, AppUtils.screenWidthPx, AppUtils.screenHeightPx, 0));
	        }
		}
	}


	/**
	 * The tag "alert:<id>" is parsed back in onDialogResult. commitAllowingStateLoss lets the
	 * dialog be added even after the activity state is saved, and any failure is ignored.
	 */
	private void showAlert(int id, String title, String message, boolean showOk, boolean showCancel) {
		DialogFragment alert = AlertDialogFragment.newAlertWithFlags(title, message, showOk, showCancel);

		try {
			getSupportFragmentManager().beginTransaction().add(alert, "alert:" + id).commitAllowingStateLoss();
		} catch(Exception e) { }
	}
	

	@Override
    public void onDialogResult(String dialogName, boolean cancelled, CharSequence actionResult) {
		// Only confirmed alerts act: id 2 closes the offer and id 3 opens the main screen. Alert 1
		// and unparsable ids do nothing.
		if (!cancelled && dialogName.startsWith("alert:")) {
			int id = -1;

			try { id = Integer.parseInt(dialogName.split(":")[1]); } catch (Exception e) { }
			
			if (id >= 0) {
				switch (id) {
				case 2:
					closeOffer();

					break;

				case 3:
					openMainScreen();

					break;
				}
			}
		}
    }
	

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED. On success the loading overlay
		// returns while the balance reloads.
		if (requestCode == 9030 && resultCode == -1) {
        	if (data != null) {
        		loading_bal_b = true;
        		((RelativeLayout) findViewById(ViewIds.loadingLayout)).setVisibility(View.VISIBLE);
        		new BalanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // Retrieve balance details
        	}
		} else if (requestCode == 9030 && resultCode == 0) {
        	if (data != null) {
    			Bundle extras = data.getExtras();

        		if (extras != null) {
        			if (extras.getString("errorMessage") != null) {
        				// An error is shown only when it splits into exactly "title:::message".
        				String[] parts = extras.getString("errorMessage").split(":::");

        				if (parts.length == 2) {
        					showAlert(1, parts[0], parts[1], true, false);
        				}
        			}
        		}
    		}
		}
	}
	

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.closeButton) {
			closeOffer();
		}
	}


	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		// Type 1 is the normal road map.
		map.setMapType(1);

		try { map.setMyLocationEnabled(true); } catch (SecurityException se) { }

		map.setTrafficEnabled(true);
		
		// Fixed fallback centre, used when there is no device fix.
		double lt = 40.712800;
		double ln = -74.006000;

		if (AppUtils.hasLocation()) {
			lt = AppUtils.deviceLatitude;
			ln = AppUtils.deviceLongitude;
		}
		
		LatLng southWest_ = new LatLng(lt - (cse / 2), ln - (cse2 / 2));
        LatLng northEast_ = new LatLng(lt + (cse / 2), ln + (cse2 / 2));
        LatLngBounds bounds = new LatLngBounds(southWest_, northEast_);
        
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, AppUtils.screenWidthPx, AppUtils.screenHeightPx, 0));
		// Clearing runs after the camera move and removes any marker already drawn.
		map.clear();
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bKeyHandlerResult = false;
		
		// Back is consumed and closes the offer through the slide-up animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			closeOffer();

			bKeyHandlerResult = true;
		}

		return (bKeyHandlerResult ? true : super.onKeyUp(keyCode, event));
	}
	
	
	/**
	 * Called on a pool thread. The bitmap is requested at 360 x 360, widths below 2 count as no
	 * image, and the views change on the UI thread only if the activity is not finishing.
	 */
	public void showSellerImage() {
		// ── Load the item image ─────────────────────────────────────────
		if (!("").equals(imageurl_s)) {
			ImageCache cache = null;

			Bitmap bmp = cache.loadBitmap(imageurl_s, this, 360, 360);

			if (bmp != null && bmp.getWidth() >= 2) {
				final RoundedBitmapDrawable rbmp = RoundedBitmapDrawableFactory.create(getResources(), bmp);
				rbmp.setCircular(true);

				runOnUiThread(new Runnable() {

					public void run() {
						if (!finishing_b) {
							((ImageView) findViewById(ViewIds.itemImage)).setVisibility(View.VISIBLE);
							((ImageView) findViewById(ViewIds.itemImage)).setImageDrawable(rbmp);
							((ImageView) findViewById(ViewIds.itemImagePlaceholder)).setVisibility(View.GONE);
						}
					}

				});
			}
		}
	}
	
	/**
	 * Returns miles to the other party from the stored lat#lng#time report, or -1 when there is no
	 * device fix, the report is malformed, or it is older than 900 seconds. For example, a report
	 * 1000 seconds old sets location_stale_b and returns -1.
	 */
	private double currentDistance() {
		String[] loc_arr = seller_location_s.split("#");
		
		if (AppUtils.hasLocation() && loc_arr.length == 3) {
			int t = (int) (System.currentTimeMillis() / 1000);
			int reported_t = AppUtils.parseIntInRange(loc_arr[2], 0, 0, Integer.MAX_VALUE);

			if (t - reported_t > 900) {
				location_stale_b = true;

				return -1;
			}

			location_stale_b = false;

			double eLt = AppUtils.parseDoubleInRange(loc_arr[0], 0, -1000000, 1000000);
			double eLn = AppUtils.parseDoubleInRange(loc_arr[1], 0, -1000000, 1000000);

			double distance = AppUtils.distanceMiles(eLt, eLn, AppUtils.deviceLatitude, AppUtils.deviceLongitude);

			return distance;
		}
		
		location_stale_b = true;
		
		return -1;
	}
	
	/**
	 * Scans comma-separated entries of four #-separated fields. The last "ini_offer" entry and the
	 * last "accepted" entry supply latitude and longitude from fields 2 and 3. The result is the
	 * distance in miles between those two points.
	 */
	private double acceptanceDistance() {
		String[] distance_stats_arr = transactions_s.split(",");
		double lat_recorded = 0;
		double log_recorded = 0;
		double lat_at_completion = -100;
		double log_at_completion = -100;
		
		for (int i = 0; i < distance_stats_arr.length; i++) {
			String[] dets_arr = distance_stats_arr[i].split("#");
			
			if (dets_arr.length == 4) {
				if (dets_arr[0].equals("ini_offer")) {
					lat_at_completion = AppUtils.parseDoubleInRange(dets_arr[2], 0, -1000000, 1000000);
					log_at_completion = AppUtils.parseDoubleInRange(dets_arr[3], 0, -1000000, 1000000);
				}
				
				if (dets_arr[0].equals("accepted")) {
					lat_recorded = AppUtils.parseDoubleInRange(dets_arr[2], 0, -1000000, 1000000);
					log_recorded = AppUtils.parseDoubleInRange(dets_arr[3], 0, -1000000, 1000000);
				}
			}
		}
		
		double distance = AppUtils.distanceMiles(lat_at_completion, log_at_completion, lat_recorded, log_recorded);
		
		return distance;
	}
	
    /**
     * Returns "" for an empty image key or a negative ID. Otherwise the path uses the full ID and
     * its last four digits zero-padded, so 42 gives "/ff/42/0042" and 123456 gives
     * "/ff/123456/3456".
     */
    public String buildImageUrl(String imagekey_s, int seller_id_i) {
		if (imagekey_s.length() == 0 || seller_id_i < 0) {
			return "";
		}

		String padded_id = String.format("%04d", seller_id_i % 10000);

		return "https" + "://" + AppUtils.photoHost(seller_id_i) + "/ff/" + seller_id_i + "/" + padded_id;
	}

}
