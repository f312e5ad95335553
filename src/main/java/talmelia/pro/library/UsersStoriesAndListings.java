/*
 * Shows one user's profile as a single scrolling list: a header row with name, location, follower
 * and following counts and profile photo, then a STORIES section, then a LISTINGS section.
 * onCreate reads the user id and name from the intent and starts background tasks that fetch the
 * stories and counts, the listings and location, and, when due, the follow list. The tasks'
 * onPostExecute methods append to the shared lists on the main thread and rebind the visible rows.
 * Binding a row starts its image download on demand; finished downloads fill a bitmap cache capped
 * at 50 entries and mark rows in pendingRefresh, which are rebound once on screen. Follow and like
 * actions change local state first, then send an encrypted request, and on an expired session log
 * in again and resend the request once.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.HttpFetcher;
import talmelia.pro.library.commons.ListDividerDecoration;
import talmelia.pro.library.commons.ListingInfo;
import talmelia.pro.library.commons.SettingsManager;
import talmelia.pro.library.account.AccountInfo;
import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.listing.Listing;
import imagecache.ImageCache;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Also acts as the click listener for the close button and as a DialogResultListener. All list
 * state lives in this activity's fields and is shared by the adapter, the view holders and the
 * AsyncTask subclasses.
 */
public class UsersStoriesAndListings extends FragmentActivity implements View.OnClickListener, DialogResultListener
{
    /**
     * Set by the close button, the back key and onStop, and cleared again in onRestart. Task
     * callbacks and the image loaders check it so that no UI work or caching is done once the
     * screen is being left.
     */
    boolean closing = false;
    /**
     * openContact runs only when paused is false and resumed is true; otherwise it hands off to
     * ResumeWaitTask, which polls these two flags.
     */
    boolean paused = true;
    /**
     * Bounds handed to ImageCache.loadCachedBitmap for story and listing images, so a decoded
     * bitmap is limited to about 900 by 900 pixels.
     */
    int imageMaxWidth = 900;
    int imageMaxHeight = 900;
    /**
     * Adapter row i + 1 shows stories[i]. Story fields are used as follows: title is the story id
     * and cache key, imageUrl is the story text, location is the packed "count:host" photo info,
     * count is views, widthPx is likes, retries is the comment count, imageUrls holds the packed
     * comments and email is the poster name.
     */
    ArrayList<ListingInfo> stories = new ArrayList<>();
    /**
     * Listing i is shown at adapter position storyRowCount() + 1 + i, so its position depends on
     * how many story rows come before it.
     */
    ArrayList<Listing> listings = new ArrayList<>();
    /**
     * Until ProfileLoadTask finishes, story rows show "- views" and "- likes" in place of numbers.
     */
    boolean statsLoaded = false;
    /**
     * Nothing in this class resets it, so each activity instance tries at most one re-login after
     * a "Session expired" response.
     */
    int sessionRetries = 0;
    /**
     * At most one of these two ids is non-empty at a time; whichever task hits the expired session
     * sets its own id and clears the other, and SessionRetryTask resends that request.
     */
    String pendingLikeStoryId = "";
    String pendingFollowUserId = "";

    /**
     * Stays 0 when the intent has no "user_id", and any value below 1 makes onCreate finish the
     * activity.
     */
    int userId = 0;
    String userName = "";
    private RecyclerView recyclerView;
    private StoryAdapter adapter;
    private boolean resumed = false;
    LinearLayoutManager layoutManager;
    /**
     * Maximum number of bitmaps kept in imageCache, story and listing images together.
     */
    private int cacheLimit = 50;
    /**
     * Filled from the "location:" line of the listings response on the ListingsLoadTask background
     * thread, and shown in the header row.
     */
    String location = "";
    /**
     * These two flags choose between the "loading ..." message and the empty-section message in a
     * section's placeholder row.
     */
    boolean loadingStories = true;
    boolean loadingListings = true;
    /**
     * photoRequested makes bindHeaderRow start ProfilePhotoLoadTask only once. photoLoaded becomes
     * true even when no bitmap came back, in which case the placeholder icon stays visible.
     */
    boolean photoRequested = false;
    boolean photoLoaded = false;
    Bitmap profileBitmap = null;
    /**
     * -1 means not loaded yet and is shown as "-"; the header colours any value below 1 grey.
     */
    int followerCount = -1;
    int followingCount = -1;
    /**
     * Keys are adapter positions whose data changed while their row may be off screen.
     * rebindPending removes an entry once that row has been rebound, and it runs after each image
     * load and on every scroll.
     */
    HashMap<Integer, Integer> pendingRefresh = new HashMap<>();
    /**
     * Image state of each listing, keyed by postingId. Stories keep their state in their own
     * ListingInfo.imageState.
     */
    HashMap<String, ListingInfo.ImageState> imageStates = new HashMap<>();

    Button closeButton;

    /**
     * Bitmap cache shared by the UI thread and the image-loading threads, so every access is
     * wrapped in synchronized (imageCache). Story ids and posting ids share one key space. The map
     * keeps insertion order, so eviction drops the earliest inserted entry, not the least recently
     * shown one.
     */
    LinkedHashMap<String, Bitmap> imageCache = new LinkedHashMap<String, Bitmap>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String,Bitmap> eldest) {
            // Called after each put; with cacheLimit 50, inserting the 51st bitmap evicts the
            // oldest one.
            boolean removeEldest = size() > cacheLimit;
            if (removeEldest == true)
            {
                //evicted image has to be downloaded again when shown
                int removePosition = 0;
                while (removePosition < stories.size() && !stories.get(removePosition).title.equals(eldest.getKey())) removePosition++;
                // Putting a complete story back to IMG_NEEDED makes the next bindStoryRow start
                // the download again instead of showing an empty image.
                if (removePosition < stories.size())
                {
                    ListingInfo li = stories.get(removePosition);
                    if (li.imageState == ListingInfo.ImageState.DOWNLOAD_COMPLETE)
                        li.imageState = ListingInfo.ImageState.IMG_NEEDED;
                }
                // Same reset for a listing image, whose state is kept in imageStates.
                if (imageStates.get(eldest.getKey()) == ListingInfo.ImageState.DOWNLOAD_COMPLETE)
                    imageStates.put(eldest.getKey(), ListingInfo.ImageState.IMG_NEEDED);
            }
            return removeEldest;
        }
    };

    /**
     * An empty list still takes one row, so the section header and its loading or "no active
     * listings" message have a place. For example, 0 listings give 1 row and 3 listings give 3
     * rows.
     */
    private int listingRowCount()
    {
        if (listings.size() == 0)
            return 1;
        else
            return listings.size();
    }

    /**
     * Same rule for stories: at least one row, so the STORIES header and its status message always
     * appear.
     */
    private int storyRowCount()
    {
        if (stories.size() == 0)
            return 1;
        else
            return  stories.size();
    }

    /**
     * Copies every posting id into AppUtils.listingIds so the listing screen can page through
     * them, and passes the tapped index as "iListing" and its title as plain text in
     * "searchQuery". If position is outside the list, pListing stays 0 and the query stays empty.
     */
    private void openListing(int position)
    {
        int n = listings.size();
        //put all listings into a list for swipe browsing
        ArrayList<String> flist = new ArrayList<>();
        int pListing = 0;
        String packedSearchQuery = "";
        for (int i=0; i<n; i++)
        {
            flist.add(listings.get(i).postingId);
            if (i == position)
            {
                packedSearchQuery = AppUtils.fromHtml(listings.get(i).title).toString();
                pListing = i;
            }
        }
        AppUtils.listingIds = new ArrayList<>(flist);

        Intent gotoListingIntent = new Intent(this, CProListingDisplay.class);
        gotoListingIntent.putExtra("iListing", pListing);
        gotoListingIntent.putExtra("searchQuery", packedSearchQuery);
        gotoListingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The result returned for this request code is not handled in onActivityResult.
        startActivityForResult(gotoListingIntent, 9011);
    }

    /**
     * Parses a story's photo field of the form "count:host". For example, "3:somehost" gives count
     * 3 and that host. Input with other than two colon-separated parts, a count of 0 after
     * AppUtils.parseIntInRange with bounds 0 and 100, or an empty host gives (0, ""), which means
     * the story has no photo.
     */
    private PhotoInfo parsePhotoInfo(String packedString)
    {
        PhotoInfo p = new PhotoInfo(0, "");
        String[] e = packedString.split(":");
        if (e.length == 2)
        {
            int n = AppUtils.parseIntInRange(e[0], 0, 0, 100);
            String hostName = e[1];
            if ((n > 0) && (!"".equals(hostName)))
            {
                p.photoCount = n;
                p.photoHost = hostName;
            }
        }
        return p;
    }

    /**
     * Adapter positions are laid out as header, then stories, then listings. With 2 stories and 3
     * listings there are 6 rows: 0 is the header, 1 and 2 are stories, and 3 to 5 are listings 0
     * to 2.
     */
    private void bindRow(int position, StoryViewHolder holder)
    {
        if (position == 0)
            bindHeaderRow(holder);
        else if (position <= storyRowCount())
            bindStoryRow(position, holder);
        else
            bindListingRow(position, holder);
    }

    private void bindListingRow(int position, StoryViewHolder holder)
    {
        // Example: with 2 story rows, position 4 gives iListing 4 - 2 - 1 = 1.
        int iListing = position - storyRowCount() - 1;
        if ((iListing < 0) || (iListing >= listingRowCount()))
            return;

        //hide story block
        holder.storiesBlock.setVisibility(View.GONE);

        //hide profile block
        holder.profileBlock.setVisibility(View.GONE);

        //section header
        holder.statusText.setVisibility( (iListing == 0) ? View.VISIBLE : View.GONE);

        holder.statusText.setText("LISTINGS");

        // With no listings, the single placeholder row shows either the loading spinner or the
        // empty message, depending on loadingListings.
        if (listings.size() == 0)
        {
            holder.statusRow.setVisibility(View.VISIBLE);
            holder.listingsBlock.setVisibility(View.GONE);
            if (loadingListings)
            {
                holder.statusMessage.setText("loading listings...");
                holder.statusProgress.setVisibility(View.VISIBLE);
                holder.statusIcon.setText("\uf252");
            }
            else
            {
                holder.statusMessage.setText("no active listings");
                holder.statusProgress.setVisibility(View.GONE);
                holder.statusIcon.setText("\uf4d8");
            }

        }
        else
        {
            holder.statusRow.setVisibility(View.GONE);
            holder.statusProgress.setVisibility(View.GONE);
            holder.listingsBlock.setVisibility(View.VISIBLE);
            if (iListing < listings.size())
            {
                Listing li = listings.get(iListing);
                holder.listingTitle.setText(AppUtils.fromHtml(li.title));
                holder.listingSubtitle.setText(AppUtils.fromHtml(li.text));
                // The price is trimmed, cut to 25 characters and prefixed with "$". Category "ppp"
                // gets no "$" and an empty string for "0", and its price view is hidden anyway.
                // For example, " 1200 " becomes "$1200".
                String displayPrice = li.price.trim();

                if (displayPrice.length() > 0)
                {
                    String dollarsign = "ppp".equals(li.category) ? "" : "$";
                    displayPrice = ("ppp".equals(li.category) && "0".equals(displayPrice)) ?
                            "" : dollarsign + displayPrice.substring(0, Math.min(25, displayPrice.length()));
                }

                holder.listingPriceText.setText(displayPrice);

                holder.listingPriceText.setVisibility("ppp".equals(li.category) ? View.GONE : View.VISIBLE);

                holder.listingTypeText.setText(AppUtils.buildCategoryLabel(li.category, li.subcategory));

                // The spinner stays up until ImageLoadTask has marked this posting
                // DOWNLOAD_COMPLETE.
                holder.listingProgress.setVisibility(imageStates.get(li.postingId) == ListingInfo.ImageState.DOWNLOAD_COMPLETE ? View.GONE : View.VISIBLE);

                boolean cached;
                // Checked under the lock because the loader threads insert into and evict from the
                // cache at the same time.
                synchronized (imageCache)
                {
                    cached = imageCache.containsKey(li.postingId);
                }
                // Both are needed: a posting can be DOWNLOAD_COMPLETE with no bitmap, either
                // because loadImage rejected the download or because it was evicted before this
                // bind.
                if ((imageStates.get(li.postingId) == ListingInfo.ImageState.DOWNLOAD_COMPLETE) && cached)
                {
                    holder.bindListingImage(iListing);
                }
                else
                {
                    // Zero height collapses the image area, and the title gets a smaller top
                    // margin, until a bitmap arrives.
                    holder.listingImage.setImageBitmap(null);
                    holder.listingImage.getLayoutParams().height = 0;
                    holder.setTitleTopMargin(AppUtils.dpToPx(10));
                    // Only IMG_NEEDED starts a download. Switching to IMG_DOWNLOADING first means
                    // later rebinds of the same row do not queue the same image twice.
                    if (imageStates.get(li.postingId) == ListingInfo.ImageState.IMG_NEEDED)
                    {
                        //img not queued yet, so queue up load task
                        imageStates.put(li.postingId, ListingInfo.ImageState.IMG_DOWNLOADING);
                        new ImageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, li.postingId, li.photoUrl);
                    }
                }
            }
        }
    }

    private void bindStoryRow(int position, StoryViewHolder holder)
    {
        // Story rows begin at adapter position 1, so position 1 is stories[0].
        int iStory = position - 1;
        if ((iStory < 0) || (iStory >= storyRowCount()))
            return;

        //hide listing block
        holder.listingsBlock.setVisibility(View.GONE);

        //hide profile block
        holder.profileBlock.setVisibility(View.GONE);

        //section header
        holder.statusText.setVisibility( (iStory == 0) ? View.VISIBLE : View.GONE);

        // As with listings, only the first story row shows the STORIES header.
        holder.statusText.setText("STORIES");

        if (stories.size() == 0)
        {
            holder.statusRow.setVisibility(View.VISIBLE);
            holder.storiesBlock.setVisibility(View.GONE);
            if (loadingStories)
            {
                holder.statusMessage.setText("loading stories...");
                holder.statusProgress.setVisibility(View.VISIBLE);
                holder.statusIcon.setText("\uf252");
            }
            else
            {
                holder.statusMessage.setText("no recent stories");
                holder.statusProgress.setVisibility(View.GONE);
                holder.statusIcon.setText("\uf4d8");
            }

        }
        else
        {
            holder.statusRow.setVisibility(View.GONE);
            holder.statusProgress.setVisibility(View.GONE);
            holder.storiesBlock.setVisibility(View.VISIBLE);
            if (iStory < stories.size())
            {
                ListingInfo si = stories.get(iStory);

                // Saved so the like, comment and more-comments buttons of this recycled holder act
                // on the story it currently shows.
                holder.position = iStory;
                holder.storyTitle.setText(si.imageUrl);
                // A story whose photo info parses to count 0 has no image, so it is marked
                // complete and any cached bitmap under its id is dropped; the image area then
                // stays collapsed and no download starts.
                PhotoInfo photoInfo = parsePhotoInfo(si.location);

                if (photoInfo.photoCount == 0)
                {
                    si.imageState = ListingInfo.ImageState.DOWNLOAD_COMPLETE;
                    synchronized (imageCache)
                    {
                        imageCache.remove(si.title);
                    }
                }

                holder.storyProgress.setVisibility(si.imageState == ListingInfo.ImageState.DOWNLOAD_COMPLETE ? View.GONE : View.VISIBLE);

                //views & likes
                if (statsLoaded)
                {
                    // Views and likes come from count and widthPx. A value of 1 gets the singular
                    // label, for example "1 like" or "5 likes".
                    holder.viewsText.setText(si.count == 1 ? "1 view" : "" + si.count + " views");
                    holder.likesText.setText(si.widthPx == 1 ? "1 like" : "" + si.widthPx + " likes");
                }
                else
                {
                    holder.viewsText.setText("- views");
                    holder.likesText.setText("- likes");
                }
                // Resets the like button for this story, because the holder may still show the
                // previous story's like state.
                holder.refreshLikeState(si.title);

                //time
                holder.timeText.setText(formatTime(si.timestamp));

                //title
                holder.storyTitle.setText(si.imageUrl);

                //comment count
                holder.commentCountText.setText("" + si.retries + " comment" + (si.retries != 1 ? "s" : ""));

                //comments
                if (si.imageUrls.size() > 0)
                {
                    holder.commentsBlock.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    holder.commentsBlock.setVisibility(View.VISIBLE);
                    String packedComments = "";
                    // Each packed comment has the form "id:poster:timestamp:firstName:comment",
                    // with the last two fields encoded. Entries with fewer than five
                    // colon-separated parts are skipped. The name and text are HTML-escaped before
                    // being wrapped in bold and line-break markup, so user text cannot add
                    // formatting.
                    for (int iComment=0; iComment < si.imageUrls.size(); iComment++)
                    {
                        String[] ci = si.imageUrls.get(iComment).split(":");
                        if (ci.length >= 5)
                        {
                            int commentId = AppUtils.parseIntInRange(ci[0], 0, 0, Integer.MAX_VALUE);
                            String poster = ci[1];
                            long timestamp = AppUtils.parseLongInRange(ci[2], 0, 0, Long.MAX_VALUE);
                            String posterFirstName = AppUtils.decodeField(ci[3]);
                            String posterComment = AppUtils.decodeField(ci[4]).trim();
                            if (iComment > 0)
                                packedComments += "<br><br>";
                            packedComments += "<strong>" + TextUtils.htmlEncode(posterFirstName) + ": </strong>" + TextUtils.htmlEncode(posterComment).replace("\n", "<br>");
                        }
                    }
                    holder.commentsText.setText(AppUtils.fromHtml(packedComments));
                    // The more-comments button appears only when the total count is larger than
                    // the comments held, for example 5 comments with 2 loaded.
                    holder.moreCommentsButton.setVisibility( (si.retries > si.imageUrls.size() ? View.VISIBLE : View.GONE) );
                }
                else
                {
                    // INVISIBLE together with zero height takes the comment area out of the row's
                    // layout.
                    holder.commentsBlock.setVisibility(View.INVISIBLE);
                    holder.commentsBlock.getLayoutParams().height = 0;
                }

                boolean cached;
                synchronized (imageCache)
                {
                    cached = imageCache.containsKey(si.title);
                }
                // As with listings, a complete state alone is not enough, because the bitmap may
                // have been evicted or rejected.
                if ((si.imageState == ListingInfo.ImageState.DOWNLOAD_COMPLETE) && cached)
                {
                    holder.bindStoryImage(iStory);
                }
                else
                {
                    holder.storyImage.setImageBitmap(null);
                    holder.storyImage.getLayoutParams().height = 0;
                    holder.setImageTopMargin(0);
                    if (si.imageState == ListingInfo.ImageState.IMG_NEEDED)
                    {
                        //img not queued yet, so queue up load task
                        si.imageState = ListingInfo.ImageState.IMG_DOWNLOADING;
                        // The task receives the story index and looks the story up again on its
                        // own thread.
                        new StoryImageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iStory);
                    }
                }

            }
        }
    }

    /**
     * Header row: hides the section parts of the shared layout and fills in the profile block from
     * the activity fields.
     */
    private void bindHeaderRow(StoryViewHolder holder)
    {
        //hide other stuff
        holder.statusText.setVisibility(View.GONE);
        holder.storiesBlock.setVisibility(View.GONE);
        holder.listingsBlock.setVisibility(View.GONE);
        holder.statusProgress.setVisibility(View.GONE);
        holder.statusRow.setVisibility(View.GONE);

        holder.profileBlock.setVisibility(View.VISIBLE);

        holder.profileNameText.setText(userName);

        holder.locationText.setText(AppUtils.fromHtml(location).toString());

        // Examples: -1 gives "- followers", 1 gives "1 follower" and 7 gives "7 followers". Counts
        // below 1 are drawn grey, others in the accent colour.
        String followerCountStr = ((followerCount < 0) ? "-" : "" + followerCount) + " follower" + ((followerCount == 1) ? "" : "s");
        holder.followerCountText.setText(followerCountStr);
        holder.followerCountText.setTextColor((followerCount < 1) ? Color.parseColor("#888888") : AppUtils.accentColor(this));
        String followingCountStr = ((followingCount < 0) ? "-" : "" + followingCount) + " following";
        holder.followingText.setText(followingCountStr);
        holder.followingText.setTextColor(followingCount < 1 ? Color.parseColor("#888888") : AppUtils.accentColor(this));

        // The photo is shown only when loading finished with a bitmap; otherwise the placeholder
        // icon stays.
        if ((photoLoaded) && (profileBitmap != null))
        {
            holder.profilePhoto.setImageBitmap(profileBitmap);
            holder.profilePhoto.setVisibility(View.VISIBLE);
            holder.photoPlaceholder.setVisibility(View.GONE);
        }
        else
        {
            holder.photoPlaceholder.setVisibility(View.VISIBLE);
            holder.profilePhoto.setVisibility(View.GONE);
        }

        holder.refreshFollowState();

        // Starts the profile photo download the first time the header is bound, and never again
        // once requested or loaded.
        if ((!photoRequested) && (!photoLoaded))
        {
            photoRequested = true;
            new ProfilePhotoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Rebinds only the pending rows that are currently visible, mapping adapter position i to
     * child index i - firstVisible. Entries for off-screen rows stay in the map until a scroll
     * brings their rows into view.
     */
    private void rebindPending()
    {
        if (pendingRefresh.keySet().isEmpty())
            return;

        int immediateTop = layoutManager.findFirstVisibleItemPosition();
        int immediateBottom = layoutManager.findLastVisibleItemPosition();

        for (int i=immediateTop; i<=immediateBottom; i++) {

            if (pendingRefresh.containsKey(i))
            {
                View row = recyclerView.getChildAt(i - immediateTop);
                if (row != null) {
                    bindRow(i, (StoryViewHolder) row.getTag());
                    pendingRefresh.remove(i);
                }
            }
        }
    }

    /**
     * Rebinds every on-screen row through the holder stored in its view tag. It returns early when
     * the layout reports -1, meaning nothing is laid out yet, and it assumes child i is adapter
     * position firstVisible + i.
     */
    private void bindVisibleRows()
    {
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if ((firstVisible < 0) || (lastVisible < 0))
            return;

        for (int i = 0; i <= lastVisible - firstVisible; i++)
            bindRow(i + firstVisible, (StoryViewHolder) recyclerView.getChildAt(i).getTag());
    }

    /**
     * Builds the same photo URL as ProfilePhotoLoadTask: the file name is userId mod 10000,
     * zero-padded to four digits. For example, userId 123456 gives "3456" and userId 42 gives
     * "0042".
     */
    private void openPhotoGallery()
    {
        if ((photoLoaded) || (profileBitmap != null))
        {
            String photoName = String.format("%04d", userId % 10000);
            String photoUrl = "https://" + AppUtils.photoHost(userId) + "/fx/" + userId + "/" + photoName;
            Intent iExpand = new Intent(this, PhotoGallery.class);
            iExpand.putExtra("url_list", photoUrl);
            iExpand.putExtra("starting_photo", 0);
            startActivity(iExpand);
        }
    }

    /**
     * A tap on the header opens the photo gallery only when a bitmap was loaded, and a tap on a
     * listing row opens that listing. Taps on story rows do nothing here; their buttons handle
     * them.
     */
    private void onRowClicked(int position)
    {
        if (position > 0)
        {
            if (position > storyRowCount())
            {
                int iListing = position - storyRowCount() - 1;
                openListing(iListing);
            }
        }
        else
        {
            if (profileBitmap != null)
                openPhotoGallery();
        }
    }

    /**
     * Result of parsePhotoInfo; photoCount 0 with an empty host means the story has no photo.
     */
    private class PhotoInfo
    {
        public PhotoInfo(int photoCount, String photoHost)
        {
            this.photoCount = photoCount;
            this.photoHost = photoHost;
        }
        public int photoCount = 0;
        public String photoHost = "";
    }

    /**
     * One layout serves every row type. The bind methods switch the profile, stories and listings
     * blocks on and off instead of using separate view types.
     */
    public class StoryViewHolder extends RecyclerView.ViewHolder {
        TextView storyTitle;
        RelativeLayout imageContainer;
        ImageView storyImage;
        RelativeLayout statusRow;
        RelativeLayout storiesBlock;
        ProgressBar storyProgress;
        Button likeButton;
        Button contactButton;
        Button followButton;
        Button followersButton;
        Button followingButton;
        TextView followingLabel;
        TextView statusText;
        TextView statusMessage;
        ProgressBar statusProgress;
        TextView statusIcon;
        TextView timeText;
        TextView viewsText;
        TextView likesText;
        TextView profileNameText;
        RelativeLayout profileBlock;
        TextView followerCountText;
        TextView followingText;
        TextView photoPlaceholder;
        ImageView profilePhoto;
        TextView locationText;
        RelativeLayout listingsBlock;
        ImageView listingImage;
        TextView listingTitle;
        TextView listingSubtitle;
        TextView listingPriceText;
        TextView listingTypeText;
        ProgressBar listingProgress;
        RelativeLayout commentsBlock;
        TextView commentCountText;
        TextView commentsText;
        Button moreCommentsButton;
        Button commentButton;
        RelativeLayout ownProfileBlock;
        int position;

        UsersStoriesAndListings outerActivity() { return UsersStoriesAndListings.this; }

        /**
         * Each button goes through AppUtils.requireSignIn with a pair of request codes and a
         * message, and acts at once when that call returns true. For follow and contact, the same
         * codes come back as "return_code" in onActivityResult, which then resumes the action
         * after sign-in.
         */
        public StoryViewHolder(View header) {
            super(header);
            storyImage = (ImageView) header.findViewById(ViewIds.storyImage);
            storyTitle = (TextView) header.findViewById(ViewIds.storyTitle);
            imageContainer = (RelativeLayout) header.findViewById(ViewIds.storyImageContainer);
            statusRow = (RelativeLayout) header.findViewById(ViewIds.statusRow);
            RelativeLayout storyContent = (RelativeLayout) header.findViewById(ViewIds.storyContent);
            likesText = header.findViewById(ViewIds.likesText);
            viewsText = header.findViewById(ViewIds.viewsText);
            timeText = header.findViewById(ViewIds.timeText);
            storyProgress = (ProgressBar) header.findViewById(ViewIds.storyProgress);
            likeButton = (Button) header.findViewById(ViewIds.likeButton);
            likeButton.setTypeface(AppUtils.fontAwesomeRegular);
            followButton = (Button) header.findViewById(ViewIds.followButton);
            contactButton = (Button) header.findViewById(ViewIds.contactButton);
            followersButton = (Button) header.findViewById(ViewIds.followersButton);
            followingButton = (Button) header.findViewById(ViewIds.followingButton);
            followingLabel = (TextView) header.findViewById(ViewIds.followingLabel);
            statusIcon = (TextView) header.findViewById(ViewIds.statusIcon);
            statusIcon.setTypeface(AppUtils.fontAwesomeSolid);
            statusText = (TextView) header.findViewById(ViewIds.statusText);
            statusMessage = (TextView) header.findViewById(ViewIds.statusMessage);
            statusProgress = (ProgressBar) header.findViewById(ViewIds.statusProgress);
            storiesBlock = (RelativeLayout) header.findViewById(ViewIds.storiesBlock);
            profileBlock = (RelativeLayout) header.findViewById(ViewIds.profileBlock);
            profileNameText = (TextView) header.findViewById(ViewIds.profileName);
            followerCountText = (TextView) header.findViewById(ViewIds.followerCount);
            followingText = (TextView) header.findViewById(ViewIds.followingCount);
            photoPlaceholder = (TextView) header.findViewById(ViewIds.photoPlaceholder);
            photoPlaceholder.setTypeface(AppUtils.fontAwesomeSolid);
            profilePhoto = (ImageView) header.findViewById(ViewIds.profilePhoto);
            locationText = (TextView) header.findViewById(ViewIds.locationText);

            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1722, 1721, "Sign in to your cPro account to follow others."))
                    {
                        followUser();
                    }
                }
            });

            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1728, 1727, "Sign in to your cPro account to contact others."))
                    {
                        openContact();
                    }
                }
            });

            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1724, 1723, "Sign in to your cPro account to use likes."))
                        likeStory();
                }
            });

            // Both follow-list buttons open the list only when the count is positive: mode 0 for
            // the users this person follows, mode 1 for their followers.
            followingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (followingCount > 0)
                        openFollowList(0);
                }
            });

            followersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (followerCount > 0)
                        openFollowList(1);
                }
            });

            listingsBlock = (RelativeLayout) header.findViewById(ViewIds.listingsBlock);
            listingImage = (ImageView) header.findViewById(ViewIds.listingImage);
            listingTitle = (TextView) header.findViewById(ViewIds.listingTitle);
            listingSubtitle = (TextView) header.findViewById(ViewIds.listingSubtitle);
            listingPriceText = (TextView) header.findViewById(ViewIds.listingPrice);
            listingTypeText = (TextView) header.findViewById(ViewIds.listingType);
            listingProgress = (ProgressBar) header.findViewById(ViewIds.listingProgress);
            ownProfileBlock = (RelativeLayout) header.findViewById(ViewIds.ownProfileBlock);
            commentsBlock = (RelativeLayout) header.findViewById(ViewIds.commentsBlock);
            commentCountText = (TextView) header.findViewById(ViewIds.commentCountText);
            commentsText = (TextView) header.findViewById(ViewIds.commentsText);
            moreCommentsButton = (Button) header.findViewById(ViewIds.moreCommentsButton);
            moreCommentsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    outerActivity().openComments(position);
                }
            });

            commentButton = (Button) header.findViewById(ViewIds.commentButton);
            commentButton.setTypeface(AppUtils.fontAwesomeSolid);
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1726, 1725, "Sign in to your cPro account to comment on stories."))
                        outerActivity().replyToStory(position);
                }
            });
        }

        /**
         * On the viewer's own profile the follow and contact block is hidden entirely. Otherwise
         * the id is wrapped in colons before searching the following string, so id 1 does not
         * match inside ":12:".
         */
        public void refreshFollowState()
        {
            if (AppUtils.account.userId.equals("" + userId))
            {
                ownProfileBlock.setVisibility(View.GONE);
                return;
            }
            String targetId = ":" + userId + ":";
            if (AppUtils.following.contains(targetId))
            {
                //following this one.. hide follow button
                followButton.setVisibility(View.INVISIBLE);
                followingLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                //not followed, show follow button
                followButton.setVisibility(View.VISIBLE);
                followingLabel.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Three states: the viewer's own story gets a grey, disabled button; an already liked
         * story gets a solid, coloured, disabled button; any other story gets an enabled outline
         * button. likeStory depends on this to stop repeat likes from the UI.
         */
        public void refreshLikeState(String storyId)
        {
            //if owner of story, disable like button
            if (AppUtils.account.userId.equals("" + stories.get(position).posterId))
            {
                likeButton.setTextColor(Color.parseColor("#cccccc"));
                likeButton.setTypeface(AppUtils.fontAwesomeRegular);
                likeButton.setEnabled(false);
                return;
            }
            else
            {
                //if story already liked, disable button.. else make it active
                if (AppUtils.likedStories.containsKey(storyId))
                {
                    //already liked
                    likeButton.setTextColor(ContextCompat.getColor(UsersStoriesAndListings.this, ColorIds.liked));
                    likeButton.setTypeface(AppUtils.fontAwesomeSolid);
                    likeButton.setEnabled(false);
                }
                else
                {
                    //not liked, make active
                    likeButton.setTextColor(Color.parseColor("#000000"));
                    likeButton.setTypeface(AppUtils.fontAwesomeRegular);
                    likeButton.setEnabled(true);
                }
            }

        }

        /**
         * The image height is the list width divided by the bitmap's aspect ratio, with the ratio
         * floored at 0.67. For a 1080 px list, a 600x400 bitmap (ratio 1.5) gets 720 px, and a
         * 300x900 bitmap (ratio 0.33, raised to 0.67) gets 1611 px. If the bitmap was evicted
         * since the caller checked, the row is left as it is.
         */
        public void bindListingImage(int iListing)
        {
            if (iListing < listings.size())
            {
                Listing listing = listings.get(iListing);

                //compute height for image view
                int maxWidth = recyclerView.getMeasuredWidth();
                Bitmap bitmap;
                synchronized (imageCache)
                {
                    bitmap = imageCache.get(listing.postingId);
                }
                if (bitmap == null)
                    return;
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int maxHeight = 0;
                if ((height > 0) && (width > 0))
                {
                    float ratio = width * 1f / (height * 1f);
                    if (ratio < 0.67f)
                        ratio = 0.67f;
                    //scale height to list width
                    maxHeight = (int) (maxWidth / ratio);
                }
                listingImage.getLayoutParams().height = maxHeight;

                listingImage.setImageBitmap(bitmap);
                setTitleTopMargin(AppUtils.dpToPx(20));
            }
        }

        /**
         * Same height rule as bindListingImage, keyed by the story id, with a 5 dp top margin on
         * the image container.
         */
        public void bindStoryImage(int iStory)
        {
            if (iStory < stories.size())
            {
                ListingInfo story = stories.get(iStory);

                //compute height for image view
                int maxWidth = recyclerView.getMeasuredWidth();
                Bitmap bitmap;
                synchronized (imageCache)
                {
                    bitmap = imageCache.get(story.title);
                }
                if (bitmap == null)
                    return;
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int maxHeight = 0;
                if ((height > 0) && (width > 0))
                {
                    float ratio = width * 1f / (height * 1f);
                    if (ratio < 0.67f)
                        ratio = 0.67f;
                    //scale height to list width
                    maxHeight = (int) (maxWidth / ratio);
                }
                storyImage.getLayoutParams().height = maxHeight;

                storyImage.setImageBitmap(bitmap);
                setImageTopMargin(AppUtils.dpToPx(5));
            }
        }

        /**
         * Updates the UI before telling the server: it records the like, saves it, adds one to the
         * like count and rebinds the row, which disables the button through refreshLikeState.
         * LikeStoryTask then sends the like. position + 1 is this story's adapter position.
         */
        public void likeStory()
        {
            if (position < stories.size())
            {
                String storyId = stories.get(position).title;

                //don't like own story
                if (AppUtils.account.userId.equals("" + stories.get(position).posterId))
                    return;


                //add to liked stories
                AppUtils.likedStories.put(storyId, 1);
                SettingsManager.saveLikedStories(UsersStoriesAndListings.this);

                //update UI
                stories.get(position).widthPx = stories.get(position).widthPx + 1;
                bindRow(position + 1, this);

                //enqueue for server transmission
                new LikeStoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, storyId);
            }
        }

        /**
         * Top margin of the listing title: 10 dp while no image is shown and 20 dp once one is
         * bound.
         */
        public void setTitleTopMargin(int marginPx)
        {
            android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) listingTitle.getLayoutParams();
            params.setMargins(0, marginPx, 0, 0);
            listingTitle.setLayoutParams(params);
        }

        public void setImageTopMargin(int marginPx)
        {
            android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) imageContainer.getLayoutParams();
            params.setMargins(0, marginPx, 0, 0);
            imageContainer.setLayoutParams(params);
        }
    }


    /**
     * Uses a single view type. The click listener reads the holder back from the view tag and asks
     * for its current adapter position, so recycled rows report the right index.
     */
    public class StoryAdapter extends RecyclerView.Adapter<StoryViewHolder> {
        @Override
        public StoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = getLayoutInflater().inflate(LayoutIds.storyRow, viewGroup, false);
            final StoryViewHolder holder = new StoryViewHolder(itemView);
            itemView.setTag(holder);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = ((StoryViewHolder) (itemView.getTag())).getAdapterPosition();
                    onRowClicked(position);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(StoryViewHolder holder, int position) {
            bindRow(position, holder);
        }

        @Override
        public int getItemCount() {
            // One header row plus at least one row per section, so the count is never below 3.
            return 1 + storyRowCount() + listingRowCount();
        }
    }

    /**
     * Treats the timestamp as seconds. A medium date that contains ", " followed by the current
     * year loses that part, so dates in this year are shown without the year. Any formatting
     * exception yields an empty string.
     */
    private String formatTime(long timestamp)
    {
        String timeStr = "";
        try
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp * 1000L);
            Locale locale = getResources().getConfiguration().locale;

            DateFormat dfDate = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            DateFormat dfTime = DateFormat.getTimeInstance(DateFormat.SHORT, locale);

            String dateStr = dfDate.format(cal.getTime());
            String timeS = dfTime.format(cal.getTime());

            String currentYear = "" + Calendar.getInstance().get(Calendar.YEAR);
            String dateS = dateStr.replaceAll(", " + currentYear,"");

            timeStr = dateS + (dateS.length() > 0 ? "," : "") + " " + timeS;
        }
        catch (Exception e) { }
        return timeStr;
    }

    /**
     * The story at index position sits at adapter row position + 1, and its view is found by
     * offset from the first visible row to serve as the shared-element transition source. Poster
     * names over 20 characters are cut to 19 plus "...", so a 25-character name becomes 22
     * characters.
     */
    public void openComments(int position)
    {
        int realPos = position + 1;
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int childPos = realPos - firstVisible;

        if ((position < stories.size()) && (childPos >= 0))
        {
            View v = recyclerView.getChildAt(childPos);

            ListingInfo li = stories.get(position);
            String posterEmail = li.email;
            String posterFirstName = posterEmail;

            if (posterFirstName.length() > 20)
            {
                posterFirstName = posterFirstName.substring(0, 19) + "...";
            }

            Intent icomments = new Intent(this, AllStoryComments.class);
            icomments.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            icomments.putExtra("poster_first_name", posterFirstName);
            icomments.putExtra("story_text", li.imageUrl);
            icomments.putExtra("story_id", li.title);
            icomments.putExtra("user_id", li.posterId);
            icomments.putExtra("photo_id", li.location);
            icomments.putExtra("n_likes", li.widthPx);
            icomments.putExtra("n_views", li.count);
            icomments.putExtra("n_followers", li.rank);

            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(this, v, "storyReplyTransition");

            startActivityForResult(icomments, 9042, options.toBundle());
        }
    }

    /**
     * When called before the activity is fully resumed, for example straight from onActivityResult
     * after sign-in, it hands off to ResumeWaitTask, which calls it again later. The first
     * on-screen child is the transition source, and nothing opens if the list has no children.
     */
    public void openContact()
    {
        if ((paused) || (!resumed))
        {
            new ResumeWaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }

        View v = recyclerView.getChildAt(0);
        if (v != null)
        {
            Intent iMail = new Intent(this, ContactUser.class);
            iMail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            iMail.putExtra("user_id", userId);
            iMail.putExtra("first_name", userName);

            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(this, v, "storyReplyTransition");

            startActivityForResult(iMail, 9043, options.toBundle());
        }
    }

    /**
     * Does nothing on the viewer's own profile. The following string is a colon-delimited id list:
     * "" becomes ":42:", and ":7:" becomes ":7:42:". A missing trailing colon is added first so
     * ids stay separated. followerCount goes up on every call that gets this far, and
     * FollowUserTask then tells the server.
     */
    public void followUser()
    {
        if (AppUtils.account.userId.equals("" + userId))
            return;

        String targetId = ":" + userId + ":";
        if (!AppUtils.following.contains(targetId))
        {

            if ("".equals(AppUtils.following) || (!AppUtils.following.substring(AppUtils.following.length()-1).equals(":")))
                AppUtils.following = AppUtils.following + ":";

            AppUtils.following = AppUtils.following + userId + ":";
            SettingsManager.saveFollowing(UsersStoriesAndListings.this);
        }
        followerCount++;

        new FollowUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + userId);
        bindVisibleRows();
    }

    /**
     * Runs on a loader thread. A null bitmap or one under 10 px in either dimension is rejected
     * and any old entry under the key removed. If closing was set during the download, the bitmap
     * is not cached. After the put, a bitmap that the cache does not hold is recycled.
     */
    public void loadImage(String url, String postingId)
    {
        final int maxWidth = imageMaxWidth;
        final int maxHeight = imageMaxHeight;

        Bitmap bmap = ImageCache.loadCachedBitmap(url, this, maxWidth, maxHeight, false);
        if (closing)
            return;

        if ((bmap == null) || (bmap.getWidth() < 10) || (bmap.getHeight() < 10))
        {
            synchronized (imageCache)
            {
                imageCache.remove(postingId);
            }
            return;
        }

        boolean bmapNotStored = false;
        synchronized (imageCache)
        {
            imageCache.put(postingId, bmap);
            bmapNotStored = imageCache.get(postingId) != bmap;
        }

        if ((bmapNotStored) && (bmap != null))
            bmap.recycle();
    }

    public void loadStoryImage(String storyId, String photoHost)
    {
        String url = "http://" + photoHost + "/si/" + storyId + "/" + "f/1";
        final int maxWidth = imageMaxWidth;
        final int maxHeight = imageMaxHeight;

        Bitmap bmap = ImageCache.loadCachedBitmap(url, this, maxWidth, maxHeight, false);
        if (closing)
            return;

        if ((bmap == null) || (bmap.getWidth() < 10) || (bmap.getHeight() < 10))
        {
            synchronized (imageCache)
            {
                imageCache.remove(storyId);
            }
            return;
        }

        boolean bmapNotStored = false;
        synchronized (imageCache)
        {
            imageCache.put(storyId, bmap);
            bmapNotStored = imageCache.get(storyId) != bmap;
        }

        if ((bmapNotStored) && (bmap != null))
            bmap.recycle();
    }

    /**
     * Uses the same row lookup and name truncation as openComments, and opens the reply screen
     * with request code 9041, whose result onActivityResult turns into a local comment.
     */
    public void replyToStory(int position)
    {
        int realPos = position + 1;
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int childPos = realPos - firstVisible;

        if ((position < stories.size()) && (childPos >= 0))
        {
            View v = recyclerView.getChildAt(childPos);

            ListingInfo li = stories.get(position);
            String posterEmail = li.email;
            String posterFirstName = posterEmail;

            if (posterFirstName.length() > 20)
            {
                posterFirstName = posterFirstName.substring(0, 19) + "...";
            }

            Intent iStoryReply = new Intent(this, ReplyToStoryEntry.class);
            iStoryReply.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            iStoryReply.putExtra("poster_first_name", posterFirstName);
            iStoryReply.putExtra("story_text", li.imageUrl);
            iStoryReply.putExtra("story_id", li.title);

            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(this, v, "storyReplyTransition");

            startActivityForResult(iStoryReply, 9041, options.toBundle());
        }

    }

    /**
     * followingOrFollowers is 0 for the users this person follows and 1 for their followers,
     * matching the two header buttons.
     */
    public void openFollowList(int followingOrFollowers)
    {
        Intent intent = new Intent(this, Followers.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("user_id", userId);
        intent.putExtra("first_name", userName);
        intent.putExtra("followingOrFollowers", followingOrFollowers);
        startActivity(intent);
    }

    @Override
    public void onDialogResult(String packedString, boolean cancelled, CharSequence userInput) {

        try
        {
            if ((!cancelled) && (packedString.startsWith("alert:")))
            {
                String packedInt = packedString.split(":")[1];
                Integer.parseInt(packedInt);
            }
            else if ((cancelled) && (packedString.startsWith("alert:")))
            {
                String packedInt = packedString.split(":")[1];
                Integer.parseInt(packedInt);

            }
            return;
        }
        catch (Exception e) { }
    }

    /**
     * Request 9041 is a finished reply. The new comment is packed in the same
     * "id:user:timestamp:name:text" form that bindStoryRow parses, appended to the matching story
     * with its count raised by one, and the visible rows are rebound. Request 9022 carries a
     * sign-in result whose return code resumes the follow or contact action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if ((requestCode == 9041) && (resultCode == RESULT_OK))
        {
            if (intent == null)
                return;
            else
            {
                Bundle extras = intent.getExtras();
                if (extras == null)
                    return;
                else
                {
                    int commentId = extras.containsKey("comment_id") ? extras.getInt("comment_id", 0) : 0;
                    String storyId = extras.containsKey("story_id") ? extras.getString("story_id", "") : "";
                    String text = extras.containsKey("response_text") ? extras.getString("response_text", "") : "";

                    // All three values must be present, so a cancelled or incomplete reply changes
                    // nothing.
                    if ((commentId > 0) && (!"".equals(storyId)) && (!"".equals(text)))
                    {
                        //add comment to display
                        for (int i=0; i<stories.size(); i++)
                        {
                            ListingInfo li = stories.get(i);
                            if (storyId.equals(li.title))
                            {
                                long timestamp = AppUtils.currentTimestamp();
                                String packedComment = "" + commentId + ":"
                                        + AppUtils.account.userId + ":"
                                        + timestamp
                                        + ":" + AppUtils.encodeField(AppUtils.account.getFirstName())
                                        + ":" + AppUtils.encodeField(text);

                                li.imageUrls.add(packedComment);
                                li.retries++;
                            }
                        }
                        bindVisibleRows();
                    }
                }
            }
        }
        else if ((requestCode == 9022) && (resultCode == RESULT_OK)  && (intent != null))
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                String returnCode = extras.getString("return_code");

                // The codes match the pairs that the follow (1721/1722) and contact (1727/1728)
                // buttons pass to AppUtils.requireSignIn.
                if ((returnCode.equals("1721")) || (returnCode.equals("1722")))
                {
                    //user signed in with intent to follow
                    followUser();
                }
                else if ((returnCode.equals("1727")) || (returnCode.equals("1728")))
                {
                    //user signed in with intent to contact
                    openContact();
                }
            }
        }
    }

    /**
     * Only the close button is registered with this listener. closing is set before finish so
     * pending tasks stop touching the UI.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.closeButton)
        {
            closing = true;
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Set-up order matters: the adapter and layout manager must exist before the load tasks start,
     * because their callbacks call notifyDataSetChanged and bindVisibleRows. finish() for a
     * missing user id does not stop the rest of this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.usersStoriesAndListings);

        stories = new ArrayList<>();

        Bundle b = getIntent().getExtras();
        if (b != null)
        {
            if (b.containsKey("user_id"))
                userId = b.getInt("user_id", 0);
            if (b.containsKey("first_name"))
                userName = b.getString("first_name", "");
        }
        if (userId < 1)
        {
            finish();
        }

        //title row
        TextView titleText = findViewById(ViewIds.titleText);
        titleText.setText(userName);

        //close button on title row
        closeButton = (Button) findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(ViewIds.storyList);
        // Each scroll drains pendingRefresh for rows that have just come into view, so images that
        // finished while their row was off screen show up.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                rebindPending();
            }
        });
        recyclerView = (RecyclerView) findViewById(ViewIds.storyList);
        adapter = new StoryAdapter();
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(this, false));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);

        //load user stories
        new ProfileLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //load active listings
        new ListingsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //register profile visit
        String myProfileId = ":" + userId + ":";
        // A profile view is recorded only when the viewer follows this user.
        if (AppUtils.following.contains(myProfileId))
        {
            //profile is in following list, so register view
            new RecordViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        //refresh following list
        long now = AppUtils.currentTimestamp();
        // AppUtils.lastFollowingRefresh is static, so the follow list is refreshed only when more
        // than 300 AppUtils.currentTimestamp units have passed since any instance last refreshed
        // it.
        if (now - AppUtils.lastFollowingRefresh > 300)
        {
            AppUtils.lastFollowingRefresh = AppUtils.currentTimestamp();
            new FollowingRefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            closing = true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Replaces this screen instead of reusing it: the new intent is started as a fresh activity
     * and this one finishes with no transition animation.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPause()
    {
        paused = true;
        super.onPause();
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();
        resumed = true;
    }

    @Override
    public void onResume()
    {
        // resumed is cleared here and set again in onPostResume, so openContact waits until
        // resumption has fully completed.
        super.onResume();
        paused = false;
        resumed = false;
    }

    @Override
    protected void onRestart()
    {
        // Undoes the closing flag set in onStop and rebinds, so changes made while stopped, such
        // as follow state, are shown.
        super.onRestart();
        closing = false;
        bindVisibleRows();
    }

    @Override
    protected void onStop()
    {
        closing = true;
        super.onStop();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    /**
     * Asks for the user's stories with at most 2 comments each. The response lines handled are
     * "stories:<packed>", "n_followers:<n>" and "n_following:<n>"; others are ignored. When it
     * finishes, statsLoaded is set and loadingStories cleared even if no stories came back.
     */
    private class ProfileLoadTask extends AsyncTask<Void, Void, String>
    {
        @Override
        public void onPreExecute()
        {
            loadingStories = true;
        }

        @Override
        public String doInBackground(Void... voids)
        {
            String result = "";
            HashMap<String, String> fields = new HashMap<>();
            fields.put("u", "" + userId);
            fields.put("max_comments", "2");
            result = HttpHelper.sendRequest("POST", "https://" + AppUtils.apiHost + "/st/user_s.x", fields, false);
            return result;
        }

        @Override
        public void onPostExecute(String string)
        {
            String[] lines = string.split("\n");
            for (String line : lines)
            {
                if (line.startsWith("stories:"))
                {
                    String packedStories = line.replaceFirst("^stories:", "");
                    ArrayList<ListingInfo> storyInfoList = AppUtils.parseStories(packedStories);
                    for (int i=0; i<storyInfoList.size(); i++)
                    {
                        ListingInfo ls = storyInfoList.get(i);
                        stories.add(ls);
                        // The first story fills the row that already showed the loading
                        // placeholder, so that row is rebound rather than inserted. Each later
                        // story adds a new row.
                        if (stories.size() == 1)
                            bindVisibleRows();
                        else
                            adapter.notifyItemInserted(stories.size()-1);
                    }
                }
                else if (line.startsWith("n_followers:"))
                {
                    followerCount = AppUtils.parseIntInRange(line.replaceFirst("n_followers:", ""), 0, 0, Integer.MAX_VALUE);
                }
                else if (line.startsWith("n_following:"))
                {
                    followingCount = AppUtils.parseIntInRange(line.replaceFirst("n_following:", ""), 0, 0, Integer.MAX_VALUE);
                }
            }
            statsLoaded = true;
            loadingStories = false;
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            bindVisibleRows();
        }
    }

    /**
     * Fetches and parses on the background thread into a task-local list sorted by updated time,
     * newest first; the returned string is always empty. onPostExecute moves the parsed listings
     * into the shared list and marks each image IMG_NEEDED.
     */
    private class ListingsLoadTask extends AsyncTask<Void, Void, String>
    {
        @Override
        public void onPreExecute()
        {

        }

        ArrayList<Listing> listingList = new ArrayList<>();

        @Override
        public String doInBackground(Void... voids)
        {
            String result = "";
            String requestUrl = "https://" + AppUtils.apiHost + "/a/ut.x?u=" + userId;
            String listingText = HttpFetcher.downloadText(requestUrl);

            String[] lines = listingText.split("\n");

            for (String line : lines)
            {
                // Lines containing "posting_id" are parsed as listing records, with title and text
                // decoded afterwards.
                if (line.contains("posting_id"))
                {
                    Listing listing = new Listing(line);
                    listing.text = AppUtils.decodeField(listing.text);
                    listing.title = AppUtils.decodeField(listing.title);
                    listingList.add(listing);
                }
                if (line.startsWith("location:"))
                {
                    location = AppUtils.decodeField(line.replace("location:", ""));
                }
            }
            // Sorts in descending order of updated: the larger value returns -1 and goes first.
            Collections.sort(listingList, new Comparator<Listing>() {
                @Override
                public int compare(Listing l1, Listing l2) {
                    if (l1.updated < l2.updated)
                        return 1;
                    else if (l1.updated > l2.updated)
                        return -1;
                    else
                        return 0;
                }
            });
            return result;
        }

        @Override
        public void onPostExecute(String response)
        {
            // The list and the image states change here, on the main thread that binds the rows.
            for (Listing listing : listingList)
            {
                listings.add(listing);
                imageStates.put(listing.postingId, ListingInfo.ImageState.IMG_NEEDED);
            }
            // The listings are already in the shared list at this point, so returning here only
            // skips the UI refresh.
            if (closing)
                return;

            loadingListings = false;
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            bindVisibleRows();
        }
    }

    /**
     * The story id is saved on the worker thread so onPostExecute can find the story again by id.
     * The story is marked DOWNLOAD_COMPLETE even when it had no photo or the download was
     * rejected; bindStoryRow then shows the image only if the bitmap is cached.
     */
    private class StoryImageLoadTask extends AsyncTask<Integer, Void, Void>
    {
        String storyId = "";

        @Override
        public void onPreExecute()
        {

        }

        @Override
        public Void doInBackground(Integer... integers)
        {
            int iStory = integers[0];
            if ((iStory >=0) && (iStory < stories.size()))
            {
                ListingInfo story = stories.get(iStory);
                PhotoInfo photoInfo = parsePhotoInfo(story.location);
                storyId = story.title;
                if (photoInfo.photoCount > 0)
                {
                    loadStoryImage(storyId, photoInfo.photoHost);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v)
        {
            for (int i=0; i<stories.size(); i++)
            {
                ListingInfo si = stories.get(i);
                if (si.title.equals(storyId))
                {
                    si.imageState = ListingInfo.ImageState.DOWNLOAD_COMPLETE;
                    // Story i is at adapter position i + 1; the entry is rebound at once if
                    // visible, otherwise on a later scroll.
                    pendingRefresh.put(i + 1, 1);
                    rebindPending();
                }
            }
        }
    }

    /**
     * Loads the profile photo at 300x300 from the same URL openPhotoGallery uses. profileBitmap is
     * assigned on the worker thread and read by bindHeaderRow after onPostExecute sets
     * photoLoaded.
     */
    private class ProfilePhotoLoadTask extends AsyncTask<Integer, Void, String>
    {
        @Override
        public void onPreExecute()
        {

        }

        @Override
        public String doInBackground(Integer... integers)
        {
            String photoName = String.format("%04d", userId % 10000);
            String photoUrl = "https://" + AppUtils.photoHost(userId) + "/fx/" + userId + "/" + photoName;
            profileBitmap = ImageCache.loadBitmap(photoUrl, UsersStoriesAndListings.this, 300, 300);
            return "";
        }

        @Override
        public void onPostExecute(String s)
        {
            if (closing)
                return;

            photoLoaded = true;

            bindVisibleRows();
        }
    }

    /**
     * Joins the session id, the viewer's id and the target id with the "~=#:~" separator, encrypts
     * the result with AES/CBC/PKCS5Padding using a 16-character key and an IV taken from
     * AppUtils.decodeString, Base64-encodes and field-encodes it, and posts it as field "e". Any
     * exception leaves the default error text as the result.
     */
    private class FollowUserTask extends AsyncTask<String, Void, String>
    {
        String targetId = "";
        @Override
        public void onPreExecute()
        {

        }

        @Override
        public String doInBackground(String... strings)
        {
            targetId = strings[0];
            ArrayList<String> fields = new ArrayList<>();
            fields.add("session_id=" + AppUtils.account.sessionId);
            fields.add("user_id=" + AppUtils.account.userId);
            fields.add("to_follow=" + targetId);

            String requestBody = org.apache.commons.lang3.StringUtils.join(fields, "~=#:~");
            String fnKey = AppUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false).substring(0, 16);
            String result = "error:Server is not responding. Please try again in about 10 minutes.";
            try
            {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] iv = AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8");

                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                SecretKeySpec secretKey = new SecretKeySpec(fnKey.getBytes("UTF8"), "AES");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

                byte[] encrypted = cipher.doFinal(requestBody.getBytes("UTF8"));
                String encryptedText = AppUtils.encodeField(Base64.encodeToString(encrypted, Base64.DEFAULT));

                HashMap<String, String> postFields = new HashMap<>();
                postFields.put("e", encryptedText);
                result = HttpHelper.sendRequest("POST", "https://" + AppUtils.apiHost + "/st/nf.x", postFields, false);
            }
            catch (Exception e) { }
            return result;
        }

        @Override
        public void onPostExecute(String response)
        {
            if (closing)
                return;

            // An expired session triggers one re-login through SessionRetryTask, which then
            // resends this follow; a second expiry in the same activity is not retried.
            if (response.contains("Session expired"))
            {
                //get session id and retry the follow user request
                if (sessionRetries == 0)
                {
                    sessionRetries++;
                    pendingFollowUserId = targetId;
                    pendingLikeStoryId = "";
                    new SessionRetryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Posts the viewer's id and the viewed user's id; the response is not used.
     */
    private class RecordViewTask extends AsyncTask<Void, Void, String>
    {
        @Override
        public void onPreExecute()
        {

        }

        @Override
        public String doInBackground(Void... strings)
        {
            HashMap<String, String> fields = new HashMap<>();
            fields.put("u", AppUtils.account.userId);
            fields.put("f", "" + userId);
            HttpHelper.sendRequest("POST", "https://" + AppUtils.apiHost + "/st/slc.x", fields, false);
            return "";
        }

        @Override
        public void onPostExecute(String r)
        {

        }
    }

    /**
     * Resets the session and logs in again with the stored username and password on a worker
     * thread. It then resends the pending like, or, if no like is pending, the pending follow.
     */
    private class SessionRetryTask extends AsyncTask<Void, Void, String>
    {
        @Override
        public void onPreExecute()
        {

        }

        @Override
        public String doInBackground(Void... strings)
        {
            AppUtils.resetSession(UsersStoriesAndListings.this, true);
            AccountInfo account = AppUtils.account;
            AppUtils.performLogin(UsersStoriesAndListings.this, account.username, account.password);
            return "";
        }

        @Override
        public void onPostExecute(String string)
        {
            if (closing)
                return;

            if (!"".equals(pendingLikeStoryId))
            {
                new LikeStoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingLikeStoryId);
            }
            else if (!"".equals(pendingFollowUserId))
            {
                new FollowUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingFollowUserId);
            }
        }
    }

    /**
     * Same request building and encryption as FollowUserTask, with story_id in the body and a
     * different endpoint.
     */
    private class LikeStoryTask extends AsyncTask<String, Void, String>
    {
        String storyId = "";
        @Override
        public void onPreExecute()
        {

        }

        @Override
        public String doInBackground(String... strings)
        {
            storyId = strings[0];
            ArrayList<String> fields = new ArrayList<>();
            fields.add("session_id=" + AppUtils.account.sessionId);
            fields.add("user_id=" + AppUtils.account.userId);
            fields.add("story_id=" + storyId);

            String requestBody = org.apache.commons.lang3.StringUtils.join(fields, "~=#:~");
            String fnKey = AppUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false).substring(0, 16);
            String result = "error:Server is not responding. Please try again in about 10 minutes.";
            try
            {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] iv = AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8");

                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                SecretKeySpec secretKey = new SecretKeySpec(fnKey.getBytes("UTF8"), "AES");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

                byte[] encrypted = cipher.doFinal(requestBody.getBytes("UTF8"));
                String encryptedText = AppUtils.encodeField(Base64.encodeToString(encrypted, Base64.DEFAULT));

                HashMap<String, String> postFields = new HashMap<>();
                postFields.put("e", encryptedText);
                result = HttpHelper.sendRequest("POST", "https://" + AppUtils.apiHost + "/st/al.x", postFields, false);
            }
            catch (Exception e) { }
            return result;
        }

        @Override
        public void onPostExecute(String response)
        {
            if (closing)
                return;

            // Same single-retry rule as for follows, with this story's id kept as the pending
            // like.
            if (response.contains("Session expired"))
            {
                //get session id and retry the like request
                if (sessionRetries == 0)
                {
                    sessionRetries++;
                    pendingLikeStoryId = storyId;
                    pendingFollowUserId = "";
                    new SessionRetryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Posts the viewer's id, or no fields when it is empty. A reply starting with "following:"
     * replaces AppUtils.following, with a lone ":" treated as empty. The list is saved on the
     * worker thread, and rows are rebound only when it changed, which updates the follow buttons.
     */
    private class FollowingRefreshTask extends AsyncTask<Void, Void, String> {
        private boolean changed;
        @Override
        public void onPreExecute() {
            changed = false;
        }
        @Override
        public String doInBackground(Void... integers) {
            String result = "";

            HashMap<String, String> fields = new HashMap<>();
            if (!"".equals(AppUtils.account.userId))
            {
                fields.put("u", AppUtils.account.userId);
            }
            result = HttpHelper.sendRequest("POST", "https://" + AppUtils.apiHost + "/st/rf.x", fields, false);
            if ((result != null) && (result.startsWith("following:")))
            {
                //response is OK
                String packedResult = result.replaceFirst("^following:", "").trim();
                if (":".equals(packedResult))
                    packedResult = "";

                if (!AppUtils.following.equals(packedResult)) {
                    changed = true;
                    AppUtils.following = packedResult;
                    SettingsManager.saveFollowing(UsersStoriesAndListings.this);
                }
            }
            return "";
        }
        @Override
        public void onPostExecute(String result)
        {
            if (changed)
            {
                bindVisibleRows();
            }
        }
    }

    /**
     * The arguments are the posting id and the image URL. An empty URL skips the download, but the
     * posting is still marked DOWNLOAD_COMPLETE. Its row, at storyRowCount() + i + 1, is queued in
     * pendingRefresh for rebinding.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Void>
    {
        String imageKey = "";

        @Override
        public void onPreExecute()
        {

        }

        @Override
        public Void doInBackground(String... strings)
        {
            imageKey = strings[0];
            String imageUrl = strings[1];

            if (!"".equals(imageUrl))
            {
                loadImage(imageUrl, imageKey);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void v)
        {
            for (int i = 0; i < listings.size(); i++) {
                Listing l = listings.get(i);
                if (l.postingId.equals(imageKey)) {
                    imageStates.put(imageKey, ListingInfo.ImageState.DOWNLOAD_COMPLETE);
                    int position = storyRowCount() + i + 1;
                    pendingRefresh.put(position, 1);
                    rebindPending();
                }
            }
        }
    }

    /**
     * Polls the lifecycle flags every 50 ms on a pool thread until the activity is resumed and not
     * paused, then calls openContact again on the main thread.
     */
    private class ResumeWaitTask extends AsyncTask<Void, Void, String>
    {
        @Override
        public void onPreExecute()
        {

        }

        @Override
        public String doInBackground(Void... strings)
        {
            while ((paused) || (!resumed))
            {
                try {
                    Thread.sleep(50);
                }
                catch (Exception e) { }
            }

            return "";
        }

        @Override
        public void onPostExecute(String string)
        {
            openContact();
        }
    }
}
