/*
 * Shows an info screen that plays a sliding progress bar while a background task checks access.
 * When the check is done, it either closes with a result or reveals the content and the version
 * text. onCreate wires the close and FAQ buttons, starts the slide and runs LoadInfoTask on the
 * thread pool. The task's onPostExecute stops the slide and calls applyLoadResult on the UI
 * thread. The slide animation is the shared state: starting or stopping it cancels any running one
 * first, and onPause also stops it.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import talmelia.pro.library.commons.AppUtils;

public class Info extends androidx.fragment.app.FragmentActivity implements View.OnClickListener {
	TranslateAnimation slideAnimation = null;

	/**
	 * When access is denied, finishes with result code -1 (the value of RESULT_OK) and an empty
	 * intent, without revealing the content.
	 */
	private void applyLoadResult(boolean accessAllowed) {
		if (!accessAllowed) {
			setResult(-1, new Intent());
			finish();
			return;
		}

		((RelativeLayout)findViewById(ViewIds.loadingContainer)).setVisibility(View.GONE);
		((ScrollView)findViewById(ViewIds.infoScrollView)).setVisibility(View.VISIBLE);

		String version = "";
		// If the package lookup fails, the label ends with an empty version string.
		try {
			PackageInfo pInfo=getPackageManager().getPackageInfo(getPackageName(),0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// version stays empty
		}

		((TextView)findViewById(ViewIds.versionText)).setText("cPro, version " + version);
	}
	
	private void startSlideAnimation() {
		// stop pre-existing animation
		if (slideAnimation != null) {
			slideAnimation.cancel();
			slideAnimation = null;
		}
		
		RelativeLayout progress = (RelativeLayout)findViewById(ViewIds.progressOverlay);
		RelativeLayout thumb = (RelativeLayout)findViewById(ViewIds.progressSlider);
		// Returns without animating if the layout lacks either view, leaving slideAnimation null.
		if ((progress == null) || (thumb == null)) {
			return;
		}
		
		progress.setVisibility(View.VISIBLE);
		progress.setBackgroundColor(Color.argb(85, 0, 0, 0));
		
		// Moves the thumb horizontally from 20dp to the screen width plus 20dp, rounded to pixels;
		// e.g. at density 2 on a 1080px-wide screen, it goes from 40px to 1120px.
		slideAnimation = new TranslateAnimation((int)(AppUtils.density * 20.0 + 0.5), AppUtils.screenWidthPx + (int)(AppUtils.density * 20.0 + 0.5), 0.0f, 0.0f);
		// Each pass lasts two seconds and repeats without end until cancelled.
		slideAnimation.setDuration(2000);
		slideAnimation.setFillAfter(true);
		slideAnimation.setRepeatCount(TranslateAnimation.INFINITE);
		slideAnimation.setRepeatMode(-1);
		thumb.startAnimation(slideAnimation);
	}

	/**
	 * Called from LoadInfoTask and onPause. Because the field is nulled after cancel, a second
	 * call skips the cancel and only clears the thumb and hides the overlay again.
	 */
	public void stopSlideAnimation() {
		if (slideAnimation != null) {
			slideAnimation.cancel();
			slideAnimation = null;
		}
		
		RelativeLayout progress = (RelativeLayout)findViewById(ViewIds.progressOverlay);
		RelativeLayout thumb = (RelativeLayout)findViewById(ViewIds.progressSlider);
		if ((progress == null) || (thumb == null)) {
			return;
		}
		
		thumb.clearAnimation();
		progress.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.faqButton) {
			// start FAQ activity
			Intent intent = new Intent(this, Faq.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else if (v.getId() == ViewIds.closeButton) {
			finish();
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	setContentView(LayoutIds.info);
    	
        // set listeners
        Button closeButton = (Button)findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(this);
        
        Button faqButton = (Button)findViewById(ViewIds.faqButton);
        faqButton.setOnClickListener(this);

        startSlideAnimation();

        (new LoadInfoTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadInfoTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Starts as true and is written only in doInBackground on the worker thread; onPostExecute
    	 * reads it on the UI thread afterwards.
    	 */
    	private boolean accessAllowed = true;

    	@Override
    	protected void onPreExecute() {
    	}

        @Override
        protected Void doInBackground(Void... params) {
        	accessAllowed = AppUtils.isAccessAllowed(Info.this);
        	return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	stopSlideAnimation();
        	applyLoadResult(accessAllowed);
        }
    }

    @Override
	protected void onPause() {
    	stopSlideAnimation();
		// Applies a fade to the transition away from this screen.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		super.onPause();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}

}
