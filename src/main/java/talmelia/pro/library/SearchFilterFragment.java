/*
 * Builds a search-filter form at runtime from a text spec of filter lines, adding one row per
 * line: a checkbox, a dropdown, one or two text boxes, or a 0–8 slider, stacked in a
 * RelativeLayout. onActivityCreated picks the search state, splits the spec into lines and passes
 * each through addFilter to the matching add* builder. The builders prefill values from
 * SettingsManager and record every interactive control in the controls list as
 * "type#keys#viewIds". buildQuery later walks that list, finds each view by id or tag, and joins
 * the current values into "&key=value" pairs. Row ids come from nextId in blocks of 1000, with
 * each row placed below the one before, so rows must be added in order and only after onCreateView
 * has set container.
 */
package talmelia.pro.library;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.SettingsManager;
import talmelia.pro.library.commons.StyledTypefaceSpan;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Row controls install their own anonymous listeners, so the form does not route clicks through
 * this class's onClick.
 */
public class SearchFilterFragment extends Fragment implements View.OnClickListener, DialogResultListener {
    /**
     * The caller may set this before the activity is created. Its tertiary and quaternary filters
     * supply the category key and the filter spec.
     */
    public SearchFilters searchState=null;
    /**
     * Passed to every SettingsManager.extractSearchValue lookup, and used by collectFilterLines to
     * choose which spec lines apply.
     */
    public String categoryKey = "";
    /**
     * Raw spec text. SettingsManager.collectFilterLines turns it into newline-separated filter
     * lines for the category.
     */
    public String filterSpec = "";
    /**
     * Third argument of every extractSearchValue call. onActivityCreated sets it before any row is
     * built.
     */
    String categoryLabel="";

    // RelativeLayout logic
    RelativeLayout container ;
    /**
     * Id of the last row added. Each builder takes nextId+1000 as its row id and numbers that
     * row's children from row id +1 upward. The value 10000 therefore means no row exists yet, and
     * the first row (11000) gets no BELOW rule. For example, three rows get ids 11000, 12000 and
     * 13000. Ids stay unique while a row uses fewer than 1000 of them.
     */
    int nextId=10000;

    /**
     * When true, the label comes from overrideLabel and no Clear all / Done row is added.
     */
    public boolean embedded = false;
    public String overrideLabel="";

    /**
     * Fixed height of checkbox and dropdown rows. Input and slider rows wrap their content
     * instead.
     */
    private int rowHeight = AppUtils.dpToPx(36);
    /**
     * Used as sp in setTextSize and as dip in styleLabel's AbsoluteSizeSpan, so button labels and
     * spanned dropdown text come out the same size.
     */
    private float textSize = 12;

    // interactive controls on form, each entry as "type#keys#viewIds"
    ArrayList<String> controls = new ArrayList<>();

    /**
     * Runs after onCreateView, so container already exists when rows are added here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Falls back to AppUtils.searchFilters only when the caller set no searchState.
        if (searchState==null) searchState = AppUtils.searchFilters;
        // An empty category key becomes "sss", so the category passed to the lookups is never
        // empty.
        categoryKey = searchState.tertiaryFilter.second;
        if (categoryKey.isEmpty()) categoryKey = "sss";
        filterSpec = searchState.quaternaryFilter.second;
        // extractSearchValue reads the stored search parameters of the category when this is null;
        // an embedded form reads the saved search's filters instead.
        categoryLabel = null;

        if (embedded) categoryLabel = overrideLabel;

        // Each resulting line describes one filter row. An empty result still splits into one
        // empty line, which matches none of addFilter's branches.
        String stripped = SettingsManager.collectFilterLines(filterSpec, categoryKey);
        String[] filterSet = stripped.split("\n");
        // Lines are added in spec order, and that order fixes both the on-screen row order and the
        // parameter order in buildQuery.
        for (String filter : filterSet) {
            addFilter(filter);
        }

        // The action row must come last because it is laid out BELOW whatever row id was most
        // recent.
        if (!embedded) addActionButtons();

        // Runs after every row is added, so updateExpandedHeight sees the finished form.
        if (getActivity().getClass().toString().contains("SavedSearches_cPro"))
        {
            // The cast is reached only when the host's class name contains that text.
            SavedSearches_cPro fravity = (SavedSearches_cPro) getActivity();
            fravity.updateExpandedHeight();
        }
    }

    /**
     * The inflated filterContent view becomes the container that every builder adds rows to.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View filterLayout = inflater.inflate(R.layout.filter_layout, container, false);
        // Must be set before onActivityCreated builds rows. onDetach clears it again.
        this.container = filterLayout.findViewById(R.id.filterContent);
        return filterLayout;
    }

    /**
     * Accepts either "alert::<code>::<identifier>" with a numeric code, or any result containing
     * "alert:22", which gives code 22 and takes the identifier from userInput. For example,
     * "alert::5::x" yields code 5 and identifier "x".
     */
    @Override
    public void onDialogResult(String result, boolean isNegative, CharSequence userInput) {
        int code=-1;
        String identifier="";
        String[] parts0=result.split("::");
        // Exactly three "::" fields with "alert" first. A non-numeric code makes the method return
        // at once.
        if ((parts0.length==3) && (parts0[0].equals("alert")))
        {
            try {
                code = Integer.parseInt(parts0[1]);
                identifier = parts0[2];
            } catch (Exception ex) {return;}
        }
        else
        {
            if (result.contains("alert:22"))
            {
                code=22;
                identifier = "" + userInput;
            }
        }
        // The code keeps its default of -1 when neither form matched, so unrecognised results stop
        // here.
        if (code<1) return;
        if (identifier.isEmpty())
        {
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // NOP
    }

    /**
     * Walks controls in insertion order, so parameters follow the row order. Each type branch
     * parses its entry and reads its view, and every pair starts with "&". Nothing set gives "".
     * For example, checkbox "checkbox#t#11001" checked with stored "&k=v", plus input
     * "input#a:b#12007:12017" with "5" in the first box only, gives "&k=v&a=5".
     */
    public String buildQuery(SearchFilters searchEntity)
    {
        String params="";
        for (int ii=0;ii<controls.size();ii++) {
            String line = controls.get(ii);
            String[] parts = line.split("#");
            String controlType=parts[0];
            if (controlType.contains("checkbox"))
            {
                // An entry without exactly three "#" fields is skipped, for example one whose key
                // itself contains "#".
                if (parts.length!=3) continue;
                String keyString = parts[1];
                String keySet [] = keyString.split(":");
                String idString = parts[2];
                String idSet [] = idString.split(":");
                // Keys and ids are paired by index up to the shorter list. A checkbox entry holds
                // one tag and one button id.
                for (int jj=0; jj<keySet.length && jj<idSet.length; jj++)
                {
                    if ((keySet[jj].length()==0) || (idSet[jj].length()==0)) continue;
                    // An id that does not parse, such as the "-" placeholder, leaves -1 and is
                    // skipped below.
                    int id = -1;
                    try {
                        id = Integer.parseInt(idSet[jj]);
                    }
                    catch (Exception e) {
                    }

                    if (id > -1) {
                        // the checkbox sits right after its label button
                        AppCompatCheckBox cb = container.findViewById(id + 1);
                        if (cb.isChecked()) {
                            String k = keySet[jj];
                            // checkboxValues already holds the full "&key=value" text built by
                            // addCheckboxGroup, so it is appended unchanged.
                            params = params + checkboxValues.get(k);
                        }
                    }
                }
            }
            if (controlType.contains("input"))
            {
                if (parts.length!=3) continue;
                String keyString = parts[1];
                String keySet [] = keyString.split(":");
                String idString = parts[2];
                String idSet [] = idString.split(":");
                // A single-key entry "a:" splits to just ["a"] because split drops trailing empty
                // strings. Its ids "12007:0" therefore pair only the first box.
                for (int jj=0; jj<keySet.length && jj<idSet.length; jj++)
                {
                    if ((keySet[jj].length()==0) || (idSet[jj].length()==0)) continue;
                    int editTextId = -1;
                    try {
                        editTextId = Integer.parseInt(idSet[jj]);
                    }
                    catch (Exception e) {
                    }
                    if (editTextId > -1) {
                        EditText editText = (EditText) container.findViewById(editTextId);  // text box itself
                        // An id that finds no view reads as an empty string and adds nothing.
                        String val = (editText==null) ? "" : editText.getText().toString();
                        if (val.length()> 0) {
                            params = params + "&" + keySet[jj] + "=" + val;
                        }
                    }
                }
            }
            if (controlType.contains("slider"))
            {
                // A slider entry holds one key and one SeekBar id, with no ":" lists.
                String idString = parts[2];

                int id = -1;
                try {
                    id = Integer.parseInt(idString);
                }
                catch (Exception e) {
                }
                if (id != -1)
                {
                        SeekBar seekBar = (SeekBar) container.findViewById(id);
                        // Progress 0 means no limit and is left out. Progress 3 adds "&key=3".
                        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                            String paramName = parts[1];
                            params = params + "&" + paramName + "=" + seekBar.getProgress();
                        }

                }
            }
            if (controlType.contains("dropbox"))
            {
                String displayName = parts[1];
                String idString = parts[2];
                Button button =null;
                // The dropdown button is found by the tag stored as the entry's third field. The
                // second field is the query key.
                if ((container!=null) && (container.findViewWithTag(idString)!=null)) button = (Button) container.findViewWithTag(idString);
                if (button == null) continue;
                // styleLabel appends two spaces and one glyph, so dropping the last character and
                // trimming recovers the plain option label.
                String origText = button.getText().toString();
                // drop the trailing arrow glyph
                String trimText = origText.substring(0,origText.length()-1).trim();
                // Options are stored per tag as "key__label" pairs joined by "##".
                String options = dropboxOptions.get(idString);
                String[] pairsArr = options.split("##");
                String sss="";
                // Maps the shown label back to its key, and the last matching pair wins. "any" has
                // no pair unless an option is labelled "any", so it adds nothing. With
                // "1__one##2__two" and label "two", this appends "&key=2".
                for (int ll = 0; ll<pairsArr.length; ll++)
                {
                    String keyValue = pairsArr[ll];
                    String[] keyValuePair = keyValue.split("__");
                    if (keyValuePair.length!=2) continue;
                    if (trimText.equals(keyValuePair[1])) sss=keyValuePair[0];
                }
                if (!"".equals(sss)) params = params + "&" + displayName + "=" + sss;

            }
        }
        return params;
    }

    /**
     * Shows the options for the dropdown button with this id. Picking one only rewrites the button
     * text, and buildQuery later reads the value back from that text. The method returns quietly
     * when container is null, the button is missing, or its tag has no stored options.
     */
    public void openDropdown(int buttonId)
    {
        if (container==null) return;
        Button button = (Button) container.findViewById(buttonId);
        if (button==null) return;
        String idString = (String) button.getTag();
        if ( (idString==null) || ("".equals(idString))) return;
        if (!dropboxOptions.containsKey(idString)) return;

        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.pro_ArrowDropdown);
        PopupMenu popup = new PopupMenu(wrapper, button);

        popup.getMenuInflater().inflate(R.menu.main_layout, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // styleLabel re-adds the trailing glyph, which keeps buildQuery's last-character
                // trim valid.
                Spannable spannedTitle = styleLabel((String) item.getTitle());
                button.setText(spannedTitle);
                return true;
            }
        });

        String options = dropboxOptions.get(idString);
        // "any" is listed first and has no key, so choosing it clears the filter in buildQuery.
        popup.getMenu().add("any");
        String[] pairsArr = options.split("##");
        for (int ii=0; ii<pairsArr.length; ii++)
        {
            String keyValue = pairsArr[ii];
            String[] keyValuePair = keyValue.split("__");
            // Malformed pairs are skipped here just as in buildQuery and lookupOptionLabel, so the
            // menu labels and the reverse lookup stay in step.
            if (keyValuePair.length!=2) continue;
            popup.getMenu().add(keyValuePair[1]);
        }

        popup.show();

    }

    /**
     * Adds the final row with "Clear all" at row id +1 and "Done" at row id +2, placed to its
     * right. Both buttons act only when the host is MainScreen_Integrated: Clear all calls
     * onSettingsChanged and Done calls refreshListings2. Updating nextId keeps any later row below
     * this one.
     */
    private void addActionButtons()
    {
        int previousId = nextId;
        int relLayoutId = previousId+1000;
        nextId = relLayoutId;

        RelativeLayout rl = new RelativeLayout(getActivity());
        rl.setId(relLayoutId);
        RelativeLayout.LayoutParams rL;
        rL = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rL.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // With no filter rows, previousId is still 10000 and this row sits at the top of the
        // container.
        if (previousId !=10000){
            rL.addRule(RelativeLayout.BELOW, previousId);
        }
        rl.setLayoutParams(rL);
        rl.setGravity(Gravity.CENTER);
        container.addView(rl);

        Button cancelButton = new Button(getActivity());
        int nextId2 = relLayoutId+1;
        cancelButton.setId(nextId2);
        RelativeLayout.LayoutParams rL2;
        rL2 = new RelativeLayout.LayoutParams(
                AppUtils.dpToPx(100),
                AppUtils.dpToPx(38));
        cancelButton.setLayoutParams(rL2);
        cancelButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.action_button_text));
        cancelButton.setText("Clear all");
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        cancelButton.setPadding(AppUtils.dpToPx(5),AppUtils.dpToPx(5),AppUtils.dpToPx(5),AppUtils.dpToPx(5));
        cancelButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                R.drawable.rounded_rectangle_button, null));

        rl.addView(cancelButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity().getClass().toString().contains("MainScreen_Integrated")) {
                    ((MainScreen_Integrated) getActivity()).onSettingsChanged();
                }
            }
        });

        Button okButton = new Button(getActivity());
        rL2 = new RelativeLayout.LayoutParams(
                AppUtils.dpToPx(100),
                AppUtils.dpToPx(38));
        // RIGHT_OF must use the Clear all id before nextId2 is advanced to the Done id.
        rL2.addRule(RelativeLayout.RIGHT_OF, nextId2);
        nextId2 = relLayoutId+2;
        okButton.setId(nextId2);
        okButton.setLayoutParams(rL2);
        okButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.action_button_text));
        okButton.setText("Done");
        okButton.setGravity(Gravity.CENTER);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        okButton.setPadding(AppUtils.dpToPx(5),AppUtils.dpToPx(5),AppUtils.dpToPx(5),AppUtils.dpToPx(5));
        okButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                R.drawable.rounded_rectangle_button, null));

        rl.addView(okButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity().getClass().toString().contains("MainScreen_Integrated")) {
                    ((MainScreen_Integrated) getActivity()).refreshListings2();
                }
            }
        });

    }

    /**
     * Appends two spaces and a glyph, sets sans-serif on everything but the glyph, the icon
     * typeface on the glyph alone, and one size over the whole text. For example, "any" becomes 6
     * characters, with sans-serif on 0–5 and the icon typeface on 5–6. The true flag makes
     * AbsoluteSizeSpan use dip.
     */
    private Spannable styleLabel(String buttonText) {
        String displayText = buttonText + "  \uf0d7";
        int spanEnd = displayText.length();
        SpannableString spannedStringFinal = new SpannableString( displayText );
        spannedStringFinal.setSpan(new TypefaceSpan("sans-serif"), 0, displayText.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannedStringFinal.setSpan(
                new StyledTypefaceSpan("",AppUtils.fontAwesomeSolid),
                spanEnd-1,
                spanEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        spannedStringFinal.setSpan(
                new AbsoluteSizeSpan((int) textSize, true),
                0, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return spannedStringFinal;
    }        HashMap<String, String> dropboxOptions = new HashMap<>();

    /**
     * Returns the label of the first "key__label" pair whose key equals sss, treating null as "".
     * No match gives "any". For example, "2" in "1__one##2__two" returns "two".
     */
    private String lookupOptionLabel(String sss, String options)
    {
        if (sss == null) sss = "";
        String displayText = "any";
        String[] pairsArr = options.split("##");
        for (int jj=0; jj<pairsArr.length; jj++)
        {
            String keyValue = pairsArr[jj];
            String[] keyValuePair = keyValue.split("__");
            if (keyValuePair.length!=2) continue;
            if (sss.equals(keyValuePair[0]))  return keyValuePair[1];
        }
        return displayText;
    }

    /**
     * Builds a checkbox row of rowHeight. A full-width label button at row +1 toggles the small,
     * 0.7-scaled checkbox at row +2. The entry's third field then becomes the button id, and
     * buildQuery adds 1 to it to reach the checkbox. For example, row 12000 gives button 12001,
     * checkbox 12002 and entry "checkbox#tag#12001".
     */
    private void addCheckbox(String labelText, boolean isSelected, int controlsIndex)
    {
        int previousId = nextId;
        int relLayoutId = previousId+1000;
        nextId = relLayoutId;

        int padding10 = AppUtils.dpToPx(10);
        RelativeLayout rl = new RelativeLayout(getActivity());
        rl.setId(relLayoutId);
        RelativeLayout.LayoutParams rL;
        rL = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        rL.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (previousId!=10000){
            rL.addRule(RelativeLayout.BELOW, previousId);
        }
        rl.setLayoutParams(rL);

        container.addView(rl);

        int elementId = relLayoutId+1;
        Button btnTag = new Button(getActivity());
        btnTag.setId(elementId);
        RelativeLayout.LayoutParams rL2;
        rL2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        btnTag.setPadding(padding10,padding10,padding10,padding10);
        btnTag.setLayoutParams(rL2);
        btnTag.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        btnTag.setText(labelText);
        btnTag.setTextColor(Color.parseColor("#000000"));
        btnTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        btnTag.setBackground(ResourcesCompat.getDrawable(getResources(),
                R.drawable.rounded_rectangle_noborder, null));
        btnTag.setAllCaps(false);

        rl.addView(btnTag);
        btnTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout parentRL = (RelativeLayout) v.getParent();
                // The checkbox is always row id +2 within the same parent row, so tapping anywhere
                // on the label flips it.
                int checkBoxId = relLayoutId + 2;
                AppCompatCheckBox cb = (AppCompatCheckBox) parentRL.findViewById(checkBoxId);
                cb.setChecked(!cb.isChecked());

            }
        });

        String buttonId = "" + btnTag.getId();
        int checkboxId = relLayoutId+2;
        AppCompatCheckBox checkbox = new AppCompatCheckBox(new androidx.appcompat.view.ContextThemeWrapper(getActivity(), R.style.pro_checkbox_Theme));
        checkbox.setId(checkboxId);

        rL2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rL2.addRule(RelativeLayout.CENTER_VERTICAL);
        rL2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        checkbox.setLayoutParams(rL2);
        checkbox.setScaleX((float) 0.7);
        checkbox.setScaleY((float) 0.7);

        checkbox.setText("");
        checkbox.setChecked(isSelected);

        rl.addView(checkbox);

        // controlsIndex must point at the entry the caller just added, or another control's ids
        // get overwritten.
        String[] controlParts = controls.get(controlsIndex).split("#");  // return as key token
        controls.set(controlsIndex,controlParts[0] + "#" + controlParts[1] + "#" + buttonId); ;

    }

    /**
     * Reads only the first part, as "key,value,tag", and silently adds nothing when it has fewer
     * than three fields. The tag serves as the visible label and as the checkboxValues key. Two
     * groups with the same tag therefore share one stored parameter, and the later one wins.
     */
    private void addCheckboxGroup(ArrayList<String> parts) {

        if (parts.size()<1) return;
        String part1 = parts.get(0);
        String[] subparts = part1.split(",");
        if ( (subparts==null) || (subparts.length<3) ) return;    // something wrong e.g. missing key value?
        String key=subparts[0];
        String value = subparts[1];
        String tag = subparts[2];

        String existingVal = SettingsManager.extractSearchValue(key, categoryKey, categoryLabel);
        // The box starts checked only when the stored value equals this checkbox's value exactly.
        boolean isSelected = (existingVal.equals(value));

        String createdParam = "&" + key + "=" + value;

        checkboxValues.put(tag, createdParam);

        // The "-:-" placeholder is replaced with the real button id by addCheckbox.
        controls.add("checkbox#" + tag + "#" + "-:-");
        addCheckbox(tag, isSelected, controls.size() - 1);

    }

    /**
     * Maps each checkbox tag to its ready-made "&key=value" text, which buildQuery appends when
     * the box is checked.
     */
    HashMap<String, String> checkboxValues = new HashMap<>();
    /**
     * Chooses the box layout from the number of parts. Each part's key is the text before its
     * first comma, and cat, the spec text before "---", becomes the row label.
     */
    private void addInputs(ArrayList<String> parts, String cat) {

        if (parts.size()==1) {
            String element1 = parts.get(0);
            String[] subparts = element1.split(",");
            String key1 = subparts[0];

            String existingValue = SettingsManager.extractSearchValue(key1,categoryKey,categoryLabel);
            // The trailing ":" leaves an empty second key, so addRangeInput creates only one text
            // box.
            controls.add("input#" + key1 + ":#-:-");
            int controlIndex1 = controls.size() - 1;
            addRangeInput(cat, new String[]{key1,""}, new String[]{existingValue,""},controlIndex1, false, false);
        }
        else if (parts.size()==2 && (parts.get(0).contains("min") || (parts.get(0).startsWith("f,"))))
        {
            // Two parts whose first contains "min" or starts with "f," become a numeric min/max
            // pair with hints, sharing one row and one controls entry.
            String element1 = parts.get(0);
            String[] subparts = element1.split(",");
            String key1 = subparts[0];

            String element2 = parts.get(1);
            subparts = element2.split(",");
            String key2 = subparts[0];

            String existingValue = SettingsManager.extractSearchValue(key1,categoryKey,categoryLabel);
            String existingValue2 = SettingsManager.extractSearchValue(key2,categoryKey,categoryLabel);
            controls.add("input#" + key1 + ":" + key2 + "#-:-");
            int controlIndex1 = controls.size() - 1;
            addRangeInput(cat, new String[]{key1,key2}, new String[]{existingValue,existingValue2},controlIndex1, true, true);
        }
        else
        {
            // Any other count gives one text row per even-indexed part, and parts at odd positions
            // are ignored. For example, four parts give rows for parts 0 and 2, and an empty list
            // adds nothing.
            for (int ii=0;ii<parts.size();ii+=2)
            {
                String element1 = parts.get(ii);
                String[] subparts = element1.split(",");
                String key1 = subparts[0];

                String existingValue = SettingsManager.extractSearchValue(key1,categoryKey,categoryLabel);
                controls.add("input#" + key1 + ":#-:-");
                int controlIndex1 = controls.size() - 1;
                addRangeInput(cat, new String[]{key1, ""}, new String[]{existingValue, ""}, controlIndex1, false, false);
            }
        }

    }

    /**
     * keys must have length 2, and an empty key skips its box. Ids run as follows: row R, label
     * R+1, right-hand layout R+2, horizontal LinearLayout R+3, box wrapper R+4+10·ii, inner layout
     * one more, and the EditText two more. For R=11000 the boxes are therefore 11007 and 11017.
     */
    private void addRangeInput(String labelText, String[] keys, String[] vals, int controlsIndex, boolean isNumeric, boolean showHint)  {
        if (keys.length != 2) return;

        int previousId = nextId;
        int elementId = previousId+1000;
        nextId = elementId;

        int yTextSpacer = AppUtils.dpToPx(5);
        int xTextSpacer = AppUtils.dpToPx(10);
        RelativeLayout rl = new RelativeLayout(getActivity());
        rl.setId(elementId);
        RelativeLayout.LayoutParams rL;
        rL = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rL.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (previousId!=10000){
            rL.addRule(RelativeLayout.BELOW, previousId);
        }
        rl.setLayoutParams(rL);

        container.addView(rl);

        elementId++;

        TextView lbl = new TextView(getActivity());
        lbl.setId(elementId);
        RelativeLayout.LayoutParams rL2;
        rL2 = new RelativeLayout.LayoutParams(
                AppUtils.dpToPx(90),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rL2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rL2.addRule(RelativeLayout.CENTER_VERTICAL);
        rL2.setMargins(xTextSpacer,0,yTextSpacer,0);
        lbl.setLayoutParams(rL2);
        lbl.setSingleLine();
        lbl.setTextColor(Color.parseColor("#000000"));
        lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        lbl.setText(labelText);
        rl.addView(lbl);

        elementId++;
        RelativeLayout rl2 = new RelativeLayout(getActivity());
        rl2.setId(elementId);

        rL2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rL2.addRule(RelativeLayout.CENTER_VERTICAL);
        rL2.addRule(RelativeLayout.RIGHT_OF, lbl.getId());
        rl2.setLayoutParams(rL2);

        rl.addView(rl2);


        LinearLayout ll = new LinearLayout(getActivity());

        elementId++;
        ll.setId(elementId);

        RelativeLayout.LayoutParams rL3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(rL3);
        rl2.addView(ll);

        // A skipped box leaves "0" in its slot, which buildQuery finds no value for.
        String[] editTextIds = new String[] {"0","0"};
        for (int ii=0; ii<2; ii++) {
            if (keys[ii].isEmpty()) continue;
            // Weight 1.0 on each wrapper makes two boxes share the width equally.
            LinearLayout ll2 = new LinearLayout(getActivity());
            int afterLabel = elementId+1;
            ll2.setId(afterLabel + (ii*10));
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            ll2.setLayoutParams(lp2);
            ll2.setPadding(0, yTextSpacer, xTextSpacer, yTextSpacer);
            ll.addView(ll2);

            RelativeLayout rl3 = new RelativeLayout(getActivity());
            rl3.setId(ll2.getId() + 1);
            RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            rl3.setGravity(Gravity.CENTER);
            rl3.setLayoutParams(rlp3);
            ll2.addView(rl3);

            EditText editText = new EditText(getActivity());
            editText.setId(rl3.getId() + 2);
            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp3.addRule(RelativeLayout.CENTER_VERTICAL);
            lp3.addRule(RelativeLayout.RIGHT_OF, lbl.getId());
            editText.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.edittext_border, null));
            editText.setGravity(Gravity.CENTER);
            editText.setLayoutParams(lp3);
            editText.setPadding(yTextSpacer, yTextSpacer, yTextSpacer, yTextSpacer);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            editText.setInputType((isNumeric) ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
            if (showHint) editText.setHint((ii == 0) ? "min" : "max");
            editText.setText(vals[ii]);

            rl3.addView(editText);

            editTextIds[ii] = "" + editText.getId();
        }
        // Rewrites the entry's third field as "id0:id1", in the same order as its keys.
        String [] controlParts = controls.get(controlsIndex).split("#");
        controls.set(controlsIndex,controlParts[0] + "#" + controlParts[1] + "#" + editTextIds[0]+":"+editTextIds[1]); ;


    }

    /**
     * Dispatches one spec line by its text. The "checkbox" and "multiselector" prefixes are tested
     * before the "=," check, so those lines never reach addInputs. A line matching no branch and
     * not starting with bedrooms or bathrooms adds no row.
     */
    private void addFilter(String singleFilter) {
        String fragment = SettingsManager.stripBeforeDashes(singleFilter);

        ArrayList<String> singleSubFilter = SettingsManager.parseQueryParams(fragment);
        if (singleFilter.startsWith("checkbox"))
        {
            addCheckboxGroup(singleSubFilter);
        }
        else if (singleFilter.startsWith("multiselector"))
        {
            addDropbox(singleSubFilter);
        }
        else if (singleFilter.contains("=,") || singleFilter.endsWith("="))
        {
            // The row label is the spec text before the first "---".
            addInputs(singleSubFilter, singleFilter.split("---")[0]);
        }
        else
        {
            // The slider label becomes "min bedrooms" or "min bathrooms", with a maximum of 8.
            if  (singleFilter.startsWith("bedrooms") || singleFilter.startsWith("bathrooms")) {
                String bedOrBath = singleFilter.split("---")[0];
                if (singleFilter.contains("bedrooms")) bedOrBath = "bedrooms";
                else if (singleFilter.contains("bathrooms")) bedOrBath= "bathrooms";
                addSlider("min " + bedOrBath, 8, singleSubFilter);
            }
        }
    }

    /**
     * Reads the first part as "key,options,tag" and adds nothing when it has fewer than three
     * fields. It shows the tag as the label and places a button tagged with that tag at row +2,
     * showing the stored option's label or "any". Tags must differ across dropdowns because
     * buildQuery and openDropdown find the button, and dropboxOptions its options, by tag.
     */
    private void addDropbox(ArrayList<String> parts) {

        if (parts.size()<1) return;
        String part1 = parts.get(0);
        String[] subparts = part1.split(",");
        if ( (subparts==null) || (subparts.length<3) ) return;    // something wrong e.g. missing key value?
        String key=subparts[0];
        String optionsComma = subparts[1];
        String tag = subparts[2];

        String existingValue = SettingsManager.extractSearchValue(key, categoryKey, categoryLabel);
        controls.add("dropbox#" + key + "#" + tag);
        dropboxOptions.put(tag, optionsComma);

        int nudge = 5;
        int pad = 10;

        int previousId = nextId;
        int relLayoutId = previousId+1000;
        nextId = relLayoutId;

        int padding10 = AppUtils.dpToPx(pad);
        RelativeLayout rl = new RelativeLayout(getActivity());
        rl.setId(relLayoutId);
        RelativeLayout.LayoutParams rL;
        rL = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        rL.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (previousId!=10000){
            rL.addRule(RelativeLayout.BELOW, previousId);
        }
        rl.setLayoutParams(rL);

        container.addView(rl);

        int elementId = relLayoutId+1;
        RelativeLayout.LayoutParams rL2;

        TextView lbl = new TextView(getActivity());
        lbl.setId(elementId);
        rL2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rL2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rL2.setMargins(padding10,0,AppUtils.dpToPx(nudge),0);
        lbl.setGravity(Gravity.CENTER);
        lbl.setLayoutParams(rL2);
        lbl.setSingleLine();
        lbl.setTextColor(Color.parseColor("#000000"));
        lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        lbl.setText(tag);
        rl.addView(lbl);

        // An empty stored value shows "any", and a value matching no option also falls back to
        // "any" through lookupOptionLabel.
        String displayText = (!"".equals(existingValue)) ? lookupOptionLabel(existingValue, optionsComma) : "any";
        Spannable spannedText = styleLabel(displayText);

        Button btnTag = new Button(getActivity());
        btnTag.setId(relLayoutId+2);
        btnTag.setTag(tag);
        RelativeLayout.LayoutParams rL3;
        rL3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        btnTag.setPadding(padding10,padding10,padding10,padding10);
        rL3.setMargins(0,0,0,0);
        rL3.addRule(RelativeLayout.RIGHT_OF, lbl.getId());
        btnTag.setLayoutParams(rL3);
        btnTag.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        btnTag.setAllCaps(false);
        btnTag.setText(spannedText);
        btnTag.setTextColor(Color.parseColor("#000000"));
        btnTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        btnTag.setBackground(ResourcesCompat.getDrawable(getResources(),
                R.drawable.rounded_rectangle_noborder, null));

        rl.addView(btnTag);

        btnTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDropdown(btnTag.getId());
            }
        });

    }

    /**
     * Ids run as row R, label R+1, value text R+2 and slider R+3. The change listener relies on
     * the value text sitting one id below the slider. The stored value is parsed as an int, where
     * a non-number gives 0 and a value above maxVal is clamped, so "12" shows 8.
     */
    private void addSlider(String cat, int maxVal, ArrayList<String> parts) {

        int previousId = nextId;
        int elementId = previousId+1000;
        nextId = elementId;

        String key = parts.get(0).split(",")[0];

        String existingVal = SettingsManager.extractSearchValue(key, categoryKey, categoryLabel);
        int defVal = 0;
        try {
            defVal = Integer.parseInt(existingVal);
        }
        catch (Exception e) {
            //  NOP
        }
        if (defVal > maxVal) defVal = maxVal;

        double density = AppUtils.density;
        // Converts dp to pixels with rounding. At density 2.0, 5dp gives 5·2+0.5 = 10.5, which
        // truncates to 10 px.
        int padding = (int) (5.0 * density + 0.5);
        int sliderMargin = (int) (density * 15.0 + 0.5);

        RelativeLayout rl = new RelativeLayout(getActivity());
        rl.setId(elementId);
        RelativeLayout.LayoutParams rL;
        rL = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rL.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (previousId!=10000){
            rL.addRule(RelativeLayout.BELOW, previousId);
        }
        rl.setLayoutParams(rL);
        rl.setPadding(padding,padding,padding,padding);
        container.addView(rl);

        elementId++;
        TextView lbl = new TextView(getActivity());
        lbl.setId(elementId);
        RelativeLayout.LayoutParams rL2;
        rL2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rL2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rL2.addRule(RelativeLayout.CENTER_VERTICAL);
        rL2.setMargins(padding,0,0,0);
        lbl.setLayoutParams(rL2);
        lbl.setSingleLine();
        lbl.setTextColor(Color.parseColor("#000000"));
        lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        lbl.setText(cat);
        rl.addView(lbl);

        elementId++;
        TextView rngText = new TextView(getActivity());
        rngText.setId(elementId);
        rL2 = new RelativeLayout.LayoutParams(
                AppUtils.dpToPx(24),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rL2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rL2.addRule(RelativeLayout.CENTER_VERTICAL);
        rngText.setGravity(Gravity.CENTER);
        rngText.setLayoutParams(rL2);
        rngText.setSingleLine();
        rngText.setTextColor(Color.parseColor("#000000"));
        rngText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        rngText.setText("" + defVal);
        rl.addView(rngText);

        SeekBar sliderView = new SeekBar(getActivity());

        sliderView.setMax(maxVal);

        elementId++;
        sliderView.setId(elementId);

        RelativeLayout.LayoutParams rL3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        rL3.addRule(RelativeLayout.RIGHT_OF, lbl.getId());
        rL3.addRule(RelativeLayout.LEFT_OF, rngText.getId());
        rL3.addRule(RelativeLayout.CENTER_VERTICAL);
        rL3.setMargins(sliderMargin,0,sliderMargin,0);
        sliderView.setLayoutParams(rL3);


        Drawable d = getResources().getDrawable(R.drawable.progress);

        if (d != null) {
            sliderView.setProgressDrawable(d);
        }

        Drawable thumbDrawable = getResources().getDrawable(R.drawable.thumb);
        thumbDrawable.setBounds(new Rect(0, 0, thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight()));
        sliderView.setThumb(thumbDrawable);

        sliderView.setThumbOffset(0);

        rl.addView(sliderView);

        // Progress is set before the listener is attached, and the value text was already
        // initialised to defVal above.
        sliderView.setProgress(defVal);
        sliderView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value text is a sibling in the same row, so the lookup goes through the
                // slider's parent.
                ViewGroup vg = (ViewGroup) seekBar.getParent();
                // the value label is created just before the slider
                TextView tv = (TextView) vg.findViewById(seekBar.getId()-1);
                tv.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The entry is added only after the SeekBar has its id. Its single id field is what
        // buildQuery's slider branch expects.
        controls.add("slider#" + key + "#" + sliderView.getId());

    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public void onDetach() {
        // With container cleared, openDropdown and buildQuery's dropdown branch return without
        // touching the view tree.
        container = null;
        super.onDetach();
    }
}
