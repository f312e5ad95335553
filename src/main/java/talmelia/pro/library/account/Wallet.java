/*
 * Shows the user's coin wallet: the current and pending balances, and a list of ways to earn
 * coins, each marked as available, on a countdown, or done. On create it sends a balance request
 * as a local broadcast and starts a background fetch of the user's level. The balance reply comes
 * back through balanceReceiver into applyBalanceResponse, and the level arrives in FetchLevelTask.
 * Each path clears its own flag (balancePending, loading) and calls refreshContent, which builds
 * the rows only once both flags are clear, so the two replies may arrive in either order. The buy
 * button, or the startWithCoinPacks extra, opens the purchase screen with request code 9030, whose
 * result either updates the balance or shows an error alert.
 */
package talmelia.pro.library.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.CoinsPurchaseView;
import talmelia.pro.library.DrawableIds;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.HttpFetcher;
import talmelia.pro.library.commons.SettingsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Wallet extends FragmentActivity implements View.OnClickListener, DialogResultListener {
	
	/**
	 * Set when the user leaves by the close, home or done button; applyBalanceResponse and
	 * FetchLevelTask check it and drop late replies.
	 */
	boolean finished = false;
	/**
	 * Stays -1 until FetchLevelTask stores a value from 0 to 5; createOfferRow compares it against
	 * the level rows.
	 */
	private int level = -1;
	/**
	 * Parsed from the cc: and pc: fields of the balance reply, and from a coin_balance: purchase
	 * result, using bounds 0 and Integer.MAX_VALUE.
	 */
	int coinBalance = 0;
	int pendingBalance = 0;
	/**
	 * Local seconds minus server seconds, taken from the t: field and added to each e: timestamp
	 * so it lines up with the local clock.
	 */
	long serverTimeOffset = 0L;
	/**
	 * Maps an offer key such as pst to a local-clock timestamp in seconds; it is rebuilt from
	 * scratch on every balance reply.
	 */
	HashMap<String,String> cooldowns = new HashMap<String,String>();
	/**
	 * This flag and balancePending gate refreshContent: the offer rows depend on both the level
	 * and the cooldowns.
	 */
	boolean loading = true;
	boolean balancePending = true;
	boolean openPacksOnStart = false;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(LayoutIds.wallet);
        
        Bundle bundle = getIntent().getExtras();
		// Only the exact string "1" turns this on; a missing bundle, missing key or any other
		// value leaves it false.
		if (bundle != null && bundle.containsKey("startWithCoinPacks") && "1".equals(bundle.getString("startWithCoinPacks"))) {
			openPacksOnStart = true;
		}
		
		// Resets the shared value that openMainScreenMode sets, so no mode from an earlier visit
		// stays stored.
		AppUtils.mainScreenAction = -1;	// clear any pending main screen action
        
        ((Button)findViewById(ViewIds.homeButton)).setOnClickListener(this);
        ((Button)findViewById(ViewIds.doneButton)).setOnClickListener(this);
        ((Button)findViewById(ViewIds.buyCoinsButton)).setOnClickListener(this);

		final RelativeLayout rel = (RelativeLayout) findViewById(ViewIds.walletRoot);
		final ScrollView scroller = ((ScrollView)findViewById(ViewIds.walletScroll));
		RelativeLayout messageBox = ((RelativeLayout)findViewById(ViewIds.loadingBox));
		// Stays visible until refreshContent hides it after both replies have arrived.
		messageBox.setVisibility(View.VISIBLE);
		
		// register local listener with Broadcast Manager to receive server response
			IntentFilter balanceFilter = new IntentFilter();
			balanceFilter.addAction("CoinsServerResponse");
			// Registered before requestBalance sends the request so the reply has a listener;
			// onDestroy removes it.
			LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, balanceFilter);
		
		// prevent keyboard popup
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);      

		requestBalance();
		// The thread-pool executor lets the level fetch run in parallel with the balance request
		// instead of queueing behind other AsyncTasks.
		new FetchLevelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    private void buildOffers() {
		
		// Each entry is caption, reward HTML, frequency note and cooldown key, joined by ":_"; the
		// frequency may be empty, as in the level rows.
		String[] defs = {
			"post a listing:_+ <b>10</b> coins:_once a day:_pst", 
			"contact a poster:_+ <b>5</b> coins:_each hour:_cnt", 
			"review a poster:_+ <b>5</b> coins:_each hour:_rev", 
			"share the app:_+ <b>20</b> coins:_once a day:_shr",
			"review the app:_+ <b>100</b> coins:_:_app",
			"level 2 (master):_+ <b>50</b> coins:_:_st1",
			"level 3 (expert):_+ <b>100</b> coins:_:_st2",
			"level 4 (wizard):_+ <b>250</b> coins:_:_st3",
			"level 5 (knight):_+ <b>1000</b> coins:_:_st4",
			"level 6 (royalty):_+ <b>5000</b> coins<br>+ Free Premium Features:_:_st5",
			};
		
		ArrayList<String> offers = new ArrayList<String>(Arrays.asList(defs));
		
		String[] pieces;
		RelativeLayout offerRow;
		int previousRow = -1;
		
		final RelativeLayout rel = (RelativeLayout) findViewById(ViewIds.offersContainer);
		// buildOffers runs on every refreshContent call, so clearing first keeps rows from
		// doubling.
		rel.removeAllViews();	// prevent duplicate rows
		// In seconds, the same unit as the cooldown timestamps.
		final long now = System.currentTimeMillis()/1000L;
		
		for (int i=0; i< offers.size(); i++) {
			pieces = offers.get(i).split(":_");
			// Entries with fewer than three fields, or with an empty caption or reward, are
			// skipped.
			if (pieces.length < 3 || "".equals(pieces[0]) || "".equals(pieces[1])) continue;
			// The reward goes in the first parameter and the caption in the second; for example
			// "post a listing:_+ <b>10</b> coins:_once a day:_pst" gives caption "post a listing",
			// frequency "once a day" and key pst.
			offerRow = createOfferRow(pieces[1], pieces[0], pieces[2], pieces[3], previousRow, now);
			rel.addView(offerRow);
			// Each new row is laid out BELOW the previous row's id, which stacks the rows inside
			// the RelativeLayout.
			previousRow = offerRow.getId();
		}
	}
    
    
    private void openCoinPurchase() {
        final Intent buyCoins = new Intent(this, CoinsPurchaseView.class);
        buyCoins.putExtra("startingPage", "purchase_coins");
		buyCoins.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 9030 is the one onActivityResult matches; CLEAR_TOP with SINGLE_TOP reuses
        // an existing purchase screen instance in the task.
        startActivityForResult(buyCoins, 9030);
	}
	
	
	/**
	 * Whole minutes only: 5400 gives "1h 30m", 3600 gives "1h", 1800 gives "30m" and 59 gives
	 * "0m"; at ten hours or more the minutes are dropped, so 37800 gives "10h".
	 */
	private String formatDuration(int seconds) {
		
		int hours = seconds/3600;
		int rem = seconds % 3600;
		int mins = rem / 60;
		if (hours>9 || (hours>0 && mins==0)) { return "" + hours + "h"; }
		else if (hours>0) { return "" + hours + "h " + mins + "m"; }
		return "" + mins + "m";
	}
	
	private void showAlertDialog(int alertId, String heading, String message, boolean showHTML, boolean allowStayOffline) {
		
        // The alert id becomes the fragment tag "alert:<id>", which onDialogResult parses back.
        final DialogFragment dlg = AlertDialogFragment.newAlertWithFlags( heading, message, showHTML, allowStayOffline);
        try {
        	// commitAllowingStateLoss lets the dialog be added even after state is saved, for
        	// example when a result arrives during resume; any exception is swallowed and no
        	// dialog appears.
        	getSupportFragmentManager().beginTransaction().add(dlg, "alert:" + alertId).commitAllowingStateLoss();
        } catch (Exception e1) { }
	}
    
    /**
     * Only responseType x-balance changes anything; on "failed", balancePending stays true and the
     * loading box stays shown.
     */
    private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
       				  
        @Override
        public void onReceive(Context context, Intent intent) {
                    
            if (intent.getAction().equals("CoinsServerResponse")) {
                    
                String type = intent.getStringExtra("responseType");
                String data = intent.getStringExtra("responseMessage");
                               
                if (type.equals("failed")) {
                }
                else if (type.equals("x-balance")) {
                    applyBalanceResponse(data);
                }

            }
        }
    };
	
	private void requestBalance() {
		
		// ask server for account balance
		final Intent myIntent = new Intent("CoinsServerRequest");
		// The reply this screen waits for comes back as a CoinsServerResponse broadcast handled by
		// balanceReceiver.
		myIntent.putExtra("requestType", "getCoinsBalance");
		myIntent.putExtra("parameters", "x");
		LocalBroadcastManager.getInstance(this).sendBroadcast(myIntent);
	}
	
	private class FetchLevelTask extends AsyncTask<Void,Void,String> {
		
		@Override
		public String doInBackground(Void... args) {
			// Runs off the main thread; the flat key-value response is parsed in onPostExecute on
			// the main thread.
			return HttpFetcher.downloadFlat("https://" + AppUtils.serverHost + "/s/r.x?u=" + AppUtils.account.userId);
		}
		
		@Override
		public void onPostExecute(final String response) {
		
			if (finished) return;
			
			HashMap<String,String> data = AppUtils.parseResponse( response);
			// A missing "s" key gives level 0.
			if (data.containsKey("s")) { level = AppUtils.parseIntInRange( data.get("s"), 0, 0, 1000); }
			else { level = 0; }
			// treat levels above the maximum as level 0
			if (level>5) level = 0;
	        else if (level==5 && ! AppUtils.paidVersion) { AppUtils.paidVersion = true;
				SettingsManager.saveProPlusUpgrade(Wallet.this);
			}
			
			// Clearing the flag before refreshContent lets the rows build if the balance has
			// already arrived.
			loading = false;
			refreshContent();
		}
	}
	
	public void refreshContent() {
		// Returns until both the level fetch and the balance reply have finished.
		if (loading || balancePending) return;
			
		buildOffers();
		
		// hide the loading box
		final RelativeLayout messageBox = (RelativeLayout) findViewById(ViewIds.loadingBox);
		messageBox.setVisibility(View.GONE);
		
		// The purchase screen opens only after the wallet content is shown.
		if (openPacksOnStart) {
			openCoinPurchase();
		}
	}
	
	/**
	 * Reads a semicolon-separated reply with parts such as "cc:N,pc:M", "t:T" and "e:key#t:T". The
	 * offset is reset to zero first and applied as each e: part is read, so the t: part must come
	 * before the e: parts. Example: local now 1000 and t:990 give offset 10, then e:pst#t:500
	 * stores 510.
	 */
	private void applyBalanceResponse( String data) {
		
		if (finished) return;
			
		final long now = System.currentTimeMillis()/1000L;
		String[] parts, subParts;
		serverTimeOffset = 0L;
		
		// Keys missing from this reply drop out of cooldowns; AppUtils.coinEarningTimestamps is
		// only added to, never cleared here.
		cooldowns.clear();
		
		for (String part : data.split(";")) {
						
			if (part.startsWith("cc:")) {
				parts = part.split(",");
				coinBalance = AppUtils.parseIntInRange( parts[0].replace("cc:", ""), 0, 0, Integer.MAX_VALUE);
				pendingBalance = AppUtils.parseIntInRange( parts[1].replace("pc:", ""), 0, 0, Integer.MAX_VALUE);
			} 
			else if (part.startsWith("t:")) { 
				serverTimeOffset = now - AppUtils.parseLongInRange( part.replace("t:", ""), 0L, 0L, Long.MAX_VALUE);
			}
			else if (part.startsWith("e:")) {
				subParts = part.split("#");
				if (subParts.length == 2) {
					final String key = subParts[0].replace("e:", "");			// e.g. 'pst'
					long expiry = AppUtils.parseLongInRange( subParts[1].replace("t:", ""), 0L, 0L, Long.MAX_VALUE) + serverTimeOffset;
					cooldowns.put(key, "" + expiry);
					// The same value goes into the shared AppUtils map, which is saved just below.
					AppUtils.coinEarningTimestamps.put(key, "" + expiry);
				}
			}
        }

		SettingsManager.saveCoinEarningTimestamps(Wallet.this);
		
		((TextView)findViewById(ViewIds.currentBalanceText)).setText(AppUtils.fromHtml("Current balance: &nbsp;<font color=black><strong>" + coinBalance + "</strong> cPro Coins</font>"));
		((TextView)findViewById(ViewIds.pendingBalanceText)).setText(AppUtils.fromHtml("Pending balance: &nbsp;<font color=black><strong>" + pendingBalance + "</strong> cPro Coins</font>"));
		
		// The level fetch may still be running; refreshContent waits for it.
		balancePending = false;
		refreshContent();
	}
	
	@Override
	public void onDialogResult(final String tag, final boolean indicator, final CharSequence input) {
		
		int alertId = -1;
		// Both branches parse the number after "alert:" and return on a malformed tag; tags
		// without that prefix return at once.
		if (!indicator && tag.startsWith("alert:")) {
			try {
				alertId = Integer.parseInt( tag.split(":")[1]);
			} catch (Exception e) { return; }
		} 
		else if (indicator && tag.startsWith("alert:")) {
			try {
				alertId = Integer.parseInt( tag.split(":")[1]);
			} catch (Exception e) { return; }
		}
		else { return; }
	}
	

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result such as "coin_balance:250" in errorMessage sets coinBalance to 250 and redraws
		// only the current balance line; the pending balance is left as it was.
		if (requestCode==9030 && resultCode==RESULT_OK) {
		
			// a "coin_balance:" result carries the updated coin balance
			
			if (data!=null) {
				Bundle m = data.getExtras();
				if (m!=null && m.getString("errorMessage")!=null && m.getString("errorMessage").startsWith("coin_balance:")) {
					
					coinBalance = AppUtils.parseIntInRange( m.getString("errorMessage").replace("coin_balance:", ""), 0, 0, Integer.MAX_VALUE);
					((TextView)findViewById(ViewIds.currentBalanceText)).setText(AppUtils.fromHtml("Current balance: &nbsp;<font color=black><strong>" + coinBalance + "</strong> cPro Coins</font>"));
				}
			}  
		}
		else if (requestCode==9030 && resultCode==RESULT_CANCELED) {
			/*
			 * Show the error returned by the purchase screen ("heading:::message").
			 */
			if (data==null) return;
			
			final Bundle extras = data.getExtras();
			
			if (extras==null || extras.getString("errorMessage")==null) return;
							
				final String[] errTerms = extras.getString("errorMessage").split(":::");
				
				if (errTerms.length==2) {
					showAlertDialog(4, errTerms[0], errTerms[1], true, false);
				}
		}
	}

	@Override
	public void onClick(View v) {
		
		// Close finishes this activity; home and done start the main screen without calling
		// finish, and all three set finished.
		if (v.getId()==ViewIds.closeButton) 
        {
        	finished = true;
            finish();          
        }
        else if (v.getId()==ViewIds.homeButton || v.getId()==ViewIds.doneButton) { openMainScreen(); }
        else if (v.getId()==ViewIds.buyCoinsButton) { openCoinPurchase(); }
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        
        super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void openMainScreen(){
		finished = true;
		final Intent intent = new Intent(Wallet.this, MainScreen_Integrated.class);
		// With CLEAR_TOP, if the main screen is already below this activity in the task, the
		// activities above it are closed and it is brought forward.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
	/**
	 * Only modes 1 and 2 do anything, coming from the review and share rows; the mode is stored in
	 * AppUtils.mainScreenAction before the main screen starts.
	 */
	private void openMainScreenMode(final int mode) {
		if (mode == 1 || mode == 2) {
			final Intent intent = new Intent(Wallet.this, MainScreen_Integrated.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			AppUtils.mainScreenAction = mode;
			startActivity(intent);
		}
	}
	
   /*
    * createOfferRow
    * Build and return a single offer row
    */
	private RelativeLayout createOfferRow( String sub, String caption, String freq, String cooldownLabel, int previous, final long timeNow) {
			
		final RelativeLayout frame = new RelativeLayout( this);			// (horizontally centered)
		frame.setId(AppUtils.generateViewId());
		final RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// previous is -1 for the first row, which then sits at the top of the container.
		if (previous>-1) rp.addRule(RelativeLayout.BELOW, previous);
		rp.setMargins( 0, AppUtils.dpToPx(10f), 0, 0);
		frame.setGravity(Gravity.CENTER);
		frame.setPadding(0,0,0,0);
		frame.setLayoutParams(rp);
		
		// establish text content for row
		String txt1 = caption;
		// The frequency is shown in small grey text under the caption; captions with an empty
		// frequency stay on one line.
		if (!"".equals(freq)) txt1 = caption + "<br><small><font color=\"#aaaaaa\">(" + freq + ")</font></small>";
		
				
		final LinearLayout lin = new LinearLayout( this);

		frame.setId(AppUtils.generateViewId());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lin.setOrientation(LinearLayout.HORIZONTAL);
		lin.setGravity( Gravity.CENTER_VERTICAL);
		lin.setLayoutParams( lp);
		frame.addView( lin);



		// left-hand cell
		final TextView txtFreq = new TextView( this);
		txtFreq.setId(AppUtils.generateViewId());
		// The zero widths and weights of 0.65, 1, 0.15 and 0.25 split the row among the caption,
		// reward, icon and timer cells.
		lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.65f);
		lp.setMargins( 0, 0, AppUtils.dpToPx(10f), 0);
		txtFreq.setLayoutParams( lp);
			
		txtFreq.setTextColor( Color.parseColor("#000000"));
		txtFreq.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 12);
		txtFreq.setText("");
		txtFreq.setGravity( Gravity.RIGHT);
		txtFreq.setText(AppUtils.fromHtml( txt1));
		lin.addView( txtFreq);


		// right-hand cell
		final TextView text_right = new TextView( this);
		text_right.setId(AppUtils.generateViewId());
		lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		text_right.setPadding( AppUtils.dpToPx(10f), 0, AppUtils.dpToPx(10f), 0);
		text_right.setLayoutParams( lp);

		text_right.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 12);
		text_right.setText(AppUtils.fromHtml( sub));

		text_right.setTextColor( Color.parseColor("#000000"));
		text_right.setGravity( Gravity.CENTER);
		lin.addView( text_right);
			
		final int ICON_W = AppUtils.dpToPx(24);
		
		// icon cell
		final RelativeLayout iconContainer = new RelativeLayout( this);
		iconContainer.setId(AppUtils.generateViewId());
		iconContainer.setLayoutParams( new LinearLayout.LayoutParams( 0, ICON_W, 0.15f));
		lin.addView( iconContainer);
		
		final ImageView ic = new ImageView( this);
		ic.setId(AppUtils.generateViewId());
		ic.setLayoutParams( new RelativeLayout.LayoutParams( ICON_W, ICON_W));
		iconContainer.addView( ic);
		
		// hours remaining cell (displays minutes/hours remaining on countdown)
		final TextView hrsRemaining = new TextView( this);
		hrsRemaining.setId(AppUtils.generateViewId());
		lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f);
		hrsRemaining.setPadding( AppUtils.dpToPx(1f), 0, AppUtils.dpToPx(1f), 0);
		hrsRemaining.setLayoutParams( lp);

		hrsRemaining.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 10);
		hrsRemaining.setText( "");

		hrsRemaining.setTextColor( Color.parseColor("#555555"));
		hrsRemaining.setGravity( Gravity.CENTER);
		lin.addView( hrsRemaining);
		
		// mark reached levels as done; grey out the reward and show the timer for coin-earning rows on cooldown
		boolean cooldown = false;
		int remaining = 0;
		
		String[] subTerms;
		int level_offer = -1;
		// For example "level 3 (expert)" splits to "3", giving level_offer 3; only numbers from 2
		// to 6 count.
		if (caption.startsWith("level") && caption.split(" ").length>1) {
			subTerms = caption.split(" ");
			int st = AppUtils.parseIntInRange( subTerms[1], 0, 0, Integer.MAX_VALUE);
			if (st>=2 && st<=6) { level_offer = st; }
		}
		
		// A level row counts as done when level+1 reaches it: level 3 marks the level 2, 3 and 4
		// rows done and leaves 5 and 6 open.
		if (level_offer != -1 && level+1>=level_offer) cooldown = true;
		if (level_offer == -1 && cooldowns.containsKey(cooldownLabel)) {
			long offerTimestamp = AppUtils.parseLongInRange( cooldowns.get(cooldownLabel), 0L, 0L, Long.MAX_VALUE);
			// The stored timestamp is treated as the time the offer was last used. For pst, with
			// now 100000 and timestamp 90000, secs_ago is 10000, so remaining is 76400 and the
			// timer shows "21h".
			long secs_ago = timeNow - offerTimestamp;
			switch(cooldownLabel) {
				case "pst":
					if (secs_ago<86400) { 
						remaining = (int)(86400-secs_ago); 
					}
					break;

				case "cnt":
					if (secs_ago<3600) {
						remaining = (int)(3600-secs_ago); 
					}
					break;
					
				case "shr":
					if (secs_ago<86400) { 
						remaining = (int)(86400-secs_ago); 
					}
					break;
					
				case "rev":
					if (secs_ago<3600) { 
						remaining = (int)(3600-secs_ago); 
					}
					break;

				case "app":
					// any entry for the app review marks the row as done
					cooldown = true;
					break;

		            default:
		                break;
			}
		}
		
		// Done rows show the done icon, rows with time left show the timer icon and the countdown,
		// and the rest show the available icon.
		if (cooldown) {
			ic.setImageDrawable(ResourcesCompat.getDrawable( getResources(),DrawableIds.offerDoneIcon, null));
			hrsRemaining.setText("");
		} 
		else {
			if (remaining<=0) {
				ic.setImageDrawable(ResourcesCompat.getDrawable( getResources(),DrawableIds.offerAvailableIcon, null));
				hrsRemaining.setText("");
			} else {
				ic.setImageDrawable(ResourcesCompat.getDrawable( getResources(), DrawableIds.offerTimerIcon, null));
				hrsRemaining.setText(formatDuration(remaining));
			}
		}

		// The reward text is greyed out whenever the row is done or counting down.
		text_right.setTextColor((remaining<=0 && !cooldown) ? Color.parseColor("#000000") : Color.parseColor("#aaaaaa"));


		// assign offer-specific click actions
		if ("review the app".equals(caption) && !cooldown) {
			txtFreq.setTextColor(AppUtils.accentColor( this));
			txtFreq.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					openMainScreenMode(1);
				}
			});
		}

		if ("share the app".equals(caption) && remaining==0) {
			txtFreq.setTextColor(AppUtils.accentColor( this));
			txtFreq.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					openMainScreenMode(2);
				}
			});
		}

		return frame;
	}

	@Override
	    protected void onResumeFragments() {
	        super.onResumeFragments();
	        // Lets AppUtils know this activity has resumed, once its fragments have resumed.
	        AppUtils.onActivityResumed( this);
	    }

}
