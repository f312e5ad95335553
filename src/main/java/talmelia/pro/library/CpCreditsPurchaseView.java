package talmelia.pro.library;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.billing.inapp.util.BillingHelper;
import com.app.billing.inapp.util.BillingResult;
import com.app.billing.inapp.util.Inventory;
import com.app.billing.inapp.util.Purchase;

import java.util.HashMap;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.SettingsManager;

/**
 * Hosts the credits purchase flow over three overlays: packages (the disclaimer), post (posting
 * acceptance) and balance (package buttons). Results go back to the caller through setResult, and
 * purchases are reported over local broadcasts.
 */
public class CpCreditsPurchaseView extends FragmentActivity implements View.OnClickListener, DialogResultListener
{
	public BillingHelper billingClient = null;
	public String pendingSku = "";

	/**
	 * True while no purchase attempt is running, or once the running attempt has reported an
	 * error. broadcastInAppResponse uses it to let only one error through per attempt.
	 */
	private boolean inAppIdle = true;
	/**
	 * Set on every outcome of billing setup and of the owned-purchase query, including errors.
	 * launchPurchase polls this flag, so a path that leaves it false would keep a purchase waiting
	 * forever.
	 */
	private boolean billingReady = false;
	/**
	 * A non-empty code means every later launchPurchase reports "Error <code>" instead of buying.
	 */
	private String billingError = "";
	/**
	 * Keyed by purchase.getOrderId(). An entry means the credit request came from the purchase launched in
	 * this session.
	 */
	private HashMap<String, String> purchasedSkus = new HashMap<String, String>();
	/**
	 * Keyed by purchase.getOrderId(). Keeps the purchase until the server confirms the credit, so
	 * onBalanceUpdated can consume it.
	 */
	private HashMap<String, Purchase> skuDetails = new HashMap<String, Purchase>();
	/**
	 * In milliseconds. Each show or hide chains two animations of this length, so a transition
	 * takes about 500 ms.
	 */
	private static int animationDuration = 250;
	
	private enum Transition { SHOW, HIDE };
	private enum StartPage { DISCLAIMER, MID_POSTING };
	private StartPage startPage;

	RelativeLayout cancelLayout;
	RelativeLayout packageLayout;
	ScrollView packageScroll;
	CheckBox agreeCheckBox;
	
	RelativeLayout balanceLayout;
	ScrollView balanceScroll;
	
	RelativeLayout postLayout;
	ScrollView postScroll;
	
	/**
	 * Shared by the packages and post overlays. A call made while either one is animating is
	 * dropped. The balance overlay has its own flag, so it can animate at the same time.
	 */
	boolean transitionRunning = false;
	boolean balanceTransitionRunning = false;
	
	/**
	 * Stays true from requestBalance until a balance or an account failure arrives. Overlays that
	 * finish showing in that time put the progress view back.
	 */
	private boolean balanceRequested = false;
	private String accountBalance = "";
	/**
	 * Set when a hide is asked for so the balance overlay can open. The hide's end handler reads
	 * the flag and clears it.
	 */
	private boolean reopenPackages = false;
	private boolean reopenPost = false;
	
	public boolean purchaseCompleted = false;
	/**
	 * Set before hiding the packages overlay. The end of that hide then finishes with RESULT_OK
	 * instead of RESULT_CANCELED.
	 */
	boolean pendingFinish = false;
	
	/**
	 * In "title:::body" form. Passed to cancelAndFinish when the balance overlay closes the
	 * activity.
	 */
	private String errorMessage = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cp_credits_purchase);
		
	    // Only "disclaimer" and "paid_acceptance" open an overlay. A missing or other value
	    // cancels the activity straight away.
	    String startingPage = "";
	    Bundle extras = getIntent().getExtras();  
	    if (extras != null && extras.getString("startingPage") != null)
	    	startingPage = extras.getString("startingPage");

	    // make sure we have our full billing key
	    if (AppUtils.billingKey.startsWith("XFh"))
	    	AppUtils.billingKey = AppUtils.decodeString(AppUtils.billingKey, false);

		// initialise the billing system
		this.billingClient = new BillingHelper(this, AppUtils.billingKey);
		this.billingClient.enableDebugLogging(false);
		
		// prepare for response when the billing client is ready
		this.billingClient.startSetup(new BillingHelper.SetupListener() {

			@Override
			public void onSetupFinished(BillingResult result)
			{
				// Setup failures must still set billingReady, or launchPurchase would poll
				// forever.
				if (!result.isSuccess()) {
					billingError = "101";
					billingReady = true;
					return;
				}
				
				// query the purchases the user already owns
				try {
					billingClient.queryInventory(purchasesListener);
				} catch (Exception exc) {
					billingError = "102";
					billingReady = true;
				}
			}
		});

		// prepare for cancel
		this.cancelLayout = (RelativeLayout)findViewById(R.id.cancel_layout);
		cancelLayout.setOnClickListener(this);
		
		// set up package overlay
		this.packageLayout = (RelativeLayout)findViewById(R.id.package_layout);
		this.packageScroll = (ScrollView)findViewById(R.id.package_scroll);
		this.agreeCheckBox = (CheckBox)this.findViewById(R.id.agree_check_box);
		this.packageLayout.setOnClickListener(this);
		((Button)this.findViewById(R.id.balance_request_button)).setOnClickListener(this); // balance button
		((Button)this.findViewById(R.id.package_close_button)).setOnClickListener(this); // package x button
		((Button)this.findViewById(R.id.continue_button)).setOnClickListener(this); // continue pressed
		((Button)this.findViewById(R.id.add_credits_button)).setOnClickListener(this); // add credits button
		
		// set up balance overlay
		this.balanceLayout = (RelativeLayout)findViewById(R.id.balance_layout);
		this.balanceScroll = (ScrollView)this.findViewById(R.id.balance_scroll);
		this.balanceLayout.setOnClickListener(this);
		((Button)this.findViewById(R.id.balance_close_button)).setOnClickListener(this); // balance x button
		((Button)this.findViewById(R.id.package1_button)).setOnClickListener(this); // level 1 button
		((Button)this.findViewById(R.id.package2_button)).setOnClickListener(this); // level 2 button
		((Button)this.findViewById(R.id.package3_button)).setOnClickListener(this); // level 3 button
		
		// prepare for clicking hyperlinks on balance text views
		TextView balanceText = (TextView)findViewById(R.id.balance_info_text);
		balanceText.setMovementMethod(LinkMovementMethod.getInstance());
		
		// set up post/add credits overlay
		this.postLayout = (RelativeLayout)findViewById(R.id.post_layout);
		this.postScroll = (ScrollView)this.findViewById(R.id.post_scroll);
		this.postLayout.setOnClickListener(this);
		((Button)this.findViewById(R.id.post_action_button)).setOnClickListener(this); // action button
		((Button)this.findViewById(R.id.post_close_button)).setOnClickListener(this); // close "post" overlay
		
		
		// prepare for clicking hyperlinks on the post text view
		balanceText = (TextView)findViewById(R.id.post_info_text);
		balanceText.setMovementMethod(LinkMovementMethod.getInstance());
		
	    // now listen for purchase notification
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("CpCreditsServerResponse");
	    filter.addAction("CpInAppResponse");
	    filter.addAction("PurchaseProcessingStatus");
	    
	    // The activity also receives its own CpInAppResponse and PurchaseProcessingStatus
	    // broadcasts here. LocalBroadcastManager delivers them on the main thread, which keeps the
	    // view updates in onReceive on the UI thread.
	    LocalBroadcastManager.getInstance(this).registerReceiver(serverReceiver, filter);

	    // and initialise the screen according to the starting page
	    if (startingPage.equals("disclaimer")) {
	    	this.startPage = StartPage.DISCLAIMER;
	    	this.animatePackageOverlay(Transition.SHOW);
	    } else if (startingPage.equals("paid_acceptance")) {
	    	this.startPage = StartPage.MID_POSTING;
	    	this.animatePostOverlay(Transition.SHOW);
	    } else {
	    	this.cancelAndFinish("");
	    }
	}
	
	
	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}
	
	
	@Override
	public void finalize()
	{
		// release in-app billing
		if (this.billingClient != null) {
			try {
				this.billingClient.dispose();
			} catch (Exception e) { }
		}
		// Nulled so that the call from onDestroy and a later call by the garbage collector release
		// the client only once.
		this.billingClient = null;
	}
	
	
	@Override
	public void onDestroy()
	{
		this.finalize();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(serverReceiver);
		super.onDestroy();
	}
	
    
    @Override
    public void onClick(View v)
    {
		// click on close pegs
		if (v.getId() == R.id.cancel_layout) {	// background cancel
			this.cancelAndFinish("");
			
		} else if (v.getId() == R.id.package_close_button ||
					v.getId() == R.id.package_layout) {	// close "packages" overlay
			animatePackageOverlay(Transition.HIDE);
		
      	// continue button press
		} else if (v.getId() == R.id.continue_button) {
			// Set whatever the checkbox says. The checkbox only decides whether the disclaimer is
			// skipped next time.
			this.pendingFinish = true;
			  if (agreeCheckBox.isChecked())
				this.openStoreSettings();
				
			animatePackageOverlay(Transition.HIDE);
			
			// request the balance
		} else if (v.getId() == R.id.balance_request_button) {
			this.requestBalance();
			
			// show the "balance" overlay via button press
		} else if (v.getId() == R.id.add_credits_button) {
			// Hides whichever overlay is on top, and the balance overlay opens when that hide
			// ends.
			this.dismissTopOverlay();
			
			// close "balance" overlay
		} else if (v.getId() == R.id.balance_close_button ||
				   v.getId() == R.id.balance_layout) {
			this.hideBalanceOverlay();
			
			// package 1 selected
		} else if (v.getId() == R.id.package1_button) {
			this.startPurchase(1);
			
			// package 2 selected
		} else if (v.getId() == R.id.package2_button) {
			this.startPurchase(2);
			
			// package 3 selected
		} else if (v.getId() == R.id.package3_button) {
			this.startPurchase(3);
			
			// click on close pegs
		} else if (v.getId() == R.id.post_close_button ||
					v.getId() == R.id.post_layout) {	// close "post" overlay
			this.hidePostOverlay();
			
			// click on post button
		} else if (v.getId() == R.id.post_action_button) {
			this.handlePostButton();
		}
    }

    
	private void handlePostButton()
	{
		// if we're offering to post we close the current overlay and return to the caller
		Button actionButton = (Button)findViewById(R.id.post_action_button);
		// The label set by updateButtons is the state here: "POST" means the balance covers the
		// posting cost. This check is case-insensitive.
		if (actionButton.getText().toString().toLowerCase().startsWith("post"))
	    	this.finishWithBalance();
		
		// otherwise it's 'add credits' so show the first overlay
		else
	    	this.animateBalanceOverlay(Transition.SHOW);
	}

	
	private void startPurchase(int packageNo)
	{
		// Only packages 1 to 3 exist. For example, 2 becomes "cp_package_2".
		if (packageNo < 1 || packageNo > 3)
			return;

		this.launchPurchase("cp_package_" + packageNo);
	}
	
	
	public void launchPurchase(String sku)
	{
		// forget the purchases marked during an earlier attempt
		this.purchasedSkus.clear();

		// if we don't yet know if we're ready we can wait
		if (!this.billingReady) {
			// Polls every 100 ms until setup or the owned-purchase query sets billingReady.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					launchPurchase(sku);
				}	}, 100);
			return;
		}

		// do quick reset
		this.inAppIdle = false;
		
		// if there was a billing error then that's what we return
		if (this.billingError.length() > 0) {
			this.broadcastInAppResponse("error", "In-App Purchase Error", "Error " + this.billingError + ". In-app billing is not configured properly.");
			return;
		}

		// otherwise proceed with the purchase
		this.inAppIdle = false;
		this.pendingSku = sku;
	   	// The same payload is checked by isValidSku. Any purchase whose getDeveloperPayload() differs is rejected.
	   	String payload = AppUtils.purchasePayload;
		try {
			this.billingClient.launchPurchaseFlow(this, sku, 9020, purchaseListener, payload);
		} catch (Exception exc) {
			this.broadcastInAppResponse("error", "In-App Purchase Error", "Error 105. In-app billing is not configured properly.");
		}
	}
	
	
	// handle the cP packages found among the owned purchases
	BillingHelper.InventoryListener purchasesListener = new BillingHelper.InventoryListener() {

		@Override
		public void onInventoryQueried(BillingResult result, Inventory purchases)
		{
			// if we couldn't obtain the purchase list then move to an error state
			if (result.isFailure()) {
				billingError = "103";
				billingReady = true;
				return;
			}
			
			for (String sku : purchases.getOwnedSkus("inapp")) {
				Purchase purchase = purchases.getPurchase(sku);
				
				// if we've received a package
				if (sku.startsWith("cp_package")) {

					// make sure it's a valid SKU we're expecting
					if (!isValidSku(purchase)) {
						billingError = "104";
						// Stops at the first invalid package, so packages later in the list are
						// not credited. billingReady is still set below, and the stored code 104
						// makes later purchases fail with that error.
						break;
					}
					
					// handle it
					handlePurchase(purchase);
				}
			}
			
			// switch state now that we're done
			billingReady = true;
		}	};
	
	
	boolean isValidSku(Purchase purchase)
	{
		// A purchase counts only if its getDeveloperPayload() equals AppUtils.purchasePayload, the payload passed
		// when launching.
		if (purchase.getDeveloperPayload().equals(AppUtils.purchasePayload))
			return true;
		
		return false;
	}
	
	
	// called when the purchase process completes
	BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase)
		{
			if (result.isFailure()) {
	    		broadcastInAppResponse("error", "In-App Purchase Error", "Error 106. In-app purchase failed.");
	    		return;
			}
			
			if (!isValidSku(purchase)) {
				broadcastInAppResponse("error", "In-App Purchase Error", "Error 107. In-app billing is not available.");
				return;
			}
            
			handlePurchase(purchase);
		}
	};
	
	
	// called when a purchase has been consumed
	BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			result.isSuccess();
		}	};
	
	
	// override the normal activity result function to handle any in-app purchase data we've received
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The billing client gets the result first. Results it does not take go on to the default
		// handling.
		if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	
	// find out what has been purchased and obtain the associated credit amount. We then increase the account balance by that amount
	private void handlePurchase(Purchase purchase)
	{
		// find out what we've purchased
	    String sku = purchase.getSku();
	    if (!sku.startsWith("cp_package"))
	    	return;
		    
	    // how many points are we getting for what we've purchased?
	    int credits = 0;
	   	// Credits per package: 1 gives 10, 2 gives 40, 3 gives 150. Any other cp_package SKU gives
	   	// 0 and is not sent to the server.
	   	if (sku.equals("cp_package_1"))
	   		credits = 10;
		else if (sku.equals("cp_package_2"))
			credits = 40;
		else if (sku.equals("cp_package_3"))
			credits = 150;
	   	
	   	if (credits > 0) {
	   		// Stored before the server request, so the confirmation in onBalanceUpdated can find
	   		// the purchase to consume.
	   		this.skuDetails.put(purchase.getOrderId(), purchase);
	   		this.increaseBalance(credits, sku, purchase.getOrderId(), purchase.getPurchaseTime());
	   	} else if (sku.equals("PACKAGE_SKU")) {
	   		this.broadcastInAppResponse("error", "In-App Purchase Error", "Error 108. Purchase error.");
	   	}
	}
	
	
	// broadcast the purchase completion response back to our main activity
	private void broadcastInAppResponse(String responseType, String title, String msg)
	{
		// only report one error per purchase attempt
		if (responseType.equals("error")) {
			// A second error in the same attempt is dropped. Success responses are never filtered
			// here.
			if (this.inAppIdle)
				return;
			
			this.inAppIdle = true;
		}

		Intent cpBroadcast = new Intent("CpInAppResponse");
		cpBroadcast.putExtra("responseType", responseType);
		cpBroadcast.putExtra("responseTitle", title);
		cpBroadcast.putExtra("responseMessage", msg);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(cpBroadcast);
	}
	
    
    // receives the server, in-app and processing broadcasts
    private BroadcastReceiver serverReceiver = new BroadcastReceiver() {
        
    	@Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		// watch for server responses
    		if (action.equals("CpCreditsServerResponse")) {
        	    String responseType = intent.getStringExtra("responseType");
        	    String responseMessage = intent.getStringExtra("responseMessage");
        	    // Both extras are read without null checks. Senders must always include them.
        	    if (responseType.equals("failed")) {
        	    	// Only a failed balance lookup ends the flow through onAccountFailed. The
        	    	// three failures below close just the balance overlay, and the stored
        	    	// errorMessage goes to the caller if that closing finishes the activity.
        	    	if (responseMessage.equals("failedObtainingAccountId"))
        	    		onAccountFailed();

        	    	// we can't continue through this if we can't access the account
        	    	else if (responseMessage.equals("failedObtainingAccountIdForPurchasing") ||
        	    			 responseMessage.equals("failedObtainingAccountToken") ||
        	    			 responseMessage.equals("failedRecordingPurchase")) {
        	    		errorMessage = "Connection error:::Unable to access your account. Please connect to the Internet and try again.";
        	    		hideBalanceOverlay();
        	    	}
        	    } else if (responseType.equals("balance"))
        	    	setAccountBalance(responseMessage);

        	    else if (responseType.equals("updated_balance"))
        	    	onBalanceUpdated(responseMessage);

        	// watch for in-app purchases and pop up accordingly if there's an error, or
        	// update the balance if it's successful
        	} else if (action.equals("CpInAppResponse")) {
        	    String responseType = intent.getStringExtra("responseType");
        	    String responseTitle = intent.getStringExtra("responseTitle");
        	    String responseMessage = intent.getStringExtra("responseMessage");
        	    if (responseType.equals("error"))
        	    	showAlert(3, responseTitle, responseMessage, true, false);
        	    else if (responseType.equals("success"))
        	    	handlePurchaseSuccess(responseTitle, responseMessage);

        	// we have to put up a spinner now
        	} else if (action.equals("PurchaseProcessingStatus"))
        		setProcessing(true);
    }	};
	
	
	// called when we've retrieved the current account balance
	private void setAccountBalance(String balanceStr)
	{
		// regardless of if we're actively processing or not we want to update what we know is the current balance
		this.balanceRequested = false;
		// An empty reply counts as a zero balance. For example, "" is shown as 0 cP and sizes the
		// POST button against 0.
		if (balanceStr.length() == 0)
			balanceStr = "0";
		this.accountBalance = balanceStr;
		this.setBalanceStatus(3, balanceStr);
		this.updateBalanceViews();
	}
	
	
	// called if we can't obtain the account balance
	private void onAccountFailed()
	{
		this.balanceRequested = false;
		this.setBalanceStatus(3, "n/a");
		// With pendingFinish set, hiding the packages overlay finishes with RESULT_OK and not with
		// a cancel.
		this.pendingFinish = true;
		this.animatePackageOverlay(Transition.HIDE);
	}
	
	
	
	// we're basically done and dusted so just report success back to our caller
	private void finishWithSuccess()
	{
		Intent intent = new Intent();
		this.setResult(RESULT_OK, intent);
		this.finish();
	}


	/**
	 * The second argument is "1" only when the confirmed purchase was marked in purchasedSkus in
	 * this session. Only then does this clear the spinner and close the balance overlay, and
	 * purchaseCompleted makes that close show the thank-you alert.
	 */
	private void handlePurchaseSuccess(String newBalance, String failed)
	{
		this.setAccountBalance(newBalance);
		
		// make sure we get rid of our processing spinner
		if (failed.equals("1")) {
			this.setProcessing(false);
			this.purchaseCompleted = true;
			this.hideBalanceOverlay();
		}
	}


	// show the request button, the progress or the balance
	private void setBalanceStatus(int status, String balance)
	{
		runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				Button balanceRequestButton = (Button)findViewById(R.id.balance_request_button);
				RelativeLayout balanceProgressLayout = (RelativeLayout)findViewById(R.id.balance_progress_layout);
				RelativeLayout balanceErrorLayout = (RelativeLayout)findViewById(R.id.balance_result_layout);
				TextView balanceTextView = (TextView)findViewById(R.id.balance_text);

				if (balanceRequestButton != null && balanceProgressLayout != null && balanceTextView != null) {
					balanceRequestButton.setVisibility((status == 1 ? View.VISIBLE : View.INVISIBLE));
					balanceProgressLayout.setVisibility((status == 2 ? View.VISIBLE : View.INVISIBLE));
					balanceErrorLayout.setVisibility((status == 3 ? View.VISIBLE : View.INVISIBLE));

					balanceTextView.setText(AppUtils.fromHtml("balance: <strong>" + (balance.length() == 0 ? "0" : balance) + "</strong> cP"));
				}
			}	});
	}

	
	// call when we're processing a purchase or done with it
	private void setProcessing(boolean isProcessing)
	{
		((RelativeLayout)this.findViewById(R.id.processing_layout)).setVisibility((isProcessing ? View.VISIBLE : View.INVISIBLE));
		
		Button level1Button = (Button)this.findViewById(R.id.package1_button);
		Button level2Button = (Button)this.findViewById(R.id.package2_button);
		Button level3Button = (Button)this.findViewById(R.id.package3_button);
		
		level1Button.setEnabled(!isProcessing);
		level2Button.setEnabled(!isProcessing);
		level3Button.setEnabled(!isProcessing);
	}

	
	// called when the server has added the purchased credits to the account
	public void onBalanceUpdated(String cid)
	{
		String parts[] = cid.split(":::");
		if (parts.length != 2) return;

		// if we have the purchase we consume it now
		String title = parts[0];
		String sku = AppUtils.decodeField(parts[1]);
		Purchase purchase = skuDetails.get(sku);
		if (purchase != null) {
			try {
				this.billingClient.consumeAsync(purchase, consumeListener);
			} catch (Exception exc) { }
		}

		// report success, marking whether the purchase was made in this session
		this.broadcastInAppResponse("success", title, (this.purchasedSkus.get(sku) == null ? "0" : "1"));
	}
	

	// post the purchase data to the credit account
	private void increaseBalance(int balance, String sku, String cid, long deviceCodeTime)
	{
		// if this is our pending SKU then we can show that we're processing
		boolean markProcessing = sku.equals(this.pendingSku);
		
		// Example for package 2 with key K and time T: "n=40", "o=K" and "t=T", joined by
		// AppUtils.payloadSeparator.
		String parameters = "n=" + balance + AppUtils.payloadSeparator + "o=" + cid + AppUtils.payloadSeparator + "t=" + deviceCodeTime;
		Intent cpBroadcast = new Intent("CpCreditsServerRequest");
		cpBroadcast.putExtra("requestType", "increaseCpBalance");
		cpBroadcast.putExtra("parameters", parameters);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(cpBroadcast);

	    // make visual changes (if we're still active of course)
	    if (markProcessing && !this.inAppIdle) {
			Intent processingBroadcast = new Intent("PurchaseProcessingStatus");
		    LocalBroadcastManager.getInstance(this).sendBroadcast(processingBroadcast);

		    // now the purchase is in the user's hands
			this.purchasedSkus.put(cid, "1");
		}
	}
	
	
	// show the known balance on both balance text views
	private void updateBalanceViews()
	{
		// first do the acceptance message
		TextView text = (TextView)findViewById(R.id.acceptance_balance_text);
		
		RelativeLayout balanceLayout = (RelativeLayout)findViewById(R.id.acceptance_balance_progress);
		balanceLayout.setVisibility(View.INVISIBLE);
		text.setVisibility(View.VISIBLE);
		text.setText(AppUtils.fromHtml("<strong>" + this.accountBalance + "</strong> cP credits"));

		// then do the posting message
		text = (TextView)findViewById(R.id.posting_balance_text);
		
		balanceLayout = (RelativeLayout)findViewById(R.id.posting_balance_progress);
		balanceLayout.setVisibility(View.INVISIBLE);
		text.setVisibility(View.VISIBLE);
		text.setText(AppUtils.fromHtml("<strong>" + this.accountBalance + "</strong> cP credits"));
		
		// ...and reflect sufficiency for posting
		this.updateButtons();
	}

	
	// called in response to a change in the account balance
	private void updateButtons()
	{
		((Button)this.findViewById(R.id.post_action_button)).setVisibility(View.VISIBLE);
		((Button)this.findViewById(R.id.post_close_button)).setVisibility(View.VISIBLE);
		((TextView)this.findViewById(R.id.post_wait_text)).setVisibility(View.INVISIBLE);
		
		// The balance is compared with the posting cost to pick the label that handlePostButton
		// reads.
		int balance = AppUtils.parseIntInRange(this.accountBalance, 0, 0, 1000000);
		int amountNeeded = AppUtils.getPostingCost();
		((Button)this.findViewById(R.id.post_action_button)).setText(balance >= amountNeeded ? "POST" : "ADD CREDITS");
	}
	
	
    // ask the server for the current credit balance
    private void requestBalance()
    {
    	this.balanceRequested = true;
		this.setBalanceStatus(2, "");
    	
		Intent cpBroadcast = new Intent("CpCreditsServerRequest");
		cpBroadcast.putExtra("requestType", "getCreditBalance");
		String parameters = "";
		cpBroadcast.putExtra("parameters", parameters);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(cpBroadcast);
    }
    

    // remember the user's choice and save the settings
	private void openStoreSettings()
	{
		AppUtils.doNotShowPostingConvenienceFeeWarning = true;
		SettingsManager.saveCpAccount(this);
	}
	
	
	// prepare ourself for return to the caller. We send the account balance known at the time
	private void finishWithBalance()
	{
		Intent intent = new Intent();
		this.setResult(RESULT_OK, intent);
		intent.putExtra("accountBalance", this.accountBalance);
		this.finish();
	}
		
	
	private void showAlert(int alertId, String title, String message, boolean oneButton, boolean truncateMessage)
	{
		try {
			// The tag "alert:<id>" is what onDialogResult parses to find the alert.
			getSupportFragmentManager().beginTransaction().add(AlertDialogFragment.newAlertWithFlags(title, message, oneButton, truncateMessage), "alert:" + alertId).commitAllowingStateLoss();
		} catch (Exception exc) { }
	}
	
	
	// key handlers
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Closes the topmost overlay in the order packages, post, balance. With none visible, the
		// activity is cancelled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.packageLayout.getVisibility() == View.VISIBLE)
				animatePackageOverlay(Transition.HIDE);
			
			else if (this.postLayout.getVisibility() == View.VISIBLE)
				this.hidePostOverlay();
			
			else if (this.balanceLayout.getVisibility() == View.VISIBLE)
				this.hideBalanceOverlay();
			
			else
				this.cancelAndFinish("");
			
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	
	private void dismissTopOverlay()
	{
		// first see if the top-most layer is currently visible
		if (packageLayout.getVisibility() == View.VISIBLE) {
			// The flag is read when the hide ends, which then opens the balance overlay.
			this.reopenPackages = true;
			this.animatePackageOverlay(Transition.HIDE);
			
		} else if (postLayout.getVisibility() == View.VISIBLE) {
			this.reopenPost = true;
			this.animatePostOverlay(Transition.HIDE);
			
		} else {
			this.animateBalanceOverlay(Transition.SHOW);
		}
	}
	
	
	private void cancelAndFinish(String message)
	{
		Intent intent = new Intent();
		this.setResult(RESULT_CANCELED, intent);
		// The errorMessage extra is added only when there is text.
		if (message.length() != 0)
			intent.putExtra("errorMessage", message);
		
		this.finish();
	}
	
	
	private void animatePackageOverlay(final Transition transition)
	{
		// if a transition is already running we need to exit
		if (this.transitionRunning == true) return;
		this.transitionRunning = true;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			
				if (transition == Transition.SHOW) {
					packageLayout.setVisibility(View.VISIBLE);
					packageScroll.setVisibility(View.INVISIBLE);
					TextView vw = (TextView)findViewById(R.id.package_cost_text);
					vw.setText(AppUtils.getPostingCost() + "  cP credits");
					// Cleared on every show, so agreeing must be done again each time.
					agreeCheckBox.setChecked(false);
					AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(animationDuration);
					animation.setFillEnabled(true);
					animation.setFillAfter(true);
					animation.setAnimationListener(new Animation.AnimationListener() {
					
						@Override
						public void onAnimationStart(Animation animation) { }
						
						@Override
						public void onAnimationRepeat(Animation animation) { }
						
						@Override
						public void onAnimationEnd(Animation animation) { 
							packageScroll.setVisibility(View.VISIBLE);

							ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
							scale.setDuration(animationDuration);
							scale.setFillEnabled(true);
							scale.setFillAfter(true);
							packageScroll.startAnimation(scale);
							
				    		transitionRunning = false;
				    		// A balance request is still outstanding, so the progress view is put
				    		// back.
				    		if (balanceRequested)
				    			setBalanceStatus(2, "");
						}	});
					
					packageLayout.startAnimation(animation);
					
				} else {
					packageLayout.setVisibility(View.VISIBLE);
					ScaleAnimation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					scale.setAnimationListener(new Animation.AnimationListener() {
					
						@Override
						public void onAnimationStart(Animation animation) { }
						
						@Override
						public void onAnimationRepeat(Animation animation) { }
						
						@Override
						public void onAnimationEnd(Animation animation) { 
							packageScroll.setVisibility(View.INVISIBLE);

							AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
							alpha.setDuration(animationDuration);
							alpha.setFillEnabled(true);
							alpha.setFillAfter(true);
							alpha.setAnimationListener(new Animation.AnimationListener() {
							
								@Override
								public void onAnimationStart(Animation animation) { }
								
								@Override
								public void onAnimationRepeat(Animation animation) { }
								
								@Override
								public void onAnimationEnd(Animation animation) { 
									// fillAfter left the layout at alpha 0. The alpha and
									// animations are reset here so the next show starts from a
									// visible, unanimated view.
									packageLayout.setVisibility(View.GONE);
									packageScroll.setVisibility(View.VISIBLE);
									packageLayout.setAlpha(1.0f);
									packageScroll.clearAnimation();
									packageLayout.clearAnimation();
									
									transitionRunning = false;
	
									// if we've just concluded then we have to close the app to return to the caller
									if (pendingFinish) {
										pendingFinish = false;
										finishWithSuccess();
									} else if (reopenPackages) {
										reopenPackages = false;
										animateBalanceOverlay(Transition.SHOW);
										
									// else we finish because we have been cancelled
									} else
										cancelAndFinish("");
								}	});
							
							packageLayout.startAnimation(alpha);
						}	});
					
					scale.setDuration(animationDuration);
					scale.setFillEnabled(true);
					scale.setFillAfter(true);
					packageScroll.startAnimation(scale);
				}
			}	});
	}
	
	private void animatePostOverlay(final Transition transition)
	{
		// if a transition is already running we need to exit
		if (this.transitionRunning == true) return;
		this.transitionRunning = true;
		
		// depending on the state we will have to get the current balance...
		if (transition == Transition.SHOW) {
			// Asks the server only when no balance is known and no request is pending. Otherwise
			// the known balance is shown at once.
			if (accountBalance.length() == 0 && !balanceRequested) {
				requestBalance();
			} else {
				updateBalanceViews();
			}
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			
				if (transition == Transition.SHOW) {
					postLayout.setVisibility(View.VISIBLE);
					postScroll.setVisibility(View.INVISIBLE);
					TextView vw = (TextView)findViewById(R.id.post_cost_text);
					vw.setText(AppUtils.getPostingCost() + "  cP credits");
					AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(animationDuration);
					animation.setFillEnabled(true);
					animation.setFillAfter(true);
					animation.setAnimationListener(new Animation.AnimationListener() {
					
						@Override
						public void onAnimationStart(Animation animation) { }
						
						@Override
						public void onAnimationRepeat(Animation animation) { }
						
						@Override
						public void onAnimationEnd(Animation animation) { 
							postScroll.setVisibility(View.VISIBLE);

							ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
							scale.setDuration(animationDuration);
							scale.setFillEnabled(true);
							scale.setFillAfter(true);
							postScroll.startAnimation(scale);
							
				    		transitionRunning = false;
				    		if (balanceRequested) {
				    			setBalanceStatus(2, "");
				    		}
						}	});
					
					postLayout.startAnimation(animation);
					
				} else {
					postLayout.setVisibility(View.VISIBLE);
					ScaleAnimation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					scale.setAnimationListener(new Animation.AnimationListener() {
					
						@Override
						public void onAnimationStart(Animation animation) { }
						
						@Override
						public void onAnimationRepeat(Animation animation) { }
						
						@Override
						public void onAnimationEnd(Animation animation) { 
							postScroll.setVisibility(View.INVISIBLE);

							AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
							alpha.setDuration(animationDuration);
							alpha.setFillEnabled(true);
							alpha.setFillAfter(true);
							alpha.setAnimationListener(new Animation.AnimationListener() {
							
								@Override
								public void onAnimationStart(Animation animation) { }
								
								@Override
								public void onAnimationRepeat(Animation animation) { }
								
								@Override
								public void onAnimationEnd(Animation animation) { 
									postLayout.setVisibility(View.GONE);
									postScroll.setVisibility(View.VISIBLE);
									postLayout.setAlpha(1.0f);
									postScroll.clearAnimation();
									postLayout.clearAnimation();
									
						    		transitionRunning = false;
						    		// Any hide without reopenPost closes the activity.
						    		if (reopenPost) {
						    			reopenPost = false;
										animateBalanceOverlay(Transition.SHOW);
										
									// in a straight dismissal we finish
									} else
										cancelAndFinish("");
								}	});
							
							postLayout.startAnimation(alpha);
						}	});
					
					scale.setDuration(animationDuration);
					scale.setFillEnabled(true);
					scale.setFillAfter(true);
					postScroll.startAnimation(scale);
				}
			}	});
	}
	
	
	private void animateBalanceOverlay(final Transition transition)
	{
		// if a transition is already running we need to exit
		if (this.balanceTransitionRunning == true) return;
		this.balanceTransitionRunning = true;
		
		// depending on the state we will have to get the current balance...
		if (transition == Transition.SHOW) {
			if (accountBalance.length() == 0 && !balanceRequested) {
				requestBalance();
			} else {
				updateBalanceViews();
			}
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			
				if (transition == Transition.SHOW) {
					balanceLayout.setVisibility(View.VISIBLE);
					balanceScroll.setVisibility(View.INVISIBLE);
					// Each show starts with enabled package buttons and no completed purchase.
					setProcessing(false);
					purchaseCompleted = false;
					AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(animationDuration);
					animation.setFillEnabled(true);
					animation.setFillAfter(true);
					animation.setAnimationListener(new Animation.AnimationListener() {
					
						@Override
						public void onAnimationStart(Animation animation) { }
						
						@Override
						public void onAnimationRepeat(Animation animation) { }
						
						@Override
						public void onAnimationEnd(Animation animation) { 
							balanceScroll.setVisibility(View.VISIBLE);

							ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
							scale.setDuration(animationDuration);
							scale.setFillEnabled(true);
							scale.setFillAfter(true);
							balanceScroll.startAnimation(scale);
							
							balanceTransitionRunning = false;
						}	});

					balanceLayout.startAnimation(animation);
					
				// else we're dismissing the overlay
				} else {
					balanceLayout.setVisibility(View.VISIBLE);

					// make sure we get rid of our processing spinner so that we know we can do another purchase
					setProcessing(false);
					
					ScaleAnimation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					scale.setAnimationListener(new Animation.AnimationListener() {
					
						@Override
						public void onAnimationStart(Animation animation) { }
						
						@Override
						public void onAnimationRepeat(Animation animation) { }
						
						@Override
						public void onAnimationEnd(Animation animation) { 
							balanceScroll.setVisibility(View.INVISIBLE);

							AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
							alpha.setDuration(animationDuration);
							alpha.setFillEnabled(true);
							alpha.setFillAfter(true);
							alpha.setAnimationListener(new Animation.AnimationListener() {
							
								@Override
								public void onAnimationStart(Animation animation) { }
								
								@Override
								public void onAnimationRepeat(Animation animation) { }
								
								@Override
								public void onAnimationEnd(Animation animation) { 
									balanceLayout.setVisibility(View.GONE);
									balanceScroll.setVisibility(View.VISIBLE);
									balanceLayout.setAlpha(1.0f);
									balanceScroll.clearAnimation();
									balanceLayout.clearAnimation();
									
									balanceTransitionRunning = false;
									
									// if we've just done a successful purchase then thank the user
									if (purchaseCompleted) {
										purchaseCompleted = false;
										showAlert(44, "", "Thank you for purchasing cP credits. Your current balance is " + accountBalance + " cP.", true, false);
										
									// if we got this way from disclaimer or middle of a Posting we have to close now
									} else if (startPage == StartPage.DISCLAIMER || postLayout.getVisibility() != View.VISIBLE)
										cancelAndFinish(errorMessage);
								}	});
							
							balanceLayout.startAnimation(alpha);
						}	});
					
					scale.setDuration(animationDuration);
					scale.setFillEnabled(true);
					scale.setFillAfter(true);
					balanceScroll.startAnimation(scale);
				}
			}	});
	}
	
	@Override
    public void onDialogResult(String tag, boolean cancelled, CharSequence inputText)
    {
    	// Cancelled dialogs and tags without a numeric id after "alert:" are ignored.
    	if (!cancelled && tag.startsWith("alert:")) {
    		
    		// find out which alert has been dismissed
    		int alertId = -1;
    		try { alertId = Integer.parseInt(tag.split(":")[1]); } catch (Exception e) { }
    		if (alertId < 0) return;
    		
    		switch (alertId) {
    		
    		// in-app purchase error
    		case 3:
    			// After an in-app error is acknowledged, the balance overlay closes.
    			hideBalanceOverlay();
    			break;

    		case 44:
    			if (startPage == StartPage.DISCLAIMER || postLayout.getVisibility() != View.VISIBLE)
	    			cancelAndFinish("");
    			break;
    		}
    	}
    }
	
	
	private void hideBalanceOverlay()
	{
		this.animateBalanceOverlay(Transition.HIDE);
	}
	
	private void hidePostOverlay()
	{
		this.animatePostOverlay(Transition.HIDE);
	}
}
