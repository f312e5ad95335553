/*
 * Shows a paged, scrolling feed of stories and lets the signed-in user post, like, follow, comment
 * on and report them. Pages come from a background POST and are merged by story id into the shared
 * stories list, which the adapter renders with one extra footer row while more pages may exist;
 * binding that footer asks for the next page. Story images load on the thread pool into a bounded
 * bitmap cache, and a finished load marks the story and rebinds its row, or queues the rebind in
 * pendingRebinds if the row is off screen. Like and follow requests are encrypted, and a "Session
 * expired" reply triggers one login refresh that replays the pending request. Several actions need
 * sign-in; they pass request codes that come back under request 9022 and are turned into alert
 * codes that onDialogResult dispatches.
 */
package talmelia.pro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.ListDividerDecoration;
import talmelia.pro.library.commons.ListingInfo;
import talmelia.pro.library.commons.SettingsManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Activity for the story feed; it is also the click listener for the home button and the
 * empty-state text, and the receiver of alert dialog results.
 */
public class Stories extends androidx.fragment.app.FragmentActivity implements OnClickListener, DialogResultListener {
    private RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    private StoriesAdapter adapter;
    TextView emptyText;
    Button mainButton;
    ProgressBar loadingBar;
    /**
     * Set on back key, destroy or finish; async callbacks check it so they stop touching the UI or
     * starting follow-up requests.
     */
    boolean closing = false;
    /**
     * Cleared in onResumeFragments and set in onPause; together with resumed it decides whether
     * story entry can start now or must wait.
     */
    boolean paused = true;
    /**
     * Row index chosen by a reply or report button; -1 means none, and it is reset after each use
     * or when an alert is cancelled.
     */
    int selectedIndex = -1;
    /**
     * Id of the story awaiting confirmation in alert 77; submitReport sends it and then clears it.
     */
    String reportStoryId = "";
    /**
     * Largest size passed to the image cache when decoding a story image.
     */
    int imageMaxWidth = 900;
    int imageMaxHeight = 900;
    ArrayList<ListingInfo> stories = new ArrayList<>();
    /**
     * Story id from the "startingStoryId" extra; consumed once by onResumeFragments.
     */
    String scrollToStoryId = "";
    /**
     * False until the first page arrives; until then bindStory shows placeholder counters.
     */
    boolean listLoaded = false;
    /**
     * Counts session refreshes; the shown code never resets it, so one activity instance refreshes
     * the session at most once.
     */
    int sessionRetries = 0;
    /**
     * Story or poster id to replay after a session refresh; only one of the two is non-empty, and
     * a like takes priority if both are.
     */
    String pendingLikeId = "";
    String pendingFollowId = "";
    /**
     * Story indexes whose image finished while their row was not on screen; the entry is cleared
     * when the row is bound again.
     */
    HashMap<Integer, Boolean> pendingRebinds = new HashMap<>();
    private boolean resumed = false;
    boolean hasMoreStories = true;
    /**
     * Starts true so binding the footer cannot start a page load before the first LoadStoriesTask
     * finishes.
     */
    boolean loadingMore = true;
    /**
     * Number of stories already requested, sent as "f"; it grows by the size of each non-empty
     * page of up to pageSize stories.
     */
    int pageOffset = 0;
    int pageSize = 100;

    /**
     * Maximum number of bitmaps kept before the oldest is evicted.
     */
    private int bitmapCacheLimit = 50;
    /**
     * Insertion-ordered map from story id to decoded bitmap. It is read and written from both
     * background and main threads, so each access is wrapped in synchronized(bitmapCache).
     */
    LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
        // The check runs after the new entry is added, so the 51st put evicts the oldest entry and
        // the map stays at 50.
        boolean tooBig = size() > bitmapCacheLimit;
        if (tooBig) {
            String storyId = eldest.getKey();
            int index = 0;
            while (index < stories.size() && !stories.get(index).title.equals(storyId)) index++;
            if (index < stories.size()) {
                ListingInfo story = stories.get(index);
                // Resetting the state to IMG_NEEDED makes the next bindStory of that story start a
                // new download, since its bitmap is gone.
                if (story.imageState == ListingInfo.ImageState.DOWNLOAD_COMPLETE) {
                    story.imageState = ListingInfo.ImageState.IMG_NEEDED;
                }
            }
        }
        return tooBig;
        }
    };

    /**
     * Shows a two-button text alert tagged "alert:<code>" so that onDialogResult can tell which
     * prompt was answered; failures while adding the fragment are ignored.
     */
    private void showAlert(int code, String title, String message, String yesLabel, String cancelLabel)
    {
        try
        {
            androidx.fragment.app.DialogFragment newFragment = AlertDialogFragment.newTextAlert(title, message, yesLabel, cancelLabel);
            // commitAllowingStateLoss lets the dialog be added even after the activity state has
            // been saved.
            getSupportFragmentManager().beginTransaction().add(newFragment, "alert:" + code).commitAllowingStateLoss();
        } catch(Exception ex) { }
    }

    /**
     * Shows a message dialog tagged "alert:<code>", with options for a close button and for
     * closing on an outside touch; an alert code handled in onDialogResult runs its action when
     * the dialog ends without being cancelled.
     */
    private void showDialog(int code, String title, String message, boolean showCloseButton, boolean dismissOnTouchOutside)
    {
        androidx.fragment.app.DialogFragment newFragment = AlertDialogFragment.newAlertWithFlags(title, message, showCloseButton, dismissOnTouchOutside);

        try
        {
            getSupportFragmentManager().beginTransaction().add(newFragment, "alert:"+code).commitAllowingStateLoss();
        } catch(Exception ex)
        { }
    }
    
    /**
     * Hides the empty-state text, redraws every row, and shows the list.
     */
    private void showList()
    {
        emptyText.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a story record from the "newStory" broadcast to the top of the feed; both an empty and
     * a null record are ignored.
     */
    private void addStory(String storyRecord)
    {
        if("".equals(storyRecord) || storyRecord == null) return;
        ListingInfo newStory = AppUtils.parseStoryRecord(storyRecord);
        // Index 0 is the newest position, so the new story appears first.
        stories.add(0, newStory);
        adapter.notifyItemInserted(0);
        // Index 0 now holds a different story, so any pending rebind queued for that index is
        // dropped.
        pendingRebinds.remove(0);
        scrollToTop();
    }

    /**
     * Shows the tappable empty-state text; onClick sends the user back to the main screen to post.
     */
    private void showEmptyState()
    {
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(AppUtils.fromHtml("No active stories. <b>Post</b> a new story."));
    }

    /**
     * Opens the story entry screen, but only while the activity is fully resumed and the user has
     * a dating profile.
     */
    private void startStoryEntry()
    {
        // If the activity is not in the foreground yet, for example right after returning from
        // sign-in, a background task waits and calls this method again.
        if(paused || !resumed)
        {
            new WaitForResumeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }

        // A dating profile is required to post a story
        boolean redirectToProfile = false;
        // Posting goes ahead if either flag from AppUtils shows a dating profile; otherwise a
        // dialog explains why it is blocked.
        if(!AppUtils.datingReady && !AppUtils.isDatingActive())
        {
            redirectToProfile = true;
        }

        if(redirectToProfile)
        {
            showDialog(93, "", "Please complete your Dating Profile to post a Story.", true, false);
            return;
        }

        Intent intent = new Intent(this, StoryEntry.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 9037 with a shared-element transition from the anchor view named
        // "storyEntryTransition".
        startActivityForResult(intent, 9037, androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this, findViewById(ViewIds.storyEntryAnchor), "storyEntryTransition").toBundle());
    }

    private void requestPostStory()
    {
		// The story entry opens only when AppUtils.requireSignIn returns true; codes 1718 and 1719
		// can come back as "return_code" under request 9022, where they become alert 11, which
		// calls startStoryEntry.
		if(AppUtils.requireSignIn(this, 1718, 1719, "Sign in to your cPro account to share your story.")) {
			startStoryEntry();
		}
    }

    /**
     * Polls every 50 ms on a pool thread until the activity is resumed, then reruns
     * startStoryEntry on the main thread.
     */
    private class WaitForResumeTask extends AsyncTask<Void, Void, String>
    {
        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... args)
        {
            // paused is cleared in onResumeFragments and resumed is set in onPostResume, so the
            // loop ends only after both have run.
            while(paused || !resumed)
            {
                try { Thread.sleep(50); } catch(Exception ignored) { }
            }
            return "";
        }

        @Override
        public void onPostExecute(String returnValue)
        {
            startStoryEntry();
        }
    }

    /**
     * Parses an image spec of the form "serverId:host". Both parts must be present, the id must be
     * positive and the host non-empty; otherwise the result has serverId 0, which bindStory treats
     * as a story without an image.
     */
    private ImageHost parseImageSpec(String location)
    {
        ImageHost host = new ImageHost(0, "");
        // A spec with any other colon, such as a host carrying a port, gives more than two parts
        // and is rejected.
        String[] postParts = location.split(":");
        if(postParts.length == 2) {
            // The server id is parsed by AppUtils.parseIntInRange with a default of 0 and bounds 0
            // and 100.
            int serverId = AppUtils.parseIntInRange(postParts[0], 0, 0, 100);
            String imageHost = postParts[1];
            if(serverId > 0 && !"".equals(imageHost)) {
                host.serverId = serverId;
                host.host = imageHost;
            }
        }
        return host;
    }

    /**
     * Result of parseImageSpec; serverId 0 with an empty host means there is no image to load.
     */
    private class ImageHost
    {
        public ImageHost(int serverId, String host) { this.serverId = serverId; this.host = host; }
        public int serverId = 0;
        public String host = "";
    }

    /**
     * Fetches the next page of stories, merges it into the shared list, and updates paging state.
     */
    private class LoadStoriesTask extends AsyncTask<Void, Void, String>
    {
        @Override
        public void onPreExecute() {
            // Set again here because executeOnExecutor runs onPreExecute on the calling thread, so
            // footer binds made during the request will not start a second load.
            loadingMore = true;
        }

        @Override
        public String doInBackground(Void... params)
        {
            // The user id is sent only when signed in. "f" and "n" carry the page offset and size,
            // and the other flags ask for extended records with up to two comments each.
            HashMap<String, String> postVars = new HashMap<>();
            if(!"".equals(AppUtils.account.userId)) {
                postVars.put("u", AppUtils.account.userId);
            }
            postVars.put("f", "" + pageOffset);
            postVars.put("n", "" + pageSize);
            postVars.put("extended", "1");
            postVars.put("max_comments", "2");
            postVars.put("in_dating", "1");

            String serverResponse = HttpHelper.sendRequest("POST", "https://" + AppUtils.serverHost + "/st/ls.x", postVars, false);
            return serverResponse;
        }

        @Override
        public void onPostExecute(String serverResponse)
        {
            loadingBar.setVisibility(View.GONE);
            listLoaded = true;
            // The response carries a "stories:" prefix that is stripped before it is handed to
            // AppUtils.parseStoryList.
            serverResponse = serverResponse.replaceFirst("^stories:", "");
            ArrayList<ListingInfo> newStories = AppUtils.parseStoryList(serverResponse);

            // Each new story either replaces the existing entry with the same id or is inserted by
            // timestamp.
            for(int newIndex = 0; newIndex < newStories.size(); newIndex++)
            {
                ListingInfo newStory = newStories.get(newIndex);
                boolean added = false;

                for(int oldIndex = 0; oldIndex < stories.size(); oldIndex++)
                {
                    // The title field holds the story id throughout this class.
                    if(stories.get(oldIndex).title.equals(newStory.title))
                    {
                        stories.set(oldIndex, newStory);

                        // Refresh cell
                        int topIndex = layoutManager.findFirstVisibleItemPosition();
                        int bottomIndex = layoutManager.findLastVisibleItemPosition();

                        // The refresh only touches a row that is visible now; getChildAt is given
                        // the offset from the first visible position.
                        if(bottomIndex >= topIndex)
                        {
                            if(oldIndex >= topIndex && oldIndex <= bottomIndex) {
                                View view = recyclerView.getChildAt(oldIndex - topIndex);
                                StoryViewHolder holder = (StoryViewHolder) view.getTag();
                                bindStory(oldIndex, holder);
                            }
                        }
                        // No break follows, so every entry with this id is replaced.
                        added = true;
                    }
                }

                if(!added)
                {
                    int insertIndex = 0;

                    // insertIndex ends one past the last story that is newer. For timestamps 300,
                    // 200, 100 and a new story at 150, indexes 0 and 1 are newer, so it goes in at
                    // 2; a list kept newest first stays in that order.
                    for(int oldIndex = 0; oldIndex < stories.size(); oldIndex++)
                    {
                        if(stories.get(oldIndex).timestamp > newStory.timestamp)
                        {
                            insertIndex = oldIndex + 1;
                        }
                    }

                    stories.add(insertIndex, newStory);
                    adapter.notifyItemInserted(insertIndex);
                }
            }

            // An empty page removes the footer row from getItemCount, which stops further loads;
            // otherwise the offset moves past the stories just received.
            if(newStories.size() == 0)
            {
                hasMoreStories = false;
            } else
            {
                hasMoreStories = true;
                pageOffset += newStories.size();
            }

            loadingMore = false;

            // showList calls notifyDataSetChanged, which also covers the footer change made above.
            if(stories.size() == 0) {
                showEmptyState();
            } else {
                showList();
            }
        }
    }

    /**
     * Refreshes the list of followed user ids from the server and redraws visible rows if it
     * changed.
     */
    private class FollowingListTask extends AsyncTask<Void, Void, String>
    {
        private boolean changed;

        @Override
        public void onPreExecute() {
            changed = false;
        }

        @Override
        public String doInBackground(Void... params)
        {
            // Record the time of this request
            AppUtils.lastFollowingRefresh = AppUtils.currentTimestamp();

            HashMap<String, String> postVars = new HashMap<>();
            if(!"".equals(AppUtils.account.userId)) {
                postVars.put("u", AppUtils.account.userId);
            }

            String serverResponse = HttpHelper.sendRequest("POST", "https://" + AppUtils.serverHost + "/st/rf.x", postVars, false);
            // Only a reply starting with "following:" is used; any other reply leaves the stored
            // list as it is.
            if(serverResponse != null && serverResponse.startsWith("following:")) {
                serverResponse = serverResponse.replaceFirst("^following:", "").trim();
                // A lone ":" means the user follows nobody, stored as an empty string.
                if (":".equals(serverResponse)) serverResponse = "";
                if (!AppUtils.following.equals(serverResponse)) {
                    changed = true;
                    AppUtils.following = serverResponse;
                    // Only a changed list is saved and marks the task as changed, so onPostExecute
                    // skips the redraw when nothing changed.
                    SettingsManager.saveFollowing(Stories.this);
                }
            }

            return "";
        }

        @Override
        public void onPostExecute(String returnVal)
        {
            if(changed) {
                refreshVisibleItems();
            }
        }
    }

    /**
     * Resets the session and logs in again with the stored credentials, then replays the like or
     * follow that got "Session expired".
     */
    private class SessionRefreshTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... params) {
            AppUtils.resetSession(Stories.this, true);
            AppUtils.performLogin(Stories.this, AppUtils.account.username, AppUtils.account.password);
            return "";
        }

        @Override
        public void onPostExecute(String s) {
            if(closing) return;
            if(!"".equals(pendingLikeId)) {
                // A pending like is replayed in preference to a pending follow; because
                // sessionRetries is already 1, an expired session on the replay does not start
                // another refresh.
                new LikeStoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingLikeId);
            } else if(!"".equals(pendingFollowId)) {
                new FollowStoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingFollowId);
            }
        }

        @Override
        public void onPreExecute() {
        }
    }

    /**
     * Runs on a pool thread from LoadImageTask. It loads the story image through
     * imagecache.ImageCache, bounded by imageMaxWidth by imageMaxHeight, and stores it in
     * bitmapCache under the story id.
     */
    public void loadStoryBitmap(int storyIndex, String storyId, String imageHost)
    {
        String url = "http://"+imageHost+"/si/"+storyId+"/f/1";
        Bitmap result = imagecache.ImageCache.loadCachedBitmap(url, Stories.this, imageMaxWidth, imageMaxHeight, false);
        if(closing) return;

        // Bitmaps smaller than 10 pixels in either dimension count as failed loads, and any cached
        // entry for the story is removed.
        if(result != null && result.getWidth() >= 10 && result.getHeight() >= 10)
        {
            boolean orphaned = false;
            synchronized(bitmapCache) {
                // Add to cache
                bitmapCache.put(storyId, result);

                // If it was evicted right away, recycle it
                if(bitmapCache.get(storyId) != result) {
                    orphaned = true;
                }
            }

            if(orphaned && result != null) result.recycle();
        } else
        {
            synchronized(bitmapCache) {
                bitmapCache.remove(storyId);
            }
        }
    }

    /**
     * Loads one story's image in the background, then marks every story with that id as complete
     * and rebinds its row if that row is on screen.
     */
    private class LoadImageTask extends AsyncTask<Integer, Void, Void>
    {
        /**
         * Set in doInBackground and read in onPostExecute, which matches by id because indexes can
         * shift while the load runs.
         */
        String storyId = "";

        @Override
        public Void doInBackground(Integer... storyIndexes)
        {
            int storyIndex = storyIndexes[0];

            // The index is checked again because the list can change between scheduling and
            // running.
            if(storyIndex >= 0 && storyIndex < stories.size())
            {
                ListingInfo story = stories.get(storyIndex);
                storyId = story.title;

                ImageHost host = parseImageSpec(story.location);
	            if(host.serverId > 0) {
		            loadStoryBitmap(storyIndex, storyId, host.host);
	            }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            // A load that failed in loadStoryBitmap still ends here as DOWNLOAD_COMPLETE;
            // bindStory then shows the row without an image and hides the spinner, and does not
            // request the image again.
            for(int storyIndex = 0; storyIndex < stories.size(); storyIndex++)
            {
                if(stories.get(storyIndex).title.equals(storyId)) {
                    stories.get(storyIndex).imageState = ListingInfo.ImageState.DOWNLOAD_COMPLETE;

                    // Refresh cell
                    boolean visible = false;

                    int firstItem = layoutManager.findFirstVisibleItemPosition();
                    int lastItem = layoutManager.findLastVisibleItemPosition();

                    if(lastItem >= firstItem)
                    {
                        if(storyIndex >= firstItem && storyIndex <= lastItem)
                        {
                            View view = recyclerView.getChildAt(storyIndex - firstItem);
                            if(view != null) {
                                StoryViewHolder holder = (StoryViewHolder) view.getTag();
                                if(holder != null) {
                                    bindStory(storyIndex, holder);
                                    visible = true;
                                }
                            }
                        }
                    }

                    // Off-screen rows are queued in pendingRebinds and handled by the detach
                    // listener set up in onCreate.
                    if(!visible) {
                        pendingRebinds.put(storyIndex, true);
                    }
                }
            }

        }

        @Override
        public void onPreExecute() {
        }
    }

    /**
     * Fills a row from stories[i], or, when i is past the end, turns the row into the footer that
     * loads the next page. Row data comes from reused ListingInfo fields: title is the story id,
     * imageUrl the text, location the image spec, email the poster name, count the poster id,
     * heightPx views, widthPx likes, rank followers, retries the comment count, and imageUrls the
     * comment records.
     */
    private void bindStory(int i, StoryViewHolder holder)
    {
        if(pendingRebinds.containsKey(i)) {
            pendingRebinds.remove(i);
        }

        if(i < stories.size()) {
            holder.lowerPanel.setVisibility(View.GONE);
            ListingInfo story = stories.get(i);
            // Buttons in the row act on holder.position, so it must be set before any handler can
            // fire.
            holder.position = i;

            // Store reference
            holder.title.setText(story.imageUrl);

            ImageHost host = parseImageSpec(story.location);
	        // With no usable image spec, the story is marked complete and never downloads, and any
	        // stale bitmap is dropped.
	        if(host.serverId == 0) {
		        story.imageState = ListingInfo.ImageState.DOWNLOAD_COMPLETE;
		        synchronized(bitmapCache) {
		            bitmapCache.remove(story.title);
		        }
	        }

            boolean cached;
            synchronized(bitmapCache) {
                cached = bitmapCache.containsKey(story.title);
            }
            // The image is shown only when both the state and the cache agree; after an eviction
            // the state is IMG_NEEDED, so a new download starts below.
            if(story.imageState == ListingInfo.ImageState.DOWNLOAD_COMPLETE && cached) {
                holder.loadImage(i);
            } else {
                holder.image.setImageBitmap(null);
                // Height 0 and no top margin collapse the image area until a bitmap is ready.
                holder.image.getLayoutParams().height = 0;
                holder.setImageTopMargin(0);

                if(story.imageState == ListingInfo.ImageState.IMG_NEEDED) {
                    // The state is set to IMG_DOWNLOADING before the task starts, so later binds
                    // of the same story do not start duplicate downloads.
                    story.imageState = ListingInfo.ImageState.IMG_DOWNLOADING;
	                new LoadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i);
                }
            }
            holder.imageProgress.setVisibility((story.imageState == ListingInfo.ImageState.DOWNLOAD_COMPLETE) ? View.GONE : View.VISIBLE);

            // Counters
            if(listLoaded) {
                holder.viewsText.setText(story.heightPx == 1 ? "1 view" : story.heightPx + " views");
                holder.likesText.setText(story.widthPx == 1 ? "1 like" : story.widthPx + " likes");
                holder.followersText.setText(story.rank == 1 ? "1 follower" : story.rank + " followers");
            } else {
                holder.viewsText.setText("- views");
                holder.likesText.setText("- likes");
            }

            String posterName = story.email;
            // Names over 20 characters are cut to 19 characters plus "...", so a 25-character name
            // is shown as 22 characters.
            if(posterName.length() > 20) {
                posterName = posterName.substring(0, 19) + "...";
            }
            holder.posterNameText.setText(posterName);

            holder.updateLikeState(story.title);
            holder.updateFollowState(story.count);

            holder.dateText.setText(formatTime(story.timestamp));
            holder.title.setText(story.imageUrl);

            holder.commentsContainer.removeAllViews();
            // retries holds the total comment count, which can exceed the comments included with
            // the story.
            holder.commentCountText.setText("" + story.retries + " comment" + (story.retries != 1 ? "s" : ""));

            if(story.imageUrls.size() > 0)
            {
                holder.commentsLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.commentsLayout.setVisibility(View.VISIBLE);

                // Each comment record is "id:userId:timestamp:firstName:comment" with the last two
                // fields encoded by AppUtils.encodeField; records with fewer than five parts are
                // skipped.
                for(int j = 0; j < story.imageUrls.size(); j++)
                {
                    String[] replyParts = story.imageUrls.get(j).split(":");
                    if(replyParts.length >= 5)
                    {
                        int commentId = AppUtils.parseIntInRange(replyParts[0], 0, 0, Integer.MAX_VALUE);
                        String userId = replyParts[1];
                        long timestamp = AppUtils.parseLongInRange(replyParts[2], 0L, 0L, Long.MAX_VALUE);
                        String firstName = AppUtils.decodeField(replyParts[3]);
                        String comment = AppUtils.decodeField(replyParts[4]).trim();
                        // Newlines become <br> because the text is rendered as HTML, with the
                        // commenter's name in bold.
                        comment = comment.replace("\n", "<br>");
                        String displayText = "<strong>"+firstName+": </strong>"+comment;
                        TextView replyCell = new TextView(Stories.this);
                        // Consecutive ids let each comment sit below the previous one
                        replyCell.setId(438797391 + j);
                        // Only comments after the first get a BELOW rule, so the first sits at the
                        // top of the container.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppUtils.dpToPx(-1.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_LEFT);
                        if(j > 0){
                            params.addRule(RelativeLayout.BELOW, 438797391 + j-1);
                        }
                        replyCell.setPadding(AppUtils.dpToPx(10.0f), AppUtils.dpToPx(2.0f), AppUtils.dpToPx(10.0f), AppUtils.dpToPx(2.0f));
                        replyCell.setLayoutParams(params);
                        replyCell.setTextColor(Color.parseColor("#555555"));
                        replyCell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                        replyCell.setText(AppUtils.fromHtml(displayText));
                        replyCell.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), DrawableIds.commentBackground, null));
                        replyCell.setClickable(true);
                        holder.commentsContainer.addView(replyCell);

                        final int idx = i;
                        final int replyIdx = j;
                        replyCell.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // idx and replyIdx are captured per row so the click opens that
                                // commenter's stories.
                                openCommenterStories(idx, replyIdx);
                            }
                        });
                    }
                }

                // "All comments" is shown only when more comments exist than are displayed; for
                // example, 5 comments with 2 shown makes it visible.
                holder.commentsButton.setVisibility(story.retries > story.imageUrls.size() ? View.VISIBLE : View.GONE);

            } else {
                holder.commentsLayout.setVisibility(View.INVISIBLE);
                // Invisible with zero height removes the empty comments area from the row height.
                holder.commentsLayout.getLayoutParams().height = 0;
            }

        } else {
            // Footer row: it shows the loading panel and starts the next page unless a load is
            // running.
            holder.lowerPanel.setVisibility(View.VISIBLE);
            if(!loadingMore) {
                new LoadStoriesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Formats a Unix time in seconds as a medium locale date and a short time; any exception gives
     * an empty string.
     */
    private String formatTime(long seconds)
    {
        String result = "";
        try
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(seconds * 1000L);
            Locale locale = getResources().getConfiguration().locale;
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            String date = dateFormat.format(calendar.getTime());
            String time = timeFormat.format(calendar.getTime());

            // Drop the current year from the date
            date = date.replaceAll(", " + Calendar.getInstance().get(Calendar.YEAR), "");
            // A comma is put between date and time only when the date is not empty.
            result = (date.length() > 0 ? date + "," : date) + " " + time;
        } catch(Exception ex) { }
        return result;
    }

    /**
     * Waits 50 ms on a pool thread and then tries refreshVisibleItems again on the main thread.
     */
    private class ScrollRefreshTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        public Void doInBackground(Void... args)
        {
            try { Thread.sleep(50); } catch(Exception ignored) { }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            refreshVisibleItems();
        }
    }

    /**
     * Rebinds every row currently on screen. While paused it reschedules itself every 50 ms until
     * the activity resumes.
     */
    private void refreshVisibleItems()
    {
        if(paused) {
            new ScrollRefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }

        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // Both positions are -1 when nothing is laid out, and then there is nothing to rebind.
        if(firstVisible < 0 || lastVisible < 0) return;

        // Children are taken to be in adapter order starting at firstVisible, so child i shows
        // index firstVisible + i; the footer row is skipped by the size check.
        for(int i = 0; i <= lastVisible - firstVisible; i++)
        {
            int index = i + firstVisible;
            if(index < stories.size()) {
                View view = recyclerView.getChildAt(i);
                StoryViewHolder holder = (StoryViewHolder) view.getTag();
                bindStory(index, holder);
            }
        }
    }

    @Override
    protected void onResumeFragments()
    {
        // Marks the activity as no longer paused, which lets WaitForResumeTask and
        // ScrollRefreshTask continue.
        super.onResumeFragments();
        paused = false;

        AppUtils.onActivityResumed(this);

        // If a specific story id was supplied, then scroll to that
        if(!"".equals(scrollToStoryId)) {
            int scrollIndex = -1;
            // If the id occurs more than once, the last match is used.
            for(int j = 0; j < stories.size(); j++) {
                if(stories.get(j).title.equals(scrollToStoryId)) {
                    scrollIndex = j;
                }
            }

            if(scrollIndex >= 0 ) {
                recyclerView.smoothScrollToPosition(scrollIndex);
            }
        }

        // The starting story id is cleared, so only the first resume after launch scrolls.
        scrollToStoryId = "";
    }

    private void openMainScreen()
    {
        Intent intent = new Intent(this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Opens the reply screen for the row in selectedIndex with request code 9041, animating from
     * that row's view; the posted comment comes back in onActivityResult.
     */
    public void replyToStory()
    {
        if(selectedIndex < 0 || selectedIndex >= stories.size()) return;
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int cellIndex = selectedIndex - firstVisible;
        // cellIndex below 0 means the row has scrolled above the top, so no view exists to animate
        // from and nothing opens.
        if(selectedIndex < stories.size() && cellIndex >= 0) {
            View view = recyclerView.getChildAt(cellIndex);
            ListingInfo story = stories.get(selectedIndex);

            String posterName = story.email;
            if(posterName.length() > 20) {
                posterName = posterName.substring(0, 19) + "...";
            }

            final Intent intent = new Intent(this, ReplyToStoryEntry.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("poster_first_name", posterName);
            intent.putExtra("story_text", story.imageUrl);
            intent.putExtra("story_id", story.title);

            startActivityForResult(intent, 9041, androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "storyReplyTransition").toBundle());
        }
        // The selection is cleared whether or not the screen opened; the range check above returns
        // before this line.
        selectedIndex = -1;
    }

    /**
     * Remembers the selected story's id and asks for confirmation with alert 77, which
     * onDialogResult turns into submitReport.
     */
    public void reportStory()
    {
        if(selectedIndex < 0 || selectedIndex >= stories.size()) return;
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int cellIndex = selectedIndex - firstVisible;
        if(selectedIndex < stories.size() && cellIndex >= 0) {
            reportStoryId = stories.get(selectedIndex).title;
            showAlert(77, "", "Would you like to report this story as inappropriate?", "yes", "no");
        }
        selectedIndex = -1;
    }

    /**
     * Thanks the user with dialog 1, which onDialogResult does nothing for, sends the report in
     * the background, and clears the pending id.
     */
    public void submitReport()
    {
        if("".equals(reportStoryId)) return;
        showDialog(1, "", "Thank you for reporting an inappropriate story!", true, false);
        new ReportStoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reportStoryId);
        reportStoryId = "";
    }

    /**
     * Dispatches answers from dialogs tagged "alert:<code>". A confirm runs the action for that
     * code, and a cancel of any alert clears the pending selection and report id.
     */
    @Override
    public void onDialogResult(String tag, boolean cancelled, CharSequence input)
    {
        if(!cancelled && tag.startsWith("alert:"))
        {
            int code = -1;
            try {
                // Tags without a number after the colon leave code at -1 and are ignored.
                code = Integer.parseInt(tag.split(":")[1]);
            } catch(Exception ex) { }

            if(code >= 0)
            {
                switch(code)
                {
                    // Codes 11 to 13 come from the welcome dialog shown after sign-in and resume
                    // post, reply and report in that order; 77 is the report confirmation.
                    case 11:
                        startStoryEntry();
                        break;
                    case 12:
                        replyToStory();
                        break;
                    case 13:
                        reportStory();
                        break;
                    case 77:
                        submitReport();
                        break;
                    default:
                        break;
                }
            }
        } else if(cancelled && tag.startsWith("alert:"))
        {
            int code = -1;
            try {
                code = Integer.parseInt(tag.split(":")[1]);
            } catch(Exception ex) { }

            if(code >= 0)
            {
                selectedIndex = -1;
                reportStoryId = "";
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A comment was posted: show it under its story
        if(requestCode == 9041 && resultCode == RESULT_OK && data != null)
        {
            Bundle extras = data.getExtras();
            if(extras != null)
            {
                int commentId = extras.containsKey("comment_id") ? extras.getInt("comment_id", 0) : 0;
                String storyId = extras.containsKey("story_id") ? extras.getString("story_id", "") : "";
                String responseText = extras.containsKey("response_text") ? extras.getString("response_text", "") : "";

                // All three extras must be present and non-empty; otherwise the result is ignored.
                if(commentId > 0 && !"".equals(storyId) && !"".equals(responseText))
                {
                    for(int j = 0; j < stories.size(); j++)
                    {
                        ListingInfo story = stories.get(j);
                        if(storyId.equals(story.title))
                        {
                            long now = AppUtils.currentTimestamp();
                            String comment = commentId + ":" + AppUtils.account.userId + ":" + now + ":"
                                    + AppUtils.encodeField(AppUtils.account.getFirstName()) + ":"
                                    + AppUtils.encodeField(responseText);
                            story.imageUrls.add(comment);
                            // The total comment count goes up along with the local record.
                            story.retries++;
                        }
                    }
                    refreshVisibleItems();
                }
            }
        }

        // Returned from sign in
        if(requestCode == 9022 && resultCode == RESULT_OK && data != null)
        {
            Bundle extras = data.getExtras();
            if(extras != null)
            {
                String returnCode = extras.getString("return_code");
                int alertCode;
                if(returnCode.equals("1719") || returnCode.equals("1718")) {
                    alertCode = 11;
                } else if(returnCode.equals("1725")) {
                    alertCode = 12;
                } else if(returnCode.equals("1729")) {
                    alertCode = 13;
                } else {
                    return;
                }
                showDialog(alertCode, "", "Welcome back to cPro, " + AppUtils.account.getFirstName() + ".", true, false);
            }
        }
    }

    /**
     * Sends a report for one story id with the current user id; the server reply is not used.
     */
    private class ReportStoryTask extends AsyncTask<String, Void, String>
    {
        @Override
        public void onPreExecute() {}

        @Override
        public String doInBackground(String... args)
        {
            String storyId = args[0];

            // Report the story
            HashMap<String, String> postVars = new HashMap<>();
            postVars.put("u", AppUtils.account.userId);
            postVars.put("s", storyId);

            String serverResponse = HttpHelper.sendRequest("POST", "https://" + AppUtils.serverHost + "/st/fs.x", postVars, false);
            return serverResponse;
        }

        @Override
        public void onPostExecute(String result)
        {

        }
    }

    /**
     * Sends a like for one story as an encrypted payload, and retries once through
     * SessionRefreshTask when the session has expired.
     */
    private class LikeStoryTask extends AsyncTask<String, Void, String> {
        String storyId = "";

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... args) {
            storyId = args[0];
            // The fields are joined with the "~=#:~" separator into the plain text that gets
            // encrypted.
            ArrayList<String> vars = new ArrayList<>();
            vars.add("session_id=" + AppUtils.account.sessionId);
            vars.add("user_id=" + AppUtils.account.userId);
            vars.add("story_id=" + storyId);
            String text = org.apache.commons.lang3.StringUtils.join(vars, "~=#:~");
            // The AES key is the first 16 characters of a string returned by
            // AppUtils.decodeString, and the IV comes from another decoded string.
            String values = AppUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false).substring(0, 16);
            // Kept as the result if encryption or the request throws, so onPostExecute always has
            // a non-null string to check.
            String result = "error:Server is not responding. Please try again in about 10 minutes.";
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec initialisationVector = new IvParameterSpec(AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8"));
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(values.getBytes("UTF8"), "AES"), initialisationVector);
                byte[] encrypted = cipher.doFinal(text.getBytes("UTF8"));
                // Flag 0 is Base64.DEFAULT, which can insert line breaks; the text is then passed
                // through AppUtils.encodeField before it is posted as "e".
                String base64 = Base64.encodeToString(encrypted, 0);
                base64 = AppUtils.encodeField(base64);
                HashMap<String, String> postVars = new HashMap<>();
                postVars.put("e", base64);

                result = HttpHelper.sendRequest("POST", "https://" + AppUtils.serverHost + "/st/al.x", postVars, false);
            } catch (Exception ex) {
                // Do nothing
            }

            return result;
        }

        @Override
        public void onPostExecute(String result) {
            if(closing) return;
            // Only the first expired-session reply in this activity starts a refresh; the follow
            // id is cleared so the refresh replays only this like.
            if(result.contains("Session expired") && sessionRetries == 0) {
                sessionRetries++;
                pendingLikeId = storyId;
                pendingFollowId = "";
                new SessionRefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Same encrypted request as LikeStoryTask, but it follows a poster id and posts to a different
     * endpoint.
     */
    private class FollowStoryTask extends AsyncTask<String, Void, String> {
        String posterId = "";

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... args) {
            posterId = args[0];
            ArrayList<String> vars = new ArrayList<>();
            vars.add("session_id=" + AppUtils.account.sessionId);
            vars.add("user_id=" + AppUtils.account.userId);
            vars.add("to_follow=" + posterId);
            String text = org.apache.commons.lang3.StringUtils.join(vars, "~=#:~");
            String values = AppUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false).substring(0, 16);
            String result = "error:Server is not responding. Please try again in about 10 minutes.";
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec initialisationVector = new IvParameterSpec(AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8"));
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(values.getBytes("UTF8"), "AES"), initialisationVector);
                byte[] encrypted = cipher.doFinal(text.getBytes("UTF8"));
                String base64 = Base64.encodeToString(encrypted, 0);
                base64 = AppUtils.encodeField(base64);
                HashMap<String, String> postVars = new HashMap<>();
                postVars.put("e", base64);

                result = HttpHelper.sendRequest("POST", "https://" + AppUtils.serverHost + "/st/nf.x", postVars, false);
            } catch (Exception ex) {
                // Do nothing
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            if(closing) return;
            // The like id is cleared so the refresh replays only this follow.
            if(result.contains("Session expired") && sessionRetries == 0) {
                sessionRetries++;
                pendingFollowId = posterId;
                pendingLikeId = "";
                new SessionRefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Opens the stories and listings of the user who wrote the chosen comment, using the user id
     * and first name from that comment record.
     */
    private void openCommenterStories(int index, int replyIndex)
    {
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int cellIndex = index - firstVisible;
        // Returns when the row is above the first visible position, because its view is needed for
        // the transition.
        if(index >= stories.size() || cellIndex < 0) return;
        ListingInfo story = stories.get(index);
        View view = recyclerView.getChildAt(cellIndex);

        if(replyIndex >= story.imageUrls.size()) return;
        String[] replyParts = story.imageUrls.get(replyIndex).split(":");
        if(replyParts.length < 5) return;
        // The commenter's user id is parsed by AppUtils.parseIntInRange with 0 as the lower bound
        // and Integer.MAX_VALUE as the upper bound.
        int userId = AppUtils.parseIntInRange(replyParts[1], 0, 0, Integer.MAX_VALUE);
        String firstName = AppUtils.decodeField(replyParts[3]);

        Intent intent = new Intent(this, UsersStoriesAndListings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("user_id", userId);
        intent.putExtra("first_name", firstName);
        startActivityForResult(intent, 9040, androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "userStoriesListingsTransition").toBundle());
    }

    /**
     * Opens the poster's stories and listings, passing count as the user id and email as the name.
     */
    private void openPosterStories(int index)
    {
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int cellIndex = index - firstVisible;
        // A click that arrives while the adapter position is -1 gives a negative cellIndex and is
        // ignored.
        if(index >= stories.size() || cellIndex < 0) return;
        ListingInfo story = stories.get(index);
        View view = recyclerView.getChildAt(cellIndex);

        Intent intent = new Intent(this, UsersStoriesAndListings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("user_id", story.count);
        intent.putExtra("first_name", story.email);

        startActivityForResult(intent, 9040, androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "userStoriesListingsTransition").toBundle());
    }

    /**
     * Adapter over the shared stories list plus one footer row while hasMoreStories is true.
     */
    public class StoriesAdapter extends RecyclerView.Adapter<StoryViewHolder>
    {
        @Override
        public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(LayoutIds.storyCell, parent, false);
            final StoryViewHolder holder = new StoryViewHolder(v);
            // The holder is stored as the view's tag, which refreshVisibleItems, the detach
            // listener and the refresh code in LoadStoriesTask and LoadImageTask use to find it.
            v.setTag(holder);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    int index = ((StoryViewHolder)v.getTag()).getAdapterPosition();
                    openPosterStories(index);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(StoryViewHolder holder, int position) {
            // Marking holders non-recyclable keeps them out of the recycled view pool.
            holder.setIsRecyclable(false);
            bindStory(position, holder);
        }

        @Override
        public int getItemCount() {
            // The extra row is the footer that triggers the next page load in bindStory.
            return stories.size() + (hasMoreStories ? 1 : 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private void scrollToTop()
    {
        // Posted so the scroll runs after the insertion has been laid out.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(0);
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Marks the activity as closing so that async callbacks stop updating it.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            closing = true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Adds stories announced through the local "newStory" broadcast, which carries the record in
     * "story_record".
     */
    private BroadcastReceiver storyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context,  Intent intent)
        {
            if(intent.getAction().equals("newStory"))
            {
                String storyRecord = intent.getStringExtra("story_record");
                addStory(storyRecord);
            }
        }
    };

    /**
     * Sets up the list, shows any stories passed in by the caller, registers the new-story
     * receiver, and starts the first page load and the following-list refresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.storiesScreen);

        stories = new ArrayList<>();
        scrollToStoryId = "";
        final Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            // A story list passed in the extras is shown at once; LoadStoriesTask later merges
            // fresh data into it by id.
            if(extras.getString("currentStoryServerResponse") != null) {
                stories = AppUtils.parseStoryList(extras.getString("currentStoryServerResponse"));
            }

            if(extras.containsKey("startingStoryId")) {
                scrollToStoryId = extras.getString("startingStoryId", "");
            }
        }

        mainButton = (Button)findViewById(ViewIds.homeButton);
        mainButton.setOnClickListener(this);

        loadingBar = (ProgressBar)findViewById(ViewIds.storiesProgress);

        recyclerView = (RecyclerView)findViewById(ViewIds.storiesList);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                StoryViewHolder holder = (StoryViewHolder) view.getTag();
                int index = holder.getAdapterPosition();

                if(pendingRebinds.containsKey(index))
                {
                    bindStory(index, holder);
                    pendingRebinds.remove(index);
                }
            }
        });

        ((TextView)findViewById(ViewIds.storiesTitle)).setTypeface(AppUtils.regularTypeface);
        Button postButton = (Button)findViewById(ViewIds.postStoryButton);
        postButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPostStory();
            }
        });

        recyclerView = (RecyclerView)findViewById(ViewIds.storiesList);
        adapter = new StoriesAdapter();
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(this, false));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // View empty
        emptyText = (TextView)findViewById(ViewIds.emptyStoriesText);
        emptyText.setOnClickListener(this);

        // The spinner shows until the first page arrives, unless stories were passed in above.
        loadingBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

        if(stories.size() > 0) {
            loadingBar.setVisibility(View.GONE);
            showList();
        }

        // Registered here and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("newStory");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(Stories.this).registerReceiver(storyReceiver, intentFilter);

        new LoadStoriesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new FollowingListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Marks the activity as closing and stops receiving new-story broadcasts.
     */
    public void onDestroy()
    {
        closing = true;
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(Stories.this).unregisterReceiver(storyReceiver);
        System.gc();

        super.onDestroy();
    }

    /**
     * Both flags are reset so that post and refresh requests made while paused wait for the next
     * resume.
     */
    @SuppressWarnings("deprecation")
    public void onPause()
    {
        paused = true;
        resumed = false;
        System.gc();

        super.onPause();
    }

    /**
     * Second half of the resumed check used by WaitForResumeTask and startStoryEntry.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();
        resumed = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The home button returns to the main screen; the empty-state text finishes this screen with
     * RESULT_OK and a redirect flag.
     */
    public void onClick(View arg0)
    {
        if(arg0.getId() == ViewIds.homeButton)
        {
            openMainScreen();
        } else if(arg0.getId() == ViewIds.emptyStoriesText)
        {
            // return resultCode to main Activity to open the story entry screen
            Intent intent = new Intent(this, MainScreen_Integrated.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            setResult(RESULT_OK, intent);

            // Close
            intent.putExtra("redirectToStoryEntry", "1");
            closing = true;

            finish();
        }
    }

    /**
     * Views for one story row; position is set by bindStory and is the index that every button in
     * the row acts on.
     */
    public class StoryViewHolder extends RecyclerView.ViewHolder {
        TextView likesText;
        TextView viewsText;
        TextView followersText;
        TextView posterNameText;
        ProgressBar imageProgress;
        ImageView image;
        TextView title;
        RelativeLayout imageContainer;
        TextView dateText;
        Button likeButton;
        Button replyButton;
        Button reportButton;
        Button followButton;
        TextView followingLabel;
        RelativeLayout lowerPanel;
        int position;
        RelativeLayout commentsLayout;
        TextView commentCountText;
        RelativeLayout commentsContainer;
        Button commentsButton;

        public StoryViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(ViewIds.storyImage);
            title = (TextView) v.findViewById(ViewIds.storyText);
            imageContainer = (RelativeLayout) v.findViewById(ViewIds.imageContainer);
            RelativeLayout topPanel = (RelativeLayout) v.findViewById(ViewIds.topPanel);
            likesText = (TextView) v.findViewById(ViewIds.likesText);
            viewsText = (TextView) v.findViewById(ViewIds.viewsText);
            followersText = (TextView) v.findViewById(ViewIds.followersText);
            dateText = (TextView) v.findViewById(ViewIds.dateText);
            imageProgress = (ProgressBar) v.findViewById(ViewIds.imageProgress);
            posterNameText = (TextView) v.findViewById(ViewIds.posterNameText);
            likeButton = (Button) v.findViewById(ViewIds.likeButton);
            likeButton.setTypeface(AppUtils.boldFont);
            replyButton = (Button) v.findViewById(ViewIds.replyButton);
            replyButton.setTypeface(AppUtils.regularTypeface);
            reportButton = (Button) v.findViewById(ViewIds.reportButton);
            reportButton.setTypeface(AppUtils.regularTypeface);
            followButton = (Button) v.findViewById(ViewIds.followButton);
            followingLabel = (TextView) v.findViewById(ViewIds.followingLabel);
            lowerPanel = (RelativeLayout) v.findViewById(ViewIds.lowerPanel);
            lowerPanel.setVisibility(View.GONE);
            commentsLayout = (RelativeLayout) v.findViewById(ViewIds.commentsLayout);
            commentCountText = (TextView) v.findViewById(ViewIds.commentCountText);
            commentsContainer = (RelativeLayout) v.findViewById(ViewIds.commentsContainer);

            followButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Follows only when AppUtils.requireSignIn returns true; the codes passed are
                    // not mapped under request 9022, so no action resumes after sign-in.
                    if(AppUtils.requireSignIn(Stories.this, 1722, 1721, "Sign in to your cPro account to follow others.")) {
	                    followPoster();
                    }
                }
            });

            likeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppUtils.requireSignIn(Stories.this, 1724, 1723, "Sign in to your cPro account to use likes.")) {
	                    likeStory();
                    }
                }
            });

            replyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
	                Stories base = getStories();
                    // The selection is stored before the sign-in check so that alert 12, shown
                    // after sign-in returns code 1725, can still reply to this row.
                    base.selectedIndex = position;
	                if(AppUtils.requireSignIn(base, 1726, 1725, "Sign in to your cPro account to comment on stories.")) {
                        replyToStory();
                    }
                }
            });

            reportButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
	                Stories base = getStories();
	                // The selection is stored first so that alert 13, shown after sign-in returns
	                // code 1729, can still report this row.
	                base.selectedIndex = position;
	                if(AppUtils.requireSignIn(base, 1726, 1729, "Sign in to your cPro account to report a story.")) {
		                base = getStories();
                        base.reportStory();
                    }
                }
            });

            commentsButton = (Button) v.findViewById(ViewIds.allCommentsButton);
            commentsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openComments();
                }
            });
        }

	    private Stories getStories() {
		    return Stories.this;
	    }

        /**
         * Opens the full comment screen for this row with request code 9042, passing the story's
         * text, id, poster, image spec and counters.
         */
        public void openComments()
        {
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int cellIndex = position - firstVisible;
            // Returns when the row's story is gone or the row is above the first visible position.
            if(position >= stories.size() || cellIndex < 0) return;
            View view = recyclerView.getChildAt(cellIndex);
            ListingInfo story = stories.get(position);

            String posterName = story.email;
            if(posterName.length() > 20) {
                posterName = posterName.substring(0, 19) + "...";
            }

            final Intent intent = new Intent(Stories.this, AllStoryComments.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("poster_first_name", posterName);
            intent.putExtra("story_text", story.imageUrl);
            intent.putExtra("story_id", story.title);
            intent.putExtra("user_id", story.count);
            intent.putExtra("photo_id", story.location);
            intent.putExtra("n_likes", story.widthPx);
            intent.putExtra("n_views", story.heightPx);
            intent.putExtra("n_followers", story.rank);

            androidx.core.app.ActivityOptionsCompat options = androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(Stories.this, view, "storyReplyTransition");
            startActivityForResult(intent, 9042, options.toBundle());
        }

        /**
         * Shows the follow button, the following label, or neither when the poster is the current
         * user.
         */
        public void updateFollowState(int authorId)
        {
            boolean following = false;

            // If it is me, don't show
            if(AppUtils.account.userId.equals("" + stories.get(position).count)) {
                followButton.setVisibility(View.INVISIBLE);
                followingLabel.setVisibility(View.INVISIBLE);
                return;
            }

            // The colon wrapping makes id 1 match only ":1:" and not part of ":12:".
            String followerId = ":" + authorId + ":";
            if(AppUtils.following.contains(followerId)) {
                following = true;
            }

            if(following) {
                followButton.setVisibility(View.INVISIBLE);
                followingLabel.setVisibility(View.VISIBLE);
            } else {
                followButton.setVisibility(View.VISIBLE);
                followingLabel.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Sets the like button from AppUtils.likedStories: gray and disabled for the user's own
         * story, the liked color and disabled once liked, otherwise black and enabled.
         */
        public void updateLikeState(String id)
        {
            boolean liked = false;

            // If it is me, don't show
            if(AppUtils.account.userId.equals("" + stories.get(position).count)) {
                likeButton.setTextColor(Color.parseColor("#cccccc"));
                likeButton.setTypeface(AppUtils.boldFont);
                likeButton.setEnabled(false);
                return;
            }

            if (AppUtils.likedStories.containsKey(id)) {
                liked = true;
            }

            if (liked) {
                likeButton.setTextColor(androidx.core.content.ContextCompat.getColor(Stories.this, ColorIds.likedColor));
                likeButton.setTypeface(AppUtils.regularTypeface);
                likeButton.setEnabled(false);
            } else {
                likeButton.setTextColor(Color.parseColor("#000000"));
                likeButton.setTypeface(AppUtils.boldFont);
                likeButton.setEnabled(true);
            }
        }

        /**
         * Adds the poster to the local following list, saves it, sends the follow request and
         * redraws visible rows; it does nothing for the user's own stories.
         */
        public void followPoster()
        {
            if(position >= stories.size()) return;
            int authorId = stories.get(position).count;
            if(AppUtils.account.userId.equals("" + authorId)) return;
            String followerId = ":"+authorId+":";
            if(!AppUtils.following.contains(followerId)) {
                // The list is kept in the form ":a:b:". An empty list becomes ":" and then ":7:",
                // and ":3:" becomes ":3:7:".
                if("".equals(AppUtils.following) || !AppUtils.following.substring(AppUtils.following.length()-1).equals(":")) {
                    AppUtils.following += ":";
                }
                AppUtils.following += authorId + ":";
                SettingsManager.saveFollowing(Stories.this);
            }

            // The request is sent even when the id was already in the local list.
            new FollowStoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + authorId);

            refreshVisibleItems();
        }

        /**
         * Records the like locally and bumps the count before the server replies, then sends the
         * encrypted request; the user's own stories are skipped.
         */
        @SuppressWarnings("deprecation")
        public void likeStory()
        {
            if(position >= stories.size()) return;
            String id = stories.get(position).title;
            if(AppUtils.account.userId.equals("" + stories.get(position).count)) return;

            AppUtils.likedStories.put(id, 1);
            SettingsManager.saveLikedStories(Stories.this);
            stories.get(position).widthPx++;
            bindStory(position, this);

            new LikeStoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
        }

        /**
         * Shows the cached bitmap for a story, sizing the image height from the list width and the
         * bitmap's aspect ratio.
         */
        public void loadImage(int storyIndex)
        {
            if(storyIndex < stories.size())
            {
                ListingInfo story = stories.get(storyIndex);

                // Figure out image dimensions
                int displayWidth = 0;
                Bitmap bitmap;
                synchronized(bitmapCache) {
                    bitmap = bitmapCache.get(story.title);
                }
                // If the bitmap was evicted between the check in bindStory and here, the row keeps
                // its previous image settings.
                if(bitmap == null) return;
                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();
                if(imageHeight > 0 && imageWidth > 0) {
                    float ratio = (imageWidth * 1.0f) / (imageHeight * 1.0f);
                    // A ratio floor of 0.67 limits very tall images to about 1.5 times the
                    // available width.
                    if (ratio < 0.67f) { // Cap the height
                        ratio = 0.67f;
                    }
                    // The available width is the list's measured width minus 20dp. With 1020 px
                    // available, a 900x600 bitmap (ratio 1.5) gets height 680, and a 600x1200
                    // bitmap (ratio 0.5, raised to 0.67) gets 1522.
                    displayWidth = (int) ((recyclerView.getMeasuredWidth() - AppUtils.dpToPx(20.0f)) / ratio);
                }
                image.getLayoutParams().height = displayWidth;

                // Assign the image
                image.setImageBitmap(bitmap);
                setImageTopMargin(AppUtils.dpToPx(5.0f));
            }
        }

        /**
         * Sets only the top margin of the image container: 0 while there is no image and 5dp once
         * a bitmap is shown.
         */
        public void setImageTopMargin(int margin){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageContainer.getLayoutParams();
            params.setMargins(0, margin, 0, 0);
            imageContainer.setLayoutParams(params);
        }
    }
}
