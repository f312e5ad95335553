/*
 * Shows the signed-in user's postings, fetched from the API, and lets the user edit, delete or
 * top-post each one. LoadPostingsTask downloads one payload and splits it into per-posting record
 * strings kept in postings; every reader re-splits a record on fieldSeparator and needs at least
 * eight fields. Row buttons go through dispatchAction, which marks the row busy in busyPostings
 * and starts a background task; each task's onPostExecute clears the flag and redraws the row with
 * updateRow. A one-second scheduler redraws the rows listed in topPostable so the countdown to a
 * free top-post advances, with ages measured in server time through serverTimeOffset. A paid
 * top-post goes through CoinsPurchaseView, and its outcome comes back in onActivityResult.
 */
package talmelia.pro.library.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.commons.lang3.StringUtils;

import talmelia.pro.library.CProListingDisplay;
import talmelia.pro.library.CoinsPurchaseView;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.HttpFetcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Listens for clicks on the back button and the empty-list text, and receives dialog results so
 * the delete confirmation can be acted on.
 */
public class MyPostings_cPro extends FragmentActivity implements OnClickListener, DialogResultListener{

	/**
	 * Field order in each record: 0 is "bucket::location", 1 title, 2 posting time, 3 last update
	 * time, 4 price, 5 status, 6 center id, 7 posting id. A record's list position is the key used
	 * in busyPostings, topPostable, pendingIndex and the intents.
	 */
	ArrayList<String> postings;
	PostingsAdapter adapter; 
	Button backButton;
	ProgressBar progressBar;
	ListView listView;
	TextView emptyView;
	/**
	 * The first "Session expired" error triggers one ReloginTask and a reload; a later expiry
	 * sends the user back to login.
	 */
	int reloginAttempts = 0;
	/**
	 * Device clock in epoch seconds, overwritten on each load and by every call to
	 * secondsSincePosted.
	 */
	int nowSeconds = 0;
	int serverTime = 0;
	/**
	 * Device time minus server time, so device time minus this value estimates server time. For
	 * example, device 1000 and server 990 give 10.
	 */
	int serverTimeOffset;
	/**
	 * String.split reads this as a regular expression; these four characters all match literally.
	 */
	String fieldSeparator = "#_=#";
	/**
	 * Key is the posting index as a decimal string. "1" means a request is running and the busy
	 * overlay shows; "0" or no entry means idle.
	 */
	HashMap<String, String> busyPostings = new HashMap();
	/**
	 * Indexes whose row currently offers a paid top-post with a countdown. updateRow adds and
	 * removes entries, and refreshTask redraws only these rows.
	 */
	HashMap<String, String> topPostable = new HashMap();
	/**
	 * When true, the next refreshTask tick shuts the scheduler down; onRestart clears it and
	 * starts a new scheduler.
	 */
	boolean returningToMain = false;
	/**
	 * Index captured when a delete button is tapped, read back when the confirmation dialog
	 * returns.
	 */
	int pendingIndex;
	/**
	 * Two days, 172800 seconds. A posting updated less than this long ago can only be top-posted
	 * for a fee; after that it is free.
	 */
	int freeTopPostWindow = 2 * 24 * 3600;
	/**
	 * Price in coins at age zero; topPostCost scales it down as the window runs out.
	 */
	int topPostCostBase = 200;
	/**
	 * Starts true and is only cleared in onResume, so alerts raised before the first resume are
	 * deferred by showAlert.
	 */
	boolean isPaused = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.myPostings);

		// Drops any edit payload left by an earlier FetchPostingTask; a new one is set only when a
		// fetch succeeds.
		AppUtils.pendingEditData = "";

		postings = new ArrayList<String>();

		backButton = (Button)findViewById(ViewIds.backButton);
		backButton.setOnClickListener(this);

		progressBar = (ProgressBar)findViewById(ViewIds.progressBar);
		listView = (ListView)findViewById(ViewIds.postingsList);
		adapter = new PostingsAdapter();
		listView.setAdapter(adapter);

		emptyView = (TextView)findViewById(ViewIds.emptyText);
		emptyView.setOnClickListener(this);

		// Only the spinner shows until LoadPostingsTask decides between the list and the empty
		// message.
		progressBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);

		// The thread pool executor lets this load run alongside the other tasks instead of queuing
		// behind them on the serial default.
		new LoadPostingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ForcedTopPost");
		// Registered here and unregistered in onDestroy, so forced top-posts are handled only
		// while this activity exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(forcedTopPostReceiver, intentFilter);

		// One thread runs refreshTask immediately and then every second. The field is kept so
		// onStop, onRestart and onDestroy can stop or replace it.
		this.scheduler = Executors.newScheduledThreadPool(1);
		scheduler.scheduleAtFixedRate
				(refreshTask, 0L, 1L, TimeUnit.SECONDS);

	}
	ScheduledExecutorService scheduler;


	// Ticks every second to refresh the countdown of rows that can still be top-posted for a fee.
	Runnable refreshTask = new Runnable() {

		@Override
		public void run() {

			if (returningToMain) {
				// shutdown stops later ticks but lets this one finish.
				scheduler.shutdown();
			}

			if (topPostable.size() == 0) {
				return;
			}

			// Row views and topPostable are only touched on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() { 

					// Iterates over a copy because updateRow removes keys from topPostable, which
					// would break iteration over the live key set.
					Set<String> keys = new HashSet<String>(topPostable.keySet());
					for (String k : keys) {
						// Keys that fail to parse become -1 and are skipped, as are indexes beyond
						// a list that has since shrunk.
						int postingIndex = AppUtils.parseIntInRange(k, -1, -1, Integer.MAX_VALUE);
						if ((postingIndex > -1) && (postingIndex < postings.size())) {
							updateRow(null, postingIndex);
						}
					}
				}
			});
		}
	};


	@Override
	public void onDestroy() {

		LocalBroadcastManager.getInstance(this).unregisterReceiver(forcedTopPostReceiver);

		scheduler.shutdown();

		super.onDestroy();
	}
	

	/**
	 * Receives "ForcedTopPost" with the row index in "i_posting" and runs TopPostTask with flag 1.
	 * That sends the paid marker to the posting server and ends with a "ForcedTopPostFinishedOk"
	 * broadcast instead of an alert.
	 */
	private BroadcastReceiver forcedTopPostReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("ForcedTopPost")) {
				int i_posting = intent.getIntExtra("i_posting", -1);
				if (i_posting < postings.size()) {
					int arrLen = 2;
					Integer[] posts = new Integer[arrLen];
					posts[0] = new Integer(i_posting);
					posts[1] = new Integer(1);
					new TopPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, posts);
				}
			}
		}
	};

	@Override
	protected void onStop() {
		
		// The refresh scheduler is shut down on its next tick rather than here.
		returningToMain = true;

		super.onStop();
		
	}


	@Override
	protected void onRestart() {

		super.onRestart();

		returningToMain = false;

		// A shut-down executor cannot be restarted, so a new one is created and the same
		// refreshTask is scheduled on it.
		if (scheduler.isShutdown()) {
			scheduler = Executors.newScheduledThreadPool(1);
			scheduler.scheduleAtFixedRate
					(refreshTask, 0L, 1L, TimeUnit.SECONDS);
		}
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back also flags leaving, so the refresh ticks stop.
			returningToMain = true;
		}

		return super.onKeyUp(keyCode, event);
	}


	@Override
	protected void onResumeFragments() {

		super.onResumeFragments();

		AppUtils.onActivityResumed(this);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onPause() {

		isPaused = true;

		super.onPause();
	}


	@Override
	public void onResume() {

		super.onResume();

		isPaused = false;
	}


	/**
	 * Fetches the posting list from the API with the session id, then on the UI thread either
	 * retries after a relogin, fills the list, or shows the empty message.
	 */
	private class LoadPostingsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... params) {

			nowSeconds = (int)(System.currentTimeMillis()/1000);
			String ret = HttpFetcher.downloadFlat("https://" + AppUtils.apiHost + "/a/mp.x" +
					"?s=" + AppUtils.account.sessionId + 
					"&t=" + nowSeconds);

			return ret;
		}

		@Override
		protected void onPostExecute(String result) {

			// The parsed map is read for its "error" and "postings" keys only.
			HashMap<String, String> resultHash = AppUtils.parseResponse(result);

			// Hidden before any branch, so the spinner also disappears on errors.
			progressBar.setVisibility(View.GONE);

			if (resultHash.containsKey("error")) {

				// Only session expiry is handled here; other errors continue below and end in the
				// empty message when no "postings" key came back.
				if (resultHash.get("error").contains("Session expired")) {

					if (reloginAttempts == 0) {

						reloginAttempts += 1;

						new ReloginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else {

						returnToLogin();
					}
					return;
				}
			}

			// Cleared first so a reload after relogin replaces the list rather than appending to
			// it.
			postings.clear();

			if (resultHash.containsKey("postings")) {

				// A payload lacking either the "server_t" or the "uid" substring is treated as
				// empty.
				if (resultHash.get("postings").contains("server_t") &&
						resultHash.get("postings").contains("uid")) {

					// For example "server_t:990_::_=:A#_=#B..." splits into a server-time entry
					// and one posting record.
					String[] postingsForParsing = resultHash.get("postings").split("_::_=:");

					for (int s = 0; s < postingsForParsing.length; s++) {

						String posting = postingsForParsing[s];

						if (posting.startsWith("server_t:")) {

							// An unparsable value becomes 0, which makes the offset the whole
							// device time.
							serverTime = AppUtils.parseIntInRange(posting.replace("server_t:", ""), 0, 0, Integer.MAX_VALUE);

							nowSeconds = (int)(System.currentTimeMillis()/1000);
							serverTimeOffset = nowSeconds - serverTime;

							continue;
						}

						// Entries without a field separator are dropped as not being postings.
						if (posting.contains(fieldSeparator)) {

							postings.add(posting);
						}
					}

					if (postings.size() == 0) {

						showEmptyMessage();
					}
					else {

						showPostings();
					}
				}
				else {

					showEmptyMessage();
				}
			}
			else {

				showEmptyMessage();
			}

		}
	}


	/**
	 * Resets the session and logs in again with the stored credentials off the UI thread, then
	 * reloads whatever the login outcome. If the session is still expired, reloginAttempts is
	 * already 1 and the next load goes to returnToLogin.
	 */
	private class ReloginTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {		
		}

		@Override
		protected String doInBackground(Void... params) {

			AppUtils.resetSession(MyPostings_cPro.this, true);
			AppUtils.performLogin(MyPostings_cPro.this, AppUtils.account.username, AppUtils.account.password);

			return "";
		}

		@Override
		protected void onPostExecute(String result) {

			// try again
			new LoadPostingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}


	private void returnToLogin() {

		// The caller receives an OK result flagged with needRelogin, and this activity finishes.
		Intent intent = new Intent(MyPostings_cPro.this, MainScreen_Integrated.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		setResult(Activity.RESULT_OK, intent);							
		intent.putExtra("needRelogin", "1");

		returningToMain = true;
		finish();

	}


	private void showEmptyMessage() {

		emptyView.setVisibility(View.VISIBLE);
		// The empty text is clickable; onClick turns a tap into a redirect to the new-posting
		// screen.
		emptyView.setText(AppUtils.fromHtml("No postings yet. <b>Post</b> a new listing."));
	}


	private void showPostings() {

		emptyView.setVisibility(View.GONE);

		// Busy flags are keyed by index, so they are cleared whenever a fresh list replaces the
		// old one.
		busyPostings.clear();

		adapter.notifyDataSetChanged();

		listView.setVisibility(View.VISIBLE);
	}


	/**
	 * Rows are identified by position only, so getItem returns null and getItemId returns 0; all
	 * per-row state lives in position-keyed maps.
	 */
	public class PostingsAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return postings.size();
		}


		@Override
		public Object getItem(int position) {

			return null;
		}


		@Override
		public long getItemId(int position) {

			return 0;
		}


		/**
		 * Fills the texts from the record and wires every button to this position. A record with
		 * fewer than eight fields or a first field not made of two "::" parts leaves the texts as
		 * they were.
		 */
		private void bindView(final int position, View view) {

			TextView titleView = (TextView)view.findViewById(ViewIds.titleText);
			TextView priceView = (TextView)view.findViewById(ViewIds.priceText);
			TextView dateView = (TextView)view.findViewById(ViewIds.dateText);
			
			RelativeLayout statusView = (RelativeLayout)view.findViewById(ViewIds.statusLayout);
			TextView statusTextView = (TextView)view.findViewById(ViewIds.statusText);

			if (position < postings.size()) {

				String postingInfo = postings.get(position);
				String[] fields = postingInfo.split(fieldSeparator);

				if (fields.length >= 8) {
					String opId = fields[0];
					String[] opIdParts = opId.split("::");
					if (opIdParts.length == 2) {

						String bucketName = opIdParts[0];
						String locationName = AppUtils.displayLocation(bucketName, opIdParts[1]);

						String title = fields[1];
						int postingTs = AppUtils.parseIntInRange(fields[2], 0, 0, Integer.MAX_VALUE);
						int updatedTs = AppUtils.parseIntInRange(fields[3], 0, 0, Integer.MAX_VALUE);
						String price = fields[4];
						String status = fields[5];
						String centerId = fields[6];
						String postingId = fields[7];

						String statusText = "";

						// Status "2" shows red "flagged"; any other value shows green "active".
						if (status.equals("2")) {
							statusText = "flagged";
							statusView.setBackgroundColor(Color.parseColor("#cc5555"));
						}
						else {
							statusText = " active";
							statusView.setBackgroundColor(Color.parseColor("#55cc55"));
						}

						statusTextView.setText(statusText);

						// Prices in the "ppp" bucket are shown as sent; the others get a "$"
						// prefix when not empty.
						if (!"ppp".equals(bucketName)) {
							if (price.length() > 0) {
								price = "$" + price;
							}
						}

						// The row shows the last update time, field 3, which a top-post resets.
						String dateStr = formatDate(updatedTs);
						
						titleView.setText(AppUtils.fromHtml(title));
						priceView.setText(price);
						dateView.setText(locationName + " \u30fb " + dateStr);
					}
				}
			}

			// The row being bound is passed in so updateRow does not look it up through
			// getRowView.
			updateRow(view, position);

			Button fetchButton = (Button)view.findViewById(ViewIds.editButton);
			fetchButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dispatchAction(position, 1);
				}
			});


			Button deleteButton = (Button)view.findViewById(ViewIds.deleteButton);
			deleteButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Deletion waits for confirmation: alert id 2 comes back through
					// onDialogResult, which reads pendingIndex.
					pendingIndex = position;

					showAlert(2, "", "Would you like to delete this posting from Acme?", true, true);
				}
			});


			Button topPostButton = (Button)view.findViewById(ViewIds.topPostButton);
			topPostButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					dispatchAction(position, 3);
				}
			});

			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					openListingAndRefresh(position, v);
				}
			});

		}


		private View newView(int position, ViewGroup parentView) {

			return getLayoutInflater().inflate(LayoutIds.myPostingsRow, parentView, false);
		}


		/**
		 * A recycled convertView is bound again in full, listeners included, so nothing from its
		 * previous position survives except texts that a malformed record does not overwrite.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			if (row == null) {

				row = newView(position, parent);
			}


			bindView(position, row);

			return row;
		}
	}





	/**
	 * Type 1 fetches the posting for editing, 2 deletes it, 3 top-posts it. A top-post that still
	 * costs coins opens the purchase screen instead and sets no busy flag.
	 */
	private void dispatchAction(int postingIndex, int type) {

		// delete posting
		// update posting
		// top post now
		// top post now paid

		if ((type == 3) && (topPostCost(secondsSincePosted(postingIndex)) > 0)) {
			openPurchase(postingIndex);
			return;
		}

		// Marking busy before starting the task shows the overlay at once; each task's
		// onPostExecute writes "0" back.
		busyPostings.put("" + postingIndex, "1");
		updateRow(null, postingIndex);

		// delete
		if (type == 2) {
			new DeletePostingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postingIndex);
		}
		// top post now
		else if (type == 3) {
			new TopPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postingIndex, 0);
		}
		// fetch
		else if (type == 1) {

			new FetchPostingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postingIndex);
		}
	}


	/**
	 * The price is computed at tap time. Malformed records send empty ids; the result arrives in
	 * onActivityResult under request code 9030.
	 */
	private void openPurchase(int postingIndex) {

		int price = topPostCost(secondsSincePosted(postingIndex));

		String postingId = "";
		String postingCenterId = "";

		if (postingIndex < postings.size()) {

			String[] fields = postings.get(postingIndex).split(fieldSeparator);

			if ((fields.length >= 8) && (fields[0].split("::").length == 2)) {

				postingCenterId = fields[6];
				postingId = fields[7];
			}
		}

		Intent intent = new Intent(this, CoinsPurchaseView.class);
		intent.putExtra("startingPage", "paid_topposting_message");
		intent.putExtra("price", price);
		intent.putExtra("i_posting", postingIndex);
		intent.putExtra("posting_id", postingId);
		intent.putExtra("posting_center_id", postingCenterId);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 9030);
	}


	/**
	 * Fetches a posting's full data for editing and, on success, finishes this activity so the
	 * main screen opens the editor with it.
	 */
	private class FetchPostingTask extends AsyncTask<Integer, Void, String> {

		/**
		 * Stored in doInBackground so onPostExecute can clear the right busy flag.
		 */
		int postingIndex = -1;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Integer... params) {

			postingIndex = params[0].intValue();
			String postingId = "";
			String postingCenterId = "";

			if (postingIndex < postings.size()) {

				String postingInfo = postings.get(postingIndex);
				String[] fields = postingInfo.split(fieldSeparator);

				if (fields.length >= 8) {
					
					String opId = fields[0];
					String[] opIdParts = opId.split("::");

					if (opIdParts.length == 2) {

						postingCenterId = fields[6];
						postingId = fields[7];
					}
				}
			}

			if ((postingId.length() == 0) ||
					(postingCenterId.length() == 0)) {

				// Empty ids mean the record could not be split as expected; no request is made.
				return "error:Corrupted posting record. Please contact support for help with this posting.";
			}

			HashMap<String, String> values = new HashMap();
			values.put("posting_id", postingId);
			values.put("user_id", AppUtils.account.userId);

			// The host is chosen by the posting's center id; this call sends the posting and user
			// ids but no session id.
			String result = HttpHelper.sendRequest("POST", "https://s" + postingCenterId + ".posting-server.example/t/dt.x", values, false);
			if (result.length() == 0) {

				return "error:The posting server is not responding. Please try again in a few minutes.";
			}

			if (!result.startsWith("result:")) {
				return "error:The posting server is not responding. Please try again in a few minutes.";
			}

			// For example, result:{"a":1} becomes "a":1,"center_id":"7", an object body without
			// braces, which is handed over through AppUtils.pendingEditData.
			result = result.trim();
			result = result.replace("result:", "");
			result = result.replaceAll("^\\{", "");
			result = result.replaceAll("\\}$", "");
			// The center id is appended so the editing side knows which server holds the posting.
			result += ",\"center_id\":\"" + postingCenterId + "\"";

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			busyPostings.put("" + postingIndex, "0");
			updateRow(null, postingIndex);

			if (!result.startsWith("error:") && (result.length() != 0)) {

				// The payload travels through a static field, not the intent; onCreate clears it
				// the next time this screen opens.
				AppUtils.pendingEditData = result;

				Intent intent = new Intent(MyPostings_cPro.this, MainScreen_Integrated.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				setResult(Activity.RESULT_OK, intent);
				intent.putExtra("redirectToNewPosting", "1");

				returningToMain = true;
				finish();
				return;
			}

			// Alert id 1 is informational; onDialogResult acts only on id 2.
			showAlert(1, "", result.replace("error:", "Error. "), true, false);
		}
	}


	/**
	 * Top-posts in two steps: the posting server refreshes the posting and returns a new
	 * timestamp, then the API records that timestamp. Takes two parameters, the index and 1 for a
	 * paid or forced top-post, 0 otherwise.
	 */
	private class TopPostTask extends AsyncTask<Integer, Void, String> {

		int postingIndex = -1;
		boolean broadcastFinish = false;
		String timestamp;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Integer... params) {

			postingIndex = params[0].intValue();

			broadcastFinish = params[1].intValue() == 1;

			String postingId = "";
			String postingCenterId = "";

			if (postingIndex < postings.size()) {

				String postingInfo = postings.get(postingIndex);
				String[] fields = postingInfo.split(fieldSeparator);

				if (fields.length >= 8) {

					String opId = fields[0];
					String[] opIdParts = opId.split("::");

					if (opIdParts.length == 2) {

						postingCenterId = fields[6];
						postingId = fields[7];
					}
				}
			}

			if ((postingId.length() == 0) ||
					(postingCenterId.length() == 0)) {

				return "error:Corrupted posting record. Please contact support for help with this posting.";
			}

			HashMap<String, String> values = new HashMap();
			values.put("s", AppUtils.account.sessionId);
			values.put("posting_id", postingId);
			values.put("user_id", AppUtils.account.userId);
			// "p" marks a paid top-post; an ordinary one sends "0".
			values.put("p", "" + (broadcastFinish ? "p" : "0"));

			String result = HttpHelper.sendRequest("POST", "https://s" + postingCenterId + ".posting-server.example/g/rp.x", values, false);
			result = result.trim();
			if (result.length() == 0) {
				return "error:The posting server is not responding. Please try again in a few minutes.";
			}

			if (result.startsWith("error:")) {
				return result;
			}

			// The reply must have exactly one colon and a non-empty second part; for example
			// "ok:12345" yields timestamp "12345".
			String[] pieces = result.split(":");
			if ((pieces.length != 2) || (pieces[1].length() == 0)) {
				return "error:Incorrect server response.";
			}

			// timestamp is a field of this task, so onPostExecute reads the value this task stored.
			timestamp = pieces[1];

			values.clear();
			values.put("s", AppUtils.account.sessionId);
			values.put("posting_id", postingId);
			values.put("timestamp", "" + timestamp);

			// This reply is returned as is; onPostExecute counts it as a failure only when it
			// starts with "error:".
			result = HttpHelper.sendRequest("POST", "https://" + AppUtils.apiHost + "/a/up.x", values, false);
			if (result.length() == 0) {

				return "error:The posting server #2 is not responding. Please try again in a few minutes.";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			busyPostings.put("" + postingIndex, "0");

			updateRow(null, postingIndex);

			if (result.startsWith("error:")) {

				showAlert(1, "", result.replace("error:", "Error. "), true, false);

				return;
			}

			if (postingIndex < postings.size()) {

				// For an off-screen row getRowView inflates a detached view, so the text set on it
				// is not shown; the updated record still drives later binds.
				View row = getRowView(postingIndex, listView);
				TextView dateView = (TextView)row.findViewById(ViewIds.dateText);

				String bucketName = "";
				String[] fields = postings.get(postingIndex).split(fieldSeparator);
				if (fields.length >= 8) {
					String opId = fields[0];
					String[] opIdParts = opId.split("::");
					if (opIdParts.length == 2) {

						bucketName = opIdParts[0];
						// bucketName is reused to hold the display location text for the date
						// line.
						bucketName = AppUtils.displayLocation(bucketName, opIdParts[1]);

						// The new update time restarts the age, so the row gets a fresh countdown
						// and a fee for the next top-post.
						fields[3] = timestamp;
					}
				}

				// The record is rebuilt with the same separator so every other reader can still
				// split it.
				String joinedFields = StringUtils.join(fields, fieldSeparator);

				postings.set(postingIndex, joinedFields);

				int updatedTs = AppUtils.parseIntInRange(fields[3], 0, 0, Integer.MAX_VALUE);
				String dateStr = formatDate(updatedTs);
				dateView.setText(bucketName + " \u30fb " + dateStr);

				updateRow(null, postingIndex);
			}
			
			// A user-started top-post confirms with an alert; a forced one reports back by
			// broadcast.
			if (broadcastFinish == false) {
				
				showAlert(1, "", "This posting has been top-posted.", true, false);
			}
			else {
				
				Intent intent = new Intent("ForcedTopPostFinishedOk");
				LocalBroadcastManager.getInstance(MyPostings_cPro.this).sendBroadcast(intent);
			}
		}
	}


	/**
	 * Deletes on the posting server first and then on the API; an error from the first call stops
	 * before the second.
	 */
	private class DeletePostingTask extends AsyncTask<Integer, Void, String> {

		int postingIndex = -1;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Integer... params) {

			postingIndex = params[0].intValue();

			String postingId = "";
			String postingCenterId = "";

			if (postingIndex < postings.size()) {

				String postingInfo = postings.get(postingIndex);
				String[] fields = postingInfo.split(fieldSeparator);

				if (fields.length >= 8) {
					String opId = fields[0];
					String[] opIdParts = opId.split("::");
					if (opIdParts.length == 2) {

						postingCenterId = fields[6];
						postingId = fields[7];
					}
				}
			}

			if ((postingId.length() == 0) ||
					(postingCenterId.length() == 0)) {

				return "error:Corrupted posting record. Please contact support for help with this posting.";
			}

			HashMap<String, String> values = new HashMap();
			values.put("s", AppUtils.account.sessionId);
			values.put("posting_id", postingId);
			values.put("user_id", AppUtils.account.userId);

			String result = HttpHelper.sendRequest("POST", "https://s" + postingCenterId + ".posting-server.example/g/dp.x", values, false);

			if (result.length() == 0) {
				return "error:The posting server is not responding. Please try again in a few minutes.";
			}

			if (result.startsWith("error:")) {
				return result;
			}

			values.clear();
			values.put("s", AppUtils.account.sessionId);
			values.put("posting_id", postingId);

			result = HttpHelper.sendRequest("POST", "https://" + AppUtils.apiHost + "/a/dp.x", values, false);
			if (result.length() == 0) {

				return "error:The posting server 2 is not responding. Please try again in a few minutes.";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			busyPostings.put("" + postingIndex, "0");

			updateRow(null, postingIndex);

			if (result.startsWith("error:")) {

				showAlert(1, "", result.replace("error:", "Error. "), true, false);

				return;
			}

			if (postingIndex < postings.size()) {

				// delete row at pos
				busyPostings.clear();

				// Only the removed index's key is dropped; notifyDataSetChanged rebinds the
				// visible rows, and each bind recomputes its own topPostable entry.
				if (topPostable.containsKey("" + postingIndex)) {
					topPostable.remove("" + postingIndex);
				}

				postings.remove(postingIndex);
				adapter.notifyDataSetChanged();
			}

			// The confirmation is shown even when the index was already out of range.
			showAlert(1, "", "The listing was deleted from your account.", true, false);

			if (postings.size() == 0) {

				showEmptyMessage();
			}
		}
	}


	/**
	 * Returns the on-screen child for a visible position, otherwise a new detached view built by
	 * the adapter. For example, first visible 5 with 4 children covers 5 to 8, so position 7 is
	 * child 2.
	 */
	public View getRowView(int position, ListView listView) {

		View theView;

		int firstIndex = listView.getFirstVisiblePosition();
		int lastIndex = firstIndex + listView.getChildCount() - 1;

		if ((position < firstIndex) || (position > lastIndex)) {

			theView = listView.getAdapter().getView(position, null, listView);
		}
		else {

			int childIndex = position - firstIndex;
			theView = listView.getChildAt(childIndex);
		}

		return theView;
	}


	private void updateRow(View row, int postingIndex) {

		// FetchPostingTask and the other tasks start with index -1, and such values are ignored
		// here.
		if (postingIndex < 0) {
			return;
		}

		if (row == null) {

			row = getRowView(postingIndex, listView);
		}

		// busyView holds the top-post info panel and buttonsView the busy overlay, as their ids
		// show.
		RelativeLayout busyView = (RelativeLayout)row.findViewById(ViewIds.topPostInfoLayout);		
		RelativeLayout buttonsView = (RelativeLayout)row.findViewById(ViewIds.busyLayout);

		boolean isEnabled = true;
		if (busyPostings.containsKey("" + postingIndex)) {

			if (busyPostings.get("" + postingIndex).equals("1")) {

				isEnabled = false;
			}
		}

		boolean isBusy = !isEnabled;
		// The overlay is visible only while the row's flag is "1".
		buttonsView.setVisibility(isBusy ? View.VISIBLE : View.GONE);

		int secondsPosted = secondsSincePosted(postingIndex);
		String topPostTimeLeft = formatTimeLeft(secondsPosted);
		// A non-empty time left means the posting is inside the fee window, where topPostCost is
		// at least 1.
		int topPostCost = topPostCost(secondsPosted);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)busyView.getLayoutParams();

		if (topPostTimeLeft.length() > 0) {

			busyView.setVisibility(View.VISIBLE);

			lp.height = LayoutParams.WRAP_CONTENT;
			busyView.setLayoutParams(lp);

			TextView textView = (TextView)busyView.findViewById(ViewIds.topPostInfoText);
			textView.setText("Top-post for free in " + topPostTimeLeft);
		}
		else {

			busyView.setVisibility(View.INVISIBLE);

			// Height 0 collapses the hidden panel so it takes no space in the row; the
			// wrap-content branch restores it.
			lp.height = 0;
			busyView.setLayoutParams(lp);

			TextView textView = (TextView)busyView.findViewById(ViewIds.topPostInfoText);
			textView.setText("");
		}

		Button topPostButton = (Button)row.findViewById(ViewIds.topPostButton);
		// Null-checked so a row layout without a top-post button is still handled.
		if (topPostButton != null) {

			if (topPostTimeLeft.length() > 0) {
				topPostButton.setText(AppUtils.fromHtml("top-post now<br><small>" + topPostCost + " Acme Coins</small>"));
				// Registering the index makes refreshTask redraw this row every second; it is
				// removed once the window ends and the button turns free.
				topPostable.put("" + postingIndex, "1");
			}
			else {
				topPostButton.setText("Top-post");
				if (topPostable.containsKey("" + postingIndex)) {
					topPostable.remove("" + postingIndex);
				}
			}
		}
	}


	@Override
	public void onClick(View v) {

		if (v.getId() == ViewIds.backButton) {

			openMainScreen();
		}
		else if (v.getId() == ViewIds.emptyText) {

			// Finishes with an OK result flagged redirectToNewPosting, the same way a successful
			// fetch hands over to the editor.
			Intent intent = new Intent(MyPostings_cPro.this, MainScreen_Integrated.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			setResult(Activity.RESULT_OK, intent);
			intent.putExtra("redirectToNewPosting", "1");

			returningToMain = true;
			finish();
		}

	}


	private void openListingAndRefresh(int postingIndex, View row) {

		openListingAndRefresh(postingIndex);

		// The tapped row is redrawn right after the viewer is started.
		updateRow(row, postingIndex);
	}


	/**
	 * Builds the id list for the listing viewer from every record with at least eight fields and a
	 * non-empty posting id, and finds the tapped record's place in that filtered list.
	 */
	private void openListingAndRefresh(int postingIndex) {

		if (postingIndex >= postings.size()) {
			return;
		}

		String[] parts;
		String postingId;

		int selectedIndex = 0;

		int totalCount = postings.size();

		ArrayList<String> listings = new ArrayList();

		for (int index = 0; index < totalCount; index++) {

			String t = postings.get(index);

			parts = t.split(fieldSeparator);

			if (parts.length < 8) {
				continue;
			}

			postingId = parts[7];

			if (postingId.equals("")) {
				continue;
			}

			listings.add(postingId);

			if (index == postingIndex) {
				// For example, with records 0, 1 and 2 where 1 is malformed, tapping 2 gives a
				// two-id list and selectedIndex 1; a skipped tapped record leaves it at 0.
				selectedIndex = listings.size() - 1;
			}
		}

		if (selectedIndex >= listings.size()) {
			selectedIndex = 0;
		}

		// The ids reach the viewer through a static field; only the start position travels in the
		// intent.
		AppUtils.listingIds = new ArrayList(listings);

		Intent intent = new Intent(MyPostings_cPro.this, CProListingDisplay.class);
		intent.putExtra("iListing", selectedIndex);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 9011);
	}


	/**
	 * Unlike the other exits, this starts the main screen without finishing or setting a result.
	 */
	private void openMainScreen() {

		Intent intent = new Intent(this, MainScreen_Integrated.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}


	/**
	 * Shows an alert tagged "alert:" plus pos_id so onDialogResult can tell which one was
	 * answered. While paused, it brings this activity forward and retries through ShowAlertTask.
	 */
	private void showAlert(final int pos_id, final String title, final String message, final boolean triggerListener, final boolean isCancelable) {

		if (isPaused) {

			Intent intent = new Intent(this, MyPostings_cPro.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 9023);

			// Arguments go as strings; the flags are encoded as "1" or "0".
			new ShowAlertTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {"" + pos_id, title, message, (triggerListener) ? "1" : "0", (!isCancelable) ? "0" : "1"});
			return;
		}

		DialogFragment dialog = AlertDialogFragment.newAlertWithFlags(title, message, triggerListener, isCancelable);
		try {
			// commitAllowingStateLoss lets the dialog be added after state is saved; any other
			// failure is swallowed and no alert appears.
			getSupportFragmentManager().beginTransaction().add(dialog, "alert:" + pos_id).commitAllowingStateLoss();
		}
		catch (Exception x) {
		}
	}


	/**
	 * Waits 100 ms off the UI thread and then calls showAlert again, which repeats the delay while
	 * the activity is still paused.
	 */
	private class ShowAlertTask extends AsyncTask<String, Void, String> {

		int postingIndex;
		String title;
		String message;
		/**
		 * isError carries the triggerListener flag, passed straight back to showAlert.
		 */
		boolean isError;
		boolean isCancelable;

		@Override
		protected String doInBackground(String... params) {

			// An unparsable id becomes 0.
			postingIndex = AppUtils.parseIntInRange(params[0], 0, 0, Integer.MAX_VALUE);
			title = params[1];
			message = params[2];
			isError = "1".equals(params[3]);
			isCancelable = "1".equals(params[4]);

			try {
				Thread.sleep(100);
			}
			catch (Exception x) {
			}

			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {

			showAlert(postingIndex, title, message, isError, isCancelable);
		}
	}


	@Override
	public void onDialogResult(String dialogTag, boolean cancelled, CharSequence typedText) {

		// Delete confirmation (alert 2) is dispatched from the branch where cancelled is
		// false, using the index saved in pendingIndex.
		if (cancelled == false) {

			if (dialogTag.startsWith("alert:")) {

				// For example "alert:2" splits into "alert" and "2"; a tag without a number leaves
				// alertId at -1.
				String[] tags = dialogTag.split(":");

				int alertId = -1;

				try {
					alertId = Integer.parseInt(tags[1]);
				}
				catch (Exception x) {
				}

				// Only the delete confirmation, id 2, triggers work; ids 1 and 4 are
				// informational.
				if ((alertId >= 0) && (alertId == 2)) {
					dispatchAction(pendingIndex, 2);
				}
			}
		}
		else {

			if (dialogTag.startsWith("alert:")) {

				String[] tags = dialogTag.split(":");

				int alertId = -1;

				try {
					alertId = Integer.parseInt(tags[1]);
				}
				catch (Exception x) {
				}
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Request 9030 is the coin purchase for a paid top-post; success is signalled by a
		// "topPostingOk" extra.
		if ((requestCode == 9030) && (resultCode == RESULT_OK)) {

			if (data != null) {

				Bundle extras = data.getExtras();
				if (extras != null) {

					if (extras.getString("topPostingOk") != null) {

						showAlert(1, "", "This posting has been top-posted.", true, false);
					}
				}
			}
		}

		if ((requestCode == 9030) && (resultCode == RESULT_CANCELED)) {

			if (data != null) {

				Bundle extras = data.getExtras();
				if (extras != null) {

					if (extras.getString("errorMessage") != null) {

						// The error text is "title:::message", for example "Payment:::Declined"
						// becomes title "Payment" and message "Declined"; any other shape shows
						// nothing.
						String[] pieces = extras.getString("errorMessage").split(":::");
						if (pieces.length == 2) {

							showAlert(4, pieces[0], pieces[1], true, false);
						}
					}
				}
			}
		}
	}


	private String formatDate(int postingTs) {

		// The long cast keeps seconds times 1000 from overflowing int; the result uses the
		// device's default locale and time zone.
		Date d = new Date((long)postingTs * 1000);
		SimpleDateFormat f = new SimpleDateFormat("MMM d, yyyy HH:mm");
		String dateStr = f.format(d);

		return dateStr;
	}


	/**
	 * Returns the time left in the free-top-post window as its two largest units, or an empty
	 * string once the window has passed. For example 3600 seconds old leaves 169200, shown as "1d
	 * 23h"; 90 seconds left shows "1m 30s".
	 */
	private String formatTimeLeft(int secondsPosted) {

		String timeLeft = "";

		if (secondsPosted < freeTopPostWindow) {

			int s = freeTopPostWindow - secondsPosted;

			int days = s/(24 * 3600);
			int r = s - (days * 24 * 3600);
			int hours = r/(3600);
			r = r - (hours * 3600);
			int minutes = r/(60);
			r = r - (minutes * 60);
			int seconds = r;

			if (days > 0) {

				if (hours > 0) {
					timeLeft = days + "d " + hours + "h";
				}
				else {
					timeLeft = days + "d";
				}
			}
			else {
				if (hours > 0) {
					timeLeft = hours + "h " + minutes + "m";
				}
				else {
					if (minutes > 0) {
						timeLeft = minutes + "m " + seconds + "s";
					}
					else if (seconds > 0) {
						timeLeft = seconds + "s";
					}
				}
			}
		}

		return timeLeft;
	}


	/**
	 * Age in server seconds since the record's last update. For example device 1000, offset 10 and
	 * update 900 give 90. A malformed record uses update time 0, so its age is large and it counts
	 * as free.
	 */
	private int secondsSincePosted(int postingIndex) {

		int updatedTs = 0;

		if (postingIndex < postings.size()) {

			String postingInfo = postings.get(postingIndex);
			String[] fields = postingInfo.split(fieldSeparator);

			if (fields.length >= 8) {

				String opId = fields[0];
				String[] opIdParts = opId.split("::");

				if (opIdParts.length == 2) {

					updatedTs = AppUtils.parseIntInRange(fields[3], 0, 0, Integer.MAX_VALUE);
				}
			}
		}

		nowSeconds = (int)(System.currentTimeMillis()/1000);
		int s = nowSeconds - serverTimeOffset - updatedTs;

		return s;
	}


	// Price shrinks with the square root of the time left in the free window, at least 1 coin.
	private int topPostCost(int seconds) {

		// Zero means free; dispatchAction then runs the top-post directly instead of opening the
		// purchase screen.
		if (seconds >= freeTopPostWindow) {
			return 0;
		}

		double a = (freeTopPostWindow - seconds) * 1.0;
		double s = a/(freeTopPostWindow);
		s = Math.sqrt(s);
		// For example age 0 gives sqrt(1) × 200 = 200 coins, and age 86400 gives sqrt(0.5) × 200 ≈
		// 141.4, truncated to 141.
		int c = (int)(s * topPostCostBase);
		if (c < 1) {
			c = 1;
		}

		return c;
	}
}
