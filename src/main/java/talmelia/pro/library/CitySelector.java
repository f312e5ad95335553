/*
 * Activity for picking cities into a saved list in three ways: browsing a four-level country,
 * region, subregion and city hierarchy in two side-by-side lists; viewing and reordering the saved
 * list; and listing the 50 nearest cities to a GPS fix or a geocoded ZIP code. A background task
 * parses a raw resource into AppUtils.countries, and until it finishes `loaded` keeps every
 * adapter empty. The `mode` field picks what the results adapter shows, while `depth` picks the
 * levels shown by the left and right level adapters. Nearest-city searches run in an AsyncTask
 * guarded by `loadingResults`, and a request made while one runs is retried every 250 ms through
 * DelayedSearch. Each change to the saved list is written out through SettingsManager.saveCities.
 */
package talmelia.pro.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.HttpFetcher;
import talmelia.pro.library.commons.SettingsManager;
import talmelia.pro.library.listing2.OptionVariant;
import talmelia.pro.library.listing2.ProductCatalog;
import talmelia.pro.library.listing2.ProductOption;
import talmelia.pro.library.listing2.VariantSize;

/**
 * Acts as the click handler for every button, the GPS listener and the receiver of alert-dialog
 * answers.
 */
public class CitySelector
extends FragmentActivity
implements View.OnClickListener, LocationListener, DialogResultListener
{
/**
 * REGULAR shows the two level lists; ALTERNATIVE shows the single results list used by My Cities
 * and the locator.
 */
enum ViewMode
{REGULAR, ALTERNATIVE}

private CityResultsAdapter resultsAdapter;
/**
 * Feeds the results list from one of three sources chosen by `mode`: the saved cities (1), nearby
 * results (2) or ZIP results (3).
 */
public class CityResultsAdapter
extends BaseAdapter
{
	/**
	 * Fills a recycled row: the title and URL line come from the list for the current mode, then
	 * background, highlight and icons are reset, because a recycled row still carries the previous
	 * row's state.
	 */
	private void bindResultView(int position, View convertView)
	{
		TextView tv;
		String defaultURL = "";
		
		if (mode == 1)
		{
			tv = (TextView) convertView.findViewById(ViewIds.cityTitle);
			TextView detailsTV = (TextView) convertView.findViewById(ViewIds.cityDetails);
			// The bounds check covers the saved list shrinking before the list view re-reads its
			// count.
			if (tv!=null && position<AppUtils.myCities.size())
			{
				defaultURL = AppUtils.myCities.get(position).url;
				String s = AppUtils.myCities.get(position).name;
				
				if (!defaultURL.equals(""))
				{
					tv.setText(s);
					if (detailsTV!=null)
					{
						tv.setMaxLines(1);
						tv.setEllipsize(TextUtils.TruncateAt.END);
						detailsTV.setText(org.apache.commons.lang3.StringUtils.removeEnd(defaultURL.replace("http://", ""),"/"));
						detailsTV.setVisibility(View.VISIBLE);
					}
				}
			}	
		}
		else if (mode == 2)
		{
			tv = (TextView) convertView.findViewById(ViewIds.cityTitle);
			TextView detailsTV = (TextView) convertView.findViewById(ViewIds.cityDetails);
			if (tv!=null && detailsTV!=null)
			{
				// Results rows index the list directly; the count from getCount keeps position in
				// range.
				defaultURL = autoResults.get(position).url;
				tv.setText(autoResults.get(position).name);
				tv.setMaxLines(1);
				tv.setEllipsize(TextUtils.TruncateAt.END);
				detailsTV.setText(org.apache.commons.lang3.StringUtils.removeEnd(defaultURL.replace("http://", ""),"/"));
				detailsTV.setVisibility(View.VISIBLE);
			}
		}
		else if (mode == 3)
		{
			tv = (TextView) convertView.findViewById(ViewIds.cityTitle);
			TextView detailsTV = (TextView) convertView.findViewById(ViewIds.cityDetails);	
			if (tv!=null && detailsTV!=null)
			{
				defaultURL = zipResults.get(position).url;
				tv.setText(zipResults.get(position).name);
				tv.setMaxLines(1);
				tv.setEllipsize(TextUtils.TruncateAt.END);
				detailsTV.setText(org.apache.commons.lang3.StringUtils.removeEnd(defaultURL.replace("http://", ""),"/"));
				detailsTV.setVisibility(View.VISIBLE);
			}
		}
	
		RelativeLayout rl = (RelativeLayout) convertView.findViewById(ViewIds.rowLayout);
		// White is set first so a recycled row that once faded does not keep the transition
		// background.
		rl.setBackgroundColor(Color.WHITE);
		
		// highlightIndex is cleared as soon as it is used, so the 500 ms fade plays once, on the
		// row swapCities moved a city into.
		if (highlightIndex == position)
		{
			highlightIndex = -1;
			
			rl.setBackgroundResource(DrawableIds.highlightFade);
			TransitionDrawable transition = (TransitionDrawable) rl.getBackground();
			transition.startTransition(500);
		}	
		
		ImageView imgCheck = (ImageView) convertView.findViewById(ViewIds.checkIcon);
		ImageView imgCancel = (ImageView) convertView.findViewById(ViewIds.removeIcon);	
		
		if (imgCheck!=null && imgCancel!=null)
		{
			// Saved-list rows show the remove icon; locator rows show the check icon only when
			// their URL is already in the saved list.
			if (mode == 1)
			{
				imgCancel.setVisibility(View.VISIBLE);
				imgCheck.setVisibility(View.INVISIBLE);
			}
			else
			{
				imgCancel.setVisibility(View.GONE);
				
				boolean added = false;
				// An empty URL skips the lookup so a row without a link never matches a saved
				// city.
				int index = (defaultURL.equals("") ? -1 : indexOfCity(defaultURL));
				
				if (index>=0) added = true;
				
				if (added)
				{
					imgCheck.setVisibility(View.VISIBLE);
				}
				else
				{
					imgCheck.setVisibility(View.GONE);
				}
			}
			
		}				
	}	
	
	private View inflateResultRow(int position, ViewGroup parent)
	{
		return getLayoutInflater().inflate(LayoutIds.cityRow, parent, false);
	}

	@Override
	public int getCount()
	{
		// Stays empty until the city list has loaded, and for mode 0, which uses the level lists
		// instead.
		if (!loaded) return 0;
		if (mode == 1)
		{
			return AppUtils.myCities.size();
		}
		else if (mode == 2)
		{
			return autoResults.size();
		}
		else if (mode == 3)
		{
			return zipResults.size();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public Object getItem(int arg0)
	{
		return null;
	}

	@Override
	public long getItemId(int arg0)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = inflateResultRow(position, parent);
		}
		bindResultView(position, convertView);				
		
		return convertView;
	}	
	
}


/**
 * Adapter for one panel of the hierarchy browser; `level` (1 countries, 2 regions or recent
 * cities, 3 subregions, 4 cities) is reassigned by refreshLevels, and `direction` tells
 * onItemSelected which panel a tap came from.
 */
public class CityLevelAdapter
extends BaseAdapter
{
	public int level;
	private Direction direction;
	
	public CityLevelAdapter(int level, Direction direction)
	{
		super();
		this.level = level;
		this.direction = direction;
	}	
	
	/**
	 * Finds the key at `position` by walking the map's key set, so row order follows the map's
	 * iteration order and has to match the same walk in onItemSelected.
	 */
	private void bindLevelView(int position, View convertView)
	{
		String defaultURL = "";
		
		if (level<=0) return;
		
		if (level==1)
		{
			TextView tv = (TextView) convertView.findViewById(ViewIds.cityTitle);
			TextView detailsTV = (TextView) convertView.findViewById(ViewIds.cityDetails);
			if (tv!=null)
			{
				tv.setMaxLines(2);
				if (detailsTV!=null) detailsTV.setVisibility(View.GONE);	
				// The row one past the last country is the entry into recently added cities.
				tv.setText(position<AppUtils.countries.size() ? AppUtils.countries.get(position).name : "recent");
			}	
		}
		if (level==2)
		{
			TextView tv = (TextView) convertView.findViewById(ViewIds.cityTitle);
			TextView detailsTV = (TextView) convertView.findViewById(ViewIds.cityDetails);
			if (tv!=null)
			{
				tv.setMaxLines(2);
				if (detailsTV!=null) detailsTV.setVisibility(View.GONE);
				
				// countryIndex equal to the number of countries means the recent row was picked;
				// that view lists "clear all" at position 0 followed by the recent cities.
				if (countryIndex < AppUtils.countries.size())
				{
					int i=0;
					String s = "";
					for (String key : AppUtils.countries.get(countryIndex).regions.keySet())
					{
						if (i==position) s = key;
						i++;
					}
					if (!s.equals(""))
					{
						tv.setText(s);
						defaultURL = AppUtils.countries.get(countryIndex).regions.get(s).url;
						if (!defaultURL.equals("") && detailsTV!=null)
						{
							tv.setMaxLines(1);
							tv.setEllipsize(TextUtils.TruncateAt.END);
							detailsTV.setText(org.apache.commons.lang3.StringUtils.removeEnd(defaultURL.replace("http://", ""),"/"));
							detailsTV.setVisibility(View.VISIBLE);
						}
					}
				}
				else if (position==0)
				{
					tv.setText("clear all");
				}
				else
				{
					// Positions 1..sz map to key iteration indices sz-1..0, so rows run in reverse
					// key order: with 3 recent cities, position 1 shows the third key and position
					// 3 the first.
					int sz = AppUtils.recentCities.size();
					int i=0;
					String s = "";
					for (String key : AppUtils.recentCities.keySet())
					{	
						if (i==sz-position) s = key;
						i++;
					}
					// Recent cities are keyed by URL, so the key itself is the URL.
					defaultURL = s;
					String name = AppUtils.recentCities.get(s).name;
					if (!defaultURL.equals(""))
					{
						
						tv.setText(name);
						
						if (detailsTV!=null)
						{
							tv.setMaxLines(1);
							tv.setEllipsize(TextUtils.TruncateAt.END);
							detailsTV.setText(org.apache.commons.lang3.StringUtils.removeEnd(defaultURL.replace("http://", ""),"/"));
							detailsTV.setVisibility(View.VISIBLE);
						}
					}
				}
			}	
		}
		if (level==3)
		{
			TextView tv = (TextView) convertView.findViewById(ViewIds.cityTitle);
			TextView detailsTV = (TextView) convertView.findViewById(ViewIds.cityDetails);
			if (tv!=null)
			{
				tv.setMaxLines(2);
				if (detailsTV!=null) detailsTV.setVisibility(View.GONE);
				int i=0;
				String s = "";
				
				for (String key : AppUtils.countries.get(countryIndex).regions.get(regionName).subregions.keySet())
				{
					if (i==position) s = key;
					i++;
				} 
				
				if (!s.equals(""))
				{
					tv.setText(s);
					defaultURL = AppUtils.countries.get(countryIndex).regions.get(regionName).subregions.get(s).url;
					if (!defaultURL.equals("") && detailsTV!=null)
					{
						tv.setMaxLines(1);
						tv.setEllipsize(TextUtils.TruncateAt.END);
						detailsTV.setText(org.apache.commons.lang3.StringUtils.removeEnd(defaultURL.replace("http://", ""),"/"));
						detailsTV.setVisibility(View.VISIBLE);
					}
				}
			}	
		}
		if (level==4)
		{
			TextView tv = (TextView) convertView.findViewById(ViewIds.cityTitle);
			TextView detailsTV = (TextView) convertView.findViewById(ViewIds.cityDetails);
			if (tv!=null)
			{
				tv.setMaxLines(2);
				if (detailsTV!=null) detailsTV.setVisibility(View.GONE);
				
				int i=0;
				String s = "";
				
				for (String key : AppUtils.countries.get(countryIndex).regions.get(regionName).subregions.get(subregionName).cities.keySet())
				{
					if (i==position) s = key;
					i++;
				}
				
				if (!s.equals(""))
				{
					tv.setText(s);
					defaultURL = ((VariantSize) AppUtils.countries.get(countryIndex).regions.get(regionName).subregions.get(subregionName).cities.get(s)).url;
					if (!defaultURL.equals("") && detailsTV!=null)
					{
						tv.setMaxLines(1);
						tv.setEllipsize(TextUtils.TruncateAt.END);
						detailsTV.setText(org.apache.commons.lang3.StringUtils.removeEnd(defaultURL.replace("http://", ""),"/"));
						detailsTV.setVisibility(View.VISIBLE);
					}
				}
			}	
		}
		
		RelativeLayout rl = (RelativeLayout) convertView.findViewById(ViewIds.rowLayout);
		
		// Draws the row last tapped at this level as selected; onItemSelected clears the index for
		// city picks so a toggled city is not left selected.
		if (position == CitySelector.this.selectedIndices[level])
		{
			rl.setBackgroundColor(ContextCompat.getColor(CitySelector.this.getApplicationContext(), ColorIds.selectedRow));
			TextView tv = (TextView) convertView.findViewById(ViewIds.cityTitle);
			tv.setTextColor(Color.WHITE);
		}
		else
		{
			rl.setBackgroundColor(Color.WHITE);
			TextView tv = (TextView) convertView.findViewById(ViewIds.cityTitle);
			tv.setTextColor(Color.BLACK);
		}
			
		ImageView imgCheck = (ImageView) convertView.findViewById(ViewIds.checkIcon);
		if (imgCheck!=null)
		{	
			boolean added = false;
			int index = (defaultURL.equals("") ? -1 : CitySelector.indexOfCity(defaultURL));
			
			if (index>=0) added = true;
			
			if (added)
			{
				imgCheck.setVisibility(View.VISIBLE);
			}
			else
			{
				imgCheck.setVisibility(View.GONE);
			}
		}
		
		// The listener is replaced on each bind so it carries the row's current position, level
		// and panel.
		convertView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{	
				onItemSelected(position, direction, level);
			}
		});
		
	}
	
		
	private View inflateLevelRow(int position, ViewGroup parent)
	{
		return getLayoutInflater().inflate(LayoutIds.cityRow, parent, false);
	}

	@Override
	public int getCount()
	{
		if (!loaded) return 0;
		if (level<=0) return 0;
		if (level==1)
		{
			// One extra row for the recent-cities entry.
			return AppUtils.countries.size()+1;
		}
		else if (level==2)
		{
			if (countryIndex>=0 && countryIndex<AppUtils.countries.size())
			{
				return AppUtils.countries.get(countryIndex).regions.size();
			}
			else if (countryIndex==AppUtils.countries.size())
			{
				// One extra row for "clear all".
				return AppUtils.recentCities.size()+1;
			}
			else return 0;
		}
		else if (level==3)
		{
			if (countryIndex>=0 && countryIndex<AppUtils.countries.size())
			{
				// An unknown or empty region name yields zero rows, which is how a level past the
				// current selection stays empty.
				if (!regionName.equals("") &&
						AppUtils.countries.get(countryIndex).regions.containsKey(regionName))
				{
					return AppUtils.countries.get(countryIndex).regions.get(regionName).subregions.size();
				}
				else return 0;
			}
			else return 0;
		}
		else if (level==4)	
		{
			if (countryIndex>=0 && countryIndex<AppUtils.countries.size())
			{
				if (!regionName.equals("") &&
						AppUtils.countries.get(countryIndex).regions.containsKey(regionName))
				{

					if (!subregionName.equals("") &&
							AppUtils.countries.get(countryIndex).regions.get(regionName).subregions.containsKey(subregionName))
					{
						return AppUtils.countries.get(countryIndex).regions.get(regionName).subregions.get(subregionName).cities.size();
					}
					else return 0;

				}
				else return 0;
			}
			else return 0;
		}
		else
		{
			return 0;
		}
				
	}

	@Override
	public Object getItem(int arg0)
	{
		return null;
	}

	@Override
	public long getItemId(int arg0)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = inflateLevelRow(position, parent);
		}		
		bindLevelView(position, convertView);				
		
		return convertView;
	}	
	
}


enum Direction
{
	LEFT, RIGHT
}

// START: TAB APPEARANCE
enum TabType
{
	ADD_CITY,
	MY_CITIES,	
	LOCATOR_AUTO,
	LOCATOR_ZIP,
};


private RelativeLayout contentLayout;
private CityLevelAdapter leftAdapter , rightAdapter;
private int mode = 0; // 0 is Add City, 1 is My Cities, 2 is Locator, 3 is Zip
private int countryIndex = -1;
private String regionName = "";
private String subregionName = "";
@SuppressWarnings("unused")
private String cityName = "";
private ListView leftList = null;
private ListView rightList = null;
private ListView resultsList = null;
/**
 * Per-level first visible row and its pixel offset in the left list, saved by saveScrollPosition
 * and restored by refreshLevels; -1 means nothing saved.
 */
private int[] savedPositions = { -1, -1, -1, -1, -1 };
private int[] savedOffsets = { 0, 0, 0, 0, 0 };
/**
 * Per-level tapped row drawn as selected; -1 for none.
 */
private int[] selectedIndices = {-1, -1, -1, -1, -1};
/**
 * Set by onCityTapped before the confirmation dialog and read by removeCity once it is accepted.
 */
private int pendingRemoveIndex = -1;
/**
 * False until CityListLoadTask finishes; every adapter reports zero rows until then.
 */
private boolean loaded = false;
/**
 * Level shown in the left list; the right list shows depth+1.
 */
private int depth = 1;
private CityGestureHandler gestureHandler;
/**
 * Row of the results list to fade on its next bind; -1 for none.
 */
private int highlightIndex = -1;
/**
 * True while a NearbyCitiesTask runs; startSearch defers new searches while it is set.
 */
private boolean loadingResults = false;
/**
 * Once a ZIP search has been requested, later location fixes no longer replace geocodedLocation.
 */
private boolean zipSearch = false;


public LocationManager locationManager = null;
public Location currentLocation = null;
/**
 * Origin for ZIP searches (searchType 1); set to fixed coordinates in onCreate, then to the GPS
 * fix or the geocoded ZIP.
 */
public Location geocodedLocation = new Location("");

@Override
public void onLocationChanged(Location location)
{
	// Updates are removed after the first fix, so only one fix per activity start arrives this
	// way.
	if (locationManager!=null)
	{
		locationManager.removeUpdates(this);
		locationManager = null;
	}
	onLocationFound(location);
}

@Override
public void onProviderDisabled(String provider)
{
}

@Override
public void onProviderEnabled(String provider)
{
	
}

@Override
public void onStatusChanged(String provider, int status, Bundle extras)
{
	
}

/**
 * Set on the first fix; the current-location search does nothing before it.
 */
boolean locationFound = false;

/**
 * Nearest cities to the GPS fix (mode 2) and to the ZIP origin (mode 3), each at most 50 entries,
 * replaced on the UI thread by computeNearestCities.
 */
public ArrayList<VariantSize> autoResults = new ArrayList<VariantSize>();
public ArrayList<VariantSize> zipResults = new ArrayList<VariantSize>();

/**
 * Resets every tab-specific control to its default, then turns on the ones belonging to tabType;
 * the auto-locator tab also starts a nearby search.
 */
private void showTab(TabType tabType)
{	
	Button btn;
	
	((Button) findViewById(ViewIds.backButton)).setVisibility(View.INVISIBLE);
	((Button) findViewById(ViewIds.removeAllButton)).setVisibility(View.INVISIBLE);
	((LinearLayout) findViewById(ViewIds.locatorBar)).setVisibility(View.INVISIBLE);
	((RelativeLayout) findViewById(ViewIds.autoLocateFrame)).setBackgroundColor(Color.TRANSPARENT);
	((RelativeLayout) findViewById(ViewIds.zipFrame)).setBackgroundColor(Color.TRANSPARENT);
	((RelativeLayout) findViewById(ViewIds.zipHighlight)).setVisibility(View.VISIBLE);
	((RelativeLayout) findViewById(ViewIds.autoLocateHighlight)).setVisibility(View.VISIBLE);
	((Button) findViewById(ViewIds.autoLocateButton)).setTextColor(Color.parseColor("#000000"));
	((Button) findViewById(ViewIds.zipButton)).setTextColor(Color.parseColor("#000000"));
	
	// The ZIP entry row is collapsed to zero height and only given height again on the ZIP tab.
	RelativeLayout zError = (RelativeLayout) findViewById(ViewIds.zipEntryLayout);
	ViewGroup.LayoutParams lp;
	lp = zError.getLayoutParams();
	lp.height = 0;
	zError.requestLayout();
	
	// 50 dp in pixels, rounded: at density 2.0, 50*2+0.5 = 100.5, cast to 100.
	int hp = (int)(50 * AppUtils.density + 0.5);	
				
	switch (tabType)
	{	
	case ADD_CITY:
		btn = (Button) findViewById(ViewIds.backButton);
		btn.setVisibility(View.VISIBLE);
		break;		
	case MY_CITIES:
		btn = (Button) findViewById(ViewIds.removeAllButton);
		btn.setVisibility(View.VISIBLE);
		break;				
	case LOCATOR_AUTO:
		((LinearLayout) findViewById(ViewIds.locatorBar)).setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(ViewIds.zipHighlight)).setVisibility(View.INVISIBLE);
		((RelativeLayout) findViewById(ViewIds.zipFrame)).setBackgroundColor(Color.parseColor("#CCCCCC"));
		((Button) findViewById(ViewIds.zipButton)).setTextColor(Color.parseColor("#555555"));	
		break;
	case LOCATOR_ZIP:
		((LinearLayout) findViewById(ViewIds.locatorBar)).setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(ViewIds.autoLocateHighlight)).setVisibility(View.INVISIBLE);
		((RelativeLayout) findViewById(ViewIds.autoLocateFrame)).setBackgroundColor(Color.parseColor("#CCCCCC"));
		((Button) findViewById(ViewIds.autoLocateButton)).setTextColor(Color.parseColor("#555555"));	
		
		lp = zError.getLayoutParams();
		lp.height = hp;
		zError.requestLayout();
		
		break;			
	}
	
	updateTabColors(tabType);			
	
	ProgressBar pb = (ProgressBar) findViewById(ViewIds.progressBar);
	pb.setVisibility(View.INVISIBLE);
	
	if (tabType==TabType.LOCATOR_AUTO)
	{
		searchNearby();		
	}
}

/**
 * searchType 0 searches around the GPS fix and runs only once, after both a fix and the city list
 * exist; type 1 searches around geocodedLocation whenever the list has loaded. When their
 * conditions fail, nothing happens.
 */
final void startSearch(final int searchType)
{
	if (!loadingResults)
	{
		if (searchType == 0 && locationFound && 
				!initialSearchDone &&
				AppUtils.countries.size()>0)
		{
			initialSearchDone = true;
			// executeOnExecutor runs onPreExecute before returning, so loadingResults is already
			// true for any startSearch call that follows on this thread.
			new NearbyCitiesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{searchType});
		}
		else if (searchType == 1 && AppUtils.countries.size()>0)
		{
			new NearbyCitiesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{searchType});
		}
	}
	else
	{
		// While a search runs, the request is retried 250 ms later through DelayedSearch, and
		// again each time it finds one still running.
		Handler h = new Handler();  
		h.postDelayed(new DelayedSearch(this, searchType), 250);  
	}
}

private void searchNearby()
{
	ProgressBar pb;
	
	// Shows the spinner while waiting for the first fix; onLocationFound hides it.
	if (!locationFound)
	{
		pb = (ProgressBar) findViewById(ViewIds.progressBar);
		pb.setVisibility(View.VISIBLE);
	}
	
	startSearch(0);	
}

private void updateEmptyState()
{
	int visible;
	
	RelativeLayout emptyLayout = (RelativeLayout) findViewById(ViewIds.emptyLayout);
	if (emptyLayout!=null)
	{
		// The empty-list message appears only on the My Cities tab with no saved cities.
		if (AppUtils.myCities.size()>0 || mode != 1)
		{
			visible = View.INVISIBLE;
		}
		else
		{
			visible = View.VISIBLE;
		}		
		emptyLayout.setVisibility(visible);
	}
}

private void switchView(ViewMode v)
{
	if (v == ViewMode.REGULAR)
	{
		((RelativeLayout) findViewById(ViewIds.levelsContainer)).setVisibility(View.VISIBLE);	
		((RelativeLayout) findViewById(ViewIds.resultsContainer)).setVisibility(View.INVISIBLE);
	}
	else
	{
		((RelativeLayout) findViewById(ViewIds.levelsContainer)).setVisibility(View.GONE);
		((RelativeLayout) findViewById(ViewIds.resultsContainer)).setVisibility(View.VISIBLE);
		
		((RelativeLayout) findViewById(ViewIds.helpLayout)).setVisibility((mode == 1 ? View.VISIBLE : View.INVISIBLE));	
		((RelativeLayout) findViewById(ViewIds.helpLayout)).getLayoutParams().height = (mode == 1 ? RelativeLayout.LayoutParams.WRAP_CONTENT : 0);
		((RelativeLayout) findViewById(ViewIds.helpLayout)).requestLayout();
		
		// ALTERNATIVE also shows the help text only for My Cities, collapsing it to zero height
		// otherwise, and refreshes the results.
		refreshResults();
	}
	
	updateEmptyState();
}

boolean initialSearchDone = false;

/**
 * Parses the raw city resource line by line into one ProductCatalog per top-level name, then
 * replaces AppUtils.countries with those catalogs in a fixed order.
 */
public void loadCityList()
{
	Hashtable<String,ProductCatalog> h = new Hashtable<String,ProductCatalog>();
	
	String[] sa = AppUtils.readRawResource(RawResources.cities, this).split("\n");
	
	String line;

	String parent, region, subregion, city, lat, lon, url, imgURL;
	
	ProductCatalog ph = null, rh = null;
	
	String[] la;
	
	for (int i=0;i<sa.length;i++)
	{
		line = sa[i];
		
		// Fields are separated by " :: "; a line with fewer than nine fields is skipped, and field
		// 5 is not read.
		la = line.split(" :: ");
		
		if (la.length<9) continue;
		
		parent = la[0];
		region = la[1];
		subregion = la[2];
		city = la[3];
		lat = la[4];
		lon = la[6];
		url = la[7];
		imgURL = la[8];
		
		// A catalog is created the first time a parent name appears; a known parent reuses the
		// catalog of the previous line, so a parent's lines have to be consecutive.
		if (!h.containsKey(parent))
		{
			ph = new ProductCatalog(parent);
		}
		
		rh = ph;
		
		rh.addProduct(region, subregion, city, lat, lon, url, imgURL);
		
		h.put(rh.name, rh);	
	}
	
	// The shared list is cleared and refilled while holding its monitor.
	synchronized (AppUtils.countries)
	{
		AppUtils.countries.clear();
		ArrayList<String> keys = new ArrayList<String>();
		keys.addAll(h.keySet());
		// United States first, then metropolitan areas, Canada and Europe, the rest alphabetically
		Collections.sort(keys, new Comparator<String>() 
		{
			// Checks apply in order: "Canada" against "Brazil" returns -1 at the Canada check, and
			// a name containing "Metropolitan" sorts before "Canada" because the Metropolitan
			// checks come first.
			public int compare(String first, String second)
			{

				if (first.compareTo("United States")==0)
				{
					return -1;
				}
				else if (second.compareTo("United States")==0)
				{
					return 1;
				}
				else if (first.contains("Metropolitan") && !second.contains("Metropolitan"))
				{
					return -1;
				}
				else if (second.contains("Metropolitan") && !first.contains("Metropolitan"))
				{
					return 1;
				}
				else if (first.compareTo("Canada")==0)
				{
					return -1;
				}
				else if (second.compareTo("Canada")==0)
				{
					return 1;
				}
				else if (first.compareTo("Europe")==0)
				{
					return -1;
				}
				else if (second.compareTo("Europe")==0)
				{
					return 1;
				}
				else
				{
					return first.compareTo(second);
				}
			};
		});	
		
		// The first catalog in this order is the only one computeNearestCities searches.
		for (String key : keys)
		{
			AppUtils.countries.add(h.get(key));
		}		
	}	
	
	
	h.clear();
}


// START: REMOVE ALL CITIES FROM LIST
public void clearCities()
{
	// Empties the saved list, refreshes every list that shows it and saves; reached from dialog 2.
	AppUtils.myCities.clear();

	refreshResults();	
	
	updateEmptyState();
	
	leftAdapter.notifyDataSetChanged();
	rightAdapter.notifyDataSetChanged();
	
	SettingsManager.saveCities(this);
}

// START: REMOVE A CITY FROM LIST
public void removeCity()
{
	// Reached only through dialog 1; the bounds check covers the list changing between the tap and
	// the confirmation.
	if (pendingRemoveIndex<0 || pendingRemoveIndex>=AppUtils.myCities.size()) return;
	
	AppUtils.myCities.remove(pendingRemoveIndex);
	
	refreshResults();
	
	updateEmptyState();
	
	leftAdapter.notifyDataSetChanged();
	rightAdapter.notifyDataSetChanged();
	
	SettingsManager.saveCities(this);
}

// START: ON ALERT DIALOG RESULT (ALERTDIALOGFRAGMENT MESSAGING)
@Override
public void onDialogResult(String tag, boolean cancelled, CharSequence formValues) 
{
	int identifier = -1;
	
	// Tags look like "alert:N" from showAlertDialog; 1 removes the pending city, 2 clears all, and
	// any other number, such as 3 from the ZIP error, does nothing.
	if(!cancelled && tag.startsWith("alert:")) //If invoke came from alert and not cancelled
	{
		// Extract identifier
	    try
	    {
	    	// A missing or non-numeric part throws and is caught, leaving -1.
	    	identifier = Integer.parseInt(tag.split(":")[1]);
	    }
	    catch (Exception e)
	    {
	    	identifier = -1;
	    }
		
	    if (identifier>=0)
	    {
	    	switch (identifier)
	    	{
	    	case 1:
	    		removeCity();
	    		break;
	    		
	    	case 2:
	    		clearCities();
	    		break;
	    	}
	    }		
	}
}

/**
 * Parses the city list off the UI thread, then on the UI thread reveals the content and runs a
 * ZIP-origin search.
 */
private class CityListLoadTask 
extends AsyncTask<Void, Void, Void>
{
	@Override
	public Void doInBackground(Void... params)
	{
		loadCityList();
		return null;
	}	
	
	@Override
	public void onPostExecute(Void result) 
	{
		loaded = true;
		
		((ProgressBar) findViewById(ViewIds.progressBar)).setVisibility(View.INVISIBLE);
		
		contentLayout.setVisibility(View.VISIBLE);
		leftAdapter.notifyDataSetChanged();
		rightAdapter.notifyDataSetChanged();
		refreshResults();
		
		// With saved cities present the screen opens on My Cities by simulating a tab tap.
		if (AppUtils.myCities.size()>0) ((Button) findViewById(ViewIds.myCitiesTab)).performClick();
		
		// Fills the ZIP results around geocodedLocation, which is still the fixed coordinates
		// unless a fix has arrived.
		startSearch(1);
	}
}

/**
 * Runs computeNearestCities in the background; loadingResults is set and cleared on the UI thread
 * by the pre- and post-execute callbacks.
 */
private class NearbyCitiesTask
extends AsyncTask<Integer, Void, Void>
{
	@Override
	public Void doInBackground(Integer... params)
	{
		computeNearestCities(params[0]);
		return null;
	}
	
	@Override
	public void onPreExecute()
	{
		loadingResults = true;
	}
	
	@Override
	public void onPostExecute(Void p)
	{
		loadingResults = false;
		
		resultsAdapter.notifyDataSetChanged();
	}
}

/**
 * Asks the geocoding API for the postal code and stores the first latitude and longitude of the
 * XML reply in geocodedLocation, falling back to the same fixed coordinates as onCreate when
 * nothing matches. It runs on the thread that handled the click and waits for the download.
 */
private void geocodeZip(String zip)
{
	String url = "http://maps.googleapis.com/maps/api/geocode/xml?";
	url += "components=postal_code:" + zip + "&sensor=false";
	url = url.replace(" ", "+");
	
	String web = HttpFetcher.downloadFlat(url);
	// Lazy matching takes the first <lat> and <lng> values that follow a "<location" tag.
	String regex = ".+?<location.+?<lat>([^<]+?)<.+?<lng>([^<]+?)<";
	Pattern ptn = Pattern.compile(regex);	
	Matcher mch = ptn.matcher(web);
	
	if (mch.find())
	{
		geocodedLocation.setLatitude(Double.parseDouble(mch.group(1)));
		geocodedLocation.setLongitude(Double.parseDouble(mch.group(2)));
	}
	else
	{
		geocodedLocation.setLatitude(37.774929);
		geocodedLocation.setLongitude(-122.419415);
	}
}

/**
 * Wires the ZIP field: edits toggle the clear button, and Enter triggers the search button.
 */
private void setupZipInput()
{
	EditText et = (EditText) findViewById(ViewIds.zipInput);
	
	updateZipClearButton(0);
	
	et.addTextChangedListener(new TextWatcher() 
	{
		@Override
		public void afterTextChanged(Editable arg0)
		{

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3)
		{
			// arg3 characters replace arg2, so the field ends up with length - arg2 + arg3
			// characters. Only an edit that leaves it empty shows the empty-field state.
			updateZipClearButton(arg0.length() - arg2 + arg3 == 0 ? 0 : 1);
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3)
		{

		}
	});	
	
	et.setOnKeyListener(new View.OnKeyListener() 
	{		
		@Override
		public boolean onKey(View arg0, int arg1, KeyEvent arg2)
		{
			// Acting only on key release keeps a single press from searching twice; returning true
			// consumes the Enter.
			if ((arg2.getAction() == KeyEvent.ACTION_UP) && (arg1 == KeyEvent.KEYCODE_ENTER))
			{
				((Button) findViewById(ViewIds.zipSearchButton)).performClick();

				return true;
			}
			return false;
		}
	});
}

/**
 * forward splits the level area into a 100 dp left list, a 1 px divider and a right list;
 * otherwise the left list takes the full width and the divider and right list get zero width. At
 * density 3.0 the left width is (int)300.5 = 300 px.
 */
private void applyPanelLayout(final boolean forward) 
{
	if (forward)
	{
		int w = (int)(100 * AppUtils.density + 0.5);	
		leftList.getLayoutParams().width = w;
		((RelativeLayout) findViewById(ViewIds.listDivider)).getLayoutParams().width = 1;
		rightList.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
	}
	else
	{
		leftList.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
		((RelativeLayout) findViewById(ViewIds.listDivider)).getLayoutParams().width = 0;
		rightList.getLayoutParams().width = 0;
	}
	((RelativeLayout) findViewById(ViewIds.levelsContainer)).requestLayout();
}

/**
 * Handles a tap in either level panel: records it, updates the country, region and subregion path,
 * and either opens the next level or, for an entry with a URL, toggles that city in the saved
 * list. A non-city tap in the right panel makes that level the left one.
 */
public void onItemSelected(final int pos, final Direction dir, final int lvl) 
{
	// save position of current list
	saveScrollPosition();	
	
	selectedIndices[lvl] = pos;
	
	// top level don't go anywhere
	if (lvl <= 0) return;
	
	
	// CO CLICK
	if (lvl == 1)
	{
		// countryIndex may equal the country count, which level 2 reads as the recent-cities view.
		countryIndex = pos;	
		regionName = "";
		subregionName = "";
		cityName = "";
		
		// Deeper levels forget their scroll and selection because they now belong to a different
		// country.
		for (int i = 2; i <= 4; i++)
		{
			savedPositions[i] = -1;
			savedOffsets[i] = 0;		
			selectedIndices[i] = -1;
		}		
		
		if (dir == Direction.RIGHT)
		{
			depth = lvl;				
		}
	}	
	// AR CLICK
	else if (lvl == 2)
	{
		if (countryIndex<AppUtils.countries.size())
		{
			int i = 0;
			// Same key walk as bindLevelView, so pos maps to the region shown in that row.
			for (String key : AppUtils.countries.get(countryIndex).regions.keySet())
			{
				if (i==pos) regionName = key;
				i++;
			}			
			
			subregionName = "";
			cityName = "";				
						
			for (int j = 3; j <= 4; j++)
			{
				savedPositions[j] = -1;
				savedOffsets[j] = 0;		
				selectedIndices[j] = -1;
			}		
			
			// A region with a URL is itself a city: it is toggled in the saved list instead of
			// opened.
			if (!AppUtils.countries.get(countryIndex).regions.get(regionName).url.equals(""))
			{
				// The selection is cleared so the toggled row is not drawn as selected.
				selectedIndices[lvl] = -1;
				
				ProductOption sl = AppUtils.countries.get(countryIndex).regions.get(regionName);

				addCity(sl.name,sl.url,sl.imageUrl,sl.latitude,sl.longitude,sl.description);
				
				// A city tapped in the left panel steps depth back, so the previous level returns
				// to the left and this level shows on the right.
				if (dir == Direction.LEFT)
				{
					depth--;	
				}
				
				// Clearing the name makes level 3 report zero rows.
				regionName = "";
				
				refreshLevels(true);
				return;
			}
			else
			{
				if (dir == Direction.RIGHT)
				{
					depth = lvl;				
				}
			}
					
		}
		else
		{
			// Recent-cities view: position 0 clears the recent list, other positions toggle that
			// city, and depth does not change.
			selectedIndices[lvl] = -1;
					
			if (pos==0)
			{
				AppUtils.recentCities.clear();
				SettingsManager.saveCities(this);
			}
			else
			{
				int i = 0;
				int sz = AppUtils.recentCities.size();
				String s = "";
				for (String key : AppUtils.recentCities.keySet())
				{					
					// Same reversed mapping as bindLevelView: position p picks key index sz-p.
					if (i==sz-pos) s = key;
					i++;
				}	
				
				// An unmatched position leaves s empty and adds nothing.
				if (!(s.equals("") ? "" : AppUtils.recentCities.get(s).url).equals(""))
				{
					VariantSize sl = AppUtils.recentCities.get(s);
					addCity(sl.name,sl.url,sl.imageUrl,sl.latitude,sl.longitude,sl.description);
				}
			}	
			
			refreshLevels(true);
			return;
		}		
	}
	// RE CLICK
	else if (lvl == 3)
	{
		int i = 0;
		for (String key : AppUtils.countries.get(countryIndex).regions.get(regionName).subregions.keySet())
		{
			if (i==pos) subregionName = key;
			i++;
		}
		
		cityName = "";
		
		for (int j = 4; j <= 4; j++)
		{
			savedPositions[j] = -1;
			savedOffsets[j] = 0;		
			selectedIndices[j] = -1;
		}		
		
		if (!AppUtils.countries.get(countryIndex).regions.get(regionName).subregions.get(subregionName).url.equals(""))
		{
			selectedIndices[lvl] = -1;
			
			OptionVariant sl = AppUtils.countries.get(countryIndex).regions.get(regionName).subregions.get(subregionName);
			
			addCity(sl.name,sl.url,sl.imageUrl,sl.latitude,sl.longitude,sl.description);
			
			if (dir == Direction.LEFT)
			{
				depth--;	
			}
			
			subregionName = "";

			refreshLevels(true);
			return;
		}
		else
		{
			if (dir == Direction.RIGHT)
			{
				depth = lvl;				
			}
		}		
	}
	// SQ CLICK
	else if (lvl==4)
	{
		// Level 4 never changes depth, so the left panel shows at most level 3 and the right panel
		// at most level 4.
		int i = 0;
		for (String key : AppUtils.countries.get(countryIndex).regions.get(regionName).subregions.get(subregionName).cities.keySet())
		{
			if (i==pos) cityName = key;
			i++;
		}
		
		if (!((VariantSize) AppUtils.countries.get(countryIndex).regions.get(regionName).subregions.get(subregionName).cities.get(cityName)).url.equals(""))
		{
			selectedIndices[lvl] = -1;
			
			VariantSize c = (VariantSize) AppUtils.countries.get(countryIndex).regions.get(regionName).subregions.get(subregionName).cities.get(cityName);
			
			addCity(c.name,c.url,c.imageUrl,c.latitude,c.longitude,c.description);
			
			refreshLevels(true);
			
			return;
		}
	}	
	
	
	// Reached for non-city taps at levels 1 to 3, and at level 4 when the city has no URL.
	refreshLevels(true);	
}



/**
 * Toggles a city by URL: appends it to the saved list and records it in the recent cities under
 * its URL, or removes the saved entry if the URL is already there.
 */
public void addCity(String n, String url, String img, double lat, double lon, String desc)
{
	VariantSize c = new VariantSize(n);
	c.setDimensions(lon, lat, url, img, desc);
	
	// indexOfCity returns the last match, so with duplicate URLs only that entry is removed.
	int added = indexOfCity(url);
	
	if (added==-1)
	{
		AppUtils.myCities.add(c);
		AppUtils.recentCities.put(url, c);	
	}
	else
	{
		AppUtils.myCities.remove(added);
	}
	
	updateEmptyState();
	
	SettingsManager.saveCities(this);
}

/**
 * Dims all three tab labels and then whitens the one for t; both locator tab types map to the
 * locator tab.
 */
private void updateTabColors(TabType t)
{
	((Button) findViewById(ViewIds.addCityTab)).setTextColor(Color.parseColor("#AAAAAA"));
	((Button) findViewById(ViewIds.myCitiesTab)).setTextColor(Color.parseColor("#AAAAAA"));
	((Button) findViewById(ViewIds.locatorTab)).setTextColor(Color.parseColor("#AAAAAA"));
	Button btn;
	switch (t)
	{		
	case ADD_CITY:
		btn = (Button) findViewById(ViewIds.addCityTab);
		break;
	case MY_CITIES:
		btn = (Button) findViewById(ViewIds.myCitiesTab);
		break;
	default:
		btn = (Button) findViewById(ViewIds.locatorTab);		
		break;
	}
	btn.setTextColor(Color.parseColor("#FFFFFF"));	
}


// START: MAIN SORT METHOD
public void computeNearestCities(int searchType)
{
    // Ranks every subregion and city with a URL in the first country by approximate distance from
    // the GPS fix (searchType 0) or geocodedLocation (otherwise) and publishes the 50 nearest.
    // Runs on a background thread; only the final list swap happens on the UI thread.
    double tr, ts;
    double as; 
    
    Location location = (searchType==0 ? currentLocation : geocodedLocation);
    double sln = location.getLatitude();
    double slo = location.getLongitude();
    
	// Keyed by whole distance so iteration runs nearest first; each key holds one city.
	TreeMap<Integer, VariantSize> m = new TreeMap<Integer, VariantSize>();
	
	OptionVariant macro;
	
	try
	{
		if (AppUtils.countries.size() > 0)
		{
			for (String d : AppUtils.countries.get(0).regions.keySet())
			{
				for (String s : AppUtils.countries.get(0).regions.get(d).subregions.keySet())
				{							
					macro = AppUtils.countries.get(0).regions.get(d).subregions.get(s);
					
					// A subregion with a URL counts as one city and is copied into a new
					// VariantSize; otherwise its cities are ranked one by one and their distance
					// is written onto the objects in AppUtils.countries.
					if (!macro.url.equals(""))
					{
						VariantSize c = new VariantSize(macro.name);
						
						c.url = macro.url;
						c.imageUrl = macro.imageUrl;
						c.description = macro.description;
						c.region = d;
						
						// Degree differences are scaled by 69.1 for latitude and 53 for longitude
						// and combined as a flat Euclidean distance: a 1° difference in both gives
						// sqrt(69.1² + 53²) = sqrt(7583.81) ≈ 87.08, key 87.
						tr = macro.latitude;
						ts = macro.longitude;		
						
						c.latitude = tr;
						c.longitude = ts;
						
						as = Math.sqrt((tr - sln) * (tr - sln) * (69.1 * 69.1) + (ts - slo) * (ts - slo) * (53 * 53));
						
						// bump the distance until it is a free key
						while (true)
						{
							// Equal keys would overwrite each other, so if 87 is taken this city
							// is stored as 88, then 89, and so on.
							if (!m.containsKey((int)as))
							{
								break;
							}
							as += 1;
						}
						
						// The shown distance is the bumped key, so tied cities differ by one unit.
						c.distance = "" + (int)as;
						
						m.put((int)as, c); 	
					}
					else
					{
						for (String t : AppUtils.countries.get(0).regions.get(d).subregions.get(s).cities.keySet())
						{
							VariantSize c = (VariantSize) AppUtils.countries.get(0).regions.get(d).subregions.get(s).cities.get(t);
							
							if (!c.url.equals(""))
							{
								tr = c.latitude;
								ts = c.longitude;
								
								as = Math.sqrt((tr - sln) * (tr - sln) * (69.1 * 69.1) + (ts - slo) * (ts - slo) * (53 * 53));
								
								while (true)
								{
									if (!m.containsKey((int)as))
									{
										break;
									}
									as += 1;
								}
								
								c.distance = "" + (int)as;
								
								m.put((int)as, c);
							}						
						}						
					}														
				}
			}
		}
	}	
	catch (Exception e)
	{
		
	}
	
	// Chosen by search type; only the UI-thread runnable changes it.
	final ArrayList<VariantSize> resList = (searchType == 0 ? autoResults : zipResults);
	final ArrayList<VariantSize> found = new ArrayList<VariantSize>();
	
	int cnt = 0;
	for (Integer key : m.keySet())
	{
		found.add(m.get(key));
		cnt++;
		
		if (cnt==50) break;
	}
	
	// The shared list is replaced on the UI thread, together with the adapter notification.
	runOnUiThread(new Runnable()
	{
		@Override
		public void run()
		{
			resList.clear();
			resList.addAll(found);
			resultsAdapter.notifyDataSetChanged();
		}
	});
	
	m.clear();
	
	System.gc();
}
// END: MAIN SORT METHOD


public static int indexOfCity(String urlStr)
{
	// Linear scan comparing URLs; keeps the last match and returns -1 when the URL is not saved.
	int idx = -1;
	
	for (int i = 0; i < AppUtils.myCities.size(); i++)
	{
		if (AppUtils.myCities.get(i).url.equals(urlStr))
		{
			idx = i;
		}
	}
	
	return idx;
}

/**
 * Records the left list's first visible row and its top offset for the current depth, so
 * refreshLevels can restore them when that level returns to the left panel.
 */
private void saveScrollPosition()
{
	savedPositions[depth] = leftList.getFirstVisiblePosition(); 
	View v = leftList.getChildAt(0);
	savedOffsets[depth] = (v == null) ? 0 : v.getTop();
}

/**
 * Wires all buttons and starts on the Add City tab with the left list at full width, then loads
 * the city list in the background and asks for GPS fixes.
 */
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);

	setContentView(LayoutIds.citySelector);

	((Button) findViewById(ViewIds.closeButton)).setOnClickListener(this);
	
	contentLayout = (RelativeLayout) findViewById(ViewIds.contentLayout);

	((Button) findViewById(ViewIds.addCityTab)).setOnClickListener(this);
	((Button) findViewById(ViewIds.myCitiesTab)).setOnClickListener(this);	
	((Button) findViewById(ViewIds.locatorTab)).setOnClickListener(this);	
	((Button) findViewById(ViewIds.backButton)).setOnClickListener(this);
	((Button) findViewById(ViewIds.removeAllButton)).setOnClickListener(this);
	
	((Button) findViewById(ViewIds.autoLocateButton)).setOnClickListener(this);
	((Button) findViewById(ViewIds.zipButton)).setOnClickListener(this);
	((Button) findViewById(ViewIds.zipSearchButton)).setOnClickListener(this);
	((Button) findViewById(ViewIds.zipClearButton)).setOnClickListener(this);
	
	showTab(TabType.ADD_CITY);
	
	leftAdapter = new CityLevelAdapter(depth, Direction.LEFT);	
	leftList = (ListView) findViewById(ViewIds.leftList);
	leftList.setAdapter(leftAdapter);

	// Level -1 makes the right adapter report no rows until refreshLevels sets it.
	rightAdapter = new CityLevelAdapter(-1, Direction.RIGHT);	
	rightList = (ListView) findViewById(ViewIds.rightList);
	rightList.setAdapter(rightAdapter);
	
	applyPanelLayout(false);
	
	resultsAdapter = new CityResultsAdapter();	
	resultsList = (ListView) findViewById(ViewIds.resultsList);
	resultsList.setAdapter(resultsAdapter);
	
	gestureHandler = new CityGestureHandler(this);
	// Touches on the results list go through the gesture handler, which turns taps, double taps
	// and long presses into remove, move-up and move-down.
	resultsList.setOnTouchListener(gestureHandler);
	
	// Fixed starting origin for ZIP searches until a fix or a ZIP replaces it.
	double alat = 37.774929;
	double alon = -122.419415;	
	
	
	geocodedLocation.setLatitude(alat);
	geocodedLocation.setLongitude(alon);
	
	setupZipInput();		
	
	
	StringBuilder helpText = new StringBuilder();
	helpText.append("<b>Tap</b> to remove. ");
	helpText.append("<b>Double-tap</b> to move up. ");
	helpText.append("<b>Long-tap</b> to move down.");	
	
	TextView tv = (TextView) findViewById(ViewIds.helpText);
	tv.setText(AppUtils.fromHtml(helpText.toString()), TextView.BufferType.SPANNABLE);	

	CityListLoadTask willLoad = new CityListLoadTask();	
	willLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	
	AppUtils.initActivity(this, 3);
	AppUtils.initActivity(this, 4);
	
	// Without location permission the SecurityException is caught, no fix arrives, and the
	// current-location search never runs.
	try
	{
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A cached GPS fix, if there is one, is used at once; live updates follow.
		Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (lastKnownLocation != null)
		{
			onLocationFound(lastKnownLocation);
		}		
		
		// Zero minimum time and distance takes the first available update; onLocationChanged
		// unregisters after it.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);			
	}
	catch (SecurityException s)
	{
		
	}
}

public void onDestroy() 
{
	// Removes updates if the first fix never came, so the listener does not outlive the activity.
	if(locationManager != null)
	{
		locationManager.removeUpdates(this);
		locationManager = null;
	}
	
	super.onDestroy();
}

@Override
public boolean onKeyUp(int keyCode, KeyEvent event) 
{			
	switch(keyCode)
	{
	case KeyEvent.KEYCODE_BACK:
		finish();
		return true;
	default:
		return super.onKeyUp(keyCode,event);		
	}	
}

@Override
protected void y()
{
	super.y();

	AppUtils.refreshActivity(this);
}

// START: RESULT CLICK HANDLERS
public void onCityTapped(int position)
{
	// On My Cities a tap asks for confirmation before removal; on the locator lists it toggles the
	// tapped result in the saved list.
	if (mode == 1)
	{
	    if (position<AppUtils.myCities.size())
	    {
	        pendingRemoveIndex = position;
	        
	        String s = (position>=0 && position<AppUtils.myCities.size()) ? AppUtils.myCities.get(pendingRemoveIndex).name : "this city";
	        
	        // Dialog id 1 sends the confirmation back to removeCity through onDialogResult.
	        showAlertDialog(1,"","Remove " + s + " from your list?",true,true);
	    }
	    return;
	}
	
	String defaultURL = "";
	String name = "";
    String imgURL = "";
    double lat = 0;
    double lon = 0; 
    String efURL = "";
    
    ArrayList<VariantSize> resultsArr = (mode == 2 ? autoResults : zipResults);
	
	if (mode == 2 || mode == 3)
	{
		defaultURL = resultsArr.get(position).url;
		name = resultsArr.get(position).name;
	    imgURL = resultsArr.get(position).imageUrl;
	    lat = resultsArr.get(position).latitude;
	    lon = resultsArr.get(position).longitude; 
	    efURL = resultsArr.get(position).description;
	}	
	else
	{
		// Mode 0 has no results list, so taps are ignored.
		return;
	}
	
    addCity(name,defaultURL,imgURL,lat,lon,efURL);
    
    // Rebinds so the check icons reflect the toggle.
    resultsAdapter.notifyDataSetChanged();
}

// START: GESTURE HANDLER SECTION
class CityGestureHandler 
extends GestureDetector.SimpleOnGestureListener
implements View.OnTouchListener 
{   
	Context context;   
	GestureDetector gd;
    double downX;
    /**
     * Horizontal distance in pixels beyond which a release counts as a swipe.
     */
    double swipeSlop = 50;
	
	public CityGestureHandler(Context _c)
	{
		this(_c, null);
	} 
	
	 public CityGestureHandler(Context c, GestureDetector gd) 
	 {
		 if (gd == null) gd = new GestureDetector(c, this);  
		 
		 this.context = c;  
		 this.gd = gd;
	 }	 
	 
	 // a horizontal move beyond the slop consumes the touch
	 @Override  
	 public boolean onTouch(View v, MotionEvent event) 
	 {
		 boolean retval = false;
		 
		 switch (event.getAction())
		 {
		 case MotionEvent.ACTION_UP:
			 double cr = event.getX();
			 // A press at x=200 released at x=260 exceeds 200+50 and is consumed; one released at
			 // x=230 is not.
			 if ((downX-swipeSlop)>cr || (downX+swipeSlop)<cr)
			 {
				 retval = true;
			 }		 
			 break;
		 case MotionEvent.ACTION_DOWN:
			 downX = event.getX();
			 break;
		 }
		 
		 // Every event, consumed or not, still reaches the detector so taps and long presses are
		 // recognised.
		 gd.onTouchEvent(event);
		 
		 return retval;
	 }    

    @Override
    public boolean onDown(MotionEvent e) 
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) 
    {       
        float x = e.getX();
        float y = e.getY();
        
        int position = resultsList.pointToPosition((int) x, (int) y);        
        
        // Long press moves a saved city one place down; the last row has nowhere to go.
        if (mode == 1 && position>=0 && position<AppUtils.myCities.size()-1)
        {
        	swapCities(position,position+1);
        	resultsList.playSoundEffect(SoundEffectConstants.CLICK);
        }

        return;
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) 
    {     
        float x = event.getX();
        float y = event.getY();
        
        int position = resultsList.pointToPosition((int) x, (int) y);        
        
        // Only a tap on a row is handled; the click sound plays either way.
        if (position>=0)
        {
        	onCityTapped(position);        	
        }
        
        resultsList.playSoundEffect(SoundEffectConstants.CLICK);
        
        return true;    }   
		
    @Override
    public boolean onDoubleTap(MotionEvent event) 
    {
        float x = event.getX();
        float y = event.getY();
        
        int position = resultsList.pointToPosition((int) x, (int) y);
        
        // Double tap moves a saved city one place up; row 0 is excluded.
        if (mode == 1 && position>=1 && position<AppUtils.myCities.size())
        {
        	swapCities(position,position-1);
        	resultsList.playSoundEffect(SoundEffectConstants.CLICK);
        }

        return true;
    }
}

private void copyCity(VariantSize c, VariantSize d)
{
	d.name = c.name;
	d.longitude = c.longitude;
	d.latitude = c.latitude;
	d.url = c.url;
	d.imageUrl = c.imageUrl;
	d.description = c.description;
	d.distance = c.distance;
	d.region = c.region;
}

/**
 * Exchanges the two list slots, so each city object moves whole and keeps its own fields.
 */
private void swapCities(int position, int i)
{
	if (position<0 || i<0 || position==i) return;
	if (position>=AppUtils.myCities.size() || i>=AppUtils.myCities.size()) return;
		
	VariantSize c = AppUtils.myCities.get(position);
	
	AppUtils.myCities.set(position, AppUtils.myCities.get(i));
	AppUtils.myCities.set(i, c);
	
	// Marks the destination row for the one-time fade in bindResultView.
	highlightIndex = i;
	
	refreshResults();
	
	SettingsManager.saveCities(this);
}


// START: LEVEL METHODS
private void refreshLevels(final boolean forward)
{
	// Points the left adapter at depth and the right at the next level, then posts the width
	// change and scroll restore so they run after the lists take the new data.
	leftAdapter.level = depth;
	rightAdapter.level = depth+1;
	
	leftAdapter.notifyDataSetChanged();
	rightAdapter.notifyDataSetChanged();	
	
	leftList.post(new Runnable()
	{
		public void run()
		{
			applyPanelLayout(forward);
		
			// Restores the offset saved when this level was last left; -1 means its scroll state
			// was reset.
			if (depth > 0 && savedPositions[depth]>=0)
			{
				leftList.setSelectionFromTop(savedPositions[depth], savedOffsets[depth]);
			}
		}		
	});
}
// END: LEVEL METHODS

// START: RESULT METHODS
private void refreshResults()
{		
	// Null before onCreate assigns the list; each refresh also scrolls back to the top.
	if (resultsList != null)
	{
		resultsAdapter.notifyDataSetChanged();	
		resultsList.setSelectionFromTop(0, 0);
	}
}
// END: RESULT METHODS


private void showAlertDialog(int identifier, String title, String message, boolean okCancel, boolean destructive)
{
	// The tag "alert:identifier" is what onDialogResult parses to route the answer.
	DialogFragment dialog =
		AlertDialogFragment.newAlertWithFlags(title, message, okCancel, destructive);
	
	try 
	{
		dialog.E1(t().a(), "alert:" + identifier);
	}
	catch (Exception e)
	{
		
	}
}

// START: ON BUTTON CLICK, MAIN CONTROLLER (DELEGATE)
public void onClick(View v)
{
	ViewMode vm;

	if (v.getId() == ViewIds.closeButton)
	{
		finish();
	}
	else if (v.getId() == ViewIds.addCityTab)
	{
		showTab(TabType.ADD_CITY);
		vm = ViewMode.REGULAR;
		switchView(vm);				
	}
	else if (v.getId() == ViewIds.myCitiesTab)
	{
		showTab(TabType.MY_CITIES);
		mode = 1;
		vm = ViewMode.ALTERNATIVE;
		switchView(vm);				
	}	
	else if (v.getId() == ViewIds.locatorTab)
	{
		showTab(TabType.LOCATOR_AUTO);
		mode = 2;
		vm = ViewMode.ALTERNATIVE;
		switchView(vm);	
	}	
	else if (v.getId() == ViewIds.backButton)
	{
		// Back moves one level up while deeper than level 1; at level 1 it collapses back to the
		// full-width left list.
		if(depth > 1)
		{
			depth--;
			refreshLevels(true);
		}
		else
		{
			depth = 1;
			refreshLevels(false);
		}
	}	
	else if (v.getId() == ViewIds.removeAllButton)
	{	
		showAlertDialog(2,"","Would you like to remove all cities from your list?",true,true);	
	}	
	else if (v.getId() == ViewIds.autoLocateButton)
	{
		showTab(TabType.LOCATOR_AUTO);
		mode = 2;	
		refreshResults();
	}
	else if (v.getId() == ViewIds.zipButton)
	{	
		showTab(TabType.LOCATOR_ZIP);
		mode = 3;	
		refreshResults();
	}
	else if (v.getId() == ViewIds.zipSearchButton)
	{	
		// Set before validation, so even a rejected entry stops later fixes from replacing
		// geocodedLocation.
		zipSearch = true;
		
		EditText et = (EditText) findViewById(ViewIds.zipInput);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(ViewIds.zipInput).getWindowToken(), 0); 
		String zip = et.getText().toString();
		
		// Only the length is checked; dialog id 3 has no action in onDialogResult.
		if (zip.length() != 5)
		{
			showAlertDialog(3,"Incorrect ZIP Code","Please enter a 5-digit ZIP code",true,false);
			return;
		}
		resultsList.setSelectionAfterHeaderView();
		
		// Geocoding finishes before the search is queued, so the search reads the new origin.
		geocodeZip(et.getText().toString());
	    
	    startSearch(1);		
	}
	else if (v.getId() == ViewIds.zipClearButton)
	{	
		EditText et = (EditText) findViewById(ViewIds.zipInput);
		if (et!=null)
		{
			et.setText("");
			updateZipClearButton(0);
		}
	}
}


// Retries a search that came in while another one was still running
static class DelayedSearch implements Runnable
{
    final CitySelector selector;
    final int searchType;

    DelayedSearch(CitySelector selector, int searchType) 
    { 
    	this.selector = selector;
    	this.searchType = searchType;
    }

    @Override
    public void run()
    {
       // The retry is handed to the UI thread, where startSearch reads and sets loadingResults.
       selector.runOnUiThread(new DelayedSearchRunnable(this));
    }
};

/**
 * nonZero 0 shows the search icon with no left padding and hides the clear button; otherwise the
 * icon is dropped, left padding becomes ten times the top padding (8 px top gives 80 px) and the
 * clear button shows.
 */
private void updateZipClearButton(int nonZero)
{
	EditText et = (EditText) findViewById(ViewIds.zipInput);
	if (et!=null)
	{
		et.setCompoundDrawablesWithIntrinsicBounds(nonZero == 0 ? DrawableIds.searchIcon : 0, 0, 0, 0);
		int paddingTop = et.getPaddingTop();
		et.setPadding((nonZero == 0 ? 0 : 10*paddingTop), paddingTop, et.getPaddingRight(), et.getPaddingBottom());
	}
	
	Button btn = (Button) findViewById(ViewIds.zipClearButton);
	if (btn!=null)
	{
		btn.setVisibility(nonZero == 0 ? View.INVISIBLE : View.VISIBLE);
	}
}

private void onLocationFound(final Location location)
{
	// The work is posted to the UI thread, where startSearch and the views are used.
	runOnUiThread(new Runnable() 
	{
		@Override
		public void run() 
		{
			currentLocation = location;
			locationFound = true;
						
			if (mode == 2 && ((ProgressBar) findViewById(ViewIds.progressBar)).getVisibility() == View.VISIBLE)
			{
				ProgressBar pb = (ProgressBar) findViewById(ViewIds.progressBar);
				pb.setVisibility(View.INVISIBLE);				
			}
		    
		    // Runs the one-time current-location search.
		    startSearch(0);  

		    if (!zipSearch) 
			{
		    	// Until a ZIP search, the ZIP origin follows the fix and is the same Location
		    	// object; the second startSearch finds the first search running and retries after
		    	// 250 ms.
		    	geocodedLocation = currentLocation;
		    	startSearch(1);
			}
		}
	});
}


}
