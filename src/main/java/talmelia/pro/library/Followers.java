/*
 * An activity that lists users by id: the logged-in user's followers, or another user's followers
 * or followed users. LoadFollowersTask fills userIds, and binding rows starts LoadDetailsTask
 * batches and ImageLoadTask downloads, whose results re-bind the rows on screen. Tapping a follow
 * button adds the id to the shared AppUtils.following string, marks the row, and sends an
 * encrypted follow request; on "Session expired" it logs in again once and resends. The finishing
 * flag, set on stop, back and leave, tells in-flight tasks to drop their results.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.ListDividerDecoration;
import talmelia.pro.library.commons.SettingsManager;
import talmelia.pro.library.commons.ViewHolderListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Followers extends FragmentActivity implements View.OnClickListener, DialogResultListener, ViewHolderListener {

	/**
	 * Set in onStop, goBack, the back key and the empty-message click, and cleared in onRestart;
	 * ImageLoadTask and FollowTask check it before touching state.
	 */
	boolean finishing = false;

	/**
	 * Counts session-refresh retries for follow requests; it is never reset, so one activity
	 * instance retries at most once.
	 */
	int retryCount = 0;

	RelativeLayout emptyLayout;

	Button backButton;
	ProgressBar progressBar;
	private RecyclerView recyclerView;
	LinearLayoutManager layoutManager;
	private FollowersAdapter adapter;
	ItemTouchHelper itemTouchHelper;
	TextView messageText;
	TextView headerText;

	ArrayList<Integer> userIds;
	int pendingFollowId = 0; //followId we are trying to follow
	int preloadAhead = 5; //number of rows to load current image

	/**
	 * Guards LoadDetailsTask: while one batch is running, later tasks see true in onPreExecute and
	 * skip their work.
	 */
	boolean loadingDetails = false;
	int detailBatchSize = 100;
	/**
	 * Maps user id to "a:#b:#firstName:#location"; bindRow reads the first two fields as follower
	 * and following counts and the third as the display name.
	 */
	HashMap<Integer, String> userInfo = new HashMap<Integer, String>();

	/**
	 * Set to false in onCreate when the launch intent carries "user_id".
	 */
	boolean isOwnList = true; //whether this is viewing our followers or another user's
	int viewedUserId = -1; //if viewing another user's followers
	int listType = 0; //0=following; 1=followers
	String viewedUserName = "";

	/**
	 * Upper bound on bitmaps kept in bitmapCache before the earliest inserted one is evicted.
	 */
	private int maxCachedBitmaps = 50;

	/**
	 * Tracks per-user avatar progress; bindRow starts downloads only for IMG_NEEDED entries, so
	 * marking one IMG_DOWNLOADING keeps it from being fetched twice.
	 */
	HashMap<Integer, ImageState> imageStates = new HashMap<Integer, ImageState>();

	/**
	 * Built with the no-argument LinkedHashMap constructor, so entries keep insertion order and
	 * the eldest is the earliest put, not the least recently read.
	 */
	LinkedHashMap<Integer,Bitmap> bitmapCache = new LinkedHashMap<Integer,Bitmap>() {

		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer,Bitmap> e) {

			// With a limit of 50, the 51st put makes the size 51 and evicts the first bitmap
			// inserted.
			boolean rslt = this.size() > maxCachedBitmaps;

			//an evicted image has to be downloaded again before it can be shown
			if (rslt) {

				int key = (int) e.getKey();

				// Only completed images are reset to IMG_NEEDED; a downloading or failed state is
				// left alone.
				if (imageStates.containsKey(key) && imageStates.get(key) == ImageState.DOWNLOAD_COMPLETE) {
					imageStates.put(key, ImageState.IMG_NEEDED);
				}

			}

			return rslt;

		}

	};

	@Override
	protected void onResumeFragments() {

		super.onResumeFragments();

		AppUtils.onActivityResumed(this);

	}

	//--------------------------------------------------------------------------------------------

	private class LoadFollowersTask extends AsyncTask<Void, Void, String> {

		@Override
		public void onPreExecute() {

		}

		@Override
		public String doInBackground(Void... params) {

			String rslt = "";

			HashMap<String, String> postParams = new HashMap<String, String>();

			// Own list posts the logged-in user's id; otherwise the viewed user's id from the
			// intent extras.
			String u = (isOwnList) ? AppUtils.account.userId : "" + viewedUserId; //user is logged in user

			postParams.put("u", u);

			String url = "https://" + AppUtils.serverHost + "/st/flrs.x";

			// Only another user's "following" list uses the second endpoint; the own list uses
			// flrs.x whatever listType is.
			if (!isOwnList && listType == 0) { //list someone else is following
				url = "https://" + AppUtils.serverHost + "/st/rf.x";
			}

			rslt = HttpHelper.sendRequest("POST", url, postParams, false);

			return rslt;

		}

		@Override
		public void onPostExecute(String rslt) {

			progressBar.setVisibility(View.GONE);

			// Clearing these before parsing means a failed reload shows an empty list, not stale
			// rows.
			userIds.clear();
			imageStates.clear();
			bitmapCache.clear();

			// A response with neither prefix, for example an error text, is treated as an empty
			// list.
			if (!rslt.contains("followers:") && !rslt.contains("following:")) {
				showEmpty();
				return;
			}

			// Example: "followers:12:34:" becomes "12:34:", then "12:34" once the trailing colon
			// is removed, and splits into 12 and 34.
			rslt = rslt.trim().replaceFirst("^followers:", "");
			rslt = rslt.replaceFirst("^following:", "");
			rslt = org.apache.commons.lang3.StringUtils.removeEnd(rslt, ":");
			String[] ids = rslt.split(":");

			for (int i=0; i<ids.length; i++) {

				// An empty piece, as from a leading colon in ":12", is skipped.
				if (ids[i].length() > 0) {

					int id = AppUtils.parseIntInRange(ids[i], -1, -1, Integer.MAX_VALUE);

					// Negative results are dropped, so only ids of zero or more get a row and an
					// image state.
					if (id >= 0) {

						userIds.add(id);

						imageStates.put(id, ImageState.IMG_NEEDED);

					}

				}

			}

			if (userIds.size() == 0) {

				showEmpty();

			} else {

				showList();

			}

		}

	}

	//--------------------------------------------------------------------------------------------

	private class LoadDetailsTask extends AsyncTask<Void, Void, String> {

		/**
		 * Set when this task actually requests a batch, so onPostExecute knows to re-bind the
		 * visible rows.
		 */
		boolean updated = false;
		boolean skipped = false;
		String requestedIds = "";

		//----------------------------------------------------------------------------------------

		private String firstName(String name) {

			// Returns the first space-separated word of the decoded name, e.g. "Ann Lee" gives
			// "Ann", or "Anonymous" when that word is empty.
			name = AppUtils.decodeField(name);

			String firstName = "Anonymous";
			String[] names = name.split(" ");

			if (names.length > 0 && names[0].length() > 0) firstName = names[0];

			return firstName;

		}

		//----------------------------------------------------------------------------------------

		@Override
		public void onPreExecute() {

			updated = false;
			requestedIds = "";

			// onPreExecute runs on the UI thread, so reading and setting the flag here lets only
			// the first of several queued tasks do the request.
			skipped = loadingDetails;
			loadingDetails = true;

		}

		@Override
		public String doInBackground(Void... params) {

			String rslt = "";

			if (skipped) return rslt;

			if (userIds.size() > 0 && userInfo.size() < userIds.size()) {

				loadingDetails = true;

				updated = true;

				// Batches follow list order: userInfo's size is taken as the index of the first id
				// without details. With 250 ids and 100 entries, ids at positions 100 to 199 are
				// requested.
				int cnt = userInfo.size();

				ArrayList<Integer> remaining = new ArrayList<Integer>();

				for (int i=cnt; i<cnt+detailBatchSize && i<userIds.size(); i++)
					remaining.add(userIds.get(i));

				// Ids are sent colon-joined, e.g. "12:34:56".
				requestedIds = org.apache.commons.lang3.StringUtils.join(remaining, ":");

				HashMap<String, String> postParams = new HashMap<String, String>();

				postParams.put("l", requestedIds); //list of user ids

				rslt = HttpHelper.sendRequest("POST", "https://" + AppUtils.serverHost + "/st/ulist_details.x", postParams, false);

				String[] lst = rslt.split("\n");

				for (String entry : lst) {

					if (entry.startsWith("info:")) {

						// A line "info:7:#3:#5:#Ann Lee:#x" splits into fields id, two counts,
						// name and an encoded location.
						String[] flds = entry.replaceFirst("^info:", "").trim().split(":#");

						// Lines with fewer than five fields are ignored; the ids they belong to
						// get the default entry below.
						if (flds.length >= 5) {

							int id = AppUtils.parseIntInRange(flds[0], 0, 0, Integer.MAX_VALUE);

							String fn = firstName(flds[3]);

							String loc = flds[4].length() == 0 ? "" : AppUtils.decodeField(flds[4]);

							// Drops "null, " parts from the decoded location, e.g. "null, Paris"
							// becomes "Paris".
							loc = loc.replace("null, ", "");

							// Rebuilt without the id so that the counts and name sit at the field
							// positions bindRow reads.
							entry = flds[1] + ":#" + flds[2] + ":#" + fn + ":#" + loc;

							userInfo.put(id, entry);

						}

					}

				}

				// Every requested id gets an entry, even on a failed request, so userInfo's size
				// advances by the batch and the next task moves on to later ids.
				for (int id : remaining) { //add defaults for IDs that got no details

					if (!userInfo.containsKey(id)) {

						userInfo.put(id, "0:#0:#Anonymous:#");

					}

				}

			}

			return rslt;

		}

		@Override
		public void onPostExecute(String rslt) {

			// A skipped task leaves the flag alone because the task that set it is still running.
			if (!skipped) loadingDetails = false;

			if (updated) {

				refreshVisibleRows();

			}

		}

	}

	//--------------------------------------------------------------------------------------------

	private class ImageLoadTask extends AsyncTask<Integer, Void, Void> {

		private int userId = -1;
		private Bitmap loaded = null;

		//----------------------------------------------------------------------------------------

		@Override
		public void onPreExecute() {

		}

		@Override
		public Void doInBackground(Integer... params) {

			this.userId = params[0];

			// Ids below 1 get no download; onPostExecute also returns early, so their state stays
			// IMG_DOWNLOADING.
			if (userId < 1) return null;

			// Current timestamp modulo 10000, zero-padded: 1234567 gives "4567", 42 gives "0042",
			// so the image URL changes as time passes.
			String last4Digits = String.format("%04d", AppUtils.currentTimestamp() % 10000);

			String url = "https://" + AppUtils.photoHost(userId) + "/fx/" + userId + "/" + last4Digits;

			Bitmap bm = imagecache.ImageCache.loadBitmap(url, Followers.this, 240, 240);

			// If the screen stopped while downloading, the bitmap is not kept; onPostExecute then
			// resets the state to IMG_NEEDED so it is fetched again later.
			if (finishing) return(null);

			loaded = bm;

			return null;

		}

		@Override
		public void onPostExecute(Void result) {

			if (userId < 1) return;

			if (finishing) {
				imageStates.put(userId, ImageState.IMG_NEEDED);
				return;
			}

			Bitmap bm = loaded;
			boolean isOK = false;

			// A missing image, or one under 10 pixels in either dimension, is marked IMG_FAILED
			// and is not retried by bindRow.
			if (bm == null || bm.getWidth() < 10 ||  bm.getHeight() < 10) {
				imageStates.put(userId, ImageState.IMG_FAILED);
				synchronized (bitmapCache) {
					bitmapCache.remove(userId);
				}
			} else {
				// The state is set before the put, so if the put evicts this same entry,
				// removeEldestEntry resets it to IMG_NEEDED.
				imageStates.put(userId, ImageState.DOWNLOAD_COMPLETE);
				synchronized(bitmapCache) {
					bitmapCache.put(userId, bm);
					// Checks that the cache still holds this bitmap after removeEldestEntry ran;
					// with a limit of zero the new entry itself is evicted and its bitmap is
					// recycled here.
					isOK = bitmapCache.get(userId) == bm;
				}
				if (!isOK) bm.recycle();
			}

			if (userId > 0) {

				// The row is found by id, since positions can differ from when the download
				// started.
				final int pos = indexOfUser(userId);

				if (pos >= 0 && pos < userIds.size()) {

					// Returns null when the row is off screen; it then picks up the image when it
					// is next bound.
					FollowersAdapter.UserViewHolder holder = (FollowersAdapter.UserViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);

					if (holder != null) {
						holder.bindImage(pos);
					}

				}

			}

		}

	}

	//--------------------------------------------------------------------------------------------

	private class FollowTask extends AsyncTask<Integer, Void, String> {

		int targetUserId = 0;

		@Override
		public void onPreExecute() {

		}

		@Override
		public String doInBackground(Integer... params) {

			targetUserId = params[0];

			// Returned unchanged if building or sending the request throws; onPostExecute acts
			// only on "Session expired".
			String rslt = "error:Server is not responding. Please try again in about 10 minutes.";

			//encrypt the request parameters using symmetric block cipher

			String key = AppUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false).substring(0, 16);
			String transformation = "AES/CBC/PKCS5Padding";
			String iv = "" + AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false);

			try {

				final Cipher cipher = Cipher.getInstance(transformation);
				final byte[] ivData = iv.getBytes("UTF8");
				final IvParameterSpec ivSpec = new IvParameterSpec(ivData);
				final SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF8"), "AES");

				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

				ArrayList<String> password_email_country = new ArrayList<String>();
				password_email_country.add("session_id="+AppUtils.account.sessionId);
				password_email_country.add("user_id="+AppUtils.account.userId);
				password_email_country.add("to_follow="+targetUserId);
				// The three name=value pairs are joined with the separator "~=#:~" before
				// encryption.
				String str = org.apache.commons.lang3.StringUtils.join(password_email_country, "~=#:~");

				byte[] encryptedData = cipher.doFinal(str.getBytes("UTF8"));
				String enc = Base64.encodeToString(encryptedData, Base64.DEFAULT);
				enc = AppUtils.encodeField(enc); //url encoding

				// prepare post parameters
				HashMap<String, String> postParams = new HashMap<String, String>();
				postParams.put("e", enc);

				// call service
				rslt = HttpHelper.sendRequest("POST", "https://" + AppUtils.serverHost + "/st/nf.x", postParams, false);

			} catch (Exception e) {
			}

			return rslt;

		}

		@Override
		public void onPostExecute(String rslt) {

			if (finishing) return;

			// Any other reply, including errors, is ignored; the row was already marked as
			// followed in onFollowClick.
			if (rslt.contains("Session expired")) {

				if (retryCount == 0) { //only retry once

					retryCount++;

					// Stored for SessionRefreshTask, which resends the follow for this id once the
					// new login finishes.
					pendingFollowId = targetUserId;

					new SessionRefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}

			}

		}

	}

	//--------------------------------------------------------------------------------------------

	private class FollowingSyncTask extends AsyncTask<Void, Void, String> {

		private boolean changed;

		//--------------------------------------------------------------------------------------------

		@Override
		public void onPreExecute() {

			changed = false;

		}

		@Override
		public String doInBackground(Void... params) {

			String rslt = "";

			// Stamped again at send time; onCreate also sets it before starting this task.
			AppUtils.lastFollowingRefresh = AppUtils.currentTimestamp();

			HashMap<String, String> postParams = new HashMap<String, String>();
			if (!"".equals(AppUtils.account.userId)) postParams.put("u", AppUtils.account.userId);

			String svc_url = "https://" + AppUtils.serverHost + "/st/rf.x";

			rslt = HttpHelper.sendRequest("POST", svc_url, postParams, false);

			if (rslt != null && rslt.startsWith("following:")) {

				// The server's "following:" list replaces AppUtils.following, e.g.
				// "following::7:42:" becomes ":7:42:".
				rslt = rslt.replaceFirst("^following:", "").trim();

				// A lone ":" means nobody is followed and is stored as an empty string.
				if (":".equals(rslt)) rslt = "";

				// Saving and re-binding happen only when the list differs from the stored one.
				if (!AppUtils.following.equals(rslt)) {

					changed = true;

					AppUtils.following = rslt;

					SettingsManager.saveFollowing(Followers.this);

				}

			}

			return "";

		}

		@Override
		public void onPostExecute(String rslt) {

			if (changed) {

				refreshVisibleRows();

			}

		}

	}

	//--------------------------------------------------------------------------------------------

	private class SessionRefreshTask extends AsyncTask<Void, Void, String> {

		@Override
		public void onPreExecute() {

		}

		@Override
		public String doInBackground(Void... params) {

			// Both calls run on the background thread, so the new login is done before
			// onPostExecute resends the follow.
			AppUtils.resetSession(Followers.this, true);

			AppUtils.performLogin(Followers.this, AppUtils.account.username, AppUtils.account.password);

			return "";

		}

		@Override
		public void onPostExecute(String result) {

			if (finishing) return;

			// pendingFollowId is not cleared, so a second session expiry would trigger another
			// resend only while retryCount allows it.
			if (pendingFollowId > 0) {
				new FollowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingFollowId);
			}

		}

	}

	//--------------------------------------------------------------------------------------------

	public class FollowersAdapter extends RecyclerView.Adapter<FollowersAdapter.UserViewHolder> implements
			ItemTouchAdapter {

		//----------------------------------------------------------------------------

		public FollowersAdapter(ViewHolderListener dragListener) {

		}

		//----------------------------------------------------------------------------

		@Override
		public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			final View view = getLayoutInflater().inflate(LayoutIds.followerRow, parent, false);

			UserViewHolder vh = new UserViewHolder(view);

			// The tag lets refreshVisibleRows get the holder back from the child view.
			view.setTag(vh);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UserViewHolder vh =(UserViewHolder) view.getTag();
					// The position is read at click time, so it follows the row if the list
					// changed after binding.
					int position = vh.getAdapterPosition();
					openUser(position, view);
				}
			});

			return vh;

		}

		@Override
		public void onBindViewHolder(UserViewHolder holder, int position) {

			bindRow(position, holder);

		}

		@Override
		public int getItemCount() {

			// Row count comes from userIds, so showList's notifyDataSetChanged picks up a reload.
			return userIds.size();

		}

		@Override
		public void onItemDismiss(int position) {

			notifyItemRemoved(position);

		}

		@Override
		public boolean onItemMove(int fromPosition, int toPosition) {

			notifyItemMoved(fromPosition, toPosition);

			return true;

		}

		//----------------------------------------------------------------------------

		public class UserViewHolder extends RecyclerView.ViewHolder implements
				ItemTouchViewHolder {

			public ImageView avatar;
			public RelativeLayout rowBackground;
			public TextView nameText;
			TextView followerCount;
			TextView followingCount;
			public Button followButton;
			public TextView followedBadge;
			TextView placeholderText;
			RelativeLayout statsLayout;
			RelativeLayout actionLayout;
			RelativeLayout placeholderLayout;

			/**
			 * Set by bindRow and used by onFollowClick to find the row's user id.
			 */
			public int position = -1;

			//----------------------------------------------------------------------------

			public UserViewHolder(View itemView) {

				super(itemView);

				avatar = (ImageView) itemView.findViewById(ViewIds.userAvatar);
				nameText = (TextView) itemView.findViewById(ViewIds.userName);
				rowBackground = (RelativeLayout) itemView.findViewById(ViewIds.rowBackground);
				followingCount = (TextView) itemView.findViewById(ViewIds.followingCount);
				followerCount = (TextView) itemView.findViewById(ViewIds.followerCount);
				followButton = (Button) itemView.findViewById(ViewIds.followButton);
				followedBadge = (TextView) itemView.findViewById(ViewIds.followedBadge);
				placeholderText = (TextView) itemView.findViewById(ViewIds.avatarPlaceholder);
				placeholderText.setTypeface(AppUtils.regularTypeface);
				RelativeLayout rlImageHolder = (RelativeLayout) itemView.findViewById(ViewIds.imageHolderLayout);
				CardView imageHolder = (CardView) itemView.findViewById(ViewIds.imageCard);

				statsLayout = (RelativeLayout) itemView.findViewById(ViewIds.statsLayout);
				actionLayout = (RelativeLayout) itemView.findViewById(ViewIds.actionLayout);
				placeholderLayout = (RelativeLayout) itemView.findViewById(ViewIds.loadingLayout);

				followButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onFollowClick();
					}
				});

			}

			//----------------------------------------------------------------------------

			public void onFollowClick() {

				int userId = userIds.get(position);

				if (AppUtils.account.userId.equals("" + userId)) return; //don't allow for one's self

				String id = ":" + userId + ":";

				// Ids are kept as ":id:" so that searching for 4 does not match 42.
				if (!AppUtils.following.contains(id)) {

					// Adds a leading or missing colon first: "" becomes ":" and then ":42:"; ":7:"
					// already ends in a colon and becomes ":7:42:".
					if ("".equals(AppUtils.following) || !AppUtils.following.substring(AppUtils.following.length()-1).equals(":")) {
						AppUtils.following += ":";
					}

					AppUtils.following += userId + ":";

					SettingsManager.saveFollowing(Followers.this);

				}

				// The request is sent even when the id was already in the list; refreshVisibleRows
				// then swaps the button for the badge.
				new FollowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);

				refreshVisibleRows();

			}

			//----------------------------------------------------------------------------

			public void bindImage(int position) {

				int userId = userIds.get(position);

				// Only a completed download is shown; needed, downloading or failed states show
				// the placeholder text.
				if (imageStates.containsKey(userId) && imageStates.get(userId) == ImageState.DOWNLOAD_COMPLETE) {

					placeholderText.setVisibility(View.INVISIBLE);
					avatar.setVisibility(View.INVISIBLE);
					avatar.setImageBitmap(bitmapCache.get(userId));
					avatar.setVisibility(View.VISIBLE);

				} else {

					placeholderText.setVisibility(View.VISIBLE);
					avatar.setVisibility(View.INVISIBLE);

				}

			}

			//----------------------------------------------------------------------------

			@Override
			public void onItemSelected(RecyclerView.ViewHolder holder) {

				rowBackground.setBackgroundColor(Color.parseColor("#eeeeee"));

			}

			@Override
			public void onItemClear(RecyclerView.ViewHolder holder) {

				rowBackground.setBackgroundColor(Color.parseColor("#00ffffff"));

			}

		}

	}

	//------------------------------------------------------------------------------------------------

	public interface ItemTouchAdapter {
		boolean onItemMove(int fromPosition, int toPosition);
		void onItemDismiss(int position);
	}

	//------------------------------------------------------------------------------------------------

	public interface ItemTouchViewHolder {
		void onItemSelected(RecyclerView.ViewHolder holder);
		void onItemClear(RecyclerView.ViewHolder holder);
	}

	//------------------------------------------------------------------------------------------------

	private class SwipeCallback extends ItemTouchHelper.Callback {

		private final ItemTouchAdapter adapterCallback;

		//----------------------------------------------------------------------------

		public SwipeCallback(ItemTouchAdapter adapterCallback) {

			this.adapterCallback = adapterCallback;

		}

		///----------------------------------------------------------------------------

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

			// We only want the active item
			if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
				// Highlights the row only while a swipe or drag is active, not when returning to
				// idle.
				if (viewHolder instanceof ItemTouchViewHolder) {
					ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
					itemViewHolder.onItemSelected(viewHolder);
				}
			}

			super.onSelectedChanged(viewHolder, actionState);

		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

			super.clearView(recyclerView, viewHolder);

			if (viewHolder instanceof ItemTouchViewHolder) {
				ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
				itemViewHolder.onItemClear(viewHolder);
			}

		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
			this.adapterCallback.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
			return true;

		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

			// No drag directions are allowed; the swipe flag 16 is passed, but
			// isItemViewSwipeEnabled returns false so no user gesture starts a swipe.
			return makeMovementFlags(0, 16);

		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

			// Notify the adapter of the dismissal
			adapterCallback.onItemDismiss(viewHolder.getAdapterPosition());

		}

		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean
		isCurrentlyActive) {

			if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

				Paint p = new Paint();
				View itemView = (View) viewHolder.itemView;
				float y = (itemView.getTop() + itemView.getBottom()) * 0.5f;
				float width = AppUtils.dpToPx(24); //width of bitmap
				int colorResid = 0, drawableResid = 0;
				Bitmap bm = null;

				// Paints an accent strip from the right edge as wide as the swipe distance, with
				// the icon following half of dX.
				if (dX < 0) { // swipe left

					colorResid = AppUtils.accentColor(getApplicationContext());

					p.setColor(colorResid);

					RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());

					c.drawRect(background, p);

					drawableResid = DrawableIds.swipeIcon;

					bm = BitmapFactory.decodeResource(getApplicationContext().getResources(), drawableResid);

					// The icon centre is kept between right - 1.5 widths and right - 0.5 widths.
					// With right 1000 and width 60: dX -100 gives 950, dX -20 gives 970, dX -300
					// gives 910.
					float x = itemView.getRight() - 1.5f * width;

					float xMin = itemView.getRight() - 0.5f * width;

					float x2 = itemView.getRight() + 0.5f * dX;

					if (x2 > xMin) x2 = xMin;

					if (x2 < x) x2 = x;

					// A square of the icon width centred on x2 and the row's vertical middle.
					RectF icon_dest = new RectF(x2 - 0.5f * width, y - 0.5f * width, x2 + 0.5f * width, y + 0.5f * width);

					c.drawBitmap(bm, null, icon_dest, p);


				}

			} else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {

				// Fade out the view as it is dragged
				final float alpha = 1 - Math.abs(dY) * 0.5f / viewHolder.itemView.getHeight();

				// Fades by half for each row height dragged: dragging one full height gives alpha
				// 0.5.
				viewHolder.itemView.setAlpha(alpha);

				viewHolder.itemView.setTranslationY(dY);

			}

			super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

		}

		@Override
		public boolean isItemViewSwipeEnabled() {

			// Swiping and long-press dragging are both off; a drag can start only through
			// onViewHolderBound calling startDrag.
			return false;

		}

		@Override
		public boolean isLongPressDragEnabled() {

			return false;

		}

	}

	//--------------------------------------------------------------------------------------------

	private void goBack() {

		// Set before leaving so tasks still running discard their results.
		finishing = true;

		AppUtils.releaseActivity(this);

		// The own list returns to the main screen, clearing activities above it; another user's
		// list just closes.
		if (isOwnList) {

			openMainScreen();

		} else {

			finish();

		}

	}

	//--------------------------------------------------------------------------------------------

	private void showList() {

		emptyLayout.setVisibility(View.GONE);

		adapter.notifyDataSetChanged();

		recyclerView.setVisibility(View.VISIBLE);

	}

	//--------------------------------------------------------------------------------------------

	private void showEmpty() {

		emptyLayout.setVisibility(View.VISIBLE);

		// The default message is for the own list; another user's list replaces it depending on
		// listType.
		messageText.setText(AppUtils.fromHtml("No current followers.<br><br><b>Post</b> a story, tell something about yourself or your day."));

		if (!isOwnList) {

			if (listType==0)
				messageText.setText(AppUtils.fromHtml("Nobody is followed yet..."));
			else
				messageText.setText(AppUtils.fromHtml("No current followers."));

		}

	}

	//--------------------------------------------------------------------------------------------

	private void bindRow(int position, FollowersAdapter.UserViewHolder holder) {

		holder.position = position;

		int userId = userIds.get(position);

		// Rows without details show the loading placeholder and start a details batch; duplicate
		// tasks from several rows are skipped through loadingDetails.
		if (userInfo.containsKey(userId)) {

			holder.statsLayout.setVisibility(View.VISIBLE);
			holder.actionLayout.setVisibility(View.VISIBLE);
			holder.placeholderLayout.setVisibility(View.INVISIBLE);

			String info = userInfo.get(userId);

			String[] flds = info.split(":#");

			// Missing or unparsable counts show as 0; a count of 1 uses the singular "follower".
			int followerCount = flds.length > 0 ? AppUtils.parseIntInRange(flds[0], 0, 0, Integer.MAX_VALUE) : 0;
			int followingCount = flds.length > 1 ? AppUtils.parseIntInRange(flds[1], 0, 0, Integer.MAX_VALUE) : 0;

			String followerLabel = followerCount == 1 ? "1 follower" : followerCount + " followers";

			holder.followerCount.setText(followerLabel);
			holder.followingCount.setText(followingCount + " following");

			String name = "Anonymous";

			if (flds.length > 2 && flds[2].length() > 0) name = flds[2];

			holder.nameText.setText(name);

			String id = ":" + userId + ":";

			// The badge replaces the follow button for followed users and for the logged-in user's
			// own row.
			if (AppUtils.following.contains(id) || ("" + userId).equals(AppUtils.account.userId)) {

				holder.followButton.setVisibility(View.INVISIBLE);
				holder.followedBadge.setVisibility(View.VISIBLE);

			} else {

				holder.followButton.setVisibility(View.VISIBLE);
				holder.followedBadge.setVisibility(View.INVISIBLE);

			}

		} else { //don't yet have the details, initiate service call...

			holder.placeholderLayout.setVisibility(View.VISIBLE);
			holder.statsLayout.setVisibility(View.INVISIBLE);
			holder.actionLayout.setVisibility(View.INVISIBLE);

			LoadDetailsTask loadTask = new LoadDetailsTask();

			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

		//check if need to initiate a download of the image

		if (imageStates.containsKey(userId) && imageStates.get(userId) == ImageState.IMG_NEEDED) {

			//preload preloadAhead of this one

			int cnt = userIds.size();

			// The loop runs from 0 to preloadAhead inclusive, so with 5 it covers this row and the
			// next five, stopping at the end of the list: from position 10 of 12 it covers 10 and
			// 11.
			for (int i=0; i<=preloadAhead; i++) {

				int pos = i + position;

				if (pos >= cnt) break;

				int id = userIds.get(pos);

				if (imageStates.containsKey(id) && imageStates.get(id) == ImageState.IMG_NEEDED) {

					// Marked before the task starts, so rows bound meanwhile do not start a second
					// download.
					imageStates.put(id, ImageState.IMG_DOWNLOADING);

					ImageLoadTask l = new ImageLoadTask();

					l.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);

				}

			}

		} else {

			// Not needed means downloading, done or failed; bindImage shows the bitmap or the
			// placeholder.
			holder.bindImage(position);

		}

	}

	//--------------------------------------------------------------------------------------------

	private void openUser(int position, View v) {

		int userId = userIds.get(position);

		// Rows whose details are not loaded yet do nothing on tap.
		if (userInfo.containsKey(userId)) {

			String info = userInfo.get(userId);

			String[] flds = info.split(":#");

			String name = "Anonymous";

			if (flds.length > 2 && flds[2].length() > 0) name = flds[2];

			Intent i = new Intent(this, UsersStoriesAndListings.class);

			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			i.putExtra("user_id", userId);

			i.putExtra("first_name", name);

			ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "userStoriesListingsTransition");

			// Request code 9040; onActivityResult only passes results to the superclass.
			startActivityForResult(i, 9040, options.toBundle());

		}

	}

	//--------------------------------------------------------------------------------------------

	private void refreshVisibleRows() {

		int iFirst = layoutManager.findFirstVisibleItemPosition();
		int iLast = layoutManager.findLastVisibleItemPosition();

		// Either being negative means no rows are laid out, e.g. an empty or hidden list.
		if (iFirst < 0 || iLast < 0) return;

		for (int i=0; i<=(iLast - iFirst); i++) {

			int pos = iFirst + i;

			// Assumes child i is the row at iFirst + i, matching the layout order of a
			// LinearLayoutManager.
			View view = recyclerView.getChildAt(i);

			if (view ==null) continue;

			FollowersAdapter.UserViewHolder holder = (FollowersAdapter.UserViewHolder) view.getTag();

			if (holder != null)
				bindRow(pos, holder);

		}

	}

	//--------------------------------------------------------------------------------------------

	private void openMainScreen() {

		Intent i = new Intent(this, MainScreen_Integrated.class);

		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(i);

	}

	//--------------------------------------------------------------------------------------------

	int indexOfUser(int userId) {

		for (int i=0; i<userIds.size(); i++) {

			// The stored Integer is unboxed, so this compares values; returns the first match, or
			// -1 when the id is not listed.
			if (userIds.get(i) == userId) return i;

		}

		return -1;

	}

	//--------------------------------------------------------------------------------------------
	//================================================================================================

	@Override
	public void onViewHolderBound(RecyclerView.ViewHolder d) {

		// Called with the bound holder to start a drag on it through the shared ItemTouchHelper.
		itemTouchHelper.startDrag(d);

	}

	//==========================================================================

	enum ImageState {
		/**
		 * States move from IMG_NEEDED to IMG_DOWNLOADING to DOWNLOAD_COMPLETE or IMG_FAILED; a
		 * completed image returns to IMG_NEEDED when evicted from bitmapCache.
		 */
		IMG_NEEDED,
		IMG_DOWNLOADING,
		DOWNLOAD_COMPLETE,
		IMG_FAILED
	}

	//===========================================================================
	//======================================================
	// DIALOG listener
	//======================================================
	//===========================================================================

	@Override
	public void onDialogResult(String functionID, boolean b, CharSequence input) {

		int selectedUserId = 0;

		if (!b && functionID.startsWith("alert:")) {

			try {

				selectedUserId = Integer.parseInt(functionID.split(":")[1]);

			} catch (Exception e) {
			}

		} else if (b && functionID.startsWith("alert:")) {

			try {

				selectedUserId = Integer.parseInt(functionID.split(":")[1]);

			} catch (Exception e) {
			}

		}

	}

	//===========================================================================
	//======================================================
	// activity results
	//======================================================
	//===========================================================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	}

	//===========================================================================
	//======================================================
	// BUTTON listener
	//======================================================
	//===========================================================================

	@Override
	public void onClick(View view) {
		if (view.getId() == ViewIds.btnBack) {

			goBack();

		} else if (view.getId() == ViewIds.emptyMessage) {

			// The empty-list message leads back to the caller with a result intent carrying
			// "redirectToStoryEntry".
			Intent i = new Intent(this, MainScreen_Integrated.class);

			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			setResult(RESULT_OK, i);

			i.putExtra("redirectToStoryEntry", "1");

			finishing = true;

			finish();

		}

	}

	//===========================================================================
	//======================================================
	// Activty life cycle
	//======================================================
	//===========================================================================

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.activityFollowers);

		Intent i = getIntent();

		Bundle extras = i.getExtras();

		if (extras != null) {

			// A "user_id" extra switches to another user's list; without extras the logged-in
			// user's followers are shown.
			if (extras.containsKey("user_id")) {

				isOwnList = false;

				viewedUserId = extras.getInt("user_id", -1);

			}

			if (extras.containsKey("followingOrFollowers")) {

				listType = extras.getInt("followingOrFollowers", 0);

			}

			if (extras.containsKey("first_name")) {

				viewedUserName = extras.getString("first_name", "");

			}

		}

		if (!isOwnList && viewedUserId < 0) goBack();

		if (!isOwnList) { //some users list

			if ("".equals(viewedUserName)) {

				if (listType==0) ((TextView) findViewById(ViewIds.titleText)).setText("Following");

			} else {

				// Example: "ann " is shown as "Ann is following" for listType 0, or "Ann's
				// Followers" otherwise.
				String name = org.apache.commons.lang3.text.WordUtils.capitalize(viewedUserName).trim();

				String header = listType == 0 ? name + " is following" : name + "'s Followers";

				((TextView) findViewById(ViewIds.titleText)).setText(header);

			}

		}

		userIds = new ArrayList<Integer>();

		backButton = (Button) findViewById(ViewIds.btnBack);

		backButton.setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(ViewIds.progressBar);

		recyclerView = (RecyclerView) findViewById(ViewIds.recyclerView);

		recyclerView = (RecyclerView) findViewById(ViewIds.recyclerView);
		adapter = new FollowersAdapter(this);

		layoutManager = new LinearLayoutManager(getApplicationContext());

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new ListDividerDecoration(this));
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// SwipeCallback forwards moves and dismissals to the adapter, which only notifies the
		// RecyclerView.
		SwipeCallback callback = new SwipeCallback(adapter);

		itemTouchHelper = new ItemTouchHelper(callback);

		itemTouchHelper.attachToRecyclerView(recyclerView);

		emptyLayout = (RelativeLayout) findViewById(ViewIds.emptyLayout);

		messageText = (TextView) findViewById(ViewIds.emptyMessage);

		headerText = (TextView) findViewById(ViewIds.emptyHeader);

		messageText.setOnClickListener(this);
		headerText.setTypeface(AppUtils.regularTypeface);

		// Only the progress bar is visible until LoadFollowersTask calls showList or showEmpty.
		progressBar.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);

		new LoadFollowersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		//refresh following sync

		if (AppUtils.currentTimestamp() - AppUtils.lastFollowingRefresh > 5 * 60L) { //60L = a minute

			// lastFollowingRefresh lives in AppUtils, so screens opened within five minutes of the
			// last sync start no new one.
			AppUtils.lastFollowingRefresh = AppUtils.currentTimestamp();

			new FollowingSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Set on the back key so that tasks finishing after this point drop their results.
			finishing = true;

		}

		return super.onKeyUp(keyCode, event);

	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// Restarts this activity with the new intent and closes the current one without a
		// transition animation.
		startActivity(intent);

		finish();

		overridePendingTransition(0, 0);

	}

	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// Clears the stop flag and re-binds the visible rows so follow badges and images reflect
		// changes made while stopped.
		finishing = false;

		refreshVisibleRows();

	}

	@Override
	protected void onStop() {

		// Tasks that complete after this point discard their results; unfinished image downloads
		// go back to IMG_NEEDED.
		finishing = true;

		super.onStop();

	}

}
