/*
 * Shows the user's saved favorite listings in a scrolling list with checkboxes, lets the user
 * delete the checked ones or email all of them, and opens a detail screen when a row is tapped.
 * Each listing is one string of "xx:value" fields joined by "=_#". rebuildListings merges
 * AppUtils.knownListings with pending entries in AppUtils.cproActiveFavorites and sorts them
 * newest first into listings, which the adapter, the email builder and the photo lookups all read
 * by position. A background ImagePrefetcher thread polls the ListView's visible range and starts
 * ImageLoadTask instances, which fill the shared bitmapCache and loadStates under the bitmapCache
 * lock and then repaint matching rows. Any rebuild that leaves no favorites finishes the activity.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.SettingsManager;
import imagecache.ImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Favorites_cPro extends FragmentActivity implements View.OnClickListener, DialogResultListener {

    ListingAdapter adapter;
    ListView listView = null;
    /**
     * Serialized listing records in display order; every position used by the adapter,
     * checkedItems, getListingId and getPhotoUrl indexes into this list.
     */
    ArrayList<String> listings = new ArrayList<String>();
    /**
     * Set first thing in onDestroy; the wait task, cacheImage and ImageLoadTask check it so that
     * background work stops touching the activity.
     */
    boolean destroyed = false;
    /**
     * Keys are positions in listings, not listing ids, and the value is always 1; deleteChecked
     * reads them against the current order and then clears them.
     */
    HashMap<Integer, Integer> checkedItems = new HashMap<Integer, Integer>();

    ImagePrefetcher prefetcher = null;
    private boolean paused = false;
    /**
     * Number of ImageLoadTask instances started but not yet finished, guarded by the loadTasks
     * lock; the prefetcher starts no new loads while it is 10 or more.
     */
    int pendingLoads = 0;
    /**
     * Also serves as the lock for pendingLoads. The prefetcher takes this lock and then
     * bitmapCache, so any code needing both must use that order.
     */
    private ArrayList<AsyncTask<?, ?, ?>> loadTasks = new ArrayList<AsyncTask<?, ?, ?>>();
    /**
     * Fallback photo host picked at random in onCreate, used whenever a record's own host does not
     * contain ".com".
     */
    String imageHost = "";

    // Image load state per URL; entries are dropped when their bitmap is evicted
    HashMap<String, LoadState> loadStates = new HashMap<String, LoadState>();
    /**
     * Upper bound on bitmapCache entries; the put that makes the size 101 evicts the oldest entry.
     */
    private int cacheSize = 100;
    /**
     * Mirrors the keys of bitmapCache; showPhoto draws a bitmap only when both maps still hold the
     * URL.
     */
    private HashMap<String, String> cachedUrls = new HashMap<String, String>();
    /**
     * Uses the default LinkedHashMap ordering, which is insertion order, so eviction drops the
     * entry inserted earliest, not the least recently read one.
     */
    LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            // Called after each put. Removing the evicted URL from loadStates returns it to the
            // not-requested state, so the prefetcher may load it again when its row comes back
            // into view.
            boolean rc = (size() > cacheSize);
            if (rc) {
                String key = eldest.getKey();
                if (loadStates.containsKey(key)) loadStates.remove(key);
                cachedUrls.remove(eldest.getKey());
            }
            return rc;
        }
    };

    /**
     * An absent entry or NONE means the URL may be requested; the prefetcher sets LOADING before
     * starting a task, and cacheImage sets FINISHED even when decoding gave a null bitmap.
     */
    enum LoadState {
        NONE, LOADING, FINISHED
    }

    /**
     * Rebuilds AppUtils.listingIds so it lines up position for position with listings. A record
     * with no id field still adds "", which keeps the positions after it aligned.
     */
    private void loadIds() {
        AppUtils.listingIds.clear();

        for (int i = 0; i < listings.size(); i++)
        {
            String thisListing = listings.get(i);
            // For example "id:42=_#tt:Bike" splits into "id:42" and "tt:Bike".
            String[] listingFields = thisListing.split("=_#");
            String thisId = "";
            // The key must be exactly two letters or digits and the value at least one character,
            // so a field with an empty value does not match and leaves its default.
            Pattern patternFields = Pattern.compile("^([a-zA-Z0-9]{2}):(.+?)$");
            for (int j = 0; j < listingFields.length; j++)
            {
                Matcher m = patternFields.matcher(listingFields[j]);
                if (m.find())
                {
                    String fieldId = m.group(1);
                    String thisVal = m.group(2);

                    // If a record holds several id fields, the last one wins.
                    if ("id".equals(fieldId))
                    {
                        thisId = thisVal;
                    }
                }
            }
            AppUtils.listingIds.add(thisId);
        }
    }

    private void deleteChecked()
    {
        // This must run before rebuildListings, because checkedItems holds positions in the
        // current order, and a rebuild can change that order.
        for (int i = 0; i < listings.size(); i++)
        {
            if (!checkedItems.containsKey(i)) continue;
            String id = getListingId(i);
            if (id.length() > 0)
            {
                // The DELETE marker in cproActiveFavorites makes rebuildListings skip this id; the
                // entry in knownListings stays. Rows without a leading id field cannot be marked.
                AppUtils.cproActiveFavorites.put(id, "DELETE:" + id);
            }
        }
        // The marks are saved before rebuilding, so the deletion persists even if the activity
        // finishes right after when no favorites remain.
        SettingsManager.saveCproActiveFavorites(this);
        checkedItems.clear();
        RelativeLayout v2 = (RelativeLayout) findViewById(ViewIds.deleteButton);
        v2.setVisibility(View.INVISIBLE);
        int countFavorites = rebuildListings();
        notifyAdapterChanged();
        if (countFavorites == 0) finish();
    }

    /**
     * The fragment tag is "alert:" plus dialogId, the same form onDialogResult parses.
     * commitAllowingStateLoss lets the dialog be added after state is saved; if the transaction
     * still throws, no dialog appears.
     */
    private void showDialog(int dialogId, String title, String msg, boolean showNo, boolean showSecondaryOption)
    {
        DialogFragment newFragment = AlertDialogFragment.newAlertWithFlags(title, msg, showNo, showSecondaryOption);
        try {
            getSupportFragmentManager().beginTransaction().add(newFragment, "alert:" + dialogId).commitAllowingStateLoss();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Builds one HTML table and one plain-text block per listing and hands both bodies to a mail
     * app chooser. If the list is empty it shows dialog 6 instead, which onDialogResult ignores
     * because it only handles 3.
     */
    private void emailListings()
    {
        if (listings.size() < 1)
        {
            showDialog(6, "", "Your Favorites are empty. Nothing to email...", true, false);
            return;
        }
        String body = "<br>";
        String bodyTxt = "\n";

        for (int i = 0; i < listings.size(); i++)
        {
            String thisListing = listings.get(i);
            String[] listingFields = thisListing.split("=_#");
            Pattern patternFields = Pattern.compile("^([a-zA-Z0-9]{2}):(.+?)$");
            String thisCat = ""; String thisTitle = ""; String thisPrice = ""; String thisPicVal = "";
            for (int j = 0; j < listingFields.length; j++)
            {
                Matcher m = patternFields.matcher(listingFields[j]);
                if (m.find())
                {
                    String fieldId = m.group(1);
                    String thisVal = m.group(2);

                    if ("tt".equals(fieldId))
                    {
                        thisTitle = AppUtils.decodeField(thisVal);
                    }
                    if ("pr".equals(fieldId))
                    {
                        // A price of "0" counts as no price.
                        if (!"0".equals(thisVal)) thisPrice = thisVal;
                    }
                    if ("ct".equals(fieldId))
                    {
                        thisCat = thisVal;
                    }
                    if ("ph".equals(fieldId))
                    {
                        thisPicVal = thisVal;
                    }
                }
            }
            // Every category except those starting with "ppp" gets a dollar sign; for example
            // pr:250 with ct:sss gives "$250", with ct:ppp it stays "250".
            if (!thisCat.startsWith("ppp") && thisPrice.length() > 0)
            {
                thisPrice = "$" + thisPrice;
            }
            // The ph value is split on ":" into a photo count and a host.
            String[] thisPhotoArray = thisPicVal.split(":"); ArrayList<String> thisPhotos = new ArrayList<String>();
            String thisId = getListingId(i);
            if (thisPhotoArray.length == 2 && (!"".equals(thisPhotoArray[0]) && !"".equals(thisPhotoArray[1])))
            {
                // The count is read with bounds 0 and 4, and the HTML loop below also stops at
                // four images.
                int imgCnt = AppUtils.parseIntInRange(thisPhotoArray[0], 0, 0, 4);
                for (int k = 1; k <= imgCnt; k++)
                {
                    String thisHost = thisPhotoArray[1];
                    if (!thisHost.contains(".com")) thisHost = imageHost;
                    String url = "";
                    // Ids without the "dt_" prefix get one numbered URL per photo; for id 42 with
                    // two photos on im8.photos.example that is .../ph/42/1w and .../ph/42/2w. For
                    // "dt_" ids k is not used, so each entry is the same address.
                    if (!thisId.startsWith("dt_"))
                    {
                        url = "http://" + thisHost + "/ph/" + thisId + "/" + k + "w";
                    }
                    else
                    {
                        int validId = AppUtils.parseIntInRange(thisId.replace("dt_", ""), 0, 0, Integer.MAX_VALUE);
                        String url2 = AppUtils.photoHost(validId);
                        // Zero-padded 4-digit folder
                        String thumbFolder = String.format("%04d", validId %10000);
                        url = "https://" + url2 + "/ff/" + validId + "/" + thumbFolder;
                    }
                    thisPhotos.add(url);
                }
            }
            // Listing page URL
            String href = "https://" + AppUtils.listingHost + "/l/" + thisId + "/";

            // HTML portion
            String color = ((i %2) == 0) ? "fafafa" : "#f0f0f0";
            body = body + "<table cellpadding=0 cellspacing=1 bgcolor=\"" + color + "\" width=300>";
            body += "<tr><td colspan=4><strong>" + thisTitle + " " + thisPrice + "</strong></td></tr>";
            if (thisPhotos.size() > 0)
            {
                body = body + "<tr>";
                for (int k = 0; k < thisPhotos.size(); k++)
                {
                    // At most four thumbnails per row, matching the colspan=4 of the title and
                    // link rows.
                    if (k >= 4) break;
                    body = body + "<td><img width=70 src=\"" + thisPhotos.get(k) + "\"></td>";
                }
                body = body + "</tr>";
            }
            body += "<tr><td colspan=4><font size=\"-1\"><a href=\"" + href + "\">" + href + "</a></font></td></tr>";
            body += "</table><br>";

            // Text portion
            bodyTxt = bodyTxt + AppUtils.fromHtml(thisTitle).toString() + " " + thisPrice + "\n";
            bodyTxt = bodyTxt + href + "\n\n";
        }
        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps; the recipient is left
        // empty for the user to fill.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","", null));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "selected cPro listings");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyTxt);
        emailIntent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, body);
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
        catch (android.content.ActivityNotFoundException e)
        {
            // Reached when no app can handle the mailto intent.
            android.widget.Toast.makeText(this, "Unable to send an email from this device", android.widget.Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Hides the loading overlay and reloads from the shared maps; called directly by loadData or
     * after WaitForLoadTask finishes waiting.
     */
    private void refreshEmptyState()
    {
        RelativeLayout empty = (RelativeLayout) findViewById(ViewIds.loadingLayout);
        empty.setVisibility(View.GONE);

        int countFavorites = rebuildListings();
        notifyAdapterChanged();
        if (countFavorites == 0) finish();
    }

    /**
     * Finds an id only when it is the first field and is followed by "="; "id:42=_#tt:Bike" gives
     * "42", and any other record gives "".
     */
    private String getListingId(int thisPosition)
    {
        String thisListing = listings.get(thisPosition);
        Pattern idRegex = Pattern.compile("^id:([^=]+?)=");
        Matcher m = idRegex.matcher(thisListing);
        if (m.find())
        {
            String rc = m.group(1);
            return rc;
        }
        return "";
    }

    /**
     * Returns the first thumbnail URL for a row, or "" when the position is outside listings (such
     * as the footer row), the id is not the first field, there is no later "#ph:" field, the count
     * is empty or "0", or the host is empty.
     */
    private String getPhotoUrl(int thisPosition)
    {
        if (thisPosition < 0 || thisPosition >= listings.size()) return "";
        String thisListing = listings.get(thisPosition);
        // The ph field must come after the id field and be introduced by "#", and its value cannot
        // contain "=".
        Pattern idRegex = Pattern.compile("^id:([^=]+?)=.+?#ph:([^=]+?)=");
        Matcher m = idRegex.matcher(thisListing);
        if (m.find())
        {
            String thisId = m.group(1);
            String thisVal = m.group(2);
            String[] thisValArray = thisVal.split(":");
            if (thisValArray.length != 2 || thisValArray[1].length() < 1) return "";
            if ("0".equals(thisValArray[0])) return "";
            if (thisValArray[0].length() < 1) return "";
            String thisHost = thisValArray[1];
            if (!thisHost.contains(".com")) thisHost = imageHost;
            if (!thisId.startsWith("dt_"))
            {
                // Only the first photo ("1w") is used as the row thumbnail.
                return "http://" + thisHost + "/ph/" + thisId + "/1w";
            }
            else
            {
                String listingIdStr = thisId.replace("dt_", "");
                int validListingId = talmelia.pro.library.commons.AppUtils.parseIntInRange(listingIdStr, 0, 0, Integer.MAX_VALUE);
                String thisHost2 = talmelia.pro.library.commons.AppUtils.photoHost(validListingId);
                // Zero-padded 4-digit folder
                String thumbFolder = String.format("%04d", validListingId %10000);
                String url = "https://" + thisHost2 + "/ff/" + validListingId + "/" + thumbFolder;
                return url;
            }
        }
        return "";
    }

    /**
     * Draws a cached bitmap only when its URL is FINISHED and still present in both cache maps,
     * and hides image and spinner when there is no URL or the bitmap was evicted. For a URL that
     * is still loading or not yet requested, neither branch runs, so the views keep their current
     * state.
     */
    private void showPhoto(String thisPhotoUrl, ImageView thisImage)
    {
        if (thisImage == null) return;

        ProgressBar adProgress = null;
        if (thisImage != null) {
            RelativeLayout parentContainer = (RelativeLayout) thisImage.getParent();
            if (parentContainer != null) {
                adProgress = (ProgressBar) parentContainer.findViewById(ViewIds.imageProgress);
            }
        }

        boolean noPhoto = (thisPhotoUrl.length() <= 0);

        if (thisPhotoUrl.length() > 0) {
            if (loadStates.containsKey(thisPhotoUrl) && loadStates.get(thisPhotoUrl) == LoadState.FINISHED) {
                // make sure cache not ejected
                if (cachedUrls.containsKey(thisPhotoUrl) && bitmapCache.containsKey(thisPhotoUrl)) {
                    thisImage.setImageBitmap(bitmapCache.get(thisPhotoUrl));
                    thisImage.setVisibility(View.VISIBLE);
                    if (adProgress != null) adProgress.setVisibility(View.GONE);
                    noPhoto = false;
                } else {
                    // The load finished but the bitmap has since been evicted, so the row shows
                    // nothing until the prefetcher loads it again.
                    noPhoto = true;
                }
            }
        }
        if (noPhoto) {
            // hide image and progress
            if (adProgress != null) adProgress.setVisibility(View.GONE);
            thisImage.setVisibility(View.INVISIBLE);
        }
    }

    private void notifyAdapterChanged()
    {
        // runOnUiThread runs the update at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

    }

    private int rebuildListings()
    {
        ArrayList<String> availableListings = new ArrayList<String>();
        // Any id with a cproActiveFavorites entry is left out here, whether DELETE or UPDATE. UPDATE
        // entries are added back below with their prefix stripped, so the updated record replaces
        // the known one.
        for (String fetchId : AppUtils.knownListings.keySet())
        {
            if (AppUtils.cproActiveFavorites.containsKey(fetchId)) continue;
            availableListings.add(AppUtils.knownListings.get(fetchId));
        }
        for (String fetchId : AppUtils.cproActiveFavorites.keySet())
        {
            String pendVal = AppUtils.cproActiveFavorites.get(fetchId);
            if (pendVal.startsWith("UPDATE:"))
            {
                availableListings.add(pendVal.replaceAll("^UPDATE:", ""));
            }
        }

        ArrayList<String> sortedListings = new ArrayList<String>();
        // The pattern needs a "#" before "ts:", so it finds a timestamp only when it is not the
        // first field; records without one sort as "0", which puts them last.
        Pattern patternFields = Pattern.compile("#ts:([^=]+?)=");
        for (int i = 0; i < availableListings.size(); i++)
        {
            Matcher mUnsorted = patternFields.matcher(availableListings.get(i));
            String ts = "0";
            if (mUnsorted.find()) ts = mUnsorted.group(1);
            // Keys look like "ts::index", so after sorting each one still points back into
            // availableListings; for example "1700::0" and "1800::1" sort to "1800::1" then
            // "1700::0".
            sortedListings.add(ts + "::" + i);
        }

        // Orders by timestamp from newest to oldest. Collections.sort is stable, so equal
        // timestamps keep their order: known listings first, then UPDATE entries.
        Collections.sort(sortedListings, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                String[] leftArray = lhs.split("::");
                String[] rightArray = rhs.split("::");
                // Timestamps are read with bounds 0 and Long.MAX_VALUE before comparing.
                long leftTs = AppUtils.parseLongInRange(leftArray[0], 0, 0, Long.MAX_VALUE);
                long rightTs = AppUtils.parseLongInRange(rightArray[0], 0, 0, Long.MAX_VALUE);
                if (leftTs < rightTs) return 1;
                if (leftTs > rightTs) return -1;
                return 0;
            }
        });

        listings.clear();
        for (int i = 0; i < sortedListings.size(); i++)
        {
            String thisVal = sortedListings.get(i);
            String[] thisComponents = thisVal.split("::");
            // A timestamp containing "::" would split into more than two parts, and that record is
            // dropped.
            if (thisComponents.length != 2) continue;
            int pos = AppUtils.parseIntInRange(thisComponents[1], 0, 0, Integer.MAX_VALUE);
            if (pos < availableListings.size()) {
                listings.add(availableListings.get(pos));
            }

        }
        // Callers finish the activity when this returns 0.
        return listings.size();
    }

    /**
     * Waits on a pool thread, checking every 100 ms, while AppUtils.networkReady stays true and
     * the activity is alive, then refreshes the list on the UI thread.
     */
    private class WaitForLoadTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
        }
        @Override
        protected String doInBackground(Void... voids)
        {
            while (!destroyed && AppUtils.networkReady)
            {
                try {Thread.sleep(100);}
                catch (Exception e){
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String output)
        {
            refreshEmptyState();
        }

    }

    /**
     * Refreshes at once when networkReady is false; otherwise defers the refresh until the flag
     * clears.
     */
    private void loadData()
    {
        if (AppUtils.networkReady) {
            new WaitForLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            refreshEmptyState();
        }

    }

    /**
     * loadIds runs first so AppUtils.listingIds matches the current order of listings before the
     * position is passed as "iListing". onActivityResult only calls super, so request code 9011
     * has no handling here.
     */
    public void openListing(int position)
    {
        loadIds();
        Intent intent = new Intent(this, CProListingDisplay.class);
        intent.putExtra("iListing", position);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 9011);
    }

    /**
     * Runs on an ImageLoadTask thread, decoding the image to a target of 120 by 100 dp. A null
     * result is stored and marked FINISHED too, so the prefetcher does not ask for that URL again
     * while the entry remains.
     */
    public void cacheImage(String url)
    {
        if (destroyed) return;
        if (url.length() == 0) return;
        Bitmap fetched = null;
        fetched = ImageCache.loadBitmap(url, this, AppUtils.dpToPx(120), AppUtils.dpToPx(100));
        boolean recycled = true;
        if (!destroyed)
        {
            synchronized (bitmapCache)
            {
                bitmapCache.put(url, fetched);
                cachedUrls.put(url, "exists");
                // The bitmap is kept only if it is still in the map after the put; otherwise, or
                // if the activity was destroyed first, it is recycled here.
                if (bitmapCache.get(url) == fetched)
                {
                    recycled = false;
                }
                loadStates.put(url, LoadState.FINISHED);
            }
            // mutex released
        }
        if (recycled)
        {
            if (fetched != null) fetched.recycle();
        }
    }

    /**
     * cancel(true) may interrupt tasks that are running; each task is removed after being
     * cancelled until the list is empty.
     */
    public void cancelTasks()
    {
        synchronized (loadTasks)
        {
            while (loadTasks.size() > 0)
            {
                AsyncTask<?, ?, ?> nextTask = loadTasks.get(0);
                if (nextTask != null) {
                    nextTask.cancel(true);
                    loadTasks.remove(nextTask);
                }
            }
        }
    }

    /**
     * Only the delete confirmation, dialog 3, does anything; for example "alert:3" calls
     * deleteChecked. A cancelled dialog or a result whose number cannot be parsed is ignored.
     */
    @Override public void onDialogResult(String result, boolean cancelled, CharSequence input)
    {
        if (cancelled) return;
        int clickedId = -1;

        if (result.startsWith("alert:"))
        {
            try
            {
                clickedId = Integer.parseInt(result.split(":")[1]);
            }
            catch (Exception e)
            {
            }

            if (clickedId < 0) return;
            switch (clickedId)
            {
                case 3:
                    deleteChecked();
                    break;
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View v) {
        if (v.getId() == ViewIds.backButton)
        {
            finish();
        }
        else if (v.getId() == ViewIds.deleteButton)
        {
            // The confirmation's result comes back through onDialogResult, which deletes only on a
            // non-cancelled "alert:3".
            showDialog(3, "", "Would you like to delete checked favorites?", true, true);
            return;
        }
        else if (v.getId() == ViewIds.emailButton)
        {
            emailListings();
            return;
        }
        return;
    }

    public void preventClicks(View v)
    {
        // intentionally nothing
    }

    /**
     * Wires the buttons, picks imageHost, attaches the footer and adapter, fills listings, then
     * starts the prefetcher thread and loadData. rebuildListings runs before the prefetcher
     * starts, so its first scan already has data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.favoritesActivity);
        Button backButton = (Button) findViewById(ViewIds.backButton);
        backButton.setOnClickListener(this);
        RelativeLayout v2 = (RelativeLayout) findViewById(ViewIds.deleteButton);
        v2.setOnClickListener(this);

        Button mailButton = (Button) findViewById(ViewIds.emailButton);
        mailButton.setOnClickListener(this);

        RelativeLayout warning = (RelativeLayout) getLayoutInflater().inflate(LayoutIds.favoritesFooter, null);
        // randNumber is 1 to 100 and imNumber is (randNumber % 20) + 1, 1 to 20; for example 47
        // gives 8 and the host "im8.photos.example".
        int randNumber = (int) (Math.random() * 100) + 1; int imNumber = (randNumber %20) + 1;
        imageHost = "im" + imNumber + ".photos.example";

        listView = (ListView) findViewById(ViewIds.favoritesList);
        // The footer is not selectable. ListView.getCount includes it, which is why the prefetcher
        // and getPhotoUrl also check against listings.size().
        listView.addFooterView(warning, null, false);
        adapter = new ListingAdapter();
        listView.setAdapter(adapter);
        rebuildListings();

        prefetcher = new ImagePrefetcher();
        prefetcher.stopped = false;
        new Thread(prefetcher).start();
        loadData();
    }

    /**
     * Loops until stopped, sleeping 500 ms when paused or idle, 200 ms after a scan, and 100 ms
     * after starting loads, so the scan repeats quickly while work remains.
     */
    public class ImagePrefetcher implements Runnable
    {
        public boolean stopped = false;
        @Override
        public void run()
        {
            while (!stopped) {
                int sleepPeriod = 500;
                if (!paused && listings.size() > 0)
                {
                    if (listView != null)
                    {
                        sleepPeriod = 200;
                        int first = listView.getFirstVisiblePosition();
                        int last = listView.getLastVisiblePosition();
                        int totalItemCount = listView.getCount();
                        if (first < 0) first = 0;
                        // Skips the scan when the ListView reports no usable range, for example -1
                        // before layout.
                        boolean validPositions = (totalItemCount >= 0 && last >= 0 && first <= last && last < totalItemCount);
                        if (validPositions) {
                            ArrayList<Integer> visiblePositions = new ArrayList<Integer>();
                            ArrayList<Integer> prefetchPositions = new ArrayList<Integer>();
                            // For first 5 and last 9 the visible positions are 5 to 9, look-ahead
                            // adds 9 to 19, and look-behind adds 4, 3 and 2, each capped by the
                            // list size.
                            for (int i = first; i <= last; i++) {
                                if (i >= listings.size()) break;
                                visiblePositions.add(new Integer(i));
                            }
                            int prefetchLookAhead = 10;
                            for (int i = last; i <= last + prefetchLookAhead; i++) {
                                if (i < totalItemCount && i < listings.size()) {
                                    prefetchPositions.add(new Integer(i));
                                }
                            }
                            int prefetchLookBehind = 3;
                            for (int i = first - 1; i >= 0 && i >= first - prefetchLookBehind && i < listings.size(); i--) {
                                prefetchPositions.add(new Integer(i));
                            }
                            HashMap<Integer, String> toCache = new HashMap<Integer, String>();
                            // The second pass runs only when the visible rows produced nothing to
                            // load, so visible thumbnails always go first.
                            for (int run = 1; run <= 2; run++) {
                                ArrayList<Integer> positions = run == 1 ? visiblePositions : prefetchPositions;
                                if (toCache.size() == 0 && positions.size() > 0) {
                                    for (int pos :  positions) {
                                        String photoUrl = getPhotoUrl(pos);
                                        if (photoUrl.length() > 0) {
                                            if (!loadStates.containsKey(photoUrl) || loadStates.get(photoUrl) == LoadState.NONE) {
                                                toCache.put(pos, photoUrl);
                                            }
                                        }
                                    }
                                }
                            }
                            if (toCache.size() > 0) {
                                // start load tasks
                                Set<Integer> pCache = toCache.keySet();
                                for (Integer x : pCache) {
                                    synchronized (loadTasks) {
                                        // At most 10 loads run at once; positions past the limit
                                        // are left for a later scan.
                                        if (pendingLoads < 10) {
                                            String url = toCache.get(x);
                                            synchronized (bitmapCache) {
                                                // Checked again under the bitmapCache lock because
                                                // cacheImage writes loadStates under that lock, and
                                                // two positions can share one URL.
                                                if (loadStates.containsKey(url) && loadStates.get(url) != LoadState.NONE) {
                                                    continue;
                                                } else {
                                                    pendingLoads++;
                                                    loadStates.put(url, LoadState.LOADING);
                                                    loadTasks.add(new Favorites_cPro.ImageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url));
                                                }
                                            }
                                        }
                                    }
                                }
                                sleepPeriod = 100;
                            }

                        }
                    }
                }
                try
                {
                    Thread.sleep(sleepPeriod);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loads one URL on the thread pool, then on the UI thread releases its slot and redraws every
     * visible row whose thumbnail is that URL.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Void> {
        String url = "";

        @Override
        protected Void doInBackground(String... theseUrls) {
            // Kept in a field so onPostExecute knows which rows to redraw.
            url = theseUrls[0];
            // cancellation
            if (isCancelled()) {
                return null;
            }
            if (!destroyed) {
                cacheImage(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void val) {
            // On a destroyed activity the pending count is not decremented, since onDestroy throws
            // all this state away.
            if (destroyed || isCancelled()) return;
            synchronized (loadTasks) {
                loadTasks.remove(this);
                pendingLoads--;
                if (pendingLoads < 0) pendingLoads = 0;
            }
            // update visible rows showing this image
            int firstPosition = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            for (int i = firstPosition; i <= last; i++)
            {
                String foundUrl = getPhotoUrl(i);
                if (url.equals(foundUrl))
                {
                    // ListView children start at the first visible position, so i - firstPosition
                    // is the child index; the footer never matches because getPhotoUrl returns ""
                    // past listings.
                    ImageView thisImage = adapter.getImageView(listView.getChildAt(i - firstPosition));
                    showPhoto(url, thisImage);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Set before anything is cleared, so tasks still running skip cacheImage and any later
        // callbacks return early.
        destroyed = true;
        prefetcher.stopped = true;
        cancelTasks();
        listings.clear();
        // Cleared under the same lock cacheImage uses, so a load that finishes at this moment
        // cannot write into half-cleared maps.
        synchronized (bitmapCache)
        {
            loadStates.clear();
            cachedUrls.clear();
            bitmapCache.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // The prefetcher stops scanning while paused and only sleeps.
        paused = true;
        super.onPause();
    }

    protected void onResumeFragments()
    {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    /**
     * Rebuilds on every return to the screen, so changes to the shared maps made elsewhere show up
     * here; finishes if no favorites remain.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;
        int countFavorites = rebuildListings();
        notifyAdapterChanged();
        if (countFavorites == 0) finish();
    }

    /**
     * Rows reuse convertView; the ViewHolder tag holds only the image, so ImageLoadTask can find
     * it again through getImageView.
     */
    public class ListingAdapter extends BaseAdapter
    {
        private class ViewHolder
        {
            ImageView image;
        }

        private View newView(int position, ViewGroup parent) {
            return getLayoutInflater().inflate(LayoutIds.favoritesRow, parent, false);
        }

        public ImageView getImageView(View v) {
            if (v != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                if (holder.image != null) {
                    return holder.image;
                }
            }
            return null;
        }

        /**
         * Fills a row from its record: title, distance and place, price, thumbnail, checkbox state
         * and the tap handler that opens the listing. Every field is reset or set again because
         * views are recycled.
         */
        private void bindView(final int position, View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            String thisListing = listings.get(position);
            String[] listingFields = thisListing.split("=_#");
            TextView title = (TextView) view.findViewById(ViewIds.titleText);
            TextView price = (TextView) view.findViewById(ViewIds.priceText);
            TextView location = (TextView) view.findViewById(ViewIds.locationText);
            holder.image = (ImageView) view.findViewById(ViewIds.listingImage);
            Typeface typeface = AppUtils.regularTypeface;
            TextView checkMark = (TextView) view.findViewById(ViewIds.iconText);
            checkMark.setTypeface(typeface);
            Pattern patternFields = Pattern.compile("^([a-zA-Z0-9]{2}):(.+?)$");
            String thisPrice = ""; String thisCat = ""; String thisLocation = "";
            double thisLat = 0; double thisLong = 0;
            for (int j = 0; j < listingFields.length; j++)
            {
                Matcher m = patternFields.matcher(listingFields[j]);
                if (m.find())
                {
                    String fieldId = m.group(1);
                    String thisVal = m.group(2);

                    if ("tt".equals(fieldId))
                    {
                        title.setText(AppUtils.fromHtml(AppUtils.decodeField(thisVal)));
                    }
                    if ("pr".equals(fieldId))
                    {
                        if (!"0".equals(thisVal)) thisPrice = thisVal;
                    }
                    if ("ct".equals(fieldId))
                    {
                        thisCat = thisVal;
                    }
                    if ("lc".equals(fieldId))
                    {
                        if (!"".equals(thisVal)) thisLocation = AppUtils.decodeField(thisVal);
                    }
                    if ("lt".equals(fieldId))
                    {
                        if (!"".equals(thisVal)) thisLat = AppUtils.parseDoubleInRange(thisVal, 0, -Double.MAX_VALUE, Double.MAX_VALUE);
                    }
                    if ("lg".equals(fieldId))
                    {
                        if (!"".equals(thisVal)) thisLong = AppUtils.parseDoubleInRange(thisVal, 0, -Double.MAX_VALUE, Double.MAX_VALUE);
                    }
                }
            }
            int miles = 0;
            // Distance is shown only when the device has a location and the listing is not at
            // about 0,0. Rounding up with a minimum of 1 means 0.3 miles shows as 1 and 2.1 as 3.
            if (AppUtils.hasLocation() && (Math.abs(thisLat) > 0.01 || Math.abs(thisLong) > 0.01))
            {
                miles = (int) Math.ceil(AppUtils.distanceMiles(AppUtils.deviceLatitude, AppUtils.deviceLongitude, thisLat, thisLong));
                if (miles < 1) miles = 1;
            }

            String milesPhrase = "";

            if (miles > 0) milesPhrase = miles + " miles";
            if (thisLocation.length() > 0)
            {
                // With both parts, the text reads "3 miles • " followed by the place.
                if (milesPhrase.length() > 0) milesPhrase += " \u2022 ";
                milesPhrase += thisLocation;
            }
            location.setText(milesPhrase);

            price.setText(""); // reset for recycled views

            // Only categories starting with "sss" or "hhh" get a dollar sign, "ppp" shows the raw
            // value, and all others show no price, which is stricter than the email body.
            if (thisCat.startsWith("sss") || thisCat.startsWith("hhh")) {
                if (thisPrice.length() > 0)
                {
                    price.setText("$" + thisPrice);
                }
            }
            if (thisCat.startsWith("ppp") && thisPrice.length() > 0)
            {
                price.setText(thisPrice);
            }
            // An empty price line shrinks to 10 dp instead of disappearing.
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if ("".equals(price.getText().toString())) {
                height = AppUtils.dpToPx(10);
            }
            price.getLayoutParams().height = height;
            String thisPhotoUrl = getPhotoUrl(position);
            showPhoto(thisPhotoUrl, holder.image);

            AppCompatCheckBox button = (AppCompatCheckBox) view.findViewById(ViewIds.selectCheckBox);
            // The check state is restored from checkedItems on every bind because the view may
            // have shown another position before; the listener captures this row's position.
            button.setChecked(checkedItems.containsKey(position));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((AppCompatCheckBox) v).isChecked()) {
                        checkedItems.put(position, 1);
                    }
                    else {
                        checkedItems.remove(position);
                    }
                    RelativeLayout v2 = (RelativeLayout) findViewById(ViewIds.deleteButton);
                    // The delete button is shown only while at least one row is checked.
                    v2.setVisibility((checkedItems.size() > 0) ? View.VISIBLE : View.INVISIBLE);
                }
            });
            RelativeLayout titleLayout = (RelativeLayout) view.findViewById(ViewIds.listingRow);
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openListing(position);
                }
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            // A new view gets an empty ViewHolder, which bindView fills.
            if (v == null) {
                v = newView(position, parent);
                v.setTag(new ViewHolder());
            }

            // Guards against a position past the current listings, for example during a rebuild.
            if (position < listings.size())
            {
                bindView(position, v);
            }
            return v;
        }

        @Override
        public int getCount() {
            return listings.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }


}
