/*
 * Shows a scrolling list of news items fetched from a server and loads each item's image only when
 * its row is bound. NewsFetchTask posts a request in the background, parses the reply into
 * ListingData entries and rebuilds items and urlToIndex. It then shows the list, or an empty
 * message, and scrolls to a title passed in the starting intent. Binding a row through NewsAdapter
 * and bindItem starts an ImageLoadTask for images still needed; loadImage stores the bitmap in
 * bitmapCache. Once the image is in, the row is rebound if visible, or recorded in
 * unboundPositions and bound when its view attaches. The closing and paused flags gate background
 * caching and the pending scroll, and bitmapCache doubles as the lock for the shared lists.
 */
package talmelia.pro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.ListDividerDecoration;
import talmelia.pro.library.commons.ListingData;
import talmelia.pro.library.commons.ListingData.ImageStatus;

import imagecache.ImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class News extends androidx.fragment.app.FragmentActivity implements View.OnClickListener, DialogResultListener {

    Button menuButton;

    TextView emptyText;

    ProgressBar progressBar;

    private RecyclerView recyclerView;
    NewsAdapter adapter;
    LinearLayoutManager layoutManager;

    /**
     * closing is set when the screen is leaving (back key, tapping the empty text, onDestroy), and
     * loadImage checks it after decoding. paused starts true and is cleared only in
     * onResumeFragments, so a pending scroll waits until the screen has resumed.
     */
    boolean closing = false;
    boolean paused = true;

    /**
     * Target size passed to ImageCache.loadCachedBitmap for every image load.
     */
    int imageWidth = 900;
    int imageHeight = 900;

    /**
     * Title from the "startingNewsTitle" extra; it is emptied once scrollToPendingTitle has made
     * its one scroll attempt.
     */
    String pendingTitle = "";
    /**
     * Used as a set of adapter positions whose image finished while their row was not visible; the
     * value is always true.
     */
    HashMap<Integer, Boolean> unboundPositions = new HashMap<>();

    /**
     * Maps each image URL to its position in items and is rebuilt together with items after each
     * fetch. Items without an image URL all map under the empty string, so only the last such
     * position is kept.
     */
    HashMap<String, Integer> urlToIndex = new HashMap<>();
    ArrayList<ListingData> items = new ArrayList<>();

    /**
     * Number of bitmaps held before the earliest-inserted one is dropped.
     */
    private int cacheSize = 50;
    /**
     * The map keeps the default insertion order, so eviction drops the bitmap put earliest, not
     * the least recently read. put is only called inside synchronized(bitmapCache), so this
     * callback runs with that lock held.
     */
    LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            // With cacheSize 50, the 51st distinct URL put makes size 51, which evicts the first
            // URL inserted.
            boolean remove = (size() > cacheSize);
            if (remove) {
                // urlToIndex gives the evicted URL's row; a URL no longer listed is skipped. The
                // row's status then goes back to IMG_NEEDED, so binding it again starts a new
                // download instead of showing an empty image area.
                Integer mapped = urlToIndex.get(eldest.getKey());
                int index = (mapped != null) ? mapped : items.size();
                if (index < items.size()) {
                    ListingData listing = items.get(index);
                    if (listing.status == ImageStatus.DOWNLOAD_COMPLETE) {
                        listing.status = ImageStatus.IMG_NEEDED;
                    }
                }
            }
            return remove;
        }
    };

    @Override
    public void onClick(View v) {

        // The menu button opens the main screen on top of the existing stack. Tapping the empty
        // text instead returns RESULT_OK to the caller and finishes this screen.
        if (v.getId() == ViewIds.menuButton) {
            openMainScreen();
        } else if (v.getId() == ViewIds.emptyText) {
            Intent i = new Intent(this, MainScreen_Integrated.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The result is set before finish so the caller receives this intent as its result
            // data.
            setResult(RESULT_OK, i);
            closing = true;
            finish();
        }

    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // This is the only place paused becomes false, which lets a pending scroll in
        // scrollToPendingTitle go ahead.
        paused = false;
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: views are wired and the adapter is attached while items is still empty,
        // then only the progress bar is shown, and the fetch started last fills the list.
        setContentView(LayoutIds.newsScreen);

        pendingTitle = "";
        Bundle extras = getIntent().getExtras();
        // If the key is absent, pendingTitle stays empty, which scrollToPendingTitle treats as
        // nothing to scroll to.
        if (extras != null && extras.containsKey("startingNewsTitle")) {
            pendingTitle = extras.getString("startingNewsTitle", "");
        }

        menuButton = (Button) findViewById(ViewIds.menuButton);
        menuButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);

        // listener for recycler view
        recyclerView = (RecyclerView) findViewById(ViewIds.newsList);
        // Rows whose image arrived while they were off screen are recorded in unboundPositions.
        // When such a row's view attaches again, it is bound here and its position is removed.
        recyclerView.addOnChildAttachStateChangeListener(
                new RecyclerView.OnChildAttachStateChangeListener() {
                    @Override
                    public void onChildViewDetachedFromWindow(View view) {
                    }

                    @Override
                    public void onChildViewAttachedToWindow(View view) {

                        // bind item whose image arrived while it was off screen
                        NewsViewHolder holder = (NewsViewHolder) view.getTag();
                        // getAdapterPosition can be -1 for a view not tied to a row. ImageLoadTask
                        // only records positions of 0 or more, so -1 is never found.
                        int position = holder.getAdapterPosition();
                        if (unboundPositions.containsKey(position)) {
                            bindItem(position, holder);
                            unboundPositions.remove(position);
                        }

                    }
                }
        );

        // setup card view adapter
        recyclerView = (RecyclerView) findViewById(ViewIds.newsList);
        adapter = new NewsAdapter();

        // attach layout manager then adapter
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(this, false));
        recyclerView.setAdapter(adapter);
        // items is empty here, so no rows appear until showList notifies again after the fetch.
        adapter.notifyDataSetChanged();

        emptyText = (TextView) findViewById(ViewIds.emptyText);
        emptyText.setOnClickListener(this);

        // The progress bar stays visible until NewsFetchTask.onPostExecute hides it.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

        // run new task to fetch items
        new NewsFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // closing is set before teardown so that image loads still decoding afterwards return
        // without touching the cache.
        this.closing = true;

        // remove broadcast listener
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        System.gc();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back marks the screen as closing before the default key handling runs.
            this.closing = true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onPause() {
        // paused goes back to true, so any scroll retry keeps waiting until the next
        // onResumeFragments.
        this.paused = true;
        System.gc();
        super.onPause();
    }

    private void showList() {
        this.emptyText.setVisibility(View.GONE);
        // notifyDataSetChanged makes the adapter rebind every row from the items list that was
        // just replaced.
        this.adapter.notifyDataSetChanged();
        this.recyclerView.setVisibility(View.VISIBLE);
    }

    private void openMainScreen() {
        Intent i = new Intent(this, MainScreen_Integrated.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    private void openItem(int position) {
        // getChildAt counts only attached children, so the child index is the adapter position
        // minus the first visible position. For example, position 7 with first visible 5 gives
        // child 2. A position of -1, one above the visible range or one past items returns early.
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int listPos = position - firstVisiblePosition;

        if (position >= items.size() || listPos < 0) {
            return;
        }

        View listItem = recyclerView.getChildAt(listPos);
        if (listItem != null) {
            ListingData listing = items.get(position);

            Intent i = new Intent(this, FullNewsView.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("title", listing.title);
            i.putExtra("url", listing.url);
            // The tapped row view is the shared element for the "fullNewsTransition" transition.
            // The result for request code 9047 only reaches super.onActivityResult.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, listItem, "fullNewsTransition");
            startActivityForResult(i, 9047, options.toBundle());

        }
    }

    private void showEmpty() {
        emptyText.setVisibility(View.VISIBLE);
        // The empty text keeps the click listener set in onCreate, so tapping it returns to the
        // main screen.
        emptyText.setText(AppUtils.fromHtml("No recent news."));
    }

    private void bindItem(int position, NewsViewHolder holder) {

        // Binding now covers any pending rebind for this position, so it is removed from
        // unboundPositions first.
        if (unboundPositions.containsKey(position)) {
            unboundPositions.remove(position);
        }
        if (position >= items.size()) {
            return;
        }

        ListingData listing = items.get(position);

        // image needed?
        if ("".equals(listing.imageUrl)) {
            // An item with no image URL is marked complete, so it never starts a download and its
            // spinner is hidden.
            listing.status = ImageStatus.DOWNLOAD_COMPLETE;
        }
        boolean cached;
        // The cache is read under the same lock that loadImage's put uses on a worker thread.
        synchronized (bitmapCache) {
            cached = bitmapCache.containsKey(listing.imageUrl);
        }
        // An image is shown only when the status is complete and the bitmap is still cached. If
        // loadImage dropped a failed bitmap, the row still turns complete, so it shows no image
        // and no spinner.
        if (listing.status == ImageStatus.DOWNLOAD_COMPLETE && !"".equals(listing.imageUrl) && cached) {
            // show image in holder
            holder.bindImage(position);
        } else {
            // just clear image
            holder.image.setImageBitmap(null);
            // The clearing path collapses the image to zero height and removes the title gap that
            // bindImage adds.
            holder.image.getLayoutParams().height = 0;
            holder.setTitleTopMargin( 0);
            // Setting IMG_DOWNLOADING before starting the task means rebinding the same row while
            // it loads does not start a second download.
            if (listing.status == ImageStatus.IMG_NEEDED) {
                // attempt to download image
                listing.status = ImageStatus.IMG_DOWNLOADING;
                ImageLoadTask imageTask = new ImageLoadTask();
                imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listing.imageUrl);
            }
        }

        // progress bar visibility
        holder.progress.setVisibility(listing.status == ImageStatus.DOWNLOAD_COMPLETE ? View.GONE : View.VISIBLE);

        // set text
        holder.source.setText(AppUtils.fromHtml(listing.source));
        holder.details.setText(AppUtils.fromHtml(listing.details));
        holder.title.setText(AppUtils.fromHtml(listing.title));

    }

    @Override
    public void onDialogResult(String id, boolean cancelled, CharSequence input) {

        String result = null;
        // Both branches take the text after the first colon. For "alert:" with nothing after it,
        // split drops the trailing empty string, parts[1] throws and the method returns. Ids
        // without the prefix, and non-integer parts, also end the method early.
        if (!cancelled && id.startsWith("alert:")) {
            try {
                String[] parts = id.split(":");
                result = parts[1];
            } catch (Exception ex) {
                return;
            }
        } else if (cancelled && id.startsWith("alert:")) {
            try {
                String[] parts = id.split(":");
                result = parts[1];
            } catch (Exception ex) {
                return;
            }
        } else {
            return;
        }

        try {
            Integer.parseInt(result);
        } catch (Exception ex) {
            return;
        }

    }

    public class NewsViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView source;
        ProgressBar progress;
        TextView details;
        TextView title;

        public NewsViewHolder(View itemView) {
            super(itemView);

            this.image = (ImageView) itemView.findViewById(ViewIds.newsImage);
            RelativeLayout header = (RelativeLayout) itemView.findViewById(ViewIds.newsHeader);

            this.source = (TextView) itemView.findViewById(ViewIds.newsSource);

            this.progress = (ProgressBar) itemView.findViewById(ViewIds.newsImageProgress);
            this.details = (TextView) itemView.findViewById(ViewIds.newsDetails);
            this.title = (TextView) itemView.findViewById(ViewIds.newsTitle);

        }

        /**
         * The height scales the available width, the list width less 20 dp, by the bitmap's
         * width/height ratio, with the ratio raised to at least 0.67. For example, 1000 px
         * available with a 600x300 bitmap (ratio 2.0) gives 500 px. A 300x900 bitmap (ratio 0.33,
         * raised to 0.67) gives about 1492 px.
         */
        public void bindImage(int position) {
            if (position >= items.size()) {
                return;
            }
            ListingData listing = items.get(position);

            int imgHeight = 0;
            Bitmap cachedBitmap;
            synchronized (bitmapCache) {
                cachedBitmap = bitmapCache.get(listing.imageUrl);
            }
            if (cachedBitmap != null) {
                int w = cachedBitmap.getWidth();
                int h = cachedBitmap.getHeight();
                if (h > 0 && w > 0) {
                    float origRatio = (w * 1.0f) / (h * 1.0f);
                    float useRatio = origRatio < 0.67f ? 0.67f : origRatio;
                    imgHeight = (int) (((recyclerView.getMeasuredWidth() - AppUtils.dpToPx(20.0f)) / useRatio));
                }
                this.image.getLayoutParams().height = imgHeight;
                this.image.setImageBitmap(cachedBitmap);
            } else {
                this.image.getLayoutParams().height = 0;
                this.image.setImageBitmap(null);
            }
            // A 5 dp gap separates the title from the image. bindItem's clearing path sets this
            // gap to 0 instead.
            setTitleTopMargin( AppUtils.dpToPx(5.0f));
        }

        public void setTitleTopMargin(int topMargin) {
            // Reassigning the params makes the title view lay out again with the new top margin.
            RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) this.title.getLayoutParams();
            titleParam.setMargins(0, topMargin, 0, 0);
            this.title.setLayoutParams(titleParam);
        }

    }

    /**
     * Inner Classes
     */

    public class NewsAdapter extends RecyclerView.Adapter<NewsViewHolder> {

        @Override
        public int getItemCount() {
            // The count reads items live. After NewsFetchTask replaces items, showList's
            // notifyDataSetChanged keeps the adapter in step.
            return items.size();
        }

        @Override
        public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = getLayoutInflater().inflate(LayoutIds.newsItem, parent, false);
            final NewsViewHolder holder = new NewsViewHolder(v);
            // The holder is stored as the view's tag so the click handler and the attach listener
            // in onCreate can get it back from the view.
            v.setTag(holder);
            v.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NewsViewHolder h = (NewsViewHolder) v.getTag();
                            // The position is read at click time, so it follows whatever row the
                            // holder shows now.
                            int position = h.getAdapterPosition();
                            openItem(position);
                        }
                    }
            );
            return holder;
        }

        @Override
        public void onBindViewHolder(NewsViewHolder holder, int position) {
            // Non-recyclable holders are not put into the recycled pool for reuse by other rows,
            // so image sizing and margins set on one row stay with that view.
            holder.setIsRecyclable(false);
            bindItem(position, holder);
        }

    }

    private class NewsFetchTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... v) {
            String response = "";
            HashMap<String, String> params = new HashMap<String, String>();
            // The username is sent only when both the username and the password are non-empty. The
            // password itself is not added to the parameters.
            if (!"".equals(AppUtils.account.username) && !"".equals(AppUtils.account.password)) {
                params.put("u", AppUtils.account.username);
            }
            params.put("s", "1");
            params.put("d", "1");
            // t is the current time in milliseconds modulo 1000, a value from 0 to 999. For
            // example, 1234567 ms gives t=567, which varies the URL between requests.
            String url = "https://" + AppUtils.host + "/nw/news.x?t=" + AppUtils.nowMillis() % 1000;
            response = HttpHelper.sendRequest("POST", url, params, false);
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);

            // parse response
            ArrayList<ListingData> parsed = new ArrayList<ListingData>();
            // Items are separated by "==" and each line is "key:value", so
            // "title:A\nsource:B==title:C" yields two candidate items. Lines with unknown keys are
            // ignored.
            String[] itemDelims = response.split("==");
            for (int index = 0; index < itemDelims.length; ++index) {
                ListingData item = new ListingData();
                String[] lines = itemDelims[index].split("\n");
                for (int i = 0; i < lines.length; ++i) {
                    if (lines[i].startsWith("title:")) {
                        item.title = lines[i].replaceFirst("title:", "");
                    } else if (lines[i].startsWith("source:")) {
                        item.source = lines[i].replaceFirst("source:", "");
                    } else if (lines[i].startsWith("image:")) {
                        item.imageUrl = lines[i].replaceFirst("image:", "");
                    } else if (lines[i].startsWith("url:")) {
                        item.url = lines[i].replaceFirst("url:", "");
                    } else if (lines[i].startsWith("details:")) {
                        item.details = lines[i].replaceFirst("details:", "");
                        // Literal backslash-r sequences are removed, backslash-n become <br>, and
                        // escaped quotes become plain quotes. Then everything from the first "["
                        // that has any text after it is cut off, so "Story text [more]" becomes
                        // "Story text ".
                        item.details = item.details.replace("\\r", "");
                        item.details = item.details.replace("\\n", "<br>");
                        item.details = item.details.replace("\\\"", "\"");
                        item.details = item.details.replaceAll("\\[.+?$", "");
                    }
                }
                if (item.isValid()) {
                    parsed.add(new ListingData(item));
                }
            }

            // clear old and replace
            if (parsed.size() > 0) {
                // items and urlToIndex are rebuilt under the cache lock because the eviction
                // callback reads both from inside put on worker threads.
                synchronized (bitmapCache) {
                items.clear();
                urlToIndex.clear();
                for (ListingData parsedItem : parsed) {
                    items.add(new ListingData(parsedItem));
                    int index = items.size() - 1;
                    String url = "";
                    if (!"".equals(items.get(index).imageUrl)) {
                        url = items.get(index).imageUrl;
                    }
                    // map image url to its list position
                    urlToIndex.put(url, index);
                }
                }
            }

            if (items.size() == 0) {
                showEmpty();
            } else {
                showList();
                scrollToPendingTitle();
            }

        }

    }

    private void scrollToPendingTitle() {
        if ("".equals(pendingTitle) || this.closing) {
            return;
        }
        // While paused stays true (it is cleared in onResumeFragments()), the scroll is retried every 50 ms.
        // pendingTitle is kept until a retry finds the screen not paused.
        if (this.paused) {
            new ScrollDelayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        if (!"".equals(pendingTitle)) {
            int pendingTitlePosition = -1;
            // The loop has no break, so the last row with a matching title wins. For example,
            // duplicates at positions 2 and 6 scroll to 6.
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).title.equals(pendingTitle)) {
                    pendingTitlePosition = i;
                }
            }
            if (pendingTitlePosition >= 0) {
                this.recyclerView.smoothScrollToPosition(pendingTitlePosition);
            }
        }
        // The title is cleared even when no row matched, so only one scroll attempt is made. An
        // early return while closing leaves it set.
        this.pendingTitle = "";
    }

    private class ScrollDelayTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... v) {
            // Sleeps 50 ms on a pool thread, then onPostExecute retries the scroll on the main
            // thread. An interrupted sleep is ignored and the retry still runs.
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            scrollToPendingTitle();
        }
    }

    private class ImageLoadTask extends AsyncTask<String, Void, Void> {

        /**
         * The URL is kept so onPostExecute can find the row after the download.
         */
        private String url = "";
        int position = -1;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            this.url = params[0];
            loadImage(this.url);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The row is looked up by URL after the download, so a list replaced in the meantime
            // resolves to the URL's new position. A URL no longer listed changes nothing.
            position = -1;
            if (urlToIndex.containsKey(url)) {
                this.position = urlToIndex.get(url);
            }
            if (this.position >= 0 && this.position < items.size()) {
                items.get(this.position).status = ImageStatus.DOWNLOAD_COMPLETE;
                // this listing needs to be rebound
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                boolean boundIt = false;
                // The row is rebound directly only if its position lies in the visible range, at
                // child index position minus firstVisible. Otherwise the attach listener binds it
                // later.
                if (lastVisible >= firstVisible && position >= firstVisible && position <= lastVisible) {
                    View ulistItem = recyclerView.getChildAt(this.position - firstVisible);
                    NewsViewHolder holder = (NewsViewHolder) ulistItem.getTag();
                    if (holder != null) {
                        boundIt = true;
                        bindItem(this.position, holder);
                    }
                }
                // otherwise add to list of unbound listings
                if (!boundIt) {
                    unboundPositions.put(this.position, true);
                }
            }
        }

    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    };

    /**
     * Runs on an ImageLoadTask worker thread. The bitmap comes from ImageCache at imageWidth by
     * imageHeight, and a result under 10 px on either side counts as failed and clears any cached
     * entry for the URL.
     */
    public void loadImage(String url) {
        boolean assigned = false;

        Bitmap bitmap = ImageCache.loadCachedBitmap(url, this, this.imageWidth, this.imageHeight, false);
        // The check comes after the possibly slow load, so a screen that closed meanwhile does not
        // cache the result.
        if (this.closing) {
            return;
        }

        // drop images that failed to load or are too small
        if (bitmap == null || bitmap.getWidth() < 10 || bitmap.getHeight() < 10) {
            synchronized (bitmapCache) {
                bitmapCache.remove(url);
            }
            return;
        }

        // put bitmap into image cache (maybe)
        synchronized (bitmapCache) {
            bitmapCache.put(url, bitmap);
            // Reading the URL back under the same lock confirms the cache holds this exact bitmap.
            // If it does not, the bitmap is recycled to free its memory.
            assigned = (bitmapCache.get(url) == bitmap);
        }
        if (!assigned && bitmap != null) {
            bitmap.recycle();
        }
    }

}
