/*
 * Shows a dialog that slides down from above and lets the user name the current search. On save,
 * it stores the search as a new SavedSearch in AppUtils.savedSearches, persists the list and
 * broadcasts a local "recordEvent" with event type "11". onCreate reads the name, field title,
 * notifier flag and search string from the intent extras, then sets up the clear button and slides
 * the dialog in. Cancel, save and the back key all go through dismiss, which hides the keyboard
 * and slides the dialog up. The activity finishes when that animation ends.
 */
package talmelia.pro.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.SettingsManager;

public class NameSearch_cPro extends androidx.fragment.app.FragmentActivity implements View.OnClickListener {
	/**
	 * Milliseconds used for both the show and the hide slide.
	 */
	private static int animationDuration = 250;
	
	private enum SlideDirection {
		SHOW,
		HIDE,
	}
	
	EditText searchField;
	boolean isNotifier = false;
	private String searchString = "";
	
	private void setupViews() {
		Button clearButton = (Button)findViewById(ViewIds.clearButton);
		clearButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editText = (EditText)findViewById(ViewIds.searchNameField);
				if (editText != null) {
					editText.setText("");
					setClearButtonVisible(0);
				}
			}
		});
		
		EditText editText = (EditText)findViewById(ViewIds.searchNameField);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Computes the length the text will have after this edit: the old length minus the
				// replaced characters plus the inserted ones. For example, length 3 with all 3
				// deleted and 0 added gives 0, which hides the button.
				setClearButtonVisible((s.length() - count + after == 0) ? 0 : 1);
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Sets the starting state from any name prefilled in onCreate, so searchField must already
		// be assigned before this runs.
		setClearButtonVisible(((searchField.getText().toString().length() == 0) ? 0 : 1));
	}
	
	private void slideContainer(SlideDirection direction) {
		RelativeLayout container = (RelativeLayout)findViewById(ViewIds.dialogContainer);
		
		TranslateAnimation slideAnimation = null;
		// Show starts half a screen height above and drops into place; hide moves a full screen
		// height up so the dialog leaves view before finish.
		if (direction == SlideDirection.SHOW) {
			slideAnimation = new TranslateAnimation(0.0f, 0.0f, -AppUtils.screenHeightPx / 2, 0);
		} else {
			slideAnimation = new TranslateAnimation(0.0f, 0.0f, 0, -AppUtils.screenHeightPx);
			slideAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					finish();
				}
			});
		}
		slideAnimation.setDuration(animationDuration);
		// Keeps the end position, so a hidden dialog stays off screen until finish runs.
		slideAnimation.setFillAfter(true);
		
		container.startAnimation(slideAnimation);
	}
	
	private void dismiss() {
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		
		slideContainer(SlideDirection.HIDE);
	}
	
	// 0 hides the button, any other value shows it
	private void setClearButtonVisible(int visibility) {
		Button button = (Button)findViewById(ViewIds.clearButton);

		if (button != null) {
			button.setVisibility((visibility == 0) ? View.INVISIBLE : View.VISIBLE);
		}		
	}
	
	/**
	 * Returns a title not used by any saved search. An empty request becomes "Notifier #1" or
	 * "Saved search #1". On a clash, a trailing " #n" is bumped to n+1, otherwise " #1" is
	 * appended, and the check repeats. For example, with "Home" and "Home #1" taken, "Home"
	 * becomes "Home #1" and then "Home #2".
	 */
	private String uniqueSearchName(String requestedName) {
		if (requestedName.length() == 0) {
			requestedName = (isNotifier == true) ? "Notifier #1" : "Saved search #1";
		}
		
		int numSavedSearches = AppUtils.savedSearches.size();
		
		boolean foundUniqueName = false;
		while (foundUniqueName == false) {
			foundUniqueName = true;
			
			for (int i = 0; i < numSavedSearches; i++) {
				if (requestedName.equals(AppUtils.savedSearches.get(i).title)) {
					foundUniqueName = false;
				}
			}
			
			if (foundUniqueName == false) {
				Pattern pattern = Pattern.compile(" #(\\d+)$");
				Matcher m = pattern.matcher(requestedName);
				if (m.find() == true) {
					// Integer.parseInt throws NumberFormatException if the trailing digits do not
					// fit in an int.
					int num = Integer.parseInt(m.group(1)) + 1;
					requestedName = m.replaceAll(" #" + num);
				} else {
					requestedName += " #1";
				}
			}
		}
		
		return requestedName;
	}

	public void saveSearch(String title, boolean isNotifier) {
		// create saved search object
		SavedSearch savedSearch = new SavedSearch();
		// The id comes from the searchString extra, not from the title.
		savedSearch.id = this.searchString;
		savedSearch.title = title;
		// Only notifiers start enabled.
		savedSearch.enabled = isNotifier;
		
		// create with current time
		savedSearch.lastUpdatedTime = savedSearch.createdTime = System.currentTimeMillis();
		
		// create with zero last checked time
		savedSearch.lastCheckedTime = 0;
		
		// set defaults
		savedSearch.newMatchCount = 0;
		savedSearch.updateCount = 0;
		savedSearch.location = "n/a";
		savedSearch.paramValues = "";

		// commit to application-space
		AppUtils.savedSearches.add(savedSearch);
		SettingsManager.saveSavedSearches(this);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "11"));
	}
	
	// implementation of click listener
	@Override
	public void onClick(View v) {
		// Ignores clicks from any other view. Save stores the search and then falls through to
		// dismiss; cancel goes straight to dismiss.
		if (v.getId() != ViewIds.cancelButton) {
			if (v.getId() != ViewIds.saveButton) {
				return;
			}
			String title = uniqueSearchName(searchField.getText().toString());
			saveSearch(title, isNotifier);
		}
		
		// cancel and save both trigger dismissal
		dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	setContentView(LayoutIds.nameSearch);

    	Button button = (Button)findViewById(ViewIds.cancelButton);
    	button.setOnClickListener(this);
    	button = (Button)findViewById(ViewIds.saveButton);
    	button.setOnClickListener(this);
    	
    	searchField = (EditText)findViewById(ViewIds.searchNameField);

    	Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("searchName") != null) {
				searchField.setText(extras.getString("searchName"));
			}
			
			if (extras.getString("searchFieldTitle") != null) {
				TextView title = (TextView)findViewById(ViewIds.searchFieldTitle);
				title.setText(extras.getString("searchFieldTitle"));
			}

			// getBoolean returns false when the key is absent, so isNotifier keeps its false
			// default.
			if (extras.getBoolean("isNotifier") == true) {
				isNotifier = true;
			}
			
			if (extras.getString("searchString") != null) {
				searchString = extras.getString("searchString");
			}
		}
		
		setupViews();
		slideContainer(SlideDirection.SHOW);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
       // Back runs the slide-out dismissal instead of the default handling and consumes the event.
       switch (keyCode) {
       case KeyEvent.KEYCODE_BACK:
    	   dismiss();
    	   return true;
       }
       
       return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}
}
