/*
 * Fetches the signed-in user's stories from the server and shows them in a RecyclerView, each with
 * its photo, counts, date and up to two recent comments; rows can be deleted by swiping or through
 * a confirm dialog. LoadStoriesTask posts the request; on "Session expired" it runs SessionTask
 * once to sign in again, which then reloads, and on success it replaces the list and marks every
 * position as needing an image. bindStory fills each row and queues ImageLoadTask, whose loadImage
 * stores bitmaps in a size-capped cache keyed by list position. imageStates, imageKeys and
 * bitmapCache are shared between the main and background threads and are changed only while
 * holding the bitmapCache lock. The reply screen returns a new comment that is appended locally,
 * and lifecycle callbacks set paused and finishing to gate refreshes and image loads.
 */
package talmelia.pro.library;

import android.app.Activity;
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import talmelia.pro.library.account.AccountInfo;
import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.ListDividerDecoration;
import talmelia.pro.library.commons.ListingInfo;
import talmelia.pro.library.commons.ViewHolderListener;

import imagecache.ImageCache;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the user's own stories together with their latest comments.
 */

public class MyStories extends FragmentActivity implements View.OnClickListener, DialogResultListener, ViewHolderListener {
    /**
     * Shown while the first load runs and hidden by LoadStoriesTask.onPostExecute whatever the
     * outcome.
     */
    ProgressBar progressBar;
    TextView emptyView;
    TextView footerView;
    private RecyclerView recyclerView;
    private StoryAdapter adapter;
    /**
     * Master list of stories; adapter positions index straight into it and the same indexes key
     * imageStates and bitmapCache, so any change to its length or order invalidates the image
     * maps.
     */
    ArrayList<ListingInfo> stories;
    Button postButton;
    LinearLayoutManager layoutManager;
    ItemTouchHelper itemTouchHelper;
    /**
     * Allows one sign-in retry; it is only ever incremented, so a second expired session during
     * this activity's life goes to returnToLogin.
     */
    int retryCount  = 0;
    /**
     * Set on back, stop and the finish paths and cleared in onRestart; loadImage checks it to drop
     * a bitmap that arrives while the screen is going away.
     */
    boolean finishing  = false;
    /**
     * Starts true so refreshVisibleItems keeps deferring until onResume has run.
     */
    boolean paused = true;
    /**
     * Adapter position captured when the delete button is pressed and consumed by onDialogResult
     * once the alert answers; -1 means no delete is waiting.
     */
    int pendingDeletePosition = -1;
    int maxImageWidth = 900;
    int maxImageHeight = 900;
    /**
     * Cache cap checked by removeEldestEntry: storing a 21st bitmap evicts one so the map stays at
     * 20.
     */
    private int maxCachedImages = 20;
    /**
     * Download state per list position, read by bindStory, ImageLoadTask and showImage to decide
     * whether to show a cached bitmap or start a load.
     */
    HashMap<Integer, ImageState> imageStates = new HashMap<>();
    /**
     * Marks keys currently held in bitmapCache; it is updated in step with every put, eviction and
     * removal on the cache.
     */
    private HashMap<String, String> imageKeys = new HashMap<>();

    // photo cache - limit number of images loaded to avoid eating memory
    LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>() {
        // Called by LinkedHashMap after each put; because the map is in insertion order, the entry
        // evicted is the earliest stored bitmap, not the least recently shown one.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            boolean mustRemove = (size() > maxCachedImages);
            if (mustRemove) {
                // Cache keys are list positions written as decimal strings, so the key is parsed
                // back into the position whose state must change.
                int position = AppUtils.parseIntInRange(eldest.getKey(), 0, 0, Integer.MAX_VALUE);
                // if a bitmap has already been downloaded, we'll need to download it again
                // because it's being taken out of the cache
                if (imageStates.containsKey(position) && (imageStates.get(position) == ImageState.DOWNLOAD_COMPLETE)) {
                    // Without this downgrade the row would stay marked complete, bindStory would
                    // call showImage, find no bitmap and return, and the photo would never load
                    // again.
                    imageStates.put(position, ImageState.IMG_NEEDED);
                }
                // Keeps imageKeys matching the cache contents after the eviction.
                imageKeys.remove(eldest.getKey());
            }
            return mustRemove;
        }
    };


    /**
     * Parsed form of a story's location string "id:host"; an id of 0 with an empty host means the
     * story has no photo.
     */
    private class PhotoRef {
        public int photoId = 0;
        public String host = "";
        public PhotoRef(int photoId, String host) {
            this.photoId = photoId;
            this.host = host;
        }
    }

    /**
     * A position moves from IMG_NEEDED to IMG_DOWNLOADING in ImageLoadTask, then to
     * DOWNLOAD_COMPLETE or IMG_FAILED in loadImage; eviction and a load during finishing put it
     * back to IMG_NEEDED, and only resetImageStates or a reload clears IMG_FAILED.
     */
    enum ImageState {
        IMG_NEEDED,
        IMG_DOWNLOADING,
        DOWNLOAD_COMPLETE,
        IMG_FAILED
    }

    /**
     * Uses a separate thread to load images from a story.
     */
    private class ImageLoadTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Holds the list position, not a photo number, so onPostExecute knows which row to redraw.
         */
        int photoId = 0;

        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The single parameter is the adapter position passed by bindStory.
            photoId = params[0];

            // get the story from the master list
            if ((photoId >= 0) && (photoId < stories.size())) {
                ListingInfo story = stories.get(photoId);

                PhotoRef ref = parsePhotoRef(story.location);

                boolean needed = false;
                // bindStory can queue several tasks for one position as rows rebind; this
                // check-and-set under the lock lets only the first one that sees IMG_NEEDED do the
                // download.
                synchronized (bitmapCache) {
                    if ((ref.photoId > 0) && (imageStates.containsKey(photoId) && imageStates.get(photoId) == ImageState.IMG_NEEDED)) {
                        imageStates.put(photoId, ImageState.IMG_DOWNLOADING);
                        needed = true;
                    }
                }
                if (needed) {
                    // The story's title field and the parsed host are combined into the image URL
                    // inside loadImage, which runs here on the background thread.
                    loadImage(photoId, story.title, ref.host);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // refresh the view
            if ((photoId >= 0) && (photoId < stories.size())) {
                // Runs on the main thread; a null holder means the row is off screen, and its next
                // bind will find the bitmap in the cache instead.
                if (imageStates.containsKey(photoId) && (imageStates.get(photoId) == ImageState.DOWNLOAD_COMPLETE)) {
                    StoryViewHolder holder = (StoryViewHolder)recyclerView.findViewHolderForAdapterPosition(photoId);
                    if (holder != null) {
                        holder.showImage(photoId);
                    }
                }
            }
        }
    }


    /**
     * Gives rows a swipe-to-delete gesture that reports to the adapter through ItemActionListener
     * and paints a coloured strip with a delete icon under the moving row.
     */
    private class SwipeCallback extends ItemTouchHelper.Callback {
        private final ItemActionListener actionListener;

        public SwipeCallback(ItemActionListener actionListener) {
            this.actionListener = actionListener;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // no dragging, swiping towards the start only
            return makeMovementFlags(0, ItemTouchHelper.START);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // notify the adapter of the move
            actionListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        /**
         * Forwards straight to StoryAdapter.onItemDismiss, so a swipe deletes at once without the
         * confirm dialog used by the delete button.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // notify the adapter of the dismissal
            actionListener.onItemDismiss(viewHolder.getAdapterPosition());
        }

        /**
         * Any non-idle state (swiping or dragging) tells the holder to highlight itself; clearView
         * later removes the highlight.
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // notify the viewHolder of selection
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof ItemStateListener) {
                    ((ItemStateListener)viewHolder).onItemSelected(viewHolder);
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder current) {
            // The base call resets the row's swipe translation before the holder restores its
            // transparent background.
            super.clearView(recyclerView, current);

            // notify viewHolder of deselection
            if (current instanceof ItemStateListener) {
                ((ItemStateListener)current).onItemClear(current);
            }
        }

        /**
         * Draws the delete background during a swipe and fades the row during a drag before the
         * base class applies the row translation.
         */
        @Override
        public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // draw delete background when swiping to the left
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                Paint p = new Paint();
                View itemView = viewHolder.itemView;
                float deleteIconSize = AppUtils.dpToPx(24);

                if (dX < 0.0) {
                    p.setColor(AppUtils.accentColor(getApplicationContext()));
                    // dX is negative while swiping left, so this rectangle covers exactly the
                    // strip the row has uncovered at its right edge.
                    RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    canvas.drawRect(background, p);

                    Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), DrawableIds.deleteIcon);
                    float iconMid = (itemView.getTop() + itemView.getBottom()) * 0.5f;
                    float iconMax = itemView.getRight() - 1.5f*deleteIconSize;
                    float iconRight = itemView.getRight() - 0.5f*deleteIconSize;
                    // The icon centre follows half the swipe distance and is clamped to lie
                    // between 1.5 and 0.5 icon widths from the right edge; with a right edge of
                    // 1000, an icon of 60 and dX of -100 it sits at 950, while dX of -40 clamps to
                    // 970 and dX of -200 clamps to 910.
                    float delta = itemView.getRight() + 0.5f * dX;
                    if (delta > iconRight) delta = iconRight;
                    if (delta < iconMax) delta = iconMax;
                    RectF icon = new RectF(delta - 0.5f*deleteIconSize, iconMid - 0.5f*deleteIconSize, delta + 0.5f*deleteIconSize, iconMid + 0.5f*deleteIconSize);
                    canvas.drawBitmap(bitmap, null, icon, p);
                }
            }
            else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // Opacity falls linearly with vertical offset and reaches 0.5 at a full row
                // height; a 200-pixel row dragged by 100 pixels gets alpha 0.75.
                float alpha = 1.0f - Math.abs(dY) * 0.5f / viewHolder.itemView.getHeight();
                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationY(dY);
            }
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Implemented by StoryAdapter and called by SwipeCallback with adapter positions.
     */
    public interface ItemActionListener {
        void onItemDismiss(int position);
        boolean onItemMove(int fromPosition, int toPosition);
    }

    /**
     * Implemented by StoryViewHolder so the swipe callback can highlight and restore the row being
     * moved.
     */
    public interface ItemStateListener {
        void onItemSelected(RecyclerView.ViewHolder current);
        void onItemClear(RecyclerView.ViewHolder current);
    }

    /**
     * Sends the delete request in the background with the story's title as its id and removes the
     * story locally without waiting for the reply; callers must call notifyItemRemoved afterwards,
     * after the list has shrunk.
     */
    private void deleteStory(int position) {
        if ((position >= 0) && (position < stories.size())) {
            // get the story from the master list
            ListingInfo listing = stories.get(position);

            // remove item from server
            new DeleteStoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listing.title);

            // remove item locally
            stories.remove(position);
            // Every story after the removed one shifts down one position, so bitmaps keyed by old
            // positions would land on the wrong rows; deleting position 2 of 5 would leave old key
            // "3" pointing at what is now story 3's neighbour.
            resetImageStates();
            if (stories.size() == 0) {
                showEmptyMessage();
            }
            else {
                showList();
            }
        }
    }

    /**
     * Empties all three image maps under the lock and marks every current position IMG_NEEDED, so
     * each row reloads its photo when next bound.
     */
    private void resetImageStates() {
        synchronized (bitmapCache) {
            imageStates.clear();
            imageKeys.clear();
            bitmapCache.clear();
            for (int i = 0; i < stories.size(); i++) {
                imageStates.put(i, ImageState.IMG_NEEDED);
            }
        }
    }

    /**
     * Posts the user id, session id and story id to the delete endpoint; onPostExecute leaves the
     * response unused.
     */
    private class DeleteStoryTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        protected String doInBackground(String... args) {
            String storyId = args[0];

            String url = "https://" + AppUtils.serverHost + "/st/ds.x";
            HashMap<String, String> params = new HashMap<>();
            params.put("u", AppUtils.account.userId);
            params.put("s", AppUtils.account.sessionId);
            params.put("i", storyId);
            String result = HttpHelper.sendRequest("POST", url, params, false);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }


    /**
     * Allows us to reload the list just after the view is displayed.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        /**
         * Sleeps about 50 ms off the main thread and then calls refreshVisibleItems on it; since
         * that method queues this task again while paused, the pair polls until the activity
         * resumes.
         */
        protected Void doInBackground(Void... args) {
            try {
                Thread.sleep(50);
            }
            catch (Exception e) {
                // ignore
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            refreshVisibleItems();
        }
    }


    /**
     * Resets the session, signs in with the stored username and password, and then always starts
     * LoadStoriesTask again; retryCount in LoadStoriesTask keeps this to a single attempt.
     */
    private class SessionTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        protected String doInBackground(Void... args) {
            AppUtils.resetSession(MyStories.this, true);

            AccountInfo info = AppUtils.account;

            // authenticate
            AppUtils.performLogin(MyStories.this, info.username, info.password);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // try again
            new LoadStoriesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Posts the user and session ids and asks for at most two comments per story; the response is
     * either a session-expired message or a payload starting with "stories:".
     */
    private class LoadStoriesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        protected String doInBackground(Void... args) {
            String url = "https://" + AppUtils.serverHost + "/st/rs.x";
            HashMap<String, String> params = new HashMap<>();
            params.put("u", AppUtils.account.userId);
            params.put("s", AppUtils.account.sessionId);
            params.put("max_comments", "2");
            String result = HttpHelper.sendRequest("POST", url, params, false);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // Expiry is detected by searching the raw response text for the server's message.
            if (result.contains("Session expired")) {
                // session expired - sign in and retry
                if (retryCount == 0) {
                    retryCount++;
                    new SessionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    // already retried - give up
                    returnToLogin();
                }
            }
            else {
                // clear list
                stories.clear();
                // Old rows and bitmaps are dropped before parsing so nothing from an earlier load
                // survives a list whose positions may now mean other stories.
                synchronized (bitmapCache) {
                    imageStates.clear();
                    imageKeys.clear();
                    bitmapCache.clear();
                }

                // save the story info
                String startWord = "stories:";
                if (result.contains(startWord))
                {
                    // Only a leading "stories:" is stripped; the remainder goes to
                    // AppUtils.parseStoryList.
                    result = result.replaceFirst("^" + startWord, "");

                    // The field is replaced with a new list object; the adapter reads the field on
                    // every call, so it sees the new list.
                    stories = AppUtils.parseStoryList(result);
                    synchronized (bitmapCache) {
                        for (int i = 0; i < stories.size(); i++) {
                            // Each position starts as needing its image so the first bind of each
                            // row starts a load.
                            imageStates.put(i, ImageState.IMG_NEEDED);
                        }
                    }
                    if (stories.size() == 0) {
                        showEmptyMessage();
                    }
                    else {
                        showList();
                    }
                }
                else {
                    // A response without the prefix is treated like an empty list.
                    showEmptyMessage();
                }
            }
        }
    }


    /**
     * Adapter over the outer stories list; rows are filled by bindStory and swipe events arrive
     * through ItemActionListener.
     */
    public class StoryAdapter extends RecyclerView.Adapter<StoryViewHolder> implements ItemActionListener {

        public StoryAdapter(ViewHolderListener listener) {
        }

        @Override
        public void onBindViewHolder(StoryViewHolder holder, int position) {
            bindStory(position, holder);
        }

        @Override
        public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(LayoutIds.myStoryItem, parent, false);
            StoryViewHolder holder = new StoryViewHolder(view);
            // The holder is stored as the view's tag so refreshVisibleItems can get it back from a
            // child view.
            view.setTag(holder);
            return holder;
        }

        @Override
        public int getItemCount() {
            return stories.size();
        }

        @Override
        public void onItemDismiss(int position) {
            // The story must be removed before notifyItemRemoved so getItemCount already reflects
            // the smaller list when RecyclerView checks it.
            deleteStory(position);
            notifyItemRemoved(position);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

    }


    /**
     * Row views for one story; position is set by bindStory and used by the reply and comments
     * buttons, while the delete button reads getAdapterPosition at click time.
     */
    public class StoryViewHolder extends RecyclerView.ViewHolder implements ItemStateListener {
        public int position = -1;
        public ImageView photoView;
        public TextView titleView;
        public RelativeLayout container;
        TextView likesView;
        TextView viewsView;
        TextView dateView;
        public Button deleteButton;
        Button replyButton;
        RelativeLayout commentsLayout;
        TextView commentCountView;
        TextView commentsText;
        Button commentsButton;
        RelativeLayout footerLayout;

        public StoryViewHolder(View view) {
            super(view);
            photoView = (ImageView) view.findViewById(ViewIds.storyPhoto);
            titleView = (TextView) view.findViewById(ViewIds.storyText);
            container = (RelativeLayout) view.findViewById(ViewIds.storyContainer);
            likesView = (TextView) view.findViewById(ViewIds.likesText);
            viewsView = (TextView) view.findViewById(ViewIds.viewsText);
            dateView = (TextView) view.findViewById(ViewIds.dateText);

            // set up the delete button
            deleteButton = (Button) view.findViewById(ViewIds.deleteButton);
            deleteButton.setTypeface(AppUtils.fontAwesomeSolid);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyStories stories = getOuterStories();
                    // The position is saved before the dialog opens because the answer comes back
                    // later through onDialogResult.
                    stories.pendingDeletePosition = getAdapterPosition();
                    // Id 2 produces the tag "alert:2", which onDialogResult maps to the delete
                    // action.
                    stories.showAlert(2, "", "Would you like to delete this story?", true, true);
                }
            });

            // set up the reply button
            replyButton = (Button) view.findViewById(ViewIds.replyButton);
            replyButton.setTypeface(AppUtils.regularTypeface);
            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // launch reply screen
                    MyStories stories = getOuterStories();
                    stories.openReply(position);
                }
            });

            commentsLayout = view.findViewById(ViewIds.commentsLayout);
            commentCountView = view.findViewById(ViewIds.commentCountText);
            commentsText = view.findViewById(ViewIds.commentsText);
            commentsButton = view.findViewById(ViewIds.moreCommentsButton);
            commentsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        MyStories stories = getOuterStories();
                        stories.openComments(position);
                }
            });

            footerLayout = (RelativeLayout) view.findViewById(ViewIds.footerLayout);
        }

        /**
         * Sizes the photo to the list width divided by the aspect ratio, with the ratio raised to
         * at least 0.67 so tall photos stay near 1.5 widths high.
         */
        public void showImage(int position) {
            if (imageStates.containsKey(position) && (imageStates.get(position) == ImageState.DOWNLOAD_COMPLETE)) {
                int height = (int) 0;
                String key = "" + position;
                Bitmap bitmap;
                synchronized (bitmapCache) {
                    bitmap = bitmapCache.get(key);
                }
                // The bitmap can be evicted between the state check and this lookup; the row is
                // then left unchanged.
                if (bitmap == null) return;
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                if ((w > 0) && (h > 0)) {
                    // A 1200x600 bitmap in a 1080-wide list gives ratio 2 and height 540; a
                    // 600x1200 bitmap has ratio 0.5, raised to 0.67, giving about 1611.
                    float ar = (w * 1.0f) / (h * 1.0f);
                    if (ar < 0.67f) ar = 0.67f;
                    height = (int) (recyclerView.getMeasuredWidth() / ar);
                }
                photoView.getLayoutParams().height = height;
                photoView.setImageBitmap(bitmap);
                // A 5 dp gap separates the title from the photo; rows without a photo use a margin
                // of 0.
                setTitleMargin(AppUtils.dpToPx(5));
            }
        }

        public void setTitleMargin(int margin) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)titleView.getLayoutParams();
            params.setMargins(0, margin, 0, 0);
            titleView.setLayoutParams(params);
        }

        @Override
        public void onItemSelected(RecyclerView.ViewHolder current) {
            // Light grey highlight while the row is being swiped; onItemClear sets a fully
            // transparent colour back.
            container.setBackgroundColor(Color.parseColor("#eeeeee"));
        }

        @Override
        public void onItemClear(RecyclerView.ViewHolder current) {
            container.setBackgroundColor(Color.parseColor("#00ffffff"));
        }

        /**
         * Lets the anonymous click listeners reach the activity; inside them the local named
         * stories is the activity, not the story list.
         */
        final MyStories getOuterStories() {
            return MyStories.this;
        }

    }


    /**
     * Turns seconds since the epoch into a locale medium date and short time, drops ", <current
     * year>" from the date and joins the parts as "date, time"; any exception yields an empty
     * string.
     */
    private String formatDate(long unixDate) {
        String shortDate = "";

        try {
            Calendar calTarget = Calendar.getInstance();
            // Seconds are multiplied by 1000L so the millisecond value is computed in long
            // arithmetic.
            calTarget.setTimeInMillis(unixDate * 1000L);
            Locale locale = getResources().getConfiguration().locale;
            DateFormat fmtDate = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            DateFormat fmtTime = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            String strDate = fmtDate.format(calTarget.getTime());
            String strTime = fmtTime.format(calTarget.getTime());

            // get current year
            Calendar calNow = Calendar.getInstance();
            int curYear = calNow.get(Calendar.YEAR);
            // The year is only removed in locales whose medium date shows it after ", "; other
            // formats keep the year.
            strDate = strDate.replaceAll(", " + curYear, "");
            if (strDate.length() > 0) {
                strDate += ",";
            }

            // combine date and time
            shortDate = strDate + " " + strTime;
        }
        catch (Exception e) {
            // use blank string instead
        }

        return shortDate;
    }


    /**
     * Finishes with RESULT_OK (-1) and a "needRelogin" extra; the extra is added after setResult
     * on the same Intent object, which is what the caller receives when finish runs.
     */
    private void returnToLogin() {
        // remove the current app from the back stack so we can go to another activity
        Intent intent = new Intent(MyStories.this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setResult(-1, intent);

        // final return
        intent.putExtra("needRelogin", "1");
        finishing = true;
        finish();
    }


    /**
     * The empty message is also clickable; onClick turns a tap on it into a return with the
     * story-entry redirect.
     */
    private void showEmptyMessage() {
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(AppUtils.fromHtml("No active stories. <b>Post</b> a new story."));
    }

    /**
     * Finds the row's on-screen view by its offset from the first visible item for the
     * shared-element transition, then starts the reply screen with request 9041, whose result
     * onActivityResult handles.
     */
    public void openReply(int talkIndex) {
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int relIndex = talkIndex-firstVisiblePosition;
        if ((talkIndex < stories.size()) && (relIndex >= 0)) {
            View clickedView = recyclerView.getChildAt(relIndex);
            ListingInfo story = stories.get(talkIndex);
            String posterEmail = story.email;
            // Addresses longer than 20 characters keep their first 19 plus "...", so a
            // 25-character address becomes 22 characters.
            String posterName = ((posterEmail.length() > 20)) ? posterEmail.substring(0, 19) + "..." : posterEmail;
            String storyText = story.imageUrl;

            Intent replyIntent = new Intent(MyStories.this, ReplyToStoryEntry.class);
            replyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            replyIntent.putExtra("poster_first_name", posterName);
            replyIntent.putExtra("story_text", storyText);
            replyIntent.putExtra("story_id", story.title);

            // reply screen transition
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, clickedView, "storyReplyTransition");
            startActivityForResult(replyIntent, 9041, options.toBundle());
        }
    }

    /**
     * Works like openReply but starts the full comments screen with request 9042 and passes the
     * story's counts and photo field as extras.
     */
    public void openComments(int talkIndex) {
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int relIndex = talkIndex-firstVisiblePosition;
        if ((talkIndex < stories.size()) && (relIndex >= 0)) {
            View clickedView = recyclerView.getChildAt(relIndex);

            ListingInfo story = stories.get(talkIndex);
            String posterEmail = story.email;
            String posterName = ((posterEmail.length() > 20)) ? posterEmail.substring(0, 19) + "..." : posterEmail;
            String storyText = story.imageUrl;

            Intent intent = new Intent(MyStories.this, AllStoryComments.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("poster_first_name", posterName);
            intent.putExtra("story_text", storyText);
            intent.putExtra("story_id", story.title);
            intent.putExtra("user_id", story.count);
            intent.putExtra("photo_id", story.location);
            intent.putExtra("n_likes", story.widthPx);
            intent.putExtra("n_views", story.heightPx);
            intent.putExtra("n_followers", story.rank);

            // comments screen transition
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, clickedView, "storyReplyTransition");
            startActivityForResult(intent, 9042, options.toBundle());
        }
    }

    /**
     * Accepts only a string with exactly two colon-separated parts, an id parsed by
     * AppUtils.parseIntInRange with bounds 0 and 100, and a non-empty host; "7:hostA" gives
     * PhotoRef(7, "hostA") while "7:hostA:80" or a result of 0 gives the empty reference.
     */
    private PhotoRef parsePhotoRef(String url) {
        PhotoRef emptyRef = new PhotoRef(0, "");

        String extractedURL = url;

        String[] parts = extractedURL.split(":");
        if (parts.length != 2) {
            return emptyRef;
        }

        int photoId = AppUtils.parseIntInRange(parts[0], 0, 0, 100);
        String photoHost = parts[1];
        if ((photoId <= 0) || ("".equals(photoHost))) {
            return emptyRef;
        }

        return new PhotoRef(photoId, photoHost);
    }

    /**
     * Runs on an ImageLoadTask thread; it builds the image URL, loads through ImageCache, and
     * records the outcome in imageStates and the cache under the lock.
     */
    public void loadImage(int position, String photoId, String photoHost) {
        String strImageUrl = "http://" + photoHost + "/si/" + photoId + "/f/1";
        Bitmap bitmap = ImageCache.loadCachedBitmap(strImageUrl, this, maxImageWidth, maxImageHeight, false);
        // A bitmap that arrives while the activity is finishing is not kept, and the position goes
        // back to IMG_NEEDED so onRestart's rebind loads it again.
        if (finishing) {
            synchronized (bitmapCache) {
                imageStates.put(position, ImageState.IMG_NEEDED);
            }
            return;
        }

        // put it in the cache
        boolean mustReplace = false;
        String key = "" + position;
        // Bitmaps smaller than 10x10 pixels are treated like a failed load.
        if (bitmap != null && bitmap.getWidth() >= 10 && bitmap.getHeight() >= 10) {
            synchronized (bitmapCache) {
                bitmapCache.put(key, bitmap);
                imageKeys.put(key, "exists");
                // If the entry just stored is no longer the one in the map, the new bitmap is
                // recycled after leaving the lock to free its memory.
                if (bitmapCache.get(key) != bitmap) {
                    mustReplace = true;
                }
                imageStates.put(position, ImageState.DOWNLOAD_COMPLETE);
            }
            if (mustReplace && (bitmap != null)) {
                bitmap.recycle();
            }
        }
        else {
            synchronized (bitmapCache) {
                imageStates.put(position, ImageState.IMG_FAILED);
                // A failed position loses any older bitmap so showImage cannot display a stale
                // image for it.
                imageKeys.remove(key);
                bitmapCache.remove(key);
            }
        }
    }

    /**
     * Binds current story to the view holder.
     * @param position - list index for bitmap cache lookup/storage
     * @param holder - current view holder
     */
    private void bindStory(int position, StoryViewHolder holder) {
        // Fills one row from stories[position] and starts or shows its photo; it is called by the
        // adapter and by refreshVisibleItems.
        holder.position = position;
        ListingInfo story = stories.get(position);

        // The heightPx field is shown as views and widthPx as likes, with the singular form only
        // for exactly 1.
        String views = (story.heightPx == 1) ? "1 view" : story.heightPx  + " views";
        holder.viewsView.setText(views);

        String likes = (story.widthPx == 1) ? "1 like" : story.widthPx  + " likes";
        holder.likesView.setText(likes);

        String shortDate = formatDate(story.timestamp);
        holder.dateView.setText(shortDate);

        PhotoRef photoRef = parsePhotoRef(story.location);
        if (photoRef.photoId > 0) {
            if (imageStates.containsKey(position) && (imageStates.get(position) == ImageState.DOWNLOAD_COMPLETE)) {
                holder.showImage(position);
            }
            else {
                // initiate background download
                holder.setTitleMargin(0);
                // Every bind without a completed image queues a task, but ImageLoadTask only
                // downloads when the state is IMG_NEEDED, so repeated binds start no extra
                // downloads.
                new ImageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
            }
        }
        else {
            // Recycled holders may still show another story's photo, so rows without one clear the
            // image and collapse it to height 0.
            holder.photoView.setImageBitmap(null);
            holder.photoView.getLayoutParams().height = (int) 0;
            holder.setTitleMargin(0);
        }
        holder.titleView.setText(story.imageUrl);

        // The retries field holds the total comment count; 1 gives "1 comment" and 3 gives "3
        // comments".
        holder.commentCountView.setText("" + story.retries + " comment" + ((story.retries != 1)?"s":""));
        if (story.imageUrls.size() > 0) {
            holder.commentsLayout.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.commentsLayout.setVisibility(View.VISIBLE);

            // show the comments
            String reply = "";
            for (int i = 0; i < story.imageUrls.size(); i++) {
                String commentSpec = story.imageUrls.get(i);
                // Each comment is "id:email:timestamp:name:text" with name and text encoded by
                // AppUtils.encodeField; entries with fewer than five fields are skipped.
                String[] fields = commentSpec.split(":");
                if (fields.length >= 5) {
                    int replyId = AppUtils.parseIntInRange(fields[0], 0, 0, Integer.MAX_VALUE);
                    String userEmail = fields[1];
                    long timestamp = AppUtils.parseLongInRange(fields[2], 0, 0, Long.MAX_VALUE);
                    String userName = AppUtils.decodeField(fields[3]);
                    String commentText = AppUtils.decodeField(fields[4]).trim();

                    // if we already started a comment, add extra spacing
                    if (i > 0) {
                        reply += "<br><br>";
                    }

                    // append a line to the text
                    reply += "<strong>" + TextUtils.htmlEncode(userName) + ": </strong>" + TextUtils.htmlEncode(commentText).replace("\n", "<br>");
                }
            }
            holder.commentsText.setText(AppUtils.fromHtml(reply));
            // The more-comments button appears when the total exceeds the comments held locally; a
            // count of 5 with 2 loaded shows it.
            holder.commentsButton.setVisibility((story.retries > story.imageUrls.size()) ? Button.VISIBLE : Button.GONE);
        }
        else {
            // Hidden rows get height 0, and because holders are recycled, the branch above must
            // set height and visibility back.
            holder.commentsLayout.setVisibility(View.INVISIBLE);
            holder.commentsLayout.getLayoutParams().height = 0;
        }

        // show footer if on the last item
        holder.footerLayout.setVisibility((position == stories.size()-1) ? Button.VISIBLE : Button.GONE);
    }

    /**
     * Rebinds the rows on screen directly instead of notifying the adapter, pairing child index i
     * with position first+i and getting each holder from the view tag.
     */
    private void refreshVisibleItems() {
        if (paused) {
            // delay visible refresh if paused (until we resume)
            new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

            // findFirstVisibleItemPosition and findLastVisibleItemPosition return -1 when nothing
            // is laid out, and then no row is touched.
            if ((firstVisiblePosition >= 0) && (lastVisiblePosition >= 0)) {
                // then refresh the bounds
                for (int i = 0; i <= lastVisiblePosition-firstVisiblePosition; i++) {
                    int position = firstVisiblePosition + i;
                    if (position < stories.size()) {
                        View childView = recyclerView.getChildAt(i);
                        StoryViewHolder holder = (StoryViewHolder)childView.getTag();

                        // display the visible item
                        bindStory(position, holder);
                    }
                }
            }
        }
    }

    @Override
    public void onViewHolderBound(RecyclerView.ViewHolder viewHolder) {
        // Forwards the bound holder to the touch helper's manual drag start.
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Dialog tags look like "alert:<id>"; a missing or non-numeric id is ignored, and only id 2
     * (delete) is acted on.
     */
    @Override
    public void onDialogResult(String tag, boolean dismissed, CharSequence value) {
        // only handle the alert dialogs
        if (!tag.startsWith("alert:")) return;

        // get the alert id
        int clientId = -1;
        try {
            String[] parts = tag.split(":");
            clientId = Integer.parseInt(parts[1]);
        }
        catch (Exception e) {
            return;
        }

        switch (clientId) {
            case 2:
                // delete only when the alert was confirmed
                if (!dismissed && (pendingDeletePosition >= 0) && (pendingDeletePosition < stories.size())) {
                    deleteStory(pendingDeletePosition);
                    adapter.notifyItemRemoved(pendingDeletePosition);
                }
                break;
            default:
                // Unknown ids return here and leave pendingDeletePosition untouched.
                return;
        }

        // clear the position
        pendingDeletePosition = -1;
    }

    /**
     * Handles the reply screen's result by adding the new comment to the matching story without
     * another server fetch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // if we receive a return from the reply screen
        if ((requestCode == 9041) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // retrieve the comment fields
                int commentId = (extras.containsKey("comment_id")) ? extras.getInt("comment_id", 0) : 0;
                String storyId = (extras.containsKey("story_id")) ? extras.getString("story_id", "") : "";
                String responseText = (extras.containsKey("response_text")) ? extras.getString("response_text", "") : "";

                // if everything was successfully returned
                if ((commentId > 0) && (!"".equals(storyId)) && (!"".equals(responseText))) {
                    // locate the data in the current story list
                    for (int i = 0; i < stories.size(); i++) {
                        ListingInfo story = stories.get(i);
                        if (storyId.equals(story.title)) {
                            // add the comment and increment the comment count
                            long timestamp = AppUtils.currentTimestamp();
                            String userEmail = AppUtils.account.userId;
                            String fullName = AppUtils.account.getFirstName();
                            // Builds the same colon-separated spec as the server comments,
                            // encoding name and text so bindStory's decodeField reads them back.
                            String commentString = commentId + ":" + userEmail + ":" + timestamp  + ":" + AppUtils.encodeField(fullName) + ":" + AppUtils.encodeField(responseText);
                            story.imageUrls.add(commentString);
                            // Count and list both grow by one, so the more-comments button keeps
                            // the same visibility as before.
                            story.retries++;
                        }
                    }

                    // update the list display
                    refreshVisibleItems();
                }
            }
        }
    }

    private void openMainScreen() {
        Intent intent = new Intent(MyStories.this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * The tag "alert:" plus the id routes the answer to onDialogResult; commitAllowingStateLoss
     * lets the dialog be added after state is saved, and if adding throws, no dialog is shown.
     */
    private void showAlert(int clientId, String title, String message, boolean addOK, boolean addCancel) {

        DialogFragment alertDialog = AlertDialogFragment.newAlertWithFlags(title, message, addOK, addCancel);
        try {
            getSupportFragmentManager().beginTransaction().add(alertDialog, "alert:" + clientId).commitAllowingStateLoss();
        }
        catch (Exception e) {
        }
    }

    private void showList() {
        emptyView.setVisibility(View.GONE);
        // notifyDataSetChanged rebinds every row, which also restarts image loads for positions
        // marked as needed.
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the home button and the "post a new story" message.
     * @param v
     */
    public void onClick(View v) {
        // The home button opens the main screen; tapping the empty message finishes with RESULT_OK
        // and a "redirectToStoryEntry" extra.
        if (v.getId() == ViewIds.homeButton) {
            openMainScreen();
        }
        else if (v.getId() == ViewIds.emptyText) {
            // remove the current app from the back stack so we can go to another activity
            Intent intent = new Intent(MyStories.this, MainScreen_Integrated.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // final return
            setResult(-1, intent);
            intent.putExtra("redirectToStoryEntry", "1");
            finishing = true;
            finish();
        }
    }

    /**
     * Handles system configuration changes.
     * @param newConfig
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the story list and starts loading the stories.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the list with its adapter, divider and swipe helper, shows only the spinner, then
        // starts the first load; the adapter must be attached before the helper and the load.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.myStories);

        stories = new ArrayList<ListingInfo>();
        postButton = (Button) findViewById(ViewIds.homeButton);
        postButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        recyclerView = (RecyclerView) findViewById(ViewIds.storyList);

        recyclerView = (RecyclerView) findViewById(ViewIds.storyList);
        adapter = new StoryAdapter(this);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(this));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // enable swipe handling
        SwipeCallback swipeHandler = new SwipeCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        footerView = (TextView) findViewById(ViewIds.footerText);

        emptyView = (TextView) findViewById(ViewIds.emptyText);
        emptyView.setOnClickListener(this);

        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // begin async processing
        new LoadStoriesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles app destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Allows us to handle a press on the system back button.
     * @param keyCode
     * @param event
     * @return true if handled
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Marks the activity as finishing so loads still running drop their bitmaps.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishing = true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Handles pausing of the app.
     */
    @Override
    public void onPause()
    {
        // While paused, refreshVisibleItems defers its work through RefreshTask.
        paused = true;

        super.onPause();
    }


    /**
     * Called by the system after onCreate or after onPause.
     */
    @Override
    public void onResume()
    {
        super.onResume();  // Always call the superclass method first
        paused = false;
    }


    /**
     * Handles stopping of the app.
     */
    @Override
    protected void onStop()
    {
        // Image loads completing after the activity stops are discarded and their positions marked
        // as needed again.
        finishing = true;
        super.onStop();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        finishing = false;
        // Clearing finishing before rebinding lets positions sent back to IMG_NEEDED during the
        // stop load again.
        refreshVisibleItems();
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

}
