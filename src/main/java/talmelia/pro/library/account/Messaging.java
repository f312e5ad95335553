/*
 * Shows the signed-in user's conversations as a swipeable list with archive, restore and blocking.
 * onCreate starts three background loads (conversations, archived ids, blocked users) that run in
 * parallel. Each load sets its own flag when it finishes, and tryFinishLoading builds the list
 * only after all three flags are set. Rows are strings split on AppUtils.fieldSeparator: field 0
 * is the conversation id, fields 1 and 2 are the two user ids, and fields 11–13 and 14–16 hold
 * name, location and GPS text for the first and second user. Photos are fetched per user and
 * cached in two maps, and rows are redrawn from them when each download ends.
 */
package talmelia.pro.library.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import talmelia.pro.library.DrawableIds;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.DownloadState;
import talmelia.pro.library.commons.ListDividerDecoration;
import talmelia.pro.library.commons.ViewHolderListener;

import imagecache.ImageCache;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Messaging extends FragmentActivity implements View.OnClickListener, DialogResultListener, ViewHolderListener
{
	RecyclerView list;
	Button archiveToggle;
	Button closeButton;
	/**
	 * Set by the close, back and home actions. Once true, loading, broadcasts, photo binding and
	 * the overlay fade stop changing the UI.
	 */
	boolean finished = false;
	private ConversationAdapter adapter;
	/**
	 * Keyed by the other user's id. The entry is set to DOWNLOADING before the fetch starts and to
	 * FINISHED or NO_PHOTO afterwards. A user with no entry has not been requested yet. Access to
	 * this map in loadPhoto is synchronized on the map.
	 */
	private HashMap<String, DownloadState> photoStatus = new HashMap<String, DownloadState>();
	private HashMap<String, RoundedBitmapDrawable> photoDrawables = new HashMap<String, RoundedBitmapDrawable>();
	/**
	 * The server rows with blocked users removed. visibleConversations is always rebuilt from this
	 * list.
	 */
	private ArrayList<String> conversations = new ArrayList<String>();
	/**
	 * Every well-formed row from the server (at least 17 fields), sorted newest first. It is
	 * filled on a worker thread by ConversationsTask.
	 */
	private ArrayList<String> rawConversations = new ArrayList<String>();
	/**
	 * The rows the adapter shows. Its index equals the adapter position, and the footer sits at
	 * index size().
	 */
	private ArrayList<String> visibleConversations = new ArrayList<String>();
	private boolean blockedLoaded = false;
	private boolean conversationsLoaded = false;
	private boolean archivedLoaded = false;
	HashMap<Integer, Integer> blockedUserIds = new HashMap<Integer, Integer>();
	/**
	 * When true, rebuildVisible leaves out archived rows and the button reads "Show archived".
	 * When false, archived rows are listed with highlightColor as their background.
	 */
	private boolean showArchived = true;
	/**
	 * Conversation ids marked as archived. The value is always 1, and only the key matters.
	 */
	HashMap<String, Integer> archivedIds = new HashMap<String, Integer>();
	private String highlightColor = "#cccccc";
	ItemTouchHelper itemTouchHelper;
	CardView unreadCard = null;

	/**
	 * The badge on the archive toggle appears only while archived rows are hidden and at least one
	 * archived conversation has an entry in AppUtils.unreadConversations. Here any entry counts,
	 * while a row's own dot in onBindViewHolder needs the value to be 1.
	 */
	private void updateUnreadBadge()
	{
		boolean hasUnread = false;
		for (String conv : conversations)
		{
			String[] pieces = conv.split(AppUtils.fieldSeparator);
			String id = pieces.length >= 1 ? pieces[0] : "";
			if (!"".equals(id))
			{
				if (archivedIds.containsKey(id))
				{
					if (AppUtils.unreadConversations.containsKey(id))
					{
						hasUnread = true;
					}
				}
			}
		}
		boolean isVisible = showArchived && hasUnread;
		// The badge view is looked up once and then reused. If the layout has no such view, the
		// badge is never changed.
		if (unreadCard == null)
		{
			unreadCard = (CardView)findViewById(ViewIds.archived_unread_badge);
		}
		if (unreadCard != null)
		{
			unreadCard.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * archivedFlag 0 restores and 1 archives; any other value does nothing. archivedIds changes at
	 * once, so the next bind shows the new state. The server call in ArchiveTask runs afterwards
	 * and its reply is ignored. Rows with fewer than 3 fields are skipped without a toast.
	 */
	private void setArchivedAt(int position, int archivedFlag)
	{
		if (position >= 0 && position < visibleConversations.size())
		{
			String[] pieces = visibleConversations.get(position).split(AppUtils.fieldSeparator);
			if (pieces.length >= 3)
			{
				String convId = pieces[0];
				if (archivedFlag == 0)
				{
					archivedIds.remove(convId);
					new ArchiveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] { convId, "0" });
					showToast("restored");
				}
				else if (archivedFlag == 1)
				{
					archivedIds.put(convId, 1);
					new ArchiveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] { convId, "1" });
					showToast("archived");
				}
				else
				{
					return;
				}
			}
		}
	}

	/**
	 * Flips the filter, rebuilds visibleConversations and swaps the adapter out and back in, so
	 * the list drops its current row views and binds new ones. It then scrolls to index size(),
	 * which is the footer row.
	 */
	private void toggleArchived()
	{
		showArchived = !showArchived;
		archiveToggle.setText(showArchived ? "Show archived" : "Hide archived");
		rebuildVisible();
		list.setAdapter(null);
		list.setAdapter(adapter);
		list.smoothScrollToPosition(visibleConversations.size());
		adapter.notifyDataSetChanged();
		updateUnreadBadge();
	}

	/**
	 * Adds the user to blockedUserIds and removes every loaded conversation in which that user is
	 * either participant. The id stays in the map, so a later tryFinishLoading also filters it out
	 * of rawConversations.
	 */
	private void blockUser(String blockedUserId)
	{
		int blockedId = AppUtils.parseIntInRange(blockedUserId, 0, 0, Integer.MAX_VALUE);
		blockedUserIds.put(blockedId,1);
		//remove matching conversations
		for (int i = 0; i < conversations.size(); i += 1)
		{
			String[] pieces = conversations.get(i).split(AppUtils.fieldSeparator);
			if (pieces.length >= 3)
			{
				int userIdA = AppUtils.parseIntInRange(pieces[1], 0, 0, Integer.MAX_VALUE);
				int userIdB = AppUtils.parseIntInRange(pieces[2], 0, 0, Integer.MAX_VALUE);
				if (blockedUserIds.containsKey(userIdA) || blockedUserIds.containsKey(userIdB))
				{
					// After a removal the next row moves down into index i. Stepping i back makes
					// the loop check that row too. For example, with matches at indexes 2 and 3,
					// removing 2 moves the old 3 into 2, and it is checked next.
					conversations.remove(i);
					i -= 1;
				}
			}
		}
		rebuildVisible();
		adapter.notifyDataSetChanged();
	}

	private void closeWithResult()
	{
		finished = true;
		// 9991 is handed to the calling activity as the result code, with an empty Intent.
		setResult(9991, new Intent());
		finish();
	}

	/**
	 * Runs on the UI thread from each load task's onPostExecute, so it runs three times. Only the
	 * call that finds all three flags set does any work. If the conversation or archive response
	 * lacks ":done:", that task never sets its flag, and the overlay stays up.
	 */
	private void tryFinishLoading()
	{
		if (!blockedLoaded || !conversationsLoaded || !archivedLoaded)
		{
			return;
		}
		if (finished)
		{
			return;
		}
		//filter raw conversations against blocked list
		conversations.clear();
		for (String raw : rawConversations)
		{
			String[] p = raw.split(AppUtils.fieldSeparator);
			if (p.length >= 3)
			{
				int u1 = AppUtils.parseIntInRange(p[1], 0, 0, Integer.MAX_VALUE);
				int u2 = AppUtils.parseIntInRange(p[2], 0, 0, Integer.MAX_VALUE);
				boolean blocked = blockedUserIds.containsKey(u1) || blockedUserIds.containsKey(u2);
				if (!blocked)
				{
					conversations.add(raw);
				}
			}
		}
		updateEmptyState();
		rebuildVisible();
		adapter.notifyDataSetChanged();
		// Fades the loading overlay over 250 ms. Once the fade ends, the overlay is hidden and its
		// alpha is set back to 1, so showing it again would make it fully opaque. If the screen
		// has already been closed, the overlay is left as it is.
		findViewById(ViewIds.loading_overlay).animate().alpha(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animator)
			{
				super.onAnimationEnd(animator);
				if (!finished)
				{
					findViewById(ViewIds.loading_overlay).setVisibility(View.GONE);
					findViewById(ViewIds.loading_overlay).setAlpha(1.0f);
				}
			}
		});
	}

	/**
	 * Reads the archived state from archivedIds by the row's conversation id. A position outside
	 * the data, such as the footer, counts as not archived.
	 */
	private boolean isArchivedAt(int position)
	{
		if (position >= 0 && position < visibleConversations.size())
		{
			String[] pieces = visibleConversations.get(position).split(AppUtils.fieldSeparator);
			String id = pieces.length >= 1 ? pieces[0] : "";
			if (!"".equals(id))
			{
				return archivedIds.containsKey(id);
			}
		}
		return false;
	}

	/**
	 * Opens a conversation by sending the local broadcast "OpenMessagingInterface" with the other
	 * user's id, name, location and GPS text and the posting's id and title. Before that, it
	 * writes the current time into the current user's seen field: field 5 when they are user 1,
	 * field 6 otherwise. That change is made only to the row in visibleConversations. The next
	 * rebuildVisible copies the rows from conversations again and the new time is lost.
	 */
	private void openConversation(int position)
	{
		if (position >= 0 && position < visibleConversations.size())
		{
			String[] p = visibleConversations.get(position).split(AppUtils.fieldSeparator);
			String u1 = p.length >= 2 ? p[1] : "";
			String u2 = p.length >= 3 ? p[2] : "";
			// Whichever participant is not the signed-in user. If neither id matches, u1 is taken
			// as the other user.
			String otherUserId = AppUtils.account.userId.equals(u1) ? u2 : u1;
			String conversationId = p.length >= 1 ? p[0] : "";
			// When the signed-in user is not user 1, the other user's details are fields 11–13.
			// Otherwise they are fields 14–16.
			String otherName = p.length >= 17 ? (!AppUtils.account.userId.equals(u1) ? p[11] : p[14]) : "";
			String otherLocation = p.length >= 17 ? (!AppUtils.account.userId.equals(u1) ? p[12] : p[15]) : "";
			String otherGpsOn = p.length >= 17 ? (!AppUtils.account.userId.equals(u1) ? p[13] : p[16]) : "";
			String postingId = p.length >= 17 ? p[9] : "";
			String postingTitle = p.length >= 17 ? p[10] : "";
			long nowMs = AppUtils.nowMillis();
			if (AppUtils.account.userId.equals(u1))
			{
				p[5] = "" + nowMs;
			}
			else
			{
				p[6] = "" + nowMs;
			}
			String newRow = StringUtils.join(p, AppUtils.fieldSeparator);
			visibleConversations.set(position, newRow);
			adapter.notifyDataSetChanged();
			Intent i = new Intent("OpenMessagingInterface");
			i.putExtra("other_user_id", otherUserId);
			i.putExtra("conversation_id", conversationId);
			i.putExtra("posting_title", postingTitle);
			i.putExtra("posting_id", postingId);
			i.putExtra("other_name", otherName);
			i.putExtra("other_location", otherLocation);
			i.putExtra("other_gps_on", otherGpsOn);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		}
	}

	/**
	 * Returns "" for a position past the data, which includes the footer index.
	 */
	private String getOtherUserIdAt(int position)
	{
		if (position < visibleConversations.size())
		{
			String row = position < visibleConversations.size() ? visibleConversations.get(position) : "";
			String[] p = row.split(AppUtils.fieldSeparator);
			String u1 = p.length >= 3 ? p[1] : "";
			String u2 = p.length >= 3 ? p[2] : "";
			return AppUtils.account.userId.equals(u1) ? u2 : u1;
		}
		return "";
	}

	/**
	 * A row is kept unless archived rows are hidden and its id is in archivedIds. Row order
	 * follows conversations, so it stays newest first.
	 */
	private void rebuildVisible()
	{
		visibleConversations.clear();
		for (String row : conversations)
		{
			String[] p = row.split(AppUtils.fieldSeparator);
			String id = p.length >= 1 ? p[0] : "";
			boolean isArchived = archivedIds.containsKey(id);
			if (!(showArchived && isArchived))
			{
				visibleConversations.add(row);
			}
		}
	}

	/**
	 * Depends on rawConversations, not on the filtered list. So if every conversation involves a
	 * blocked user, the list is still shown, with only its footer.
	 */
	private void updateEmptyState()
	{
		if (rawConversations.size() > 0)
		{
			findViewById(ViewIds.empty_view).setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(ViewIds.empty_view).setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
		}
	}

	private void openMainScreen()
	{	
		finished = true;
		Intent intent = new Intent(this,MainScreen_Integrated.class);
		intent.setFlags(
			Intent.FLAG_ACTIVITY_CLEAR_TOP |
			Intent.FLAG_ACTIVITY_SINGLE_TOP
		);
		startActivity(intent);
	}

	private void showToast(String message)
	{
		// The toast background is tinted semi-transparent black and the text is set to white. From
		// Android 11 on, a text toast has no view of its own to tint, and shows as the system draws it.
		Toast t = Toast.makeText(Messaging.this, message, Toast.LENGTH_SHORT);
		View v = (View)t.getView();
		if (v != null)
		{
			v.getBackground().setColorFilter(Color.parseColor("#aa000000"), PorterDuff.Mode.SRC_IN);
			((TextView)v.findViewById(android.R.id.message)).setTextColor(Color.parseColor("#ffffff"));
		}
		t.show();
	}

	/**
	 * Called when the unread set changes. It redraws every row's unread dot and updates the
	 * archive badge on the UI thread.
	 */
	private void refreshConversations()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				adapter.notifyDataSetChanged();
				updateUnreadBadge();
			}
		});
	}

	/**
	 * Registered in onCreate and removed in onDestroy. "BlockingNewUser" carries the id to block
	 * in the "blockingUserId" extra. "unreadConversationsUpdated" only triggers a redraw.
	 * Broadcasts that arrive after finished is set are ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (finished) return;
			String action = intent.getAction();
			if (action == null) return;
			if (action.equals("BlockingNewUser"))
			{
				String blockedUserId = intent.getStringExtra("blockingUserId");
				blockUser(blockedUserId);
			}
			else if (action.equals("unreadConversationsUpdated"))
			{
				refreshConversations();
			}
		}
	};

	/**
	 * Runs on a PhotoLoadTask worker thread. The check and the DOWNLOADING mark happen together
	 * inside the lock, so each user is fetched at most once; later calls return at once. When it
	 * finishes, it records FINISHED if a drawable was stored and NO_PHOTO otherwise, then rebinds
	 * that user's visible rows on the UI thread.
	 */
	public void loadPhoto(final String userId)
	{
		synchronized (photoStatus)
		{
			if (photoStatus.containsKey(userId))
			{
				return;
			}
			photoStatus.put(userId, DownloadState.DOWNLOADING);
		}
		long now = AppUtils.nowMillis();
		boolean success = false;
		int userIntId = AppUtils.parseIntInRange(userId, 0, 0, Integer.MAX_VALUE);
		// The host comes from the numeric user id. The path ends with the last four digits of the
		// current millisecond time, zero-padded. For example, a time of 1234567 gives "4567" and a
		// time of 42 gives "0042".
		String baseServerName = AppUtils.photoHost(userIntId);
		String ts4 = String.format("%04d", now % 10000L);
		ImageCache imageCache = null;
		final Bitmap bitmap = imageCache.loadBitmap("https://" + baseServerName + "/ff/" + userIntId + "/" + ts4, this, 360, 360);
		if (bitmap != null)
		{
			RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
			drawable.setCircular(true);
			if (drawable != null)
			{
				photoDrawables.put(userId, drawable);
				success = true;
			}
		}
		synchronized (photoStatus)
		{
			photoStatus.put(userId, success ? DownloadState.FINISHED : DownloadState.NO_PHOTO);
		}
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				refreshPhotoFor(userId);
			}
		});
	}

	/**
	 * Looks up the row's view holder when none is passed in. It does nothing if that row is not
	 * currently bound, if the screen is closing or if the download has not ended. Otherwise it
	 * hides the spinner and shows either the circular photo or the placeholder.
	 */
	public void bindPhoto(RecyclerView.ViewHolder viewHolderOrNull, int position)
	{
		RecyclerView.ViewHolder vh = viewHolderOrNull != null ? viewHolderOrNull : list.findViewHolderForAdapterPosition(position);
		if (vh == null || vh.itemView == null)
		{
			return;
		}
		if (finished || position >= visibleConversations.size())
		{
			return;
		}
		String otherUserId = getOtherUserIdAt(position);
		if (!photoStatus.containsKey(otherUserId))
		{
			return;
		}
		DownloadState state = photoStatus.get(otherUserId);
		if (state == DownloadState.FINISHED || state == DownloadState.NO_PHOTO)
		{
			RelativeLayout loadingLayout = (RelativeLayout)vh.itemView.findViewById(ViewIds.photo_loading);
			ImageView photoView = (ImageView)vh.itemView.findViewById(ViewIds.photo);
			RelativeLayout noPhotoLayout = (RelativeLayout)vh.itemView.findViewById(ViewIds.no_photo);
			loadingLayout.setVisibility(View.GONE);
			// The placeholder is also shown when the state is FINISHED but no drawable is stored
			// for that user.
			boolean showNoPhoto = photoStatus.get(otherUserId) == DownloadState.NO_PHOTO;
			if (!showNoPhoto)
			{
				RoundedBitmapDrawable d = photoDrawables.containsKey(otherUserId) ? photoDrawables.get(otherUserId) : null;
				showNoPhoto = d == null;
			}
			if (showNoPhoto)
			{
				photoView.setVisibility(View.INVISIBLE);
				noPhotoLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				photoView.setVisibility(View.VISIBLE);
				noPhotoLayout.setVisibility(View.INVISIBLE);
				photoView.setImageDrawable(photoDrawables.get(otherUserId));
			}
		}
	}

	/**
	 * Only rows in the range returned by the layout manager are rebound, none while no row is
	 * shown. Off-screen rows get their photo when they are next bound. Indexes past the data, such as the footer, produce "" and
	 * fail the 17-field check.
	 */
	public void refreshPhotoFor(String userId)
	{
		// The two positions come from the LinearLayoutManager set in onCreate. first is -1 when
		// nothing is laid out, which is why the loop is skipped then.
		int first = ((LinearLayoutManager)list.getLayoutManager()).findFirstVisibleItemPosition();
		int last = ((LinearLayoutManager)list.getLayoutManager()).findLastVisibleItemPosition();
		if (first < 0) return;
		for (int i = first; i <= last; i += 1)
		{
			String row = i < visibleConversations.size() ? visibleConversations.get(i) : "";
			String[] p = row.split(AppUtils.fieldSeparator);
			if (p.length >= 17)
			{
				String u1 = p.length >= 2 ? p[1] : "";
				String u2 = p.length >= 3 ? p[2] : "";
				// The row's other participant is chosen the same way as in openConversation, so
				// the comparison matches the key used in photoStatus.
				String other = AppUtils.account.userId.equals(u1) ? u2 : u1;
				if (other.equals(userId))
				{
					bindPhoto(null, i);
				}
			}
		}
	}

	/**
	 * Sets the order of startup: it builds the list and swipe handler, shows the loading overlay,
	 * then registers the receiver. After that it starts the three loads on the thread-pool
	 * executor so they run at the same time, and finally asks for the unread set by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.messaging);
		list = (RecyclerView)findViewById(ViewIds.conversation_list);
		adapter = new ConversationAdapter(this);
		// The list uses a LinearLayoutManager, which refreshPhotoFor relies on when it casts
		// getLayoutManager().
		list.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
		list.addItemDecoration(new ListDividerDecoration(this));
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		//configure swipe
		SwipeCallback callback = new SwipeCallback(adapter);
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(list);
		RelativeLayout activityLoader = (RelativeLayout)findViewById(ViewIds.activity_loader);
		((RelativeLayout)findViewById(ViewIds.loading_overlay)).setVisibility(View.VISIBLE);
		Button doneButton = (Button)findViewById(ViewIds.home_button);
		doneButton.setOnClickListener(this);
		doneButton.setTypeface(AppUtils.regularTypeface);
		archiveToggle = (Button)findViewById(ViewIds.archive_toggle);
		closeButton = (Button)findViewById(ViewIds.close_button);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeWithResult();
			}
		});
		archiveToggle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleArchived();
			}
		});
		// Sets the label to match the starting value of showArchived (true), so archived rows
		// start hidden.
		archiveToggle.setText(showArchived ? "Show archived" : "Hide archived");
		IntentFilter filter = new IntentFilter();
		filter.addAction("BlockingNewUser");
		filter.addAction("unreadConversationsUpdated");
		// The receiver is registered before the unread request below is sent.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		new ConversationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[0]);
		new ArchivedIdsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[0]);
		new BlockedUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[0]);
		Intent i = new Intent("fetchUnreadConversations");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Fetches the archived ids on a worker thread and puts them straight into archivedIds. Only
	 * response lines exactly 12 characters long are taken as ids, so the ":done:" marker and blank
	 * lines are skipped.
	 */
	private class ArchivedIdsTask extends AsyncTask<Void,Void,String>
	{
		@Override
		public void onPreExecute()
		{
		}

		@Override
		public String doInBackground(Void... params)
		{
			HashMap<String,String> post = new HashMap<String,String>();
			post.put("u", AppUtils.account.userId);
			post.put("a", "2");
			String response = HttpHelper.sendRequest("POST", "https://" + AppUtils.messagingHost + "/msg/arc.x", post, false);
			String[] lines = response.split("\n");
			for (String line : lines)
			{
				if (line.length() == 12)
				{
					archivedIds.put(line, 1);
				}
			}
			return response;
		}

		/**
		 * Sets archivedLoaded only when the reply contains ":done:".
		 */
		@Override
		public void onPostExecute(String response)
		{
			if (response.contains(":done:"))
			{
				archivedLoaded = true;
				tryFinishLoading();
			}
		}
	}

	/**
	 * The reply is split into rows on "::" after one leading and one trailing ':' are stripped.
	 * Each row must have exactly three comma-separated parts, and only the first part, as a
	 * positive id, is used. For example, ":12,a,b::34,c,d:" blocks users 12 and 34.
	 */
	private class BlockedUsersTask extends AsyncTask<Void,Void,String>
	{
		@Override
		public void onPreExecute()
		{
		}

		@Override
		public String doInBackground(Void... params)
		{
			HashMap<String,String> post = new HashMap<String,String>();
			post.put("u", AppUtils.account.userId);
			post.put("k", AppUtils.account.key);
			post.put("a", "r");
			String response = HttpHelper.sendRequest("POST", "https://" + AppUtils.accountServerHost + "/a/b.x", post, false);
			response = response.replaceAll("^:", "").replaceAll(":$", "");
			String[] rows = response.split("::");
			for (int i = 0; i < rows.length; i += 1)
			{
				String[] parts = rows[i].split(",");
				if (parts.length == 3)
				{
					int blockedId = AppUtils.parseIntInRange(parts[0], 0, 0, Integer.MAX_VALUE);
					if (blockedId > 0)
					{
						blockedUserIds.put(blockedId,1);
					}
				}
			}
			return response;
		}

		/**
		 * Unlike the other two loads, this one sets its flag even when the reply is empty or has
		 * no usable rows.
		 */
		@Override
		public void onPostExecute(String response)
		{
			blockedLoaded = true;
			tryFinishLoading();
		}
	}

	/**
	 * Replaces rawConversations with the server's rows. The ":done:" marker is removed, the rest
	 * is split into lines, and lines with fewer than 17 fields are dropped. The whole response is
	 * returned so onPostExecute can check for the marker.
	 */
	private class ConversationsTask extends AsyncTask<Void,Void,String>
	{
		@Override
		public void onPreExecute()
		{
		}

		@Override
		public String doInBackground(Void... params)
		{
			HashMap<String,String> post = new HashMap<String,String>();
			post.put("u", AppUtils.account.userId);
			post.put("k", AppUtils.account.key);
			post.put("a", "rc");
			String response = HttpHelper.sendRequest("POST", "https://" + AppUtils.messagingHost + "/msg/msg.x", post, false);
			rawConversations.clear();
			String body = response.replace(":done:", "");
			String[] conversations = body.split(AppUtils.lineSeparator);
			for (String conversation : conversations)
			{
				String[] elements = conversation.split(AppUtils.fieldSeparator);
				if (elements.length >= 17)
				{
					rawConversations.add(conversation);
				}
			}
			// newest conversation first
			Collections.sort(rawConversations, new Comparator<String>()
			{
				@Override
				public int compare(String a, String b)
				{
					String[] aParts = a.split(AppUtils.fieldSeparator);
					String[] bParts = b.split(AppUtils.fieldSeparator);
					long aLastMsgTime = AppUtils.parseLongInRange(aParts[4], 0L, 0L, Long.MAX_VALUE);
					long bLastMsgTime = AppUtils.parseLongInRange(bParts[4], 0L, 0L, Long.MAX_VALUE);
					// Sorts by field 4 (last message time), largest first. For example, with a=200
					// and b=500 the result is +1, so b comes before a. Times that fail to parse
					// are treated as 0 and go to the end.
					int result = Long.signum(bLastMsgTime - aLastMsgTime);
					return Integer.signum(result);
				}
			});
			return response;
		}

		@Override
		public void onPostExecute(String response)
		{
			if (response.contains(":done:"))
			{
				conversationsLoaded = true;
				tryFinishLoading();
			}
		}
	}

	/**
	 * Shows one row per entry in visibleConversations plus a footer at index size(). Swipes reach
	 * it through ItemTouchAdapter.
	 */
	public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchAdapter
	{
		public class ConversationViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder
		{
			/**
			 * Set on each bind. The click listener reads it to open the right row, since the
			 * holder is reused for other positions.
			 */
			public int position;
			public RelativeLayout rowLayout;
			public TextView nameView;
			public TextView locationView;
			public TextView titleView;
			public CardView unreadCard;
			public RelativeLayout loadingLayout;
			public RelativeLayout noPhotoLayout;
			public ImageView photoView;
			/**
			 * Set on each bind from archivedIds. It decides which way the row may be swiped and
			 * which background onItemClear puts back.
			 */
			public boolean archived = false;

			public ConversationViewHolder(View itemView)
			{
				super(itemView);
				rowLayout = (RelativeLayout)itemView.findViewById(ViewIds.row_layout);
				nameView = (TextView)itemView.findViewById(ViewIds.name_text);
				locationView = (TextView)itemView.findViewById(ViewIds.location_text);
				titleView = (TextView)itemView.findViewById(ViewIds.title_text);
				unreadCard = (CardView)itemView.findViewById(ViewIds.unread_indicator);
				photoView = (ImageView)itemView.findViewById(ViewIds.photo);
				noPhotoLayout = (RelativeLayout)itemView.findViewById(ViewIds.no_photo);
				loadingLayout = (RelativeLayout)itemView.findViewById(ViewIds.photo_loading);
				itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						outerAdapter().outerMessaging().openConversation(position);
					}
				});
			}

			final ConversationAdapter outerAdapter() { return ConversationAdapter.this; }

			@Override
			public void onItemSelected(RecyclerView.ViewHolder viewHolder)
			{
				// The pressed color is shown while a swipe is under way. onItemClear replaces it
				// with the row's normal background.
				rowLayout.setBackgroundColor(Color.parseColor("#eeeeee"));
			}

			@Override
			public void onItemClear(RecyclerView.ViewHolder viewHolder)
			{
				rowLayout.setBackgroundColor(Color.parseColor(archived ? highlightColor : "#00ffffff"));
			}
		}

		public class LoadingViewHolder extends RecyclerView.ViewHolder
		{
			public LoadingViewHolder(View itemView)
			{
				super(itemView);
			}
		}

		final Messaging outerMessaging() { return Messaging.this; }

		@Override
		public boolean onItemMove(int fromPosition, int toPosition)
		{
			return true;
		}

		/**
		 * The archived state is read before setArchivedAt changes it. When a row is archived while
		 * archived rows are hidden, it is removed from visibleConversations at once, so the list
		 * animates it away without a full rebuild. In every other case the row is rebound in
		 * place, which redraws its background and swipe direction.
		 */
		@Override
		public void onItemDismiss(int position)
		{
			if (isArchivedAt(position))
			{
				setArchivedAt(position, 0);
			}
			else
			{
				setArchivedAt(position, 1);
				if (showArchived)
				{
					visibleConversations.remove(position);
					notifyItemRemoved(position);
					return;
				}
			}
			notifyItemChanged(position);
		}

		public ConversationAdapter(ViewHolderListener vhl)
		{
		}

		@Override
		public int getItemViewType(int position)
		{
			// The index just past the data is the footer. super returns 0 for every other row.
			if (position == visibleConversations.size())
			{
				return 1;
			}
			return super.getItemViewType(position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			if (viewType == 1)
			{
				View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.list_footer, parent, false);
				return new LoadingViewHolder(v);
			}
			else
			{
				View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.conversation_row, parent, false);
				return new ConversationViewHolder(v);
			}
		}

		/**
		 * Footer holders have nothing to bind. For a conversation row, this fills the other user's
		 * name and location and the posting title, and shows the unread dot only when the entry's
		 * value is 1. It then deals with the photo.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
		{
			if (viewHolder instanceof ConversationViewHolder)
			{
				ConversationViewHolder cvh = (ConversationViewHolder)viewHolder;
				cvh.position = position;
				String row = position < visibleConversations.size() ? visibleConversations.get(position) : "";
				String[] p = row.split(AppUtils.fieldSeparator);
				String u1 = p.length >= 2 ? p[1] : "";
				String u2 = p.length >= 3 ? p[2] : "";
				String otherUserId = AppUtils.account.userId.equals(u1) ? u2 : u1;
				otherUserId = AppUtils.account.userId.equals(u1) ? u2 : u1;
				String conversationId = p.length >= 1 ? p[0] : "";
				String otherName = p.length >= 17 ? (!AppUtils.account.userId.equals(u1) ? p[11] : p[14]) : "";
				String otherLocation = p.length >= 17 ? (!AppUtils.account.userId.equals(u1) ? p[12] : p[15]) : "";
				String otherGpsOn = p.length >= 17 ? (!AppUtils.account.userId.equals(u1) ? p[13] : p[16]) : "";
				long lastMessageTime = p.length >= 17 ? AppUtils.parseLongInRange(p[4], 0L, 0L, Long.MAX_VALUE) : 0;
				long firstUserSeenTime = p.length >= 17 ? AppUtils.parseLongInRange(p[5], 0L, 0L, Long.MAX_VALUE) : 0;
				long secondUserSeenTime = p.length >= 17 ? AppUtils.parseLongInRange(p[6], 0L, 0L, Long.MAX_VALUE) : 0;
				String postingTitle = p.length >= 17 ? p[10] : "";
				boolean isArchived = !"".equals(conversationId) ? archivedIds.containsKey(conversationId) : false;
				cvh.archived = isArchived;
				cvh.rowLayout.setBackgroundColor(Color.parseColor(isArchived ? highlightColor : "#00ffffff"));
				cvh.nameView.setText(otherName);
				cvh.locationView.setText(otherLocation);
				cvh.titleView.setText(postingTitle);
				boolean unread = !"".equals(conversationId) && AppUtils.unreadConversations.containsKey(conversationId) && AppUtils.unreadConversations.get(conversationId) == 1;
				cvh.unreadCard.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
				// A user with no entry, or one still downloading, gets the spinner and a new
				// PhotoLoadTask. While a download is running, loadPhoto returns at once for the
				// same user, so rebinding does not fetch the photo again.
				if (!photoStatus.containsKey(otherUserId) || photoStatus.get(otherUserId) == DownloadState.DOWNLOADING)
				{
					cvh.loadingLayout.setVisibility(View.VISIBLE);
					cvh.photoView.setVisibility(View.INVISIBLE);
					cvh.noPhotoLayout.setVisibility(View.INVISIBLE);
					new PhotoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] { otherUserId });
				}
				else
				{
					bindPhoto(viewHolder, position);
				}
			}
		}

		@Override
		public int getItemCount()
		{
			if (visibleConversations == null)
			{
				return 0;
			}
			else
			{
				// one extra row for the footer
				return visibleConversations.size() + 1;
			}
		}
	}

	/**
	 * Allows a horizontal swipe only. It paints a colored strip with an icon behind the moving row
	 * and hands the finished swipe to the adapter.
	 */
	private class SwipeCallback extends ItemTouchHelper.Callback
	{
		/**
		 * Held as the interface, so only onItemDismiss and onItemMove are reached through it.
		 */
		private final ItemTouchAdapter adapter;

		public SwipeCallback(ItemTouchAdapter adapter)
		{
			this.adapter = adapter;
		}

		@Override
		public boolean isItemViewSwipeEnabled()
		{
			return true;
		}

		@Override
		public boolean isLongPressDragEnabled()
		{
			return false;
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
		{
			if (viewHolder instanceof ConversationAdapter.LoadingViewHolder)
			{
				return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
			}
			if (viewHolder instanceof ConversationAdapter.ConversationViewHolder)
			{
				int dragFlags = 0;
				boolean archived = ((ConversationAdapter.ConversationViewHolder)viewHolder).archived;
				// 16 is ItemTouchHelper.START and 32 is ItemTouchHelper.END. An unarchived row can
				// only be swiped toward start (archive), and an archived row only toward end
				// (restore). This matches the sides drawn in onChildDraw, where dX below 0 shows the archive
				// icon.
				int swipeFlags = archived ? 32 : 16;
				return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
			}
			return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
		{
			adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
		{
			// The adapter position is read when the swipe ends and chooses which row is archived
			// or restored.
			adapter.onItemDismiss(viewHolder.getAdapterPosition());
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
		{
			// Only the start of a swipe or drag highlights the row. The idle state is left to
			// clearView.
			if (actionState != ItemTouchHelper.ACTION_STATE_IDLE)
			{
				if (viewHolder instanceof ItemTouchViewHolder)
				{
					ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder)viewHolder;
					itemViewHolder.onItemSelected(viewHolder);
				}
			}
			super.onSelectedChanged(viewHolder, actionState);
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
		{
			super.clearView(recyclerView, viewHolder);
			if (viewHolder instanceof ItemTouchViewHolder)
			{
				ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder)viewHolder;
				itemViewHolder.onItemClear(viewHolder);
			}
		}

		/**
		 * A negative dX means the row moves left. The accent-colored strip then grows from the
		 * right edge to cover the space left behind, with the archive icon in it. A positive dX
		 * draws a green strip from the left edge with the restore icon. The icon is a square one
		 * third of the row's height, set one icon-width in from the edge. For example, a 90 px row
		 * gives a 30 px icon from right-60 to right-30 and from top+30 to bottom-30.
		 */
		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
		{
			if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
			{
				final Paint p = new Paint();
				final View itemView = viewHolder.itemView;
				final float viewHeight = itemView.getBottom() - itemView.getTop();
				final float imageSize = viewHeight / 3;
				if (dX < 0)
				{
					p.setColor(AppUtils.accentColor(getApplicationContext()));
					RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(),
							itemView.getRight(), itemView.getBottom());
					c.drawRect(background, p);
					Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), DrawableIds.archive_icon);
					RectF iconDest = new RectF(itemView.getRight() - imageSize * 2, itemView.getTop() + imageSize,
							itemView.getRight() - imageSize, itemView.getBottom() - imageSize);
					c.drawBitmap(icon, null, iconDest, p);
				}
				else if (dX > 0)
				{
					p.setColor(Color.parseColor("#00cc00"));
					RectF background = new RectF(0, itemView.getTop(), dX, itemView.getBottom());
					c.drawRect(background, p);
					Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), DrawableIds.restore_icon);
					RectF iconDest = new RectF(imageSize, itemView.getTop() + imageSize,
							imageSize * 2, itemView.getBottom() - imageSize);
					c.drawBitmap(icon, null, iconDest, p);
				}
			}
			else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG)
			{
				// Fades the row as it is dragged. For example, dY=50 on a 100 px row gives alpha 1
				// − 0.25 = 0.75.
				float alpha = 1f - (Math.abs(dY) * 0.5f / viewHolder.itemView.getHeight());
				viewHolder.itemView.setAlpha(alpha);
				viewHolder.itemView.setTranslationY(dY);
			}
			super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}
	}

	/**
	 * Only moves loadPhoto onto a worker thread. loadPhoto posts the UI refresh itself.
	 */
	private class PhotoLoadTask extends AsyncTask<String,Void,String>
	{
		@Override
		public void onPreExecute()
		{
		}

		@Override
		public String doInBackground(String... ids)
		{
			String userId = ids[0];
			loadPhoto(userId);
			return "";
		}

		@Override
		public void onPostExecute(String unused)
		{
			if (finished)
			{
			}
		}
	}

	/**
	 * Sends the archive flag for one conversation. It expects the conversation id and "0" or "1",
	 * and does nothing when given fewer than two values.
	 */
	private class ArchiveTask extends AsyncTask<String,Void,String>
	{
		@Override
		public void onPreExecute()
		{
		}

		@Override
		public String doInBackground(String... params)
		{
			if (params.length >= 2)
			{
				String convId = params[0];
				String archivedFlag = params[1];
				HashMap<String,String> post = new HashMap<String,String>();
				post.put("c", convId);
				post.put("u", AppUtils.account.userId);
				post.put("a", archivedFlag);
				HttpHelper.sendRequest("POST", "https://" + AppUtils.messagingHost + "/msg/arc.x", post, false);
			}
			return "";
		}

		@Override
		public void onPostExecute(String unused)
		{
		}
	}

	/**
	 * Lets SwipeCallback talk to the adapter without depending on the concrete class.
	 */
	public interface ItemTouchAdapter
	{
		void onItemDismiss(int position);
		boolean onItemMove(int fromPosition, int toPosition);
	}

	/**
	 * Implemented by the row holder so the swipe callback can set and clear the pressed
	 * background.
	 */
	public interface ItemTouchViewHolder
	{
		void onItemSelected(RecyclerView.ViewHolder viewHolder);
		void onItemClear(RecyclerView.ViewHolder viewHolder);
	}

	/**
	 * Handles the back and home buttons. Both set finished first, so any load or photo callback
	 * still in progress leaves the UI alone.
	 */
	@Override
	public void onClick(View view)
	{
		if (view.getId() == ViewIds.back_button)
		{
			finished = true;
			finish();
		}
		else if (view.getId() == ViewIds.home_button)
		{
			openMainScreen();
		}
	}

	@Override
	public void onDestroy()
	{
		// Removes the receiver registered in onCreate, so broadcasts are no longer delivered to
		// this screen after it is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onResumeFragments() 
	{
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}

	/**
	 * Handles tags of the form "alert:<n>" the same way whether or not the close button was used.
	 * A tag with nothing after the first ':' returns early, and a part that is not a number leaves
	 * id at 0.
	 */
	@Override
	public void onDialogResult(String tag, boolean wasXClicked, CharSequence result)
	{
		if (!wasXClicked && tag.startsWith("alert:"))
		{
			String sId = "";
			try
			{
				sId = tag.split(":")[1];
			}
			catch(Exception e)
			{
				return;
			}
			int id = 0;
			try
			{
				id = Integer.parseInt(sId);
			}
			catch(Exception e)
			{
			}
		}
		else if (wasXClicked && tag.startsWith("alert:"))
		{
			String sId = "";
			try
			{
				sId = tag.split(":")[1];
			}
			catch(Exception e)
			{
				return;
			}
			int id = 0;
			try
			{
				id = Integer.parseInt(sId);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Called through ViewHolderListener and passes the bound holder to the ItemTouchHelper as a
	 * drag start.
	 */
	@Override
	public void onViewHolderBound(RecyclerView.ViewHolder viewHolder)
	{
		itemTouchHelper.startDrag(viewHolder);
	}
}
