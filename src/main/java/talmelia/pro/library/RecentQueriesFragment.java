/*
 * Shows the stored recent queries in a list sized to its row count, followed by one extra row that
 * clears them all. Entries come from SettingsManager as a single comma-separated string, are shown
 * newest first, and any text after "~~" is hidden. Tapping a query row sends a local "reuseQuery"
 * broadcast carrying the query text, and tapping the last row wipes the stored string and reloads.
 * Loading, opening and clearing each wait, by re-posting themselves, until the fragment is
 * attached to an activity.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.SettingsManager;

public class RecentQueriesFragment extends Fragment{

	/**
	 * Display order, with index 0 the most recent. Adapter positions map straight onto this list,
	 * and position queries.size() is the clear row.
	 */
	ArrayList<String> queries = new ArrayList<String>();
	RecentQueriesAdapter queriesAdapter;   
	ListView listView;
	TextView emptyView;
	private boolean attached = false;
	
	/**
	 * Until attached is true and getActivity() is non-null, this retries every 100 ms with no limit. Stored
	 * entries are comma-separated and read in reverse, so the last one stored appears first.
	 */
	public void loadRecentQueries(){
		if(attached && getActivity() != null){
			queries.clear();
			String entries = SettingsManager.loadBookmarkedQueries(getActivity());
			if(entries.length() > 0){
				// Example: the stored string "a,b,c" becomes rows c, b, a.
				String entryLines[] = entries.split(",");
				int curItem = -1; 
				for(int p = entryLines.length - 1; p >= 0; p --){ // reverse for most recent first
					curItem = p;
					queries.add(entryLines[curItem]);
				}
			}
			refreshList();
		}else{
			new Handler().postDelayed(new Runnable() {
				@Override			
				public void run(){
					loadRecentQueries();
				}
			}, 100);
			
		}
	}
	public void openQuery(final int position){
		if(attached && getActivity() != null){
			// Positions at or past the list size belong to the clear row added by getCount.
			if(position < queries.size()){
				String queryLn = queries.get(position);
				String qSearchText = queryLn;
				// Only the text before the first "~~" is reused; for example, "bikes~~x" sends
				// "bikes".
				if(queryLn.contains("~~")){
					String temParts[] = queryLn.split("~~");
					qSearchText = temParts[0];
				}
				// Listeners must register for the action "reuseQuery" and read the "query" extra.
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("reuseQuery").putExtra("query", qSearchText));
			}else{ // last item, is clear bookmarks
				clearQueries();
			}
		}else{
			new Handler().postDelayed(new Runnable() {
				@Override			
				public void run(){
					openQuery(position);
				}
			}, 100);
			
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// attached gates the deferred calls in this class and becomes false again in onDetach.
		attached  = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.recentQueriesLayout, container, false);
        listView = (ListView) rootView.findViewById(ViewIds.recentQueriesList);
        // Clicks are handled by the listener that bindRow sets on each row's container, not by the
        // list.
        listView.setOnItemClickListener(null);
        emptyView = (TextView) rootView.findViewById(ViewIds.noRecentQueriesText);
		queriesAdapter = new RecentQueriesAdapter();
        listView.setAdapter(queriesAdapter);
        // The first load usually waits on the 100 ms retry, because attached only becomes true in
        // onActivityCreated.
        reloadQueries();
        return rootView;
    }
	
	@Override
	public void onDetach() {
		// With attached cleared, pending retries keep re-posting instead of touching a detached
		// activity.
		attached = false;
		super.onDetach();
	}


	/**
	 * Needs listView and emptyView, which are set in onCreateView before the first load.
	 */
	public void refreshList() {
		queriesAdapter.notifyDataSetChanged();
		// Height example: with 2 queries there are 3 rows, giving (3 × 40) + 1 = 121 dp. With 3 or
		// more queries the height caps at 125 dp and the list scrolls.
		int fullHeight = AppUtils.dpToPx(125.0f);
		int neededHeight = fullHeight;
		if(queries.size() < 3){
			neededHeight = AppUtils.dpToPx(((1 + queries.size())  * 40.0f) + 1.0f);
		}
		listView.getLayoutParams().height = neededHeight;		
		if(queries.size() > 0){
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}else{
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}
	
	public class RecentQueriesAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return queries.size() + 1; // 1 more for clear Bookmarked Searches
		}

		@Override
		public Object getItem(int position) {
			// bindRow reads queries directly by position rather than through getItem or getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// Recycled rows are reused as they are. bindRow resets the text, gravity, divider and
			// click listener every time, so nothing stale carries over.
			if (rowView == null) {
				rowView = inflateRow(position, parent);
			}
			bindRow(position, rowView);
			return rowView;
		}
		
		private View inflateRow(int position, ViewGroup parent) {
			View mv = getLayoutInflater().inflate(LayoutIds.recentQueryRowLayout, parent, false);
			return mv;
		}
		
		private void bindRow(final int position, View rowView) {
			String q = "";
			if(position < queries.size()){
				q = queries.get(position);
				if(q.contains("~~")){
					String temParts[];
					String tempQ = q;
					temParts= tempQ.split("~~");
					q = temParts[0];
				}
			}else{ // last row, clear recent queries
				q = "CLEAR RECENT QUERIES";
				
			}		
			RelativeLayout layout = (RelativeLayout) rowView.findViewById(ViewIds.queryRowContainer);
			TextView tv3 = (TextView) rowView.findViewById(ViewIds.queryRowText);
			RelativeLayout grayLine = (RelativeLayout) rowView.findViewById(ViewIds.queryRowDivider);
			// The divider is hidden only on the final clear row. Query rows are left-aligned, and
			// the clear row is centred.
			grayLine.setVisibility(position == queries.size() ? View.GONE : View.VISIBLE);
			grayLine.setBackgroundColor(Color.parseColor("#eeeeee"));
			tv3.setText(q);
			tv3.setGravity(position < queries.size() ? Gravity.CENTER_VERTICAL | Gravity.LEFT : Gravity.CENTER);
			layout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Captures the position at bind time. openQuery checks it against the current
					// list size when the click happens.
					openQuery(position);
				}
			});
			
		}
	}
	public void reloadQueries(){
		loadRecentQueries();
	}
	public void clearQueries(){
		// Uses the same attach-wait retry as loadRecentQueries.
		if(attached && getActivity() != null){
			queries.clear();
			if(queriesAdapter != null){
				queriesAdapter.notifyDataSetChanged();
			}
			// An empty stored string reads back as no entries, so the reload that follows shows
			// the empty view.
			SettingsManager.saveBookmarkedQueries(getActivity(), "");
			reloadQueries();
		}else{
			new Handler().postDelayed(new Runnable() {
				@Override			
				public void run(){
					clearQueries();
				}
			}, 100);
			
		}
		
	}
	
}
