/*
 * Shows the signed-in account's blocked users in a list and lets each one be unblocked. onCreate
 * starts LoadBlockedUsersTask, which fills blockedEntries from the server reply and refreshes the
 * adapter. Tapping a row's button marks that user id in pendingUnblocks and starts
 * UnblockUserTask, whose completion clears the mark and drops the entry. The adapter reads
 * blockedEntries and pendingUnblocks on every bind, so each row's button-or-progress state follows
 * these shared collections.
 */
package talmelia.pro.library.account;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;

import java.util.ArrayList;
import java.util.HashMap;

public class BlockedUsers_cPro extends FragmentActivity implements android.view.View.OnClickListener, DialogResultListener {
	ListView listView;
	Button backButton;
	/**
	 * Each entry is one raw "id,name,contact" string, kept unparsed and split again wherever a
	 * field is needed.
	 */
	ArrayList<String> blockedEntries = new ArrayList<String>();
    BlockedUserAdapter adapter = null;
	/**
	 * Keys are user ids whose unblock request is still running; only the keys are read, and the
	 * value 1 carries no meaning.
	 */
	HashMap<Integer, Integer> pendingUnblocks = new HashMap<Integer, Integer>();
	
	private void openMainScreen(){
		Intent i	= new Intent(this, MainScreen_Integrated.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing main screen to the front and closes the
		// activities stacked above it, instead of opening a second copy.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}
	
	// state 1 shows the unblock button, any other state shows the progress indicator
	private void setRowState(View convertView, int state){ 
		Button unblockButton	= (Button)convertView.findViewById(ViewIds.unblock_button);
		RelativeLayout bottomProgressBar				= (RelativeLayout)convertView.findViewById(ViewIds.unblock_progress);
		if (state==1){ 
			unblockButton.setVisibility(View.VISIBLE);
			bottomProgressBar.setVisibility(View.GONE);
		} else { 
			// INVISIBLE rather than GONE keeps the button's space, so the row does not shift while
			// the progress indicator shows.
			unblockButton.setVisibility(View.INVISIBLE);
			bottomProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateEmptyState() {
		if (blockedEntries.size() > 0) {
			((TextView)this.findViewById(ViewIds.empty_text)).setVisibility(View.GONE);
		}else {
			((TextView)this.findViewById(ViewIds.empty_text)).setVisibility(View.VISIBLE);
		}
	}

    public class BlockedUserAdapter extends BaseAdapter{
    	/**
    	 * Called on every display of a row, including recycled views, so the text, row state and
    	 * click listener are all reset here from the current entry.
    	 */
    	private void bindRow(final int position, final View convertView) { 
    		TextView userName = (TextView)convertView.findViewById(ViewIds.user_name);
    		TextView userContact = (TextView)convertView.findViewById(ViewIds.user_contact);
    		
    		if (position < blockedEntries.size()){
    			int state = 1;

    			String data = blockedEntries.get(position);
    			String[] entries = data.split(",");
    			if (entries.length >= 3){
    				String displayName = AppUtils.decodeField(entries[1]);
    				String contactInfo = entries[2].trim();

    				// Mask the contact: keep the first character and the last two before '@' (or the end)
    				if (contactInfo.length()>2) {
    					int first	= 1;
    					int last	= contactInfo.length()-3;
    					if (contactInfo.indexOf('@')>-1) { 
    						last	= contactInfo.indexOf('@')-3;
    					}
    					// Short values such as "abc" give last 0, which is below first, so they
    					// are shown unmasked.
    					if (first<=last) { 		
    						String modified	= contactInfo.substring(0, first);
    						for (int n=first ; n<last+1 ; n++) { 
    							modified	+= "*";
    						}
    						modified	+= contactInfo.substring(last+1);
    						contactInfo	= modified;
    					}
    				}

    				userName.setText(displayName);
    				userContact.setText(contactInfo);
    				int userId	= AppUtils.parseIntInRange(entries[0], -1, -1, Integer.MAX_VALUE);
    				// While an unblock for this id is pending the row shows progress instead of
    				// the button, which also restores that state on a recycled view.
    				if (pendingUnblocks.containsKey(userId)){ 
    					state	= 2;
    				}else state	= 1;
    				setRowState(convertView, state);
    			}
    		} 
    		final Button unblockButton = (Button)convertView.findViewById(ViewIds.unblock_button);

    		// The listener is replaced on each bind, so it always refers to the position this view
    		// currently shows.
    		unblockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					unblockRow(position, convertView);
				}
			});
		}

		private View createRow(int position, ViewGroup parentView) { 
			LayoutInflater layoutInflater	= getLayoutInflater();
			View convertView				= layoutInflater.inflate(
                    LayoutIds.blocked_user_row, parentView, false);
			return convertView;
		}

		@Override
		public int getCount() { 
			return blockedEntries.size();
		}

		@Override
		public Object getItem(int position) { 
			return null;
		}

		@Override
		public long getItemId(int position) { 						
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentView) {
			// A null convertView means no recycled row is available, so one is inflated; otherwise
			// the old view is rebound.
			if (convertView == null) {
				convertView	= createRow(position, parentView);
			}
			
			bindRow(position, convertView);
			return convertView;
		}
    }
    
	private void unblockRow(int position, View convertView) {
		int uid	= -1;
		if (position >= 0 && position < blockedEntries.size()){ 
			String data			= blockedEntries.get(position);
			String[] entries	= data.split(",");
			if (entries.length >= 3){
	    		uid	= AppUtils.parseIntInRange(entries[0], -1, -1, Integer.MAX_VALUE);
				// The id is marked before the request starts, so a rebind during the request keeps
				// showing progress.
				pendingUnblocks.put(uid, 1);
			}
		}
		// Nothing is sent when the position is out of range or the entry has fewer than three
		// fields.
		if (uid != -1) {
			setRowState(convertView, 2);
			new UnblockUserTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, uid);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.blocked_users);
		listView			 	= (ListView)this.findViewById(ViewIds.list_view);
		RelativeLayout header			= (RelativeLayout)View.inflate(this,
                LayoutIds.blocked_users_header, null);
		// The header takes the list's first row, while the adapter's positions still start at 0
		// for the first entry.
		listView.addHeaderView(header);

		backButton						= (Button)this.findViewById(
                ViewIds.home_button);
		backButton.setOnClickListener(	this);
		adapter	= new BlockedUserAdapter();
		listView.setAdapter(adapter);
		RelativeLayout bottomProgressBar				= (RelativeLayout)this.findViewById(ViewIds.bottom_progress_bar);
		
		RelativeLayout topProgressBar	= (RelativeLayout)this.findViewById(ViewIds.top_progress_bar);
		// The top progress bar stays visible until LoadBlockedUsersTask's onPostExecute hides it.
		topProgressBar.setVisibility(View.VISIBLE);		
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// THREAD_POOL_EXECUTOR lets this load run alongside unblock tasks instead of queueing
		// behind them on the serial executor.
		new LoadBlockedUsersTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onDialogResult(String resultKey, boolean cancelled, CharSequence value) {
        try {
            if (!cancelled && resultKey.startsWith("alert:")) {
                resultKey = resultKey.split(":")[1];

                int alertId = Integer.parseInt(resultKey);

            } else if (cancelled && resultKey.startsWith("alert:")) {
                resultKey = resultKey.split(":")[1];
                int alertId = Integer.parseInt(resultKey);
            }
        } catch (Exception e) {
        }
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.back_button){ 
			finish();
		} else if (v.getId() == ViewIds.home_button){
			openMainScreen();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


    // Loads the blocked users; the response is a "::"-separated list of "id,name,contact" entries
    private class LoadBlockedUsersTask extends AsyncTask <Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            HashMap postValues = new HashMap();
            postValues.put("u", AppUtils.account.userId);
    		postValues.put("k", AppUtils.account.key);
            // Action "r" is what separates this request from UnblockUserTask's, which sends "u"
            // and the target id to the same endpoint.
            postValues.put("a", "r");
    		
            result = HttpHelper.sendRequest("POST", "https://"+ AppUtils.serverHost +"/a/b.x", 
            		postValues, false);
            
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // One leading and one trailing colon are stripped before splitting on "::", so
            // ":5,a,b::7,c,d:" yields "5,a,b" and "7,c,d".
            result	= result.replaceAll("^\\:", "").replaceAll("\\:$", "");
            String[] users	= result.split("::");
            for (int i=0 ; i<users.length ; i++){ 
            	String data	= users[i];
            	String[] entries	= data.split(",");
            	// Only entries with exactly three comma fields are kept, so a name or contact
            	// containing a comma drops the whole entry.
            	if (entries.length == 3){ 
            		
            		blockedEntries.add(data);
            	}
            }
			updateEmptyState();
			adapter.notifyDataSetChanged();
			RelativeLayout progressBar	= (RelativeLayout)findViewById(
                    ViewIds.top_progress_bar);
			progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() { 
            
        }
    };
	
    private class UnblockUserTask extends AsyncTask <Integer, Void, String> {
		int userId = -1;
        @Override
        protected String doInBackground(Integer... params) {
            String result 	= null;
            // userId is kept in a field so that onPostExecute, on the UI thread, can find the
            // entry it refers to.
            userId		= (Integer)params[0];
            HashMap postValues = new HashMap();
            postValues.put("u", AppUtils.account.userId);
    		postValues.put("k", AppUtils.account.key);
            postValues.put("a", "u");
            postValues.put("o", ""+userId);
    		
            result = HttpHelper.sendRequest("POST", "https://"+ AppUtils.serverHost +"/a/b.x", 
            		postValues, false);
            
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
    		int index	= -1;
        	// The pending mark and the matching entry are both removed without reading result.
        	pendingUnblocks.remove(new Integer(userId));
    		for (int i=0 ; i<blockedEntries.size() ; i++){ 
    			String[] entries = blockedEntries.get(i).split(",");
    			if (entries.length >= 3){
    	    		int uid	= AppUtils.parseIntInRange(entries[0], -1, -1, Integer.MAX_VALUE);
    	    		// The loop does not stop at a match, so with duplicate ids the last matching
    	    		// entry is the one removed.
    	    		if (userId == uid) { 
    	    			index	= i;
    	    		}
    			}
    		}
    		if (index >= 0){ 
    			blockedEntries.remove(index);
    			adapter.notifyDataSetChanged();
    			updateEmptyState();
    		}
        }

        @Override
        protected void onPreExecute() { 
            
        }
    };
    
    @Override
    protected void onResumeFragments() { 
    	super.onResumeFragments();
    	AppUtils.onActivityResumed(this);
    }
}
