/*
 * Shows a story excerpt above a text box for writing a reply and posts that reply to the server in
 * the background. Dragging the card down far enough, pressing done, or hiding the soft keyboard
 * while the activity is not paused all close it through finishWithResult. Submitting first counts
 * the words and trims the text, then SubmitResponseTask encrypts the fields and posts them. If the
 * server reports an expired session, SessionRefreshTask logs in again once and then reruns the
 * submit. The result is shown as an alert whose tag id is read back in onDialogResult, and
 * confirming id 2 ends the activity with the comment id returned to the caller.
 */
package talmelia.pro.library;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.PullDownScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ReplyToStoryEntry extends androidx.fragment.app.FragmentActivity implements View.OnClickListener, DialogResultListener, PullDownScrollView.PullChangedListener {
	
	RelativeLayout progressLayout;
	Button doneButton;
	
	String storyId = "";
	
	PullDownScrollView pullScrollView = null;
	CardView cardView = null;
	RelativeLayout backgroundLayout = null;
	EditText responseEdit = null;
	
	private boolean keyboardShown = false;
	private boolean paused = false;
	private boolean pendingRefocus = false;
	
	private int minWords = 3;
	private int maxLength = 2000;
	boolean destroyed = false;
	
	String storyText = "";
	String posterFirstName = "";
	int commentId = 0;
	int retryCount = 0;
	
	String responseText = "";
	
	/**
	 * Distance in pixels at which a downward pull closes the screen: 20% of the larger screen
	 * side, e.g. 1920 px gives 384.
	 */
	int pullThreshold = (int) (((talmelia.pro.library.commons.AppUtils.screenWidthPx > talmelia.pro.library.commons.AppUtils.screenHeightPx) ? talmelia.pro.library.commons.AppUtils.screenWidthPx : talmelia.pro.library.commons.AppUtils.screenHeightPx)*0.2f);
	
	String blockedMessage = "account has been blocked";
	String expiredMessage = "Session expired";
	
	/**
	 * Caller extras are set only when a comment id above zero was received; otherwise no result is
	 * set before finishing.
	 */
	private void finishWithResult() {
		talmelia.pro.library.commons.AppUtils.releaseActivity(this);
		Intent result = new Intent();
		
		if (commentId>0) {
			result.putExtra("comment_id", commentId);
			result.putExtra("story_id", storyId);
			result.putExtra("response_text", responseText);
			setResult(RESULT_OK, result);
		}
		finish();
	}
	
	/**
	 * The tag "alert:" plus the id is how onDialogResult later tells which alert was answered;
	 * commitAllowingStateLoss lets the dialog be added even after state was saved, e.g. when a
	 * task finishes while paused, and any failure to show is ignored.
	 */
	private void showAlert(int iDx, String title, String messageStr, boolean hasOKBtn, boolean hasCancelBtn) {
		try {
			AlertDialogFragment alert = AlertDialogFragment.newAlertWithFlags(title, messageStr, hasOKBtn, hasCancelBtn);
			getSupportFragmentManager().beginTransaction().add(alert, "alert:" + iDx).commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	/**
	 * Maps a fraction (clamped to 0..1) to a black backdrop whose alpha runs from 100 to 204: 1
	 * gives 204, 0 gives 100, 0.5 gives 204 - 52 = 152.
	 */
	private int shadeForFraction(float shade) {
		if (shade>1) { shade = 1; } else if (shade<0) { shade = 0; }
		
		int maxShade = 204;
		int minShade = maxShade-104;
		int computedShade = maxShade - (int) ((1f-shade)*(maxShade-minShade));
		return Color.argb(computedShade, 0, 0, 0);
	}

	@Override
	public void onPullChanged(PullDownScrollView pv, int top, float pull, boolean isDragging) {
		talmelia.pro.library.commons.AppUtils.dpToPx(30);
		talmelia.pro.library.commons.AppUtils.dpToPx(15);
		
		// While the scroll content is not at its top, the card stays in place with the full
		// backdrop shade.
		if (top>0) {
			cardView.setTranslationY(0);
			backgroundLayout.setBackgroundColor(shadeForFraction(1));
		} else
		if (!isDragging && !(pull<0)) {
			// After release with a positive pull, the card follows the pull and the backdrop
			// lightens in proportion; e.g. pull 192 with threshold 384 gives fraction 0.5 and
			// alpha 152, and a pull at or past the threshold closes the activity.
			if (pull>0) {
				cardView.setTranslationY(pull);
				float fraction = (float) 1f-pull/pullThreshold;
				backgroundLayout.setBackgroundColor(shadeForFraction(fraction));
				if (pull>=pullThreshold) {
					finishWithResult();
				}
			}
		} else {
				// In the remaining cases, a 300 ms overshoot animation moves the card from its
				// current offset back to zero and restores the shade from its current level to
				// full.
				final float startY = cardView.getTranslationY();
				final float startShade = 1f-startY/pullThreshold;
				Animation newAnimation = new Animation() {
		    	    @Override
		    	    protected void applyTransformation(float interpolatedTime, Transformation t) {
		    	    	cardView.setTranslationY(startY*(1f-interpolatedTime));
		    			backgroundLayout.setBackgroundColor(shadeForFraction(startShade+(1f-startShade)*interpolatedTime));
		    	    }
		    	};
		    	newAnimation.setDuration(300);
		    	newAnimation.setInterpolator(new OvershootInterpolator());
		    	pv.startAnimation(newAnimation);
		}
	}
	
	
	/**
	 * Treats the keyboard as shown when the window's root is more than 100 dp taller than the
	 * background layout, because the soft keyboard shrinks the laid-out content.
	 */
	private boolean isKeyboardVisible() {
		View contentView = backgroundLayout.getRootView();
		int heightDiff = contentView.getHeight() - backgroundLayout.getHeight();
		return (heightDiff > talmelia.pro.library.commons.AppUtils.dpToPx(100));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.replyToStoryEntry);

		Bundle b = getIntent().getExtras();
		if (b!=null) { 
			if (b.getString("poster_first_name")!=null) { posterFirstName = b.getString("poster_first_name"); }
			if (b.getString("story_text")!=null) { storyText = b.getString("story_text"); }
			if (b.getString("story_id")!=null) { storyId = b.getString("story_id"); }
		}
		
		// Without a story id there is nothing to reply to, so the activity closes at once.
		if ("".equals(storyId)) {
			finishWithResult();
		}
		
		String postedBy = storyText;
		// Long stories are cut to their first 199 characters plus "...", e.g. 250 characters
		// become 202.
		if (postedBy.length()>200) { postedBy = postedBy.substring(0,199)+"..."; }
		TextView storyTextView = (TextView) findViewById(ViewIds.storyText);
		storyTextView.setText(talmelia.pro.library.commons.AppUtils.fromHtml("<b>"+ posterFirstName +":</b> "+postedBy));
		
		backgroundLayout = (RelativeLayout) findViewById(ViewIds.backgroundLayout);
		
		TextView subject = (TextView) findViewById(ViewIds.subjectText);
		
		doneButton = (Button) findViewById(ViewIds.doneButton);
		doneButton.setOnClickListener(this);
		doneButton.setTypeface(talmelia.pro.library.commons.AppUtils.regularTypeface);
		((Button) findViewById(ViewIds.submitButton)).setTypeface(talmelia.pro.library.commons.AppUtils.regularTypeface);
		((Button) findViewById(ViewIds.submitButton)).setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View clickedBtn) {
				submitResponse();
			}
		});
		
		RelativeLayout prepareLayout = (RelativeLayout) findViewById(ViewIds.prepareLayout);
		ScrollView textScroll = (ScrollView) findViewById(ViewIds.textScroll);
		progressLayout = (RelativeLayout) findViewById(ViewIds.progressLayout);
		progressLayout.setVisibility(View.VISIBLE);
		TextView progressLabel = (TextView) findViewById(ViewIds.progressText);
		// The nonce joins a random int to the current time in milliseconds; the random part stays
		// below 1073741813 + 1073741823, so the int sum does not overflow.
		talmelia.pro.library.commons.AppUtils.requestNonce = ""+(1073741813+(int) (Math.random()*1073741823))+System.currentTimeMillis();
		
		progressLayout.setVisibility(View.INVISIBLE);
		cardView = (CardView) findViewById(ViewIds.cardView);
		pullScrollView = (PullDownScrollView) findViewById(ViewIds.pullScrollView);
		pullScrollView.setPullChangedListener(this);
		
		String responseToStory = "Respond to this story";
		// Builds a possessive hint: "Anna" gives "Respond to Anna's story", while a name ending in
		// s, such as "James", gives "Respond to James' story".
		if (posterFirstName.length()>0) {
			String lastChar = posterFirstName.substring(posterFirstName.length()-1).toLowerCase();
			responseToStory = "Respond to "+posterFirstName+"'";
			if (!"s".equals(lastChar)) { responseToStory += "s"; }
			responseToStory += " story";
		}
		
		responseEdit = (EditText) findViewById(ViewIds.responseEdit);
		responseEdit.setHint(responseToStory);
		responseEdit.requestFocus();
		showSoftKeyboard(responseEdit);
		
		responseEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
		
		// finish when the soft keyboard gets hidden while the activity is not paused
		backgroundLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        // keyboardShown records that the keyboard appeared at least once, so the first
		        // layout pass before it opens does not close the screen.
		        if (isKeyboardVisible()) {
		        	keyboardShown = true;
		        } else {
		        	if (keyboardShown && !paused) {
		        		finishWithResult();
		        	}
		        }
		     }
		});
		
	}
	
	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
	
	/**
	 * Word count replaces newlines with spaces, splits on single spaces and skips empty pieces, so
	 * "hi  there" counts 2 words and is rejected with alert 5, which does not close the screen.
	 */
	private void submitResponse() {
		String response = responseEdit.getText().toString();
		String[] words = response.replace("\n"," ").split(" ");
		int currentwordCt = 0;
		for (String word: words) {
			if (word.length()>0) {
				currentwordCt++;
			}
		}
		
		if (currentwordCt<minWords) {
			showAlert(5, "", "Your response is too short. Please write at least "+minWords+" words", true, false);
			return;
		} else {
			responseText = response;
			// Over-long replies keep their first maxLength - 4 characters plus "...", so 2500
			// characters become 1996 + 3 = 1999.
			if (responseText.length()>maxLength) {
				responseText = responseText.substring(0,(maxLength-4))+"...";
			}
		}
		
		new SubmitResponseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId()==ViewIds.doneButton) {
			finishWithResult();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void showSoftKeyboard(View view) {
	    if (view.requestFocus()) {
	        InputMethodManager imm = (InputMethodManager)
	                getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	    }
	}
	
	@Override
	protected void onPause() {
		// Clearing keyboardShown keeps the keyboard closing on pause from finishing the activity,
		// and pendingRefocus asks onWindowFocusChanged to reopen the keyboard on return.
		paused = true;
		keyboardShown = false;
		pendingRefocus = true;
		this.responseEdit.clearFocus();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus is cleared before showSoftKeyboard, because that method only shows the keyboard
		// when requestFocus returns true.
		if (hasFocus && pendingRefocus) {
			pendingRefocus = false;
			this.responseEdit.clearFocus();
			showSoftKeyboard(this.responseEdit);
		}
	}
	
	@Override
	public void onDialogResult(String tag, boolean cancelled, CharSequence userInput) {
		if (!cancelled && tag.startsWith("alert:")) {
			int alId = -1;
			try { alId = Integer.parseInt(tag.split(":")[1]); } catch (Exception e) { }
			if (alId>=0) {
				// Only alert 2, the final submit outcome, closes the activity on OK.
				switch(alId) {
					case 2:
						finishWithResult();
						break;
				}
			}
		} else if (cancelled && tag.startsWith("alert:")) {
			int alId = -1;
			try { alId = Integer.parseInt(tag.split(":")[1]); } catch (Exception e) { }
		}
	}
	
	/**
	 * Discards the current session and logs in again with the stored account credentials, then
	 * repeats the submit on the main thread.
	 */
	private class SessionRefreshTask extends AsyncTask<Void, Void, String> {
		
		@Override
		public void onPreExecute() {
		}

		@Override
		public String doInBackground(Void... voids) {
			talmelia.pro.library.commons.AppUtils.resetSession(ReplyToStoryEntry.this, true);
			talmelia.pro.library.commons.AppUtils.performLogin(ReplyToStoryEntry.this, talmelia.pro.library.commons.AppUtils.account.username, talmelia.pro.library.commons.AppUtils.account.password);
			
			return "";
		}
		
		@Override
		public void onPostExecute(String result) {
			new SubmitResponseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Shows the progress overlay, posts the reply in the background, and turns the server's answer
	 * into an alert or a single session refresh.
	 */
	private class SubmitResponseTask extends AsyncTask<String, Void, String> {
		
		@Override
		public void onPreExecute() {
			findViewById(ViewIds.progressLayout).setVisibility(View.VISIBLE);
		}
		
		@Override
		public String doInBackground(String... ignored) {
			
			// This message is returned unchanged if encryption or the request throws.
			String result = "error:Server is not responding. Please try again in about 10 minutes.";
			
			List<String> pairs = new ArrayList<String>();
			pairs.add("session_id="+ talmelia.pro.library.commons.AppUtils.account.sessionId);
			pairs.add("user_id="+talmelia.pro.library.commons.AppUtils.account.userId);
			pairs.add("commenter_first_name="+talmelia.pro.library.commons.AppUtils.encodeField(talmelia.pro.library.commons.AppUtils.account.getFirstName()));
			pairs.add("story_id="+storyId);
			pairs.add("response_text="+talmelia.pro.library.commons.AppUtils.encodeField(responseText));
			
			// The five name=value fields are joined with the separator "~=#:~" into one string
			// before encryption.
			String itemString = org.apache.commons.lang3.StringUtils.join(pairs, "~=#:~");
			String aes_key = "";
			
			// Only the first 16 characters of the decoded string are kept, giving a 16-byte key
			// under UTF-8 when they are single-byte characters.
			aes_key = talmelia.pro.library.commons.AppUtils.decodeString("ck01ZzWiZMc0CDxkOoeEHqnrAEf8XVTRR7OONGkrFZf=", false).substring(0, 16);
			
			String encodedStr = "";
			
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				IvParameterSpec ivspec = new IvParameterSpec(talmelia.pro.library.commons.AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8"));
				
				SecretKeySpec keySpec = new SecretKeySpec(aes_key.getBytes("UTF8"), "AES");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivspec);
				
				// The joined fields are AES-CBC encrypted with PKCS5 padding, Base64 encoded,
				// field-encoded, and sent as the single POST parameter "e".
				byte[] encrypted = cipher.doFinal(itemString.getBytes("UTF8"));
				
				String base64_EncryptedString = Base64.encodeToString(encrypted, Base64.DEFAULT);
				encodedStr = talmelia.pro.library.commons.AppUtils.encodeField(base64_EncryptedString);
				
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("e", encodedStr);
				
				result = HttpHelper.sendRequest("POST", "https://"+talmelia.pro.library.commons.AppUtils.serverHost+"/st/urs.x", params, false);
			} catch (Exception e) {
				
			}
			
			return result;
		}
		
		@Override
		public void onPostExecute(String result) {
			
			// The activity is gone, so views must not be touched.
			if (destroyed) {
				// exit
				return;
			}
			
			if (result.startsWith("comment_id:")) {
				// A reply such as "comment_id: 57" sets commentId to 57; text that does not parse
				// gives the default 0.
				commentId = talmelia.pro.library.commons.AppUtils.parseIntInRange(result.replaceFirst("comment_id:", "").trim(), 0, 0, Integer.MAX_VALUE);
			}
			
			String message;
			
			if (result.startsWith("error:")) {
				message = result.replace("error:", "");
			} else {
				if (commentId<1) {
					message = "Unable to post. Either this story doesn't allow comments or this response is not suitable for posting.";
				} else {
					message = "Thank you for commenting. Your response has been posted.";
				}
			}
			
			// An expired session triggers one background login and resubmit; a second expiry shows
			// alert 2, which closes the screen on OK.
			if (result.contains(expiredMessage)) {
				if (retryCount==0) {
					retryCount++;
					new SessionRefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					return;
				} else {
					showAlert(2, "", "Server is not responding. Please try again in about 10 minutes.", true, false);
					return;
				}
			} else if (result.contains(blockedMessage)) {
				showAlert(2, "", "This account has been blocked.", true, false);
				return;
			}
			
			findViewById(ViewIds.progressLayout).setVisibility(View.INVISIBLE);
			
			showAlert(2, "", message, true, false);
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		talmelia.pro.library.commons.AppUtils.onActivityResumed(this);
	}
}
