/*
 * Splash screen that runs a chain of startup checks and then replaces itself with the main screen.
 * onCreate records any deep link, registers a local broadcast receiver, initialises the app and
 * settings, starts loading settings in the background and begins the chain. checkInternet and
 * checkPlayServices each retry every 2 s until they pass, then fetchDeviceId asks Firebase for the
 * instance token, retrying every 5 s while the token is empty. The token can also arrive through
 * the broadcast receiver; either way onDeviceIdReady waits until the shared settingsLoaded flag is
 * set, registers the ID and launches the main screen. All delayed retries go through retryHandler,
 * which onDestroy clears.
 */
package talmelia.pro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import talmelia.pro.library.commons.SettingsManager;

import java.util.List;

public class SplashAndLoadParams extends androidx.fragment.app.FragmentActivity {
	
	TranslateAnimation slideAnimation;
	int playServicesRetries = 0;
	/**
	 * Set once an ID reaches onDeviceIdReady, so a pending 5 s retry does not request the token
	 * again.
	 */
	boolean deviceIdReceived = false;
	private final Handler retryHandler = new Handler(Looper.getMainLooper());
	
	
	private void startSlideAnimation() {
		
		RelativeLayout slideIn = (RelativeLayout) findViewById(ViewIds.slideInLayout);
		slideIn.setVisibility(View.VISIBLE);
		
		RelativeLayout blueLine = (RelativeLayout) findViewById(ViewIds.blueLineLayout);
		// Slides the line from 20 dp to the screen width plus 20 dp over 2 s, repeating without
		// end; the + 0.5 rounds the dp value to the nearest pixel.
		slideAnimation = new TranslateAnimation((int)(talmelia.pro.library.commons.AppUtils.density*20.0 + 0.5), talmelia.pro.library.commons.AppUtils.screenWidth+(int)(talmelia.pro.library.commons.AppUtils.density*20.0 + 0.5), 0, 0);                 
		slideAnimation.setDuration(2000);
		slideAnimation.setFillAfter(true);
		slideAnimation.setRepeatCount(Animation.INFINITE);
		slideAnimation.setRepeatMode(Animation.INFINITE);
		blueLine.startAnimation(slideAnimation);
	}
	
	
	private void fetchDeviceId() {
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						// A failed task is dropped without a retry; the ID can then still arrive
						// through the broadcast receiver.
						if (!task.isSuccessful()) {
							return;
						}
						
						// Get new Instance ID token
						final String deviceId = task.getResult().getToken();
						if (deviceId==null || deviceId.length()==0) {
							showStatus("Waiting for Google to provide your device ID. If it takes too long, try resetting your account in phone Settings.");
							retryHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!deviceIdReceived) {
										fetchDeviceId();
									}
								}
							}, 5000);
							return;
						}
						
						onDeviceIdReady(deviceId);
					}
		});
	}
	
	private void checkPlayServices() {
		// check Google Play Services availability
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
		// Any code other than 0 (success) shows the message; the system prompt to install or
		// update is offered only on the first two checks, while rechecking continues every 2 s.
		if (resultCode != 0) {
			showStatus("Please install Google Play Services to communicate with cPro users...");
			hideSplashLayout();
			if (++playServicesRetries < 3) {
				googleApiAvailability.makeGooglePlayServicesAvailable(this);
			}
			
			retryHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkPlayServices();
				}
			}, 2000);
			
			return;
		}
		
		showStatus("");
		// Restarts the slide, since hideSplashLayout may have stopped it during a failed check.
		startSlideAnimation();
		
		fetchDeviceId();
	}
	
	private void checkInternet() {
		if (!talmelia.pro.library.commons.AppUtils.isNetworkAvailable(this)) {
			showStatus("No Internet connection...");
			retryHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkInternet();
				}
			}, 2000);
			
			return;
		}
		
		showStatus("");
		checkPlayServices();
	}
	
	private void onDeviceIdReady(final String deviceId) {
		if (deviceId.length()==0) {
			return;
		}
		
		deviceIdReceived = true;
		showStatus("");
		
		// The ID is kept and rechecked every 500 ms until settingsLoaded is true; onCreate sets it
		// to false before the background load starts.
		if (!talmelia.pro.library.commons.AppUtils.settingsLoaded) {
			retryHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onDeviceIdReady(deviceId);
				}
			}, 500);
			return;
		}
		
		talmelia.pro.library.commons.AppUtils.registerDeviceId(deviceId, SplashAndLoadParams.this);
		launchMainScreen();
	}
	
	private void showStatus(String s) {
		RelativeLayout statusLayout = (RelativeLayout) findViewById(ViewIds.statusLayout);
		TextView statusText = (TextView) findViewById(ViewIds.statusText);
		// An empty string hides the status area instead of showing an empty box.
		if (s.length()==0) {
			statusLayout.setVisibility(View.INVISIBLE);
			s = "";
		} else {
			statusLayout.setVisibility(View.VISIBLE);
		}
		statusText.setText(s);
	}
	
	private void showBanner() {
		TextView bannerText = (TypefaceTextView) findViewById(ViewIds.bannerText);
		ImageView bannerImage = (ImageView) findViewById(ViewIds.bannerImage);
		String displayedAdBanner = "adult dating";
		// The banner text is a fixed non-empty literal, so the image is always dimmed to half
		// opacity and the text set.
		if (!"".equals(displayedAdBanner)) {
			bannerImage.setAlpha(0.5f);
			bannerText.setText(displayedAdBanner);
		}
	}
	
	private void handleIntent(Intent intent) {
		
		talmelia.pro.library.commons.AppUtils.pendingDeepLink = "";
		
		String action 	= intent.getAction();
		final Uri data = intent.getData();
		
		// A VIEW link whose path is /l/abc stores "abc" as the pending deep link; a link
		// containing "delete_account" is stored whole, and any other link leaves it empty.
		if (Intent.ACTION_VIEW.equals(action) && data!=null) {
			List<String> segments = data.getPathSegments();
			
			if (segments.size() >= 2 && "l".equals(segments.get(0))) {
				talmelia.pro.library.commons.AppUtils.pendingDeepLink = segments.get(1); 
			} else {
				if (!data.toString().contains("delete_account")) {
					// reset pending link, just in case
					talmelia.pro.library.commons.AppUtils.pendingDeepLink = "";
				} else {
					talmelia.pro.library.commons.AppUtils.pendingDeepLink = data.toString();
				}
			}
		}
	}
	
	private void launchMainScreen() {
		Intent mainScreenActivity = new Intent(this, MainScreen_Integrated.class);
		// The new task flags clear this splash from the back stack, so Back on the main screen
		// does not return here.
		mainScreenActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(mainScreenActivity);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); 
		finish();
	}
	
	private void hideSplashLayout() {
		RelativeLayout slideIn = (RelativeLayout) findViewById(ViewIds.slideInLayout);
		slideIn.setVisibility(View.INVISIBLE);
		RelativeLayout blueLine = (RelativeLayout) findViewById(ViewIds.blueLineLayout);
		blueLine.clearAnimation();
	}
	
	// Broadcast receiver
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String notificationType = intent.getStringExtra("localNotificationType");
	        String notificationParam = intent.getStringExtra("notificationParamStr");
	        
	        // Only "device_id" notifications with a non-empty parameter are taken as the device
	        // ID.
	        if (notificationType!=null && notificationType.equals("device_id")) {
	        	if (notificationParam.length()>0) {
	        		onDeviceIdReady(notificationParam);
	        	}
	        }
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// checking if we need to load something besides main screen
		handleIntent(getIntent());
		
		setContentView(LayoutIds.splashAndLoadParams);
		
		startSlideAnimation();
		
		IntentFilter filter = new IntentFilter();
	    filter.addAction("cProServiceResponse");
	    LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, filter);
	    
	    talmelia.pro.library.commons.AppUtils.initApp();

		SettingsManager.initSettingsGlobals();
		
		showBanner();
        
        // Cleared before the settings load starts, so onDeviceIdReady cannot register the ID with
        // settings from an earlier run.
        talmelia.pro.library.commons.AppUtils.settingsLoaded = false;
        new PrepareDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        checkInternet();
	}

    @Override
	protected void onDestroy() {
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
		// Drops pending retries, so no check or launch runs after the activity is gone.
		retryHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private class PrepareDataTask extends AsyncTask<Void, Void, Void> {
		@Override
        public void onPreExecute() {
        }
		
		@Override
		public Void doInBackground(Void ... params) {
			SettingsManager.loadAllSettings(SplashAndLoadParams.this);
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void param) {
		}
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		talmelia.pro.library.commons.AppUtils.onActivityResumed(this);
	}
}
