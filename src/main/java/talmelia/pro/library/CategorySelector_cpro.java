/*
 * Keeps a category index and an entry index into the shared AppUtils.categoryLists map, and both
 * adapters read the map through selectedCategory. Changing an index and calling refreshLists
 * redraws both lists. A tap on an entry runs selectSubcategory, then applySubcategory, then
 * finishWithResult, which copies the entry into AppUtils.searchFilters and closes with a result.
 * When an entry is selected at close, the two indices and the scroll position are saved through
 * SettingsManager, and onCreate restores them before the lists are bound. Alerts are tagged
 * "alert:N", and onDialogResult routes their answers by N.
 */
package talmelia.pro.library;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.SettingsManager;

/**
 * Two-pane picker. The left list shows AppUtils.categoryLists keys, the right list shows the entries
 * of the selected key, and choosing an entry writes it into the search filter and closes.
 */
public class CategorySelector_cpro extends FragmentActivity implements OnClickListener, DialogResultListener
{
	public CategorySelector_cpro()
	{
		// handles the result of a subcategory lookup
		new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (progressDialog != null)
					progressDialog.dismiss();
				
				// Dismisses any progress dialog first. A non-empty "subcats" string opens the
				// apartment picker, which will then apply the choice; an empty or missing one
				// applies the current entry at once.
				Bundle data = msg.getData();
				subcategories = data.getString("subcats");
				
				if (subcategories != null && subcategories.length() != 0)
				{
					showSubcategoryPicker();
					return;
				}
				
				applySubcategory(selectedSubCategory);
			}
		};
	}
	
	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		
		AppUtils.onActivityResumed(this);
	}
	
	/**
	 * Indices into the key set's iteration order and into that key's list. -1 for the entry means
	 * nothing is chosen yet, and save-on-close is skipped in that case.
	 */
	private int selectedCategory = 0;
	private int selectedSubCategory = -1;
	/**
	 * First visible row and its pixel top in the right list, used to restore the scroll position
	 * when the activity is reopened.
	 */
	private int listOffset = 0, listPosition = 0;
	
	private ListView categoryList = null;
	private ListView subcategoryList = null;
	private CategoryAdapter categoryAdapter;
	private SubcategoryAdapter subcategoryAdapter;
	private ProgressDialog progressDialog;
	private RelativeLayout infoLayout;
	
	/**
	 * subcategories holds entries joined by "--::--", each written as id, then "-:=:-", then
	 * title. pendingInfo must split on ":" into exactly three parts before the alert-5 branch
	 * rewrites an entry.
	 */
	private String pendingInfo = "", subcategories = "";
	
	@Override
	public void onClick(View v)
	{
		// Closing by button saves state only when an entry was selected, so a bare browse leaves
		// the previous saved state as it was.
		if (v.getId() == ViewIds.closeButton)
		{
			if (selectedSubCategory != -1)
				saveSelection();
			
			finish();
		}
	}
	
	private void openDatingAppListing()
	{
		// Tries the store-app URI first. If no activity can handle it, ActivityNotFoundException
		// switches to the web page for the same listing.
		try
		{
			startActivity(new Intent(
	    			Intent.ACTION_VIEW,
	    			Uri.parse("market://details?id=cpro.love")));		
		}
		
		catch (android.content.ActivityNotFoundException anfe)
		{
			startActivity(new Intent(
	    			Intent.ACTION_VIEW,
	    			Uri.parse("https://play.google.com/store/apps/details?id=cpro.love")));
		}
	}
	
	private void showSubcategoryPicker()
	{
		// Only the title after "-:=:-" is shown, so a chunk without that separator throws
		// ArrayIndexOutOfBoundsException. Titles are joined with "::" as the alert's message;
		// onDialogResult later matches the tapped title back to its id.
		String scats[] = subcategories.split("--::--");
		
		ArrayList<String> scatTitles = new ArrayList<String>();
		
		for (int i = 0; i < scats.length; i++)
		{
			scatTitles.add(scats[i].split("-:=:-")[1]);
		}
		
		showAlert(4, "Select apartment category", StringUtils.join(scatTitles, "::"), false, false);
	}
	
	private void showAlert(int tag, String title, String message, boolean isCancellable, boolean showOKButton)
	{
		// use newAlertWithFlags() to create a new alert, passing it title, message, etc.
		// use "alert:#" as the tag, so that alert tag can be extracted by onDialogResult() handler
		
		DialogFragment prev = 
				AlertDialogFragment.newAlertWithFlags(title, message, isCancellable, showOKButton);
		
		try
		{
			// The tag "alert:"+tag is how onDialogResult tells alerts apart.
			// commitAllowingStateLoss lets the dialog be added even after state is saved, and any
			// exception from the transaction is swallowed, so the alert may silently not appear.
			getSupportFragmentManager().beginTransaction().add(prev, "alert:"+tag).commitAllowingStateLoss();			
		}
		
		catch (Exception e)
		{
			
		}
	}
	
	// catch event when alert dialog returns
	
	@Override
	public void onDialogResult(String dialogTag, boolean cancelled, CharSequence inputText)
	{
		int alertTag = -1;
		
		// control for alert dialogs
		
		if (cancelled == false)
		{
			if (dialogTag.startsWith("alert:"))
			{
				try
				{
					// "alert:4" splits into ["alert","4"] and gives 4. A tag that fails to parse
					// leaves alertTag at -1 and returns without doing anything.
					alertTag = Integer.parseInt(dialogTag.split(":")[1]);
				}
				
				catch (Exception ignore) {}
				
				if (alertTag < 0)
					return;
				
				switch (alertTag)
				{
					case 3:
						inputText.toString();
						applySubcategory(selectedSubCategory);
						break;
					
					case 4:
						// apartments category picker
						
						String scats[] = subcategories.split("--::--");
						
						ArrayList<String> array1 = new ArrayList<String>();
						
						for (int i= 0; i < scats.length; i++)
						{
							// Matches by title text, so two chunks with equal titles both match,
							// and the entry is rewritten once for each.
							String scatTitle = scats[i].split("-:=:-")[1];
							
							if (scatTitle.equals(inputText.toString()))
							{
								String scatID = scats[i].split("-:=:-")[0];								
								String category = "";
								
								if (AppUtils.categoryLists.size() > 0 && (selectedCategory >= 0 && selectedCategory < AppUtils.categoryLists.size()))
								{
									category = (String) AppUtils.categoryLists.keySet().toArray()[selectedCategory];
								}
								
								if (category.length() > 0 && scatTitle.length() > 0)
								{
									if (selectedSubCategory >= 0 && selectedSubCategory < AppUtils.categoryLists.get(category).size())
									{
										// The entry becomes "id :: apartments : title". For
										// example, chunk "77-:=:-Rooms" gives "77 :: apartments :
										// Rooms", whose first part (id) later becomes the slug and
										// second part the label.
										AppUtils.categoryLists.get(category).set(selectedSubCategory, scatID+" :: apartments : "+scatTitle); 
									
										applySubcategory(selectedSubCategory);
									}
								}
							}
						}							
						
						break;
						
					case 5:
						// by owner / by dealer picker
						
						String offers[] = pendingInfo.split(":");
						String category5 = "";
						
						if (AppUtils.categoryLists.size() > 0 && (selectedCategory >= 0 && selectedCategory < AppUtils.categoryLists.size()))
						{
							category5 = (String) AppUtils.categoryLists.keySet().toArray()[selectedCategory];
						}						
		    			
		    			// Requires button text starting "By " and exactly three ":" parts.
		    			// Otherwise the entry is left unchanged, but it is still applied below.
		    			if (inputText.toString().startsWith("By ") && offers.length == 3)
		    			{
		    				if (selectedSubCategory >= 0 && selectedSubCategory < AppUtils.categoryLists.get(category5).size())
		    				{
		    					String catID5 = AppUtils.categoryLists.get(category5).get(selectedSubCategory);
		    			    
		    					// Keeps only the label part of the current "slug :: label" entry.
		    					catID5 = catID5.split(" :: ")[1];
		    			    
		    					// inputText to indicate "by owner" or "by dealer" buttons
		    			    
		    					int i = inputText.toString().startsWith("By Owner") ? 1 : 2;    			    						    			    			    				
		    					String byString = i == 1 ? " - By Owner" : " - By Dealer";
		    					
		    					// offers[1] supplies the owner slug and offers[2] the dealer slug.
		    					// For example, pendingInfo "x:o:d" with entry "s :: Cars" and "By
		    					// Dealer" gives "d :: Cars - By Dealer".
		    					AppUtils.categoryLists.get(category5).set(
		    							selectedSubCategory, offers[i] + " :: " + catID5 + byString);
		    				}
		    			}
						
		    			applySubcategory(selectedSubCategory);
		    			
						break;
				}
			}			
		}
		
		// control for cancelled alert dialogs
		
		else if (cancelled == true)
		{
			if (dialogTag.startsWith("alert:"))
			{
				try
				{
					alertTag = Integer.parseInt(dialogTag.split(":")[1]);
				}
				
				catch (Exception ignore) {}
				
				if (alertTag < 0)
					return;
				
				switch (alertTag)
				{
					case 3:
						// Cancelling alert 3 still applies the current entry, the same as
						// confirming it.
						applySubcategory(selectedSubCategory);
						break;
				}
			}
		} // cancelled alert dialogs
	}

	
	private void refreshLists()
	{
		// Both adapters recompute from the shared map and the current indices, so one notify on
		// each redraws counts, text and highlight.
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				categoryAdapter.notifyDataSetChanged();
				subcategoryAdapter.notifyDataSetChanged();
			}
		});		
		
		// Posted so the scroll is set after the list has laid out its new rows. Earlier, the rows
		// would not exist yet.
		subcategoryList.post(new Runnable() {
		    public void run() {
		        subcategoryList.setSelectionFromTop(listPosition, listOffset);
		    }
		});
		
		// upsell Dating app
		
		boolean showInfo = true;
		
		// The info panel is visible only when the selected category holds exactly one entry whose
		// text contains "cpro dating app", ignoring case. In every other case it is gone.
		if (AppUtils.categoryLists.size() > 0 && (selectedCategory >= 0 && selectedCategory < AppUtils.categoryLists.size()))
		{
			String category = (String) AppUtils.categoryLists.keySet().toArray()[selectedCategory];
			
			if (AppUtils.categoryLists.get(category).size() == 1 && AppUtils.categoryLists.get(category).get(0).toLowerCase().contains("cpro dating app"))
				showInfo = false;				
		}
		
		((RelativeLayout)findViewById(ViewIds.datingInfoLayout)).setVisibility(showInfo == true ? View.GONE : View.VISIBLE);
	}

	public class CategoryAdapter extends BaseAdapter
	{
    	public int getCount()
    	{
    		// Row count is the number of keys in the map. Rows are matched to keys by position in
    		// the key set's iteration order, so that order must not change between calls.
    		return AppUtils.categoryLists.size();
    	}

    	public Object getItem(int position)
    	{
    		return null;
    	}

    	public long getItemId(int position)
    	{
    		return 0;
    	}
		
		private void bindCategoryView(final int position, View listRow)
		{
			// A key "a :: Label" shows "Label" as the main text and "a" in the count view. A key
			// without " :: " shows two blank texts.
			String categoryName = position < AppUtils.categoryLists.size() ? (String) AppUtils.categoryLists.keySet().toArray()[position] : "";
			
			TextView optionText = (TextView) listRow.findViewById(ViewIds.optionText);
			TextView optionCountText = (TextView) listRow.findViewById(ViewIds.optionCountText);
			
			if (optionText != null && optionCountText != null)
			{
				if (categoryName.contains(" :: "))
				{
					optionText.setText(categoryName.split(" :: ")[1]);
					optionCountText.setText(categoryName.split(" :: ")[0]);
				}
				
				else
				{
					optionText.setText("");
					optionCountText.setText("");
				}
			}
			
		    RelativeLayout optionLayout = (RelativeLayout) listRow.findViewById(ViewIds.optionLayout);
		    
		    // Colors are set on every bind, so a recycled row never keeps the highlight of the row
		    // it showed before.
		    if (position == selectedCategory)
		    {
		    	optionLayout.setBackgroundColor(getResources().getColor(ColorIds.highlight));
			    optionText.setTextColor(Color.WHITE);
			    optionCountText.setTextColor(Color.WHITE);
		    }
		    
		    else
		    {
		    	optionLayout.setBackgroundColor(Color.rgb(255, 255, 255));
		    	optionText.setTextColor(Color.parseColor("#777777"));
		    	optionCountText.setTextColor(Color.parseColor("#777777"));
		    }
		    
		    // The listener is reattached on each bind so that it captures this row's current
		    // position.
		    listRow.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					selectCategory(position);
				}
			});
		}
		
		private View createCategoryView(int position, ViewGroup parent)
		{
			View listRow = getLayoutInflater().inflate(LayoutIds.categoryRow, parent, false);  	
			return listRow;
		}
		
		public View getView(int position, View s_convertView, ViewGroup s_parent)
		{
			View listRow = s_convertView;
			
			// Inflates only when the list has no recycled row to reuse.
			if (listRow == null)
			{
				listRow = createCategoryView(position, s_parent);
			}	
			
			bindCategoryView(position, listRow);			
			return listRow;
		}
    }
	
	public class SubcategoryAdapter extends BaseAdapter
	{
    	public int getCount()
    	{
    		// Returns 0 when the map is empty or selectedCategory is out of range, so the right
    		// list is empty rather than throwing.
    		if (AppUtils.categoryLists.size() > 0 && (selectedCategory >= 0 && selectedCategory < AppUtils.categoryLists.size()))
    		{
    			String category = (String) AppUtils.categoryLists.keySet().toArray()[selectedCategory];    			
    			return AppUtils.categoryLists.get(category).size();    			
    		}
    		
    		return 0;
    	}

    	public Object getItem(int position)
    	{
    		return null;
    	}

    	public long getItemId(int position)
    	{
    		return 0;
    	}
		
		private void bindSubcategoryView(final int position, View listRow)
		{
			String subcategoryName = "";
			
			if (AppUtils.categoryLists.size() > 0 && (selectedCategory >= 0 && selectedCategory < AppUtils.categoryLists.size()))
    		{
    			String category = (String) AppUtils.categoryLists.keySet().toArray()[selectedCategory];    			
    			
    			// Guards against a position past the end of the list, for example while the list
    			// shrinks between a count and a bind.
    			if (position < AppUtils.categoryLists.get(category).size())
    			{
    				subcategoryName = AppUtils.categoryLists.get(category).get(position);
    			}
    		}			
			
			TextView optionText = (TextView) listRow.findViewById(ViewIds.optionText);
			TextView optionCountText = (TextView) listRow.findViewById(ViewIds.optionCountText);
			
			if (optionText != null && optionCountText != null)
			{
				if (subcategoryName.contains(" :: "))
				{
					optionText.setText(subcategoryName.split(" :: ")[1]);
					optionCountText.setText(subcategoryName.split(" :: ")[0]);
				}
				
				else
				{
					optionText.setText("");
					optionCountText.setText("");
				}
			}
			
		    RelativeLayout optionLayout = (RelativeLayout) listRow.findViewById(ViewIds.optionLayout);
		    
		    if (position == selectedSubCategory)
		    {
		    	optionLayout.setBackgroundColor(getResources().getColor(ColorIds.highlight));
			    optionText.setTextColor(Color.WHITE);
			    optionCountText.setTextColor(Color.WHITE);
		    }
		    
		    else
		    {
		    	optionLayout.setBackgroundColor(Color.rgb(255, 255, 255));
		    	optionText.setTextColor(Color.parseColor("#777777"));
		    	optionCountText.setTextColor(Color.parseColor("#777777"));
		    }
		    
		    listRow.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					selectSubcategory(position);
				}
			});
		}
		
		private View createSubcategoryView(int position, ViewGroup parent)
		{
			View listRow = getLayoutInflater().inflate(LayoutIds.categoryRow, parent, false);  	
			return listRow;
		}
		
		public View getView(int position, View s_convertView, ViewGroup s_parent)
		{
			View listRow = s_convertView;
			
			if (listRow == null)
			{
				listRow = createSubcategoryView(position, s_parent);
			}			

			bindSubcategoryView(position, listRow);
			return listRow;
		}
    }
	
	private void restoreSelection()
	{
		String savedPrefs = SettingsManager.loadCategorySelectorState(this);
		
		if (savedPrefs.contains(":"))
		{
			// The saved format is "category:entry:position:offset". For example, "2:5:3:-40"
			// restores category 2, entry 5, first visible row 3 and top -40 px. A non-numeric
			// field makes Integer.parseInt throw NumberFormatException.
			String[] prefValues = savedPrefs.split(":");
			
			if (prefValues.length >= 4)
			{
				selectedCategory = Integer.parseInt(prefValues[0]);
				selectedSubCategory = Integer.parseInt(prefValues[1]);
				listPosition = Integer.parseInt(prefValues[2]);
				listOffset = Integer.parseInt(prefValues[3]);
			}
		}
	}
	
	private void saveSelection()
	{
		// save listPosition and listOffset if necessary
		
		listPosition = subcategoryList.getFirstVisiblePosition();
        // getTop of the first visible child is negative when that row is partly scrolled off, so
        // the restore can return to the exact pixel position. With no child, 0 is used.
        View v = subcategoryList.getChildAt(0);
        listOffset = (v == null) ? 0 : v.getTop();
		
		SettingsManager.saveCategorySelectorState(this, selectedCategory+":"+selectedSubCategory+":"+listPosition+":"+listOffset);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.categorySelector);
		// Runs before the adapters are attached, so the first refreshLists already highlights the
		// restored rows and scrolls to the restored position.
		restoreSelection();
		
	    // close window

		((Button)findViewById(ViewIds.closeButton)).setOnClickListener(this);
	    
		categoryAdapter = new CategoryAdapter();
		
		categoryList = (ListView) findViewById(ViewIds.categoryList);
		categoryList.setAdapter(categoryAdapter);
		
		subcategoryAdapter = new SubcategoryAdapter();
		
		subcategoryList = (ListView) findViewById(ViewIds.subcategoryList);
		subcategoryList.setAdapter(subcategoryAdapter);

	    // A 1-px divider drawn in 0x33000000, which is black at about 20% alpha.
	    categoryList.setDivider(new ColorDrawable(0x33000000));
	    categoryList.setDividerHeight(1);
	    
	    subcategoryList.setDivider(new ColorDrawable(0x33000000));
	    subcategoryList.setDividerHeight(1);
	    
	    // upsell Dating app
	    
	    infoLayout = (RelativeLayout)findViewById(ViewIds.mainLayout);
	    
	    ((ProgressBar)findViewById(ViewIds.infoProgressBar)).setVisibility(View.INVISIBLE);
	    ((TextView) findViewById(ViewIds.datingInfoText)).setText(Html.fromHtml(
	    		"Install the <b>cPro Dating</b> app to access personals/dating listings and browse dating profiles."));;
	    				
	    ((Button) findViewById(ViewIds.datingInstallButton)).setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				openDatingAppListing();
			}
		});
	    
	    // infoLayout is made visible only after the lists and the info panel have their first
	    // state.
	    refreshLists();
	    infoLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Same save rule as the close button: state is kept only if an entry was chosen.
			if (selectedSubCategory != -1)
				saveSelection();
			
			finish();
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
    public void selectCategory(int i)
    {
    	// A new category starts with no entry chosen and with the right list scrolled back to the
    	// top.
    	selectedCategory = i;
    	
    	selectedSubCategory = -1;
    	listPosition = listOffset = 0;
    	
    	refreshLists();
    }
    
    public void applySubcategory(int i)
    {
    	// incoming i param is selectedSubCategory
    	
    	if (i < 0)
    		return;
    	
    	String category = "";
    	
		if (AppUtils.categoryLists.size() > 0 && (selectedCategory >= 0 && selectedCategory < AppUtils.categoryLists.size()))
		{
			category = (String) AppUtils.categoryLists.keySet().toArray()[selectedCategory];
			
			// Both the key and the entry must contain " :: ", otherwise index [1] throws. Part [0]
			// is the slug and part [1] is the label; for example, key "cars :: Cars" gives slug
			// "cars" and label "Cars".
			String[] categorySlugs = category.split(" :: ");
			
			String categorySlug = categorySlugs[0];
			String categoryLabel = categorySlugs[1];
			
			if (i < AppUtils.categoryLists.get(category).size())
			{
				String[] subcategorySlugs = AppUtils.categoryLists.get(category).get(i).split(" :: ");
				
				String subcategorySlug = subcategorySlugs[0];
				String subcategoryLabel = subcategorySlugs[1];
				
				// The category fills the tertiary filter and the entry fills the quaternary
				// filter, each stored as (label, slug).
				AppUtils.searchFilters.tertiaryFilter.first = categoryLabel;
				AppUtils.searchFilters.tertiaryFilter.second = categorySlug;
				AppUtils.searchFilters.quaternaryFilter.first = subcategoryLabel;
				AppUtils.searchFilters.quaternaryFilter.second = subcategorySlug;
				
				SettingsManager.saveSearchFilter(this);
				// Announces the pick through a local "recordEvent" broadcast whose eventType is
				// "1".
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "1"));		

				finishWithResult();
			}
		}
    }
    
	public void finishWithResult()
	{	
		Intent intent = new Intent();
		// The "refreshCatLabels" extra, paired with RESULT_OK, tells the caller that the filter
		// labels changed.
		intent.putExtra("refreshCatLabels", "yes");
	    setResult(RESULT_OK, intent);
	    
	    if (selectedSubCategory != -1)
			saveSelection();
	   
	    finish();
	}
	
	public void selectSubcategory(int i)
    {
		if (i < 0)
			return;
		
    	String category = "";
    	
		if (AppUtils.categoryLists.size() > 0 && (selectedCategory >= 0 && selectedCategory < AppUtils.categoryLists.size()))
		{
			category = (String) AppUtils.categoryLists.keySet().toArray()[selectedCategory];
			
			if (i < AppUtils.categoryLists.get(category).size())
			{					
				// Set before applySubcategory, because finishWithResult saves state only when
				// selectedSubCategory is not -1.
				selectedSubCategory = i;
				applySubcategory(i);
				
				// Still runs after finish has been requested, so the highlight updates while the
				// activity is closing.
				refreshLists();
			}
		}
    }
}
