/*
 * Lets the user pick a category and then a subcategory from two side-by-side lists. It stores the
 * choice in shared global selection state and finishes with a result that asks the caller to
 * refresh its labels. Categories are parsed from a raw text resource on a background task, and
 * both adapters report no rows until that load finishes. Picking a subcategory goes straight to
 * applySelection unless the subcategory has personals filter options or is the apartment code. In
 * those two cases a dialog or a background page fetch runs first, and its answer comes back
 * through onDialogResult or subcatHandler before applySelection is called. The selected indexes
 * and the subcategory scroll position are saved to preferences on each exit path and restored in
 * onCreate.
 */
package talmelia.pro.library;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import talmelia.pro.library.commons.AlertDialogs;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.PageFetcher;
import talmelia.pro.library.commons.Prefs;
import talmelia.pro.library.listing2.VariantSize;

public class CategorySelector extends FragmentActivity implements View.OnClickListener, DialogResultListener {

    /**
     * Index into the key order of categories, not a category code. It is restored from
     * preferences, so it can point past the end of the map; each reader checks its range.
     */
    private int selectedCategory = 0;
    /**
     * Index into the selected category's subcategory list, or -1 when nothing is chosen;
     * selectCategory resets it to -1.
     */
    private int selectedSubcategory = -1;
    private CategoryAdapter categoryAdapter;
    private SubcategoryAdapter subcategoryAdapter;
    /**
     * Pixel offset of the first visible subcategory row, paired with listPosition, its adapter
     * position. saveState captures both and refreshLists scrolls back to them.
     */
    private int listTop = 0;
    private int listPosition = 0;
    private ListView categoryList = null;
    private ListView subcategoryList = null;
    /**
     * Filter text chosen in the personals dialog. It is copied into Globals.personalsFilter only
     * when applySelection succeeds, and it is cleared before each new subcategory pick.
     */
    private String personalsFilter = "";
    private String ownerDealerCodes = "";
    private boolean loaded = false;
    /**
     * Apartment choices from fetchApartmentSubcategories, encoded as code-:=:-label entries joined
     * by --::--. It is null or empty when no choices were found.
     */
    private String apartmentSubcats = "";
    /**
     * Maps a category key "code :: Name" to entries "subcode :: Subname". Insertion order gives
     * the list positions that both adapters and the selected indexes rely on.
     */
    public LinkedHashMap<String, ArrayList<String>> categories = new LinkedHashMap<>();
    private ProgressDialog progressDialog;
    private RelativeLayout contentLayout;

    /**
     * Created during activity construction on the main thread, so its messages run on the UI
     * thread even though the fetch thread sends them. It returns early if the activity is already
     * destroyed, since the fetch may finish after the user leaves.
     */
    private Handler subcatHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (CategorySelector.this.isDestroyed()) {
                return;
            }
            if (CategorySelector.this.progressDialog != null) {
                CategorySelector.this.progressDialog.dismiss();
            }

            Bundle data = message.getData();
            // A bundle without the subcats key yields null, which is how the fetch reports that no
            // sub-areas were found. In that case the plain apartment subcategory is applied
            // unchanged.
            CategorySelector.this.apartmentSubcats = data.getString("subcats");
            if (CategorySelector.this.apartmentSubcats != null && CategorySelector.this.apartmentSubcats.length() != 0) {
                CategorySelector.this.showApartmentChoices();
            } else {
                CategorySelector.this.applySelection(CategorySelector.this.selectedSubcategory);
            }
        }
    };

    /**
     * Keeps only the label half of each entry and joins the labels with :: as the option list for
     * alert 4; onDialogResult later maps the chosen label back to its code. For example, entries
     * xyz-:=:-North and qrs-:=:-South become North::South.
     */
    private void showApartmentChoices() {
        String[] sub = CategorySelector.this.apartmentSubcats.split("--::--");
        ArrayList<String> apas = new ArrayList<>();
        for (int i = 0; i < sub.length; i++) {
            apas.add(sub[i].split("-:=:-")[1]);
        }
        showOptionAlert(
            4,
            "Select apartment category",
            org.apache.commons.lang3.StringUtils.join(apas, "::"),
            false,
            false
        );
    }

    /**
     * Shows a dialog with a cancel label, tagged alert:<id> so onDialogResult can route its
     * answer. Any exception thrown while showing it is swallowed, and then no dialog appears.
     */
    private void showChoiceAlert(int id, String title, String value, boolean bl, String str1) {
        DialogFragment fragment = AlertDialogs.newAlertWithCancelText(title, value, bl, str1);
        try {
            fragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + id);
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Adds the dialog with commitAllowingStateLoss, so it can still be shown from subcatHandler
     * after the activity's state has been saved. Failures are swallowed the same way.
     */
    private void showOptionAlert(int id, String title, String value, boolean isInfo, boolean bl) {
        DialogFragment fragment = AlertDialogs.newAlertWithFlags(title, value, isInfo, bl);
        try {
            getSupportFragmentManager().beginTransaction().add(fragment, "alert:" + id).commitAllowingStateLoss();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Looks up the selected subcategory's code and shows its personals filter options as alert 3.
     * If the indexes are out of range the code is empty. If Globals has no options for the code,
     * the selection is applied with no filter.
     */
    private void showPersonalsFilter() {
        String str1 = "";
        if (CategorySelector.this.selectedSubcategory < 0 || CategorySelector.this.categories.size() <= 0 || CategorySelector.this.selectedCategory < 0 || CategorySelector.this.selectedCategory >= CategorySelector.this.categories.size()) {
            str1 = "";
        } else {
            String[] keys = CategorySelector.this.categories.keySet().toArray(new String[0]);
            String selectedKey = keys[CategorySelector.this.selectedCategory];
            if (CategorySelector.this.selectedSubcategory < CategorySelector.this.categories.get(selectedKey).size()) {
                String[] childKeys = CategorySelector.this.categories.get(selectedKey).get(CategorySelector.this.selectedSubcategory).split(" :: ");
                str1 = childKeys[0];
            } else {
                str1 = "";
            }
        }
        String str2 = Globals.personalsFilterOptions.get(str1);
        if (str2 == null) {
            CategorySelector.this.personalsFilter = "";
            CategorySelector.this.applySelection(CategorySelector.this.selectedSubcategory);
        } else {
            // The options are stored colon-separated, and doubling each colon turns them into the
            // :: separator that showApartmentChoices also uses for dialog options; for example,
            // a:b becomes a::b.
            CategorySelector.this.showChoiceAlert(3, "Personals Filtering", str2.replaceAll(":", "::"), false, "No filtering");
        }
    }

    /**
     * Runs on a plain thread because it performs two blocking page fetches. On the normal path it
     * ends by sending one message to subcatHandler, carrying the subcats key only when at least
     * one sub-area was found, so the progress dialog is dismissed either way.
     */
    private void fetchApartmentSubcategories() {
        new Thread() {
            @Override
            public void run() {
                String subcats = "";
                ArrayList<String> apas = new ArrayList<>();
                apas.clear();

                // Only the first selected site is consulted; with no sites, an empty message is
                // sent.
                ArrayList<VariantSize> sites = Globals.selectedSites;
                if (sites != null && sites.size() > 0) {
                    String siteUrl = Globals.selectedSites.get(0).url;
                    siteUrl = siteUrl.replace("http://", "");
                    siteUrl = siteUrl.replace("https://", "");
                    siteUrl = siteUrl.replaceAll("\\/$", "");
                    String[] arr = siteUrl.split("/");
                    if (arr.length > 0) {
                        String indexUrl = "http://" + arr[0] + "/i/apartments";
                        String areaCode = "";
                        if (arr.length >= 2 && arr[1].length() == 3) {
                            indexUrl = indexUrl + "?SAB=" + arr[1];
                            areaCode = arr[1];
                        }
                        // Newlines in the index page are flattened so each anchor can be split out
                        // as one string. The list page keeps its newlines, since it is only
                        // searched for a substring.
                        String indexPage = PageFetcher.fetch(indexUrl, Globals.httpSettings, "\n").replace("\n", " ");
                        String listPage = PageFetcher.fetch("http://" + siteUrl + "/apa", Globals.httpSettings, "\n");
                        // Sub-areas are collected only when the index page links /aap and the
                        // site's apa page has no class="row markup. Otherwise apas stays empty and
                        // the plain subcategory is applied.
                        if (indexPage.contains("/aap")) {
                            if (!listPage.contains("class=\"row")) {
                                // Collect linked sub-areas (three-letter codes) with their labels
                                String[] arr2 = indexPage.split("href=\"");
                                // Index 0 is the text before the first href, so it is skipped;
                                // each later piece begins with an href value.
                                for (int i = 1; i < arr2.length; i++) {
                                    boolean bl = false;
                                    String link = arr2[i].split("</a>")[0];
                                    String href = link.split("\"")[0];

                                    if (link.contains(">")) {
                                        // Prefixing < makes the rest of the href and the anchor's
                                        // attributes read as one tag, so stripping tags leaves
                                        // just the anchor text. For a piece /xyz/">North, the
                                        // string </xyz/">North reduces to North.
                                        String label = ("<" + link).replaceAll("<[^>]+>", "");
                                        if (label.length() >= 3) {

                                            // The last path segment of exactly three characters is
                                            // taken as the code; links without one are skipped
                                            // below.
                                            String[] parts = href.split("/");
                                            String code = "";
                                            for (String part : parts) {
                                                if (part.length() == 3) {
                                                    code = part;
                                                }
                                            }
                                            // Skips links with no code, links to the current area
                                            // itself and one fixed label. A code already collected
                                            // is not added twice, so the first label seen for a
                                            // code wins.
                                            if (!(code.length() != 3 || code.equals(areaCode) || label.equals("craigslist"))) {
                                                for (String entry : apas) {
                                                    if (entry.contains(code + "-:=:-")) bl = true;
                                                }

                                                if (!bl) {
                                                    apas.add(code + "-:=:-" + label);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Entries are joined with --::-- to match the splits in showApartmentChoices and
                // onDialogResult.
                Message message = new Message();
                Bundle bundle = new Bundle();
                if (apas.size() > 0) {
                    for (String entry : apas) {
                        if (subcats.length() > 0) subcats = subcats + "--::--";
                        subcats = subcats + entry;
                    }
                    bundle.putString("subcats", subcats);
                }
                message.setData(bundle);
                CategorySelector.this.subcatHandler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Adapter notifications go through runOnUiThread because CategoryLoader and the handler call
     * this too. The scroll restore is posted to the list so it runs after the new rows are laid
     * out, using listPosition and listTop as they are when the post runs.
     */
    private void refreshLists() {
        CategorySelector.this.runOnUiThread(new Runnable() {
            public void run() {
                CategorySelector.this.categoryAdapter.notifyDataSetChanged();
                CategorySelector.this.subcategoryAdapter.notifyDataSetChanged();
            }
        });
        CategorySelector.this.subcategoryList.post(new Runnable() {
            public void run() {
                CategorySelector.this.subcategoryList.setSelectionFromTop(listPosition, listTop);
            }
        });
    }

    /**
     * Reads the colon-separated state written by saveState. A value without a colon, or with fewer
     * than four fields, leaves the field defaults in place.
     */
    private void restoreState() {
        String info = Prefs.getCategorySelectorState(CategorySelector.this);
        if (info.contains(":")) {
            String[] infos = info.split(":");
            if (infos.length >= 4) {
                CategorySelector.this.selectedCategory = Integer.parseInt(infos[0]);
                CategorySelector.this.selectedSubcategory = Integer.parseInt(infos[1]);
                CategorySelector.this.listPosition = Integer.parseInt(infos[2]);
                CategorySelector.this.listTop = Integer.parseInt(infos[3]);
            }
        }
    }

    // Stored as "category:subcategory:firstVisiblePosition:topOffset"
    private void saveState() {
        CategorySelector.this.listPosition = CategorySelector.this.subcategoryList.getFirstVisiblePosition();
        // With no visible child, for example an empty list, the top offset falls back to 0.
        View view = CategorySelector.this.subcategoryList.getChildAt(0);

        CategorySelector.this.listTop = view != null ? view.getTop() : 0;
        Prefs.putCategorySelectorState(CategorySelector.this, CategorySelector.this.selectedCategory + ":" + CategorySelector.this.selectedSubcategory + ":" + CategorySelector.this.listPosition + ":" + CategorySelector.this.listTop);
    }

    /**
     * Handles a tap on a subcategory row and ignores out-of-range positions entirely. Otherwise
     * the index is stored before any branch, so the dialogs, the fetch callback and applySelection
     * all read it from selectedSubcategory.
     */
    public void selectSubcategory(int position) {
        String str1 = "";
        if (position >= 0 && CategorySelector.this.categories.size() > 0 && CategorySelector.this.selectedCategory >= 0 && CategorySelector.this.selectedCategory < CategorySelector.this.categories.size()) {
            String[] keys = CategorySelector.this.categories.keySet().toArray(new String[0]);
            String selectedKey = keys[CategorySelector.this.selectedCategory];
            if (position < CategorySelector.this.categories.get(selectedKey).size()) {
                CategorySelector.this.selectedSubcategory = position;
                String[] childKeys = CategorySelector.this.categories.get(selectedKey).get(CategorySelector.this.selectedSubcategory).split(" :: ");
                str1 = childKeys[0];

                // Cleared first, so a filter from an earlier pick never carries into a subcategory
                // that has no filter options.
                CategorySelector.this.personalsFilter = "";
                if (Globals.personalsFilterOptions.containsKey(str1)) {
                    CategorySelector.this.showPersonalsFilter();
                } else {
                    // The apartment subcategory waits for the sub-area fetch. The progress dialog
                    // stays up until subcatHandler dismisses it or onDestroy does.
                    if (str1.equals("apa")) {
                        CategorySelector.this.progressDialog = ProgressDialog.show(
                            this,
                            "Please wait...",
                            "Refining apartment categories",
                            true
                        );
                        CategorySelector.this.fetchApartmentSubcategories();
                    } else {
                        CategorySelector.this.applySelection(CategorySelector.this.selectedSubcategory);
                    }
                }
                // Refreshes even when the activity is about to finish, so the tapped row shows
                // highlighted while a dialog or the fetch is pending.
                CategorySelector.this.refreshLists();
            }
        }
    }

    /**
     * Runs on the CategoryLoader background thread. Each resource line with exactly four " :: "
     * fields (code :: name :: subcode :: subname) adds one subcategory to its category, creating
     * the category the first time it appears. For example, abc :: for sale :: def :: cars+trucks
     * gives the key abc :: For Sale and the entry def :: Cars+Trucks; lines with any other field
     * count are skipped.
     */
    public void loadCategories() {
        String categoryCode = "";
        String subName = "";
        String subEntry = "";

        String[] cats = Globals.readRawResource(RawResources.categories, CategorySelector.this).split("\n");
        String categoryKey = "";
        // Cleared so a reload never duplicates entries.
        CategorySelector.this.categories.clear();

        for (int i = 0; i < cats.length; i++) {
            String catStr = cats[i];
            categoryCode = "";
            String[] catArr = catStr.split(" :: ");
            if (catArr.length == 4) {
                categoryKey = org.apache.commons.lang3.text.WordUtils.capitalize(catArr[1].trim());
                categoryCode = catArr[0].trim();
                categoryKey = categoryCode + " :: " + categoryKey;
                // Capitalizes after both '+' and space, so each word joined by + starts upper
                // case.
                subName = org.apache.commons.lang3.text.WordUtils.capitalize(catArr[3].trim(), '+', ' ');
                subEntry = catArr[2].trim() + " :: " + subName;
                if (!CategorySelector.this.categories.containsKey(categoryKey)) {
                    CategorySelector.this.categories.put(categoryKey, new ArrayList<>());
                    if ("ppp".equals(categoryCode)) {
                    }
                }
                // Subcategory names containing By Owner or By Dealer are left out of the list,
                // though their category key is still created.
                if (!subName.contains("By Owner")) {
                    if (subName.contains("By Dealer")) {

                    } else {
                        CategorySelector.this.categories.get(categoryKey).add(subEntry);
                    }
                }
            }
        }
        // Two fixed categories are appended after the resource ones, each holding a single entry,
        // unless the resource already produced the same key.
        if (!CategorySelector.this.categories.containsKey("res :: Resumes")) {
            CategorySelector.this.categories.put("res :: Resumes", new ArrayList<>());
            CategorySelector.this.categories.get("res :: Resumes").add("res :: Resumes");
        }
        if (!CategorySelector.this.categories.containsKey("!!! :: Best of CL")) {
            CategorySelector.this.categories.put("!!! :: Best of CL", new ArrayList<>());
            CategorySelector.this.categories.get("!!! :: Best of CL").add("!!! :: Best of Craigslist");
        }
    }

    /**
     * Returns RESULT_OK with refreshCatLabels=yes so the caller knows the labels changed. State is
     * saved before finish so the next launch reopens at the same place.
     */
    public void finishWithRefresh() {
        Intent intent = new Intent();
        intent.putExtra("refreshCatLabels", "yes");
        CategorySelector.this.setResult(-1, intent);
        CategorySelector.this.saveState();
        CategorySelector.this.finish();
    }

    /**
     * Commits the entry at position in the selected category to Globals.currentSelection, changing
     * its existing category and subcategory labels in place rather than replacing them. Both
     * history lists get a new label, the personals filter is published, preferences are saved and
     * the activity finishes. Out-of-range indexes make it a no-op, and the activity stays open.
     */
    public void applySelection(int position) {
        if (position >= 0 && CategorySelector.this.categories.size() > 0 && CategorySelector.this.selectedCategory >= 0 && CategorySelector.this.selectedCategory < CategorySelector.this.categories.size()) {
            String[] keys = CategorySelector.this.categories.keySet().toArray(new String[0]);
            String selectedKey = keys[CategorySelector.this.selectedCategory];
            String[] keyParts = selectedKey.split(" :: ");
            String categoryCode = keyParts[0];
            String categoryName = keyParts[1];
            if (position < CategorySelector.this.categories.get(selectedKey).size()) {
                // Entries rewritten by onDialogResult keep the " :: " split; for example, xyz ::
                // apartments : North splits into the code xyz and the name apartments : North.
                String[] childKeys = CategorySelector.this.categories.get(selectedKey).get(position).split(" :: ");
                String subcategoryCode = childKeys[0];
                String subcategoryName = childKeys[1];
                CategorySelection selection = Globals.currentSelection;
                CategoryLabel category = selection.category;
                category.name = categoryName;
                category.code = categoryCode;
                CategoryLabel subcategory = selection.subcategory;
                subcategory.name = subcategoryName;
                subcategory.code = subcategoryCode;
                Globals.subcategoryHistory.add(new CategoryLabel(subcategoryName, subcategoryCode));
                Globals.categoryHistory.add(new CategoryLabel(categoryName, categoryCode));
                Globals.personalsFilter = CategorySelector.this.personalsFilter;
                Prefs.saveSelection(CategorySelector.this);
                CategorySelector.this.finishWithRefresh();
            }
        }
    }

    /**
     * Only the back button is wired to this listener. It saves state and closes without calling
     * setResult.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.backButton) {
            CategorySelector.this.saveState();
            CategorySelector.this.finish();
        }
    }

    /**
     * restoreState runs before the adapters exist, so the first bind already highlights the saved
     * rows. The loader starts last because its onPostExecute uses contentLayout, which is assigned
     * just before.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CategorySelector.this.setContentView(LayoutIds.categorySelector);
        CategorySelector.this.restoreState();
        ((Button)CategorySelector.this.findViewById(ViewIds.backButton)).setOnClickListener(CategorySelector.this);
        CategorySelector.this.categoryAdapter = new CategoryAdapter();
        CategorySelector.this.categoryList = (ListView)CategorySelector.this.findViewById(ViewIds.categoryList);
        CategorySelector.this.categoryList.setAdapter(CategorySelector.this.categoryAdapter);
        CategorySelector.this.subcategoryAdapter = new SubcategoryAdapter();
        CategorySelector.this.subcategoryList = (ListView)CategorySelector.this.findViewById(ViewIds.subcategoryList);
        CategorySelector.this.subcategoryList.setAdapter(CategorySelector.this.subcategoryAdapter);
        CategorySelector.this.categoryList.setDivider(new ColorDrawable(855638016));
        CategorySelector.this.categoryList.setDividerHeight(1);
        CategorySelector.this.subcategoryList.setDivider(new ColorDrawable(855638016));
        CategorySelector.this.subcategoryList.setDividerHeight(1);
        CategorySelector.this.contentLayout = (RelativeLayout) CategorySelector.this.findViewById(ViewIds.contentLayout);
        // Uses the thread pool executor so the load does not queue behind other AsyncTasks on the
        // default serial executor.
        new CategoryLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * The back key is handled on key-up so it saves state the same way the back button does;
     * returning true stops the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveState();
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Globals.updateActivity(CategorySelector.this);
    }

    /**
     * Dismissing here keeps the dialog window from outliving the activity. After that,
     * subcatHandler sees isDestroyed and skips its own dismiss.
     */
    @Override
    protected void onDestroy() {
        if (CategorySelector.this.progressDialog != null) {
            CategorySelector.this.progressDialog.dismiss();
            CategorySelector.this.progressDialog = null;
        }
        super.onDestroy();
    }


    /**
     * Routes dialog answers by the numeric id in the alert:<id> tag set by showChoiceAlert and
     * showOptionAlert; an id that fails to parse becomes -1 and is ignored. With the flag false,
     * alert 3 stores the chosen filter text and alert 4 maps an apartment label back to its code.
     * With the flag true, only alert 3 reacts.
     */
    @Override
    public void onDialogResult(String str, boolean aBoolean, CharSequence charSequence) {
        if (!aBoolean && str.startsWith("alert:")) {
            int n = -1;
            try {
                n = Integer.parseInt(str.split(":")[1]);
            } catch (Exception e) {
                n = -1;
            }
            if (n >= 0) {
                switch (n) {
                    default: {
                        break;
                    }
                    case 3: {
                        // The chosen option text becomes the filter as-is, and then the pending
                        // subcategory is applied.
                        CategorySelector.this.personalsFilter = charSequence.toString();
                        CategorySelector.this.applySelection(CategorySelector.this.selectedSubcategory);
                        break;
                    }
                    case 4: {
                        // Finds the entry whose label equals the chosen text. For entries
                        // xyz-:=:-North and qrs-:=:-South, choosing South rewrites the selected
                        // subcategory to qrs :: apartments : South before applying it, so the
                        // fetched code replaces the plain apartment code.
                        String[] sub2 = CategorySelector.this.apartmentSubcats.split("--::--");
                        ArrayList<String> apas2 = new ArrayList<>();
                        for (int i = 0; i < sub2.length; ++i) {
                            String label = sub2[i].split("-:=:-")[1];
                            if (!label.equals(charSequence.toString())) continue;
                            String code = sub2[i].split("-:=:-")[0];
                            String categoryKey = "";
                            if (CategorySelector.this.categories.size() > 0 && CategorySelector.this.selectedCategory >= 0 && CategorySelector.this.selectedCategory < CategorySelector.this.categories.size()) {
                                String[] keys = CategorySelector.this.categories.keySet().toArray(new String[0]);
                                categoryKey = keys[CategorySelector.this.selectedCategory];
                            }
                            // Moves on without rewriting when the category or subcategory index no
                            // longer points into the map.
                            if (categoryKey.length() <= 0 || label.length() <= 0 || CategorySelector.this.selectedSubcategory < 0 || CategorySelector.this.selectedSubcategory >= CategorySelector.this.categories.get(categoryKey).size()) continue;
                            CategorySelector.this.categories.get(categoryKey).set(CategorySelector.this.selectedSubcategory, code + " :: apartments : " + label);
                            CategorySelector.this.applySelection(CategorySelector.this.selectedSubcategory);
                        }
                        break;
                    }
                    case 5: {
                        String[] strArray = CategorySelector.this.ownerDealerCodes.split(":");
                        String suffix = "";
                        String categoryKey = "";
                        if (CategorySelector.this.categories.size() > 0 && CategorySelector.this.selectedCategory >= 0 && CategorySelector.this.selectedCategory < CategorySelector.this.categories.size()) {
                            String[] keys = CategorySelector.this.categories.keySet().toArray(new String[0]);
                            categoryKey = keys[CategorySelector.this.selectedCategory];
                        }
                        if (charSequence.toString().startsWith("By ") && strArray.length == 3) {
                            if (CategorySelector.this.selectedSubcategory >= 0 && CategorySelector.this.selectedSubcategory < CategorySelector.this.categories.get(categoryKey).size()) {
                                String[] childKeys = CategorySelector.this.categories.get(categoryKey).get(CategorySelector.this.selectedSubcategory).split(" :: ");
                                String str1 = childKeys[1];
                                n = charSequence.toString().startsWith("By Owner") ? 1 : 2;
                                suffix = n == 1 ? " - By Owner" : " - By Dealer";
                                CategorySelector.this.categories.get(categoryKey).set(CategorySelector.this.selectedSubcategory, strArray[n] + " :: " + str1 + suffix);
                            }
                        }
                        CategorySelector.this.applySelection(CategorySelector.this.selectedSubcategory);
                    }
                }
            }
        }
        if (aBoolean && str.startsWith("alert:")) {
            int n;
            int n2 = -1;
            try {
                n2 = Integer.parseInt(str.split(":")[1]);
            } catch (Exception e) {
                n2 = -1;
            }
            // For the flag-true answer, only alert 3 responds: the selection is applied with no
            // personals filter, which matches its No filtering cancel text.
            if (n2 >= 0 && (n = n2) == 3) {
                CategorySelector.this.personalsFilter = "";
                CategorySelector.this.applySelection(CategorySelector.this.selectedSubcategory);
            }
        }
    }

    /**
     * Loads categories off the UI thread. loaded is set only in onPostExecute, on the UI thread,
     * so the adapters report zero rows until the map is complete.
     */
    private class CategoryLoader extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void ... voidArray) {
            CategorySelector.this.loadCategories();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            CategorySelector.this.loaded = true;
            ((ProgressBar)CategorySelector.this.findViewById(ViewIds.progressBar)).setVisibility(4);
            CategorySelector.this.refreshLists();
            CategorySelector.this.contentLayout.setVisibility(0);
        }
    }
    /**
     * Lists the subcategories of the category at selectedCategory and highlights the row at
     * selectedSubcategory. Rows read the shared map on every bind.
     */
    public class SubcategoryAdapter extends BaseAdapter {

        private View createRow(final int position, ViewGroup parent) {
            View view = CategorySelector.this.getLayoutInflater().inflate(LayoutIds.categoryRow, parent, false);
            return view;
        }

        /**
         * Sets text, highlight and the click listener on every call, since a recycled row keeps
         * whatever it last showed. Entries without " :: " show blank text.
         */
        private void bindRow(int position, View view) {
            String entry = "";
            if (CategorySelector.this.categories.size() > 0 && CategorySelector.this.selectedCategory >= 0 && CategorySelector.this.selectedCategory < CategorySelector.this.categories.size()) {
                String[] keys = CategorySelector.this.categories.keySet().toArray(new String[0]);
                String selectedKey = keys[CategorySelector.this.selectedCategory];
                if (position < CategorySelector.this.categories.get(selectedKey).size()) {
                    entry = CategorySelector.this.categories.get(selectedKey).get(position);
                }
            }
            TextView nameView = (TextView)view.findViewById(ViewIds.rowName);
            TextView codeView = (TextView)view.findViewById(ViewIds.rowCode);
            if (nameView != null && codeView != null) {
                if (entry.contains(" :: ")) {
                    String[] parts = entry.split(" :: ");
                    nameView.setText(parts[1]);
                    codeView.setText(parts[0]);
                } else {
                    nameView.setText("");
                    codeView.setText("");
                }
            }
            RelativeLayout rowLayout = (RelativeLayout)view.findViewById(ViewIds.rowLayout);
            int textColor = -16777216;
            if (position == CategorySelector.this.selectedSubcategory) {
                rowLayout.setBackgroundColor(CategorySelector.this.getResources().getColor(ColorIds.highlight));
                textColor = -1;
            } else {
                rowLayout.setBackgroundColor(Color.rgb(255, 255, 255));
            }
            nameView.setTextColor(textColor);
            codeView.setTextColor(textColor);
            // The listener captures this position, so a recycled row gets a fresh listener on each
            // bind.
            view.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View clicked) {
                    CategorySelector.this.selectSubcategory(position);
                }
            });
        }

        /**
         * Returns zero before loading finishes, and also when selectedCategory is out of range,
         * such as a restored index larger than the current map.
         */
        @Override
        public int getCount() {
            if (!CategorySelector.this.loaded) {
                return 0;
            }
            int count = 0;
            if (CategorySelector.this.categories.size() > 0 && CategorySelector.this.selectedCategory >= 0) {
                count = 0;
                if (CategorySelector.this.selectedCategory < CategorySelector.this.categories.size()) {
                    String[] keys = CategorySelector.this.categories.keySet().toArray(new String[0]);
                    String selectedKey = keys[CategorySelector.this.selectedCategory];
                    count = CategorySelector.this.categories.get(selectedKey).size();
                }
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        /**
         * Inflates only when no view is offered for reuse, then binds in either case.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = createRow(position, parent);
            }
            bindRow(position, view);
            return view;
        }
    }

    /**
     * Lists category keys in map order and highlights the row at selectedCategory; tapping a row
     * calls selectCategory.
     */
    public class CategoryAdapter extends BaseAdapter {
        private View createRow(final int position, ViewGroup parent) {
            View view = CategorySelector.this.getLayoutInflater().inflate(LayoutIds.categoryRow, parent, false);
            return view;
        }
        private void bindRow(int position, View view) {
            String key = "";
            // Positions past the end of the map bind blank text.
            if (position < CategorySelector.this.categories.size()) {
                String[] keys = CategorySelector.this.categories.keySet().toArray(new String[0]);
                key = keys[position];
            }
            TextView nameView = (TextView)view.findViewById(ViewIds.rowName);
            TextView codeView = (TextView)view.findViewById(ViewIds.rowCode);
            if (nameView != null && codeView != null) {
                if (key.contains(" :: ")) {
                    String[] parts = key.split(" :: ");
                    nameView.setText(parts[1]);
                    codeView.setText(parts[0]);
                } else {
                    nameView.setText("");
                    codeView.setText("");
                }
            }
            RelativeLayout rowLayout = (RelativeLayout)view.findViewById(ViewIds.rowLayout);
            int textColor = -16777216;
            if (position == CategorySelector.this.selectedCategory) {
                rowLayout.setBackgroundColor(CategorySelector.this.getResources().getColor(ColorIds.highlight));
                textColor = -1;
            } else {
                rowLayout.setBackgroundColor(Color.rgb(255, 255, 255));
            }
            nameView.setTextColor(textColor);
            codeView.setTextColor(textColor);
            view.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View clicked) {
                    CategorySelector.this.selectCategory(position);
                }
            });
        }

        @Override
        public int getCount() {
            if (!CategorySelector.this.loaded) {
                return 0;
            }
            return CategorySelector.this.categories.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = createRow(position, parent);
            }
            bindRow(position, view);
            return view;
        }
    }

    /**
     * Switching category clears the subcategory choice and scrolls the subcategory list to its
     * top, because the old index and offset belong to another list.
     */
    public void selectCategory(int position) {
        CategorySelector.this.selectedCategory = position;
        CategorySelector.this.selectedSubcategory = -1;
        CategorySelector.this.listPosition = 0;
        CategorySelector.this.listTop = 0;
        CategorySelector.this.refreshLists();
    }
}
