/*
 * Shows the user's saved searches, or in notifier mode only those with enabled set, as a sorted,
 * editable list, and in notifier mode also edits global alert settings. rebuildList fills
 * visibleIndices, which maps each list position to an index in the shared AppUtils.savedSearches
 * list, and SavedSearchesAdapter binds rows through that mapping. A row can be expanded into an
 * inline editor hosting a SearchFilterFragment whose changes saveEditingSettings writes back
 * before another row expands or the row closes. Deletes, edits and opens change
 * AppUtils.savedSearches and then persist it through SettingsManager. Opening a search returns a
 * result to MainScreen_Integrated and finishes.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.SearchParams;
import talmelia.pro.library.commons.SettingsManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * One onClick dispatches on view id for every button, the spinner reports ringtone choices, and
 * onDialogResult receives confirmation dialogs tagged "alert:<id>".
 */
public class SavedSearches_cPro extends androidx.fragment.app.FragmentActivity implements OnClickListener, OnItemSelectedListener, DialogResultListener {

	/**
	 * Set only from the "notifierInterface" intent extra; it picks which searches are listed
	 * (enabled == notifierMode) and which labels and panels are shown.
	 */
	boolean notifierMode = false;
	boolean editMode = false;
	/**
	 * List position to index in AppUtils.savedSearches, newest created first; rebuilt from scratch
	 * whenever the shared list changes.
	 */
	ArrayList<Integer> visibleIndices = new ArrayList<Integer>();
	/**
	 * A list position, not an index into AppUtils.savedSearches; deleteSearch maps it through
	 * visibleIndices once the user confirms.
	 */
	int pendingDeleteIndex = 0;
	/**
	 * List position of the row showing the inline editor, or -1 when every row is collapsed.
	 */
	int expandedIndex = -1;
	/**
	 * Height of the expanded editor in density-independent units; it is multiplied by
	 * AppUtils.density before use.
	 */
	int expandedHeight = 350;
	/**
	 * Filter state created by prepareSettings for the expanded row; the embedded fragment receives
	 * it and saveEditingSettings passes it to buildQuery.
	 */
	SearchFilters settings = null;

	RelativeLayout editPanel;
	TextView startTimeView;
	TextView endTimeView;
	/**
	 * Chooses which label timeSetListener writes, set just before the matching picker is shown.
	 */
	boolean editingStart;
	ListView listView;
	SavedSearchesAdapter adapter;
	/**
	 * Holds the current ringtone preview so it can be stopped before the next one and released in
	 * onDestroy.
	 */
	private android.media.MediaPlayer player = null;
	/**
	 * Insertion order matters: spinner positions follow keySet order, so ringtoneIndex indexes
	 * keys and values alike.
	 */
	LinkedHashMap<String, String> ringtones = new LinkedHashMap<String, String>();
	/**
	 * Spinner position of the chosen sound, read on save to look up the file name.
	 */
	int ringtoneIndex = 0;
	/**
	 * The first selection event after a reset only records the index; later events also play a
	 * preview.
	 */
	int spinnerEventCount = 0;

	//time picker callback
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

		// Converts the picker's 24-hour value to the label format parseTimePart reads back, e.g.
		// 13:05 gives "1:05 PM", 0:30 gives "12:30 AM" and 12:00 gives "12:00 PM".
		public void onTimeSet(TimePicker picker, int hour, int minute) {

			String time = "";
			boolean isPM = false;

			if (hour == 0 || hour == 24) {

				time = "12";

			} else {

				time = String.valueOf(hour);

			}

			// Noon keeps its hour of 12 but must be marked PM.
			if (hour == 12) {

				isPM = true;

			}

			if (hour > 12) {

				time = String.valueOf(hour - 12);
				isPM = true;

			}

			// Minutes are always two digits, so 7 becomes "07".
			time += ":" + padTwoDigits(minute);

			if (isPM)
				time += " PM";
			else
				time += " AM";

			//assign the time to the label being edited
			if (editingStart)
				startTimeView.setText(time);
			else
				endTimeView.setText(time);

		}
	};

	//pads a number that's less than 10
	private static String padTwoDigits(int i) {

		// Only single-digit values get a leading zero, so 5 becomes "05" and 30 stays "30".
		if (i >= 10)
			return String.valueOf(i);
		else
			return "0" + String.valueOf(i);

	}

	//loads the saved searches
	private void reloadList() {

		// Clears the position mapping before rebuilding it from AppUtils.savedSearches.
		visibleIndices.clear();
		rebuildList();

	}

	//redraws the adapter view
	private void notifyAdapterChanged() {

		// Posted to the UI thread so the list redraw is safe even when the caller is not on it.
		runOnUiThread(new Runnable() {

			public void run() {

				adapter.notifyDataSetChanged();

			}

		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.saved_searches);

		//get the extras
		Bundle extras = getIntent().getExtras();

		// The activity opens in saved-search mode unless the extra is present and true.
		if (extras != null) {

			//are we in notifier mode?
			if (extras.containsKey("notifierInterface")) {

				if (extras.getBoolean("notifierInterface")) {

					notifierMode = true;

				}

			}

		}

		// Notifier notifications are posted with the search title as tag, so each is cancelled by
		// title plus the shared notifier id.
		if (notifierMode) {

			//cancel any existing notifications
			NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Opening the notifier list dismisses the pending notifier notifications, tagged by
			// search title.
			for (SavedSearch search : AppUtils.savedSearches)
				notifyManager.cancel(search.title, NotificationIds.notifierId);

		}

		((TextView) findViewById(ViewIds.buttonBack)).setTypeface(AppUtils.regularTypeface);
		((TextView) findViewById(ViewIds.buttonEdit)).setTypeface(AppUtils.regularTypeface);
		((TextView) findViewById(ViewIds.buttonDone)).setTypeface(AppUtils.regularTypeface);

		((RelativeLayout) findViewById(ViewIds.notifierSettingsHolder)).setOnClickListener(this);
		((RelativeLayout) findViewById(ViewIds.notifierSettingsHolder)).setVisibility(notifierMode ? View.VISIBLE : View.GONE);


		((Button) findViewById(ViewIds.buttonSaveSettings)).setOnClickListener(this);
		((Button) findViewById(ViewIds.buttonCancelSettings)).setOnClickListener(this);
		((Button) findViewById(ViewIds.buttonOption1)).setOnClickListener(this);
		((Button) findViewById(ViewIds.buttonOption2)).setOnClickListener(this);
		((Button) findViewById(ViewIds.buttonOption3)).setOnClickListener(this);
		((Button) findViewById(ViewIds.buttonOption4)).setOnClickListener(this);
		((Button) findViewById(ViewIds.buttonStartTime)).setOnClickListener(this);
		((Button) findViewById(ViewIds.buttonEndTime)).setOnClickListener(this);

		// The notifier settings panel starts hidden and opens only when its holder row is tapped.
		editPanel = ((RelativeLayout) findViewById(ViewIds.settingsPanel));
		editPanel.setVisibility(View.GONE);

		startTimeView = (TextView) findViewById(ViewIds.textStartTime);
		endTimeView = (TextView) findViewById(ViewIds.textEndTime);

		//set the heading
		((TextView) findViewById(ViewIds.textHeading)).setText(notifierMode ? "Notifiers" : "Saved Searches");

		//only shown for saved searches
		((RelativeLayout) findViewById(ViewIds.savedSearchesHolder)).setVisibility(notifierMode ? View.GONE : View.VISIBLE);

		//button bar listeners
		((Button) findViewById(ViewIds.buttonBack)).setOnClickListener(this);
		((Button) findViewById(ViewIds.buttonClearAll)).setOnClickListener(this);
		((Button) findViewById(ViewIds.buttonEdit)).setOnClickListener(this);
		((Button) findViewById(ViewIds.buttonDone)).setOnClickListener(this);

		//set up the spinner
		Spinner spinner = (Spinner) findViewById(ViewIds.spinnerRingtone);
		// The listener is attached before the adapter and selection are set, so an initial
		// selection event can arrive; spinnerEventCount keeps it silent.
		spinner.setOnItemSelectedListener(this);

		//add the ringtones and embedded mp3 files
		ringtones.put("default", "");
		// The empty value for "default" marks the system notification sound; the other values name
		// raw resources once ".mp3" is removed.
		ringtones.put("air hammer", "air_hammer.mp3");
		ringtones.put("bell", "bell.mp3");
		ringtones.put("bounce", "bounce.mp3");
		ringtones.put("chime", "chime.mp3");
		ringtones.put("doorbell", "doorbell.mp3");
		ringtones.put("drums", "drums.mp3");
		ringtones.put("old phone", "old_phone.mp3");
		ringtones.put("siren", "siren.mp3");
		ringtones.put("spring boing", "spring_boing.mp3");
		ringtones.put("truck horn", "truck_horn.mp3");
		ringtones.put("typewriter", "typewriter.mp3");
		ringtones.put("xylophone", "xylophone.mp3");

		// Spinner entries are the map keys in insertion order, matching the positions
		// onItemSelected and the save code expect.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>(ringtones.keySet()));
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);

		//default to whatever ringtone is saved
		String selectedKey = findRingtoneKey(AppUtils.notificationSoundFile);

		// A saved file name with no matching entry leaves the spinner and ringtoneIndex at
		// position 0, the default sound.
		if (selectedKey != null) {

			ringtoneIndex = spinnerAdapter.getPosition(selectedKey);
			spinner.setSelection(ringtoneIndex);

		}

		//load the saved searches
		rebuildList();

		//default the time range
		if (notifierMode)
			updateTimeLabels();

		//hook up the adapter view
		RelativeLayout footer = (RelativeLayout) getLayoutInflater().inflate(R.layout.saved_searches_footer, null);
		listView = (ListView) findViewById(ViewIds.listSavedSearches);
		// The footer is added as not selectable, so taps on it trigger no item click.
		listView.addFooterView(footer, null, false);
		adapter = new SavedSearchesAdapter();
		listView.setAdapter(adapter);

		//no saved search message
		if (visibleIndices.size() == 0) {

			// With no matching searches the list is hidden so the layout's empty-state content can
			// show.
			listView.setVisibility(View.GONE);

		}

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Releases the preview player so no audio keeps playing after the screen closes.
		visibleIndices.clear();

		if (player != null) {

			player.stop();
			player.release();
			player = null;

		}

	}

	@Override
	public void onResume() {

		super.onResume();

		//reload list
		reloadList();
		// onResume reloads because other screens may have changed AppUtils.savedSearches while
		// this one was paused.
		notifyAdapterChanged();

	}

	@Override
	protected void onResumeFragments() {

		super.onResumeFragments();
		// Lets AppUtils track this screen as the resumed activity once its fragments are active as
		// well.
		AppUtils.onActivityResumed(this);

	}

	@Override
	public void onClick(View view) {

		// Back leaves without returning a result; only openSearch sets RESULT_OK.
		if (view.getId() == ViewIds.buttonBack) {

			finish();

		} else if (view.getId() == ViewIds.notifierSettingsHolder) {

			// The checkmarks start from the stored global flags, so cancelling the panel discards
			// every toggle.
			setCheckmark(1, AppUtils.notificationLed);
			setCheckmark(2, AppUtils.notificationVibrate);
			setCheckmark(3, AppUtils.notificationSound);
			setCheckmark(4, AppUtils.doNotDisturb);

			editPanel.setVisibility(View.VISIBLE);
			// Reset so the selection event that may follow opening the panel does not play a
			// sound.
			spinnerEventCount = 0;

			//set up the time range
			updateTimeLabels();

		} else if (view.getId() == ViewIds.buttonCancelSettings ||
				view.getId() == ViewIds.buttonSaveSettings) {

			// Save copies the checkmark views back into AppUtils; the view visibility is the only
			// record of the pending toggles.
			if (view.getId() == ViewIds.buttonSaveSettings) {

				//save the settings
				AppUtils.notificationLed = isCheckmarkVisible(1);
				AppUtils.notificationVibrate = isCheckmarkVisible(2);
				AppUtils.notificationSound = isCheckmarkVisible(3);
				AppUtils.doNotDisturb = isCheckmarkVisible(4);

				//get the ringtone file
				ArrayList<String> keys = new ArrayList<String>(ringtones.keySet());
				String selectedFile = "";

				// Guards against a stale position; an out-of-range index stores the empty
				// default-sound value.
				if (ringtoneIndex < keys.size()) {

					String selectedKey = keys.get(ringtoneIndex);
					selectedFile = ringtones.get(selectedKey);

				}

				// The ringtone file, time range and flags are all set in AppUtils before a single
				// SettingsManager call persists them.
				AppUtils.notificationSoundFile = selectedFile;

				//save the time range
				saveTimeRange();

				//save the settings
				SettingsManager.saveNotifications(this);

			}

			// Cancel and Save both close the panel; only Save writes anything.
			editPanel.setVisibility(View.GONE);

		} else if (view.getId() == ViewIds.buttonStartTime) {

			editingStart = true;

			// The label is parsed back to 24-hour values to seed the picker; false requests a
			// 12-hour picker display.
			TimePickerDialog tpd = new TimePickerDialog(this, timeSetListener, parseTimePart(startTimeView, 1), parseTimePart(startTimeView, 2), false);
			tpd.show();

		} else if (view.getId() == ViewIds.buttonEndTime) {

			editingStart = false;

			TimePickerDialog tpd = new TimePickerDialog(this, timeSetListener, parseTimePart(endTimeView, 1), parseTimePart(endTimeView, 2), false);
			tpd.show();

		} else if (view.getId() == ViewIds.buttonClearAll) {

			// Id 3 tags the dialog so onDialogResult routes confirmation to clearAll.
			showAlert(3, "", "Would you like to remove all saved searches from your list?", true, true);

		} else if (view.getId() == ViewIds.buttonEdit) {

			//save changes
			if (expandedIndex >= 0)
				saveEditingSettings();

			//enter edit mode
			expandedIndex = -1;
			// Any open inline editor is saved and collapsed first, so edit mode never shows an
			// expanded row.
			hideKeyboard();
			// Edit mode swaps Edit for Done, shows Clear All and reveals each row's delete control
			// on the next redraw.
			setEditMode(true);

		} else if (view.getId() == ViewIds.buttonDone) {

			// Leaving edit mode hides the delete controls and Clear All again.
			setEditMode(false);

		} else if (view.getId() == ViewIds.buttonOption1) {

			// Each option button flips the visible state between its checkmark and its X image.
			setCheckmark(1, !isCheckmarkVisible(1));

		} else if (view.getId() == ViewIds.buttonOption2) {

			setCheckmark(2, !isCheckmarkVisible(2));

		} else if (view.getId() == ViewIds.buttonOption3) {

			setCheckmark(3, !isCheckmarkVisible(3));

		} else if (view.getId() == ViewIds.buttonOption4) {

			setCheckmark(4, !isCheckmarkVisible(4));

		}

	}

	//returns true if the indicated mark is visible
	private boolean isCheckmarkVisible(int i) {

		// Looks up "buttonCheckmark1" to "buttonCheckmark4" by name, so the layout must define
		// those ids.
		return ((ImageView) findViewById(getResources().getIdentifier("buttonCheckmark" + i, "id", getPackageName()))).getVisibility() == View.VISIBLE;

	}

	//gets the time range part from the label
	private int parseTimePart(TextView timeView, int part) {
		//part is 1 (for hour) or 2 (for minute)

		String timeString = timeView.getText().toString();
		// Inverts the label format written by onTimeSet: "1:05 PM" gives hour 13 and minute 5,
		// "12:30 AM" gives hour 0, "12:15 PM" gives hour 12.
		boolean isPM = false;
		int hour = 0;
		int minute = 0;

		//a colon should be present
		if (!timeString.contains(":"))
			return 0;

		//is it PM/AM?
		if (timeString.contains(" PM") || timeString.contains(" AM")) {

			// " AM" is removed first; if " PM" remains, the time is in the afternoon.
			timeString = timeString.replace(" AM", "");

			//is it PM?
			if (timeString.contains(" PM")) {

				timeString = timeString.replace(" PM", "");
				isPM = true;

			}

		} else {

			//min/hour not provided
			return 0;

		}

		//open to the colon
		String[] parts = timeString.split(":");

		// Anything other than exactly one colon, such as "1:05:00 PM", yields 0.
		if (parts.length != 2) {

			//invalid time
			return 0;

		}

		//return the minutes
		if (part == 2) {

			try {

				minute = Integer.parseInt(parts[1]);

			} catch (Exception ex) {return 0;}

			return minute;

		}

		//return the hours
		if (part == 1) {

			try {

				hour = Integer.parseInt(parts[0]);

				// PM adds 12 except at noon, so "12 PM" stays 12 and "3 PM" becomes 15.
				if (isPM) {

					if (hour != 12)
						hour += 12;

				}

				//12 AM is midnight
				if (!isPM && hour == 12) {

					hour = 0;

				}

				return hour;

			} catch (Exception ex) {return 0;}

		}

		// Unknown part numbers yield 0, as do missing colons, missing AM/PM markers and parse
		// failures.
		return 0;

	}

	//updates the time range label
	private void updateTimeLabels() {

		//set start time label
		if (!AppUtils.silenceTimes.contains(":"))
			return;

		// Expects AppUtils.silenceTimes as "H:MM-H:MM" in 24-hour form, as written by
		// saveTimeRange; other shapes leave the labels as they are.
		if (!AppUtils.silenceTimes.contains("-"))
			return;

		//preload range
		String[] parts = AppUtils.silenceTimes.split("-");

		if (parts.length != 2)
			return;

		String[] startParts = parts[0].split(":");
		String[] endParts = parts[1].split(":");

		if (startParts.length != 2 || endParts.length != 2)
			return;

		// "22:00-7:30" becomes the labels "10:00 PM" and "7:30 AM".
		startTimeView.setText(formatTime12h(startParts[0], startParts[1]));
		endTimeView.setText(formatTime12h(endParts[0], endParts[1]));

	}

	//formats a time label
	private String formatTime12h(String hour, String minute) {
		
		//get hours/minutes
		String suffix = " AM";
		String result;

		try {

			// 0 shows as 12 AM, 12 as 12 PM, and 13 to 23 drop by 12 with PM; a non-numeric hour
			// is kept as is and gets AM, and the minute is passed through unchanged.
			int i = Integer.parseInt(hour);
			if (i == 0 || i == 24)
				hour = "12";
			else if (i == 12)
				suffix = " PM";
			else if (i > 12) {

				i -= 12;
				hour = String.valueOf(i);
				suffix = " PM";

			}

		} catch (Exception ex) {
		}

		//format the time
		result = hour + ":" + minute + suffix;

		return result;
		
	}

	//switches edit mode and redraws the list
	private void setEditMode(boolean editing) {

		// Only the flag and button bar change here; each row reads editMode when the redraw
		// rebinds it.
		editMode = editing;
		((Button) findViewById(ViewIds.buttonEdit)).setVisibility(editing ? View.INVISIBLE : View.VISIBLE);
		((Button) findViewById(ViewIds.buttonDone)).setVisibility(editing ? View.VISIBLE : View.INVISIBLE);
		((Button) findViewById(ViewIds.buttonClearAll)).setVisibility(editing ? View.VISIBLE : View.GONE);

		notifyAdapterChanged();

	}

	//saves the time range
	private void saveTimeRange() {

		// Builds the stored range in 24-hour form with an unpadded hour, e.g. "10:00 PM" to "7:30
		// AM" gives "22:00-7:30", which updateTimeLabels reads back.
		AppUtils.silenceTimes = "";

		//get the start time
		String start = parseTimePart(startTimeView, 1) + ":" + padTwoDigits(parseTimePart(startTimeView, 2));

		//get the end time
		String end = parseTimePart(endTimeView, 1) + ":" + padTwoDigits(parseTimePart(endTimeView, 2));

		if (!start.contains(":") || !end.contains(":"))
			return;

		//format the range
		AppUtils.silenceTimes = start + "-" + end;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	}

	//called after the user makes a selection
	@Override
	public void onDialogResult(String fragmentTag, boolean canceled, CharSequence input) {

		// Cancelled dialogs do nothing; the tag's number, set in showAlert, selects the action.
		if (!canceled) {

			if (fragmentTag.startsWith("alert:")) {

				int buttonId = -1;

				try {

					// A tag without a numeric part leaves buttonId at -1 and is ignored.
					buttonId = Integer.parseInt(fragmentTag.split(":")[1]);

				} catch (Exception ex) {}

				if (buttonId >= 0) {

					switch (buttonId) {

					case 0:
						deleteSearch();
						break;

					case 3:
						clearAll();
						break;

					}

				}

			}

		}

	}

	//resizes the expanded row to fit the settings
	public void updateExpandedHeight() {

		// The holder id is 987000000 plus the list position, matching the id assigned in bindView.
		RelativeLayout settingsHolder = (RelativeLayout) findViewById(expandedIndex + 987000000);

		if (settingsHolder != null) {

			settingsHolder.measure(0, 0);
			// measure(0, 0) asks for the unconstrained size; e.g. at density 2 a 400 px holder
			// gives 200 + 172 = 372 units, laid out as 744 px on the holder's grandparent.
			expandedHeight = (int) (settingsHolder.getMeasuredHeight() / AppUtils.density + 0.5) + 172;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (expandedHeight * AppUtils.density + 0.5));
			((RelativeLayout) settingsHolder.getParent().getParent()).setLayoutParams(layoutParams);

		}

	}

	//delete the item after the user confirms
	public void deleteSearch() {

		//bind to the selected search
		int index = visibleIndices.get(pendingDeleteIndex);

		// The shared index is read before any removal; removing it shifts later entries, so the
		// mapping is rebuilt right after.
		AppUtils.savedSearches.remove(index);
		SettingsManager.saveSavedSearches(this);

		//reload
		visibleIndices.remove(pendingDeleteIndex);
		// Rebuilds the mapping from the list that has just been saved, then leaves the screen if
		// nothing is left.
		reloadList();
		notifyAdapterChanged();
		finishIfEmpty();

	}

	//confirm the user wants to delete this search
	public void confirmDelete(int index) {

		// Keeps the position until the dialog answers; id 0 routes the confirmation to
		// deleteSearch.
		pendingDeleteIndex = index;
		showAlert(0, "", "Would you like to delete this search?", true, true);

	}

	//delete all saved searches
	public void clearAll() {

		//delete all searches of the current mode
		for (int i = AppUtils.savedSearches.size() - 1; i >= 0; i--) {

			// Iterates backwards so removals do not shift entries not yet checked; only searches
			// of the current mode are removed.
			if (AppUtils.savedSearches.get(i).enabled == notifierMode)
				AppUtils.savedSearches.remove(i);

		}
		SettingsManager.saveSavedSearches(this);

		//reload
		visibleIndices.clear();
		reloadList();
		notifyAdapterChanged();
		finishIfEmpty();

	}

	//halt and return if there's nothing to see
	private void finishIfEmpty() {

		// Leaves the screen once nothing of the current mode remains to list.
		if (visibleIndices.size() == 0) {

			finish();

		}

	}

	//creates an alert
	private void showAlert(int id, String title, String message, boolean positive, boolean negative) {

		androidx.fragment.app.DialogFragment alert = AlertDialogFragment.newAlertWithFlags(title, message, positive, negative);

		try {

			// commitAllowingStateLoss lets the dialog be added even after state is saved; any
			// exception is dropped and no dialog appears.
			getSupportFragmentManager().beginTransaction().add(alert, "alert:" + id).commitAllowingStateLoss();

		} catch (Exception ex) {}

	}

	//opens the selected saved search
	public void openSearch(int pos) {

		// Converts the tapped position to the shared index, which is what the caller receives in
		// the "savedSearch" extra.
		int index = visibleIndices.get(pos);

		//load the search
		SavedSearch search = AppUtils.savedSearches.get(index);
		// The previous open time is captured before it is overwritten so the caller gets it as
		// "searchLastChecked".
		long lastChecked = search.lastUpdatedTime;
		search.lastUpdatedTime = System.currentTimeMillis();

		if (notifierMode) {

			// Opening a notifier counts as having seen its matches, so the new-match badge clears.
			search.newMatchCount = 0;

		}

		SettingsManager.saveSavedSearches(this);

		//prepare new search
		AppUtils.openFromSaved = true;
		// These shared flags tell the main screen to load the saved search from the first result
		// rather than continue a prior one.
		AppUtils.refreshNeeded = false;
		AppUtils.resultOffset = 0;

		//return to the main screen and show the search
		Intent intent = new Intent(this, MainScreen_Integrated.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing main screen to the front instead of
		// stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		setResult(Activity.RESULT_OK, intent);
		// The extras are added to the same intent object already passed to setResult.
		intent.putExtra("savedSearch", index);
		intent.putExtra("searchLastChecked", lastChecked);
		finish();

	}

	//reloads the saved searches on screen
	private void rebuildList() {

		// Pairs each matching search's creation time with its index as "time::index" so sorting
		// keeps the link to the shared list.
		visibleIndices.clear();

		//build the list of searches to show
		ArrayList<String> searchIndices = new ArrayList<String>();

		for (int i = 0; i < AppUtils.savedSearches.size(); i++) {

			SavedSearch search = AppUtils.savedSearches.get(i);

			if ((search.enabled && notifierMode) ||
					(!search.enabled && !notifierMode)) {

				searchIndices.add(search.createdTime + "::" + i);

			}

		}

		//sort by date, newest first
		Collections.sort(searchIndices, new Comparator<String>() {

			public int compare(final String first, final String second) {

				// Sorts descending, so larger creation times, the newest, come first; equal times
				// compare as 0 and keep their relative order.
				long time1 = AppUtils.parseLongInRange(first.split("::")[0], 0, 0, Long.MAX_VALUE);
				long time2 = AppUtils.parseLongInRange(second.split("::")[0], 0, 0, Long.MAX_VALUE);

				if (time1 < time2)
					return 1;
				else if (time1 > time2)
					return -1;
				else
					return 0;

			}

		});

		//copy the items in sorted order
		for (int i = 0; i < searchIndices.size(); i++) {

			String searchIndexKey = searchIndices.get(i);
			String[] parts = searchIndexKey.split("::");

			if (parts.length == 2) {

				// An index past the end of the shared list is skipped rather than mapped.
				int index = AppUtils.parseIntInRange(parts[1], 0, 0, Integer.MAX_VALUE);

				if (index < AppUtils.savedSearches.size()) {

					visibleIndices.add(new Integer(index));

				}

			}

		}

	}

	//sets the indexed checkmark
	private void setCheckmark(int index, boolean visible) {

		// Each option has a checkmark and an X image resolved by name, and exactly one of the two
		// is visible.
		int checkmarkId = getResources().getIdentifier("buttonCheckmark" + index, "id", getPackageName());
		int xId = getResources().getIdentifier("buttonX" + index, "id", getPackageName());

		((ImageView) findViewById(checkmarkId)).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		((ImageView) findViewById(xId)).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

		//toggle the panel that belongs to option 3
		if (index == 3)
			((RelativeLayout) findViewById(ViewIds.option3Holder)).setVisibility(visible ? View.VISIBLE : View.GONE);

		//toggle the panel that belongs to option 4
		if (index == 4)
			((RelativeLayout) findViewById(ViewIds.option4Holder)).setVisibility(visible ? View.VISIBLE : View.GONE);

	}

	//SPINNER HANDLING

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// Positions beyond the ringtone list reset the choice to the default sound at index 0.
		String selectedFile = "";
		ArrayList<String> keys = new ArrayList<String>(ringtones.keySet());

		if (position < keys.size()) {

			ringtoneIndex = position;
			String selectedKey = keys.get(position);
			selectedFile = ringtones.get(selectedKey);

			// No preview for the first event after a reset, which covers the selection made in
			// onCreate.
			if (spinnerEventCount > 0) {

				if (selectedFile.contains(".mp3")) {

					String resourceName = selectedFile.replace(".mp3", "");
					// "bell.mp3" is looked up as the raw resource "bell"; an id of 0 means no such
					// resource and nothing plays.
					int id1 = getResources().getIdentifier(resourceName, "raw", getPackageName());

					if (id1 > 0) {

						// The previous preview is stopped and released before a new player replaces it.
						if (player != null) {

							// The previous preview is stopped and released before being replaced,
							// so only one plays at a time.
							player.stop();
							player.release();

						}

						player = MediaPlayer.create(this, id1);
						player.start();

					}

				} else {

					//play default ringtone
					Uri url = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					// The empty "default" entry previews the system notification sound instead.
					RingtoneManager.getRingtone(getApplicationContext(), url).play();

				}

			}

		} else {

			ringtoneIndex = 0;

		}

		spinnerEventCount++;

	}

	//finds a key for the specified ringtone file
	public String findRingtoneKey(String filename) {

		// Reverse lookup from the stored file name to its label; null when no entry matches.
		for (String key : ringtones.keySet()) {

			if (ringtones.get(key).equals(filename)) {

				return key;

			}

		}

		return null;

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	//PRIVATE EDIT FUNCTIONS

	//saves the settings on screen
	private void saveEditingSettings() {

		//view
		RelativeLayout settingsHolder = null;
		RelativeLayout settingsView = null;

		// Nothing to save when every row is collapsed.
		if (expandedIndex < 0)
			return;

		// The expanded row's holder is found by its position-based id, and the row view two levels
		// up contains the title and query fields.
		settingsHolder = (RelativeLayout) findViewById(expandedIndex + 987000000);

		if (settingsHolder != null) {

			//grab the settings view
			settingsView = (RelativeLayout) settingsHolder.getParent().getParent();

		}

		String fragmentTag = "settingsFragment" + expandedIndex;
		// The embedded fragment uses the same "settingsFragment" plus position tag that bindView
		// adds it with.
		SearchFilterFragment settingsFragment = (SearchFilterFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);

		if (settingsView != null && settingsFragment != null) {

			//load the saved search data
			int index = visibleIndices.get(expandedIndex);

			// The mapped index may be stale if the shared list shrank since the last rebuild; the
			// edit is then dropped.
			if (index >= AppUtils.savedSearches.size()) {

				return;

			}

			SavedSearch search = AppUtils.savedSearches.get(index);
			// search.id is the serialized form SearchParams is built from, so the edits are
			// re-serialized into it at the end.
			SearchParams params = new SearchParams(search.id);

			//get user's input
			search.title = ((EditText) settingsView.findViewById(ViewIds.editTitle)).getText().toString();
			params.query = ((EditText) settingsView.findViewById(ViewIds.editQuery)).getText().toString();

			//user search choices
			params.filters = settingsFragment.buildQuery(settings);
			// The new filters come from the fragment via the settings object prepareSettings
			// created for this row.
			params.refreshParams();

			//serialize
			search.id = params.serialize();

		}

		//save
		SettingsManager.saveSavedSearches(this);

	}

	//ADAPTER

	public class SavedSearchesAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			// One row per visible search; the footer is counted by ListView, not here.
			return visibleIndices.size();

		}

		@Override
		public Object getItem(int position) {
			// Rows are bound by position through visibleIndices, so item and id lookups are not
			// used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private View createView(final int position, ViewGroup parent) {

			//inflate a new row view
			LayoutInflater inflater = getLayoutInflater();
			// Inflated with the parent but not attached; ListView attaches it.
			return inflater.inflate(R.layout.saved_search_row, parent, false);

		}

		/**
		 * Binds are repeated on recycled views, so every listener, visibility and height is set
		 * again each time for the current position.
		 */
		private void bindView(final int position, View view) {

			//bind to the selected search
			int index = visibleIndices.get(position);

			// A stale mapping leaves the recycled view as it was.
			if (index >= AppUtils.savedSearches.size())
				return;

			SavedSearch search = AppUtils.savedSearches.get(index);
			TextView title = (TextView) view.findViewById(ViewIds.textTitle);
			TextView searchDate = (TextView) view.findViewById(ViewIds.textLastDate);
			TextView dateUpdated = (TextView) view.findViewById(ViewIds.textInfo);
			ImageView updateIcon = (ImageView) view.findViewById(ViewIds.imageStatus);
			Button editButton = (Button) view.findViewById(ViewIds.buttonExpand);
			Button closeButton = (Button) view.findViewById(ViewIds.buttonCollapse);

			// Expanding another row first saves the currently open editor, so only one row edits
			// at a time.
			editButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					// Tapping the already expanded row skips the save and just redraws.
					if (expandedIndex != position) {

						//save the previous expanded index
						saveEditingSettings();

					}

					expandedIndex = position;

					//exit edit mode
					if (editMode) {

						setEditMode(false);

					} else {

						notifyAdapterChanged();

					}

				}

			});

			// Collapsing saves the open editor, hides the keyboard and redraws every row as a
			// summary.
			closeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					if (expandedIndex >= 0)
						saveEditingSettings();

					expandedIndex = -1;
					hideKeyboard();
					notifyAdapterChanged();

				}

			});

			//set unique tag
			if (view.findViewById(ViewIds.editingSettingsHolder) != null) {

				((RelativeLayout) view.findViewById(ViewIds.editingSettingsHolder)).setTag("editingSettingsHolder");

			}

			// The holder is found by tag because a recycled view already had its id replaced; the
			// new id of 987000000 plus position lets updateExpandedHeight and saveEditingSettings
			// find it again.
			final int holderNewId = 987000000 + position;
			((RelativeLayout) view.findViewWithTag("editingSettingsHolder")).setId(holderNewId);
			final String fragmentTag = "settingsFragment" + position;
			// An existing fragment for this position decides below whether one is created
			// (expanded) or removed (collapsed).
			final SearchFilterFragment fragment = (SearchFilterFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);

			// Only the expanded row shows the editor panel; every other row shows the summary.
			if (expandedIndex == position) {

				//show the settings panel
				((RelativeLayout) view.findViewById(ViewIds.summaryPanel)).setVisibility(View.GONE);
				((RelativeLayout) view.findViewById(ViewIds.editingPanel)).setVisibility(View.VISIBLE);

				//change height/layout param
				int newHeight = (int) (((double) expandedHeight) * AppUtils.density + 0.5);
				// Expanded height is expandedHeight units converted to pixels, rounded to nearest.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, newHeight);
				((RelativeLayout) view.findViewById(ViewIds.editingPanel)).setLayoutParams(layoutParams);

				//prepare the settings object
				final String filterKey;
				// Fresh filter state is prepared on each bind of the expanded row and handed to
				// the fragment.
				final SearchParams params = new SearchParams(search.id);
				filterKey = prepareSettings(params);

				//create the fragment view
				if (fragment == null) {

					// Posted so the fragment is added after the row is attached and its holder id
					// can be found in the activity.
					listView.post(new Runnable() {
						@Override
						public void run() {

							// If the row was recycled or detached before the post ran, no fragment
							// is added.
							if (findViewById(holderNewId) != null) {

								SearchFilterFragment newFragment = new SearchFilterFragment();

								newFragment.embedded = true;
								newFragment.overrideLabel = filterKey;
								newFragment.searchState = settings;

								androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
								transaction.add(holderNewId, newFragment, fragmentTag);
								transaction.commit();
								// Runs the add at once, so the next bind finds the fragment by tag
								// and adds no second one.
								getSupportFragmentManager().executePendingTransactions();

							}

						}

					});

				}

				//set the category text
				String categoryName = AppUtils.buildCategoryLabel(params.filterKey, params.category);
				((TextView) view.findViewById(ViewIds.textCategory)).setText("category: " + categoryName);

				//set the location text
				((TextView) view.findViewById(ViewIds.textLocation)).setText("location: " + params.locationName);

				//set title text
				((EditText) view.findViewById(ViewIds.editTitle)).setText(search.title);
				((Button) view.findViewById(ViewIds.buttonClearTitle)).setOnClickListener(new OnClickListener() {

					public void onClick(View view) {

						// The clear button looks for the field in its own parent, so it affects
						// only this row.
						EditText searchTitle = (EditText) ((RelativeLayout) view.getParent()).findViewById(ViewIds.editTitle);
						if (searchTitle != null)
							searchTitle.setText("");

					}

				});

				//set the query
				((EditText) view.findViewById(ViewIds.editQuery)).setText(params.query);
				((Button) view.findViewById(ViewIds.buttonClearQuery)).setOnClickListener(new OnClickListener() {

					public void onClick(View view) {

						EditText noteText = (EditText) ((RelativeLayout) view.getParent()).findViewById(ViewIds.editQuery);
						if (noteText != null)
							noteText.setText("");

					}

				});

			} else {

				//hide the settings panel
				((RelativeLayout) view.findViewById(ViewIds.editingPanel)).setVisibility(View.GONE);
				((RelativeLayout) view.findViewById(ViewIds.summaryPanel)).setVisibility(View.VISIBLE);

				//change height/layout param
				int newHeight = (int) (90.0 * AppUtils.density + 0.5);
				// Collapsed rows use a fixed height of 90 units in pixels.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, newHeight);
				((RelativeLayout) view.findViewById(ViewIds.summaryPanel)).setLayoutParams(layoutParams);

				//show the number of new matches
				boolean newMatches = notifierMode && search.newMatchCount > 0;
				((RelativeLayout) view.findViewById(ViewIds.newMatchesHolder)).setVisibility(newMatches ? View.VISIBLE : View.GONE);
				((VerticalTextView) view.findViewById(ViewIds.textNewMatches)).setVisibility(newMatches ? View.VISIBLE : View.GONE);

				//show last match and total
				String lastMatch;
				String totalMatches;
				String createdDate;

				// Notifier rows show the last match time and sent count; saved-search rows show
				// last opened and created times.
				if (notifierMode) {

					//get date last match was found
					String lastCheckedDate = "-";

					// A last-checked time of 0 or less shows "-"; formatting errors also leave
					// "-".
					if (search.lastCheckedTime > 0) {

						try {

							lastCheckedDate = timeAgo(AppUtils.dateFormat.format(new Date(search.lastCheckedTime)));

						} catch (Exception ex) {}

					}

					lastMatch = lastCheckedDate;
					// Shows "-" until at least one notification has been sent.
					totalMatches = String.valueOf("-");

					//check for sent notification count
					if (search.updateCount > 0) {

						totalMatches = String.valueOf(search.updateCount);

					}

					lastMatch = "last match: " + lastMatch;
					totalMatches = "sent notifications: " + totalMatches;

				} else {

					//get the last updated timestamp
					String dateChecked = AppUtils.dateFormat.format(new Date(search.lastUpdatedTime));

					// Times go through AppUtils.dateFormat and back through timeAgo to become
					// relative text.
					lastMatch = "last checked: " + timeAgo(dateChecked);

					//get the creation date
					createdDate = AppUtils.dateFormat.format(new Date(search.createdTime));
					totalMatches = "saved: " + timeAgo(createdDate);

				}

				//display the label
				searchDate.setText(lastMatch);
				dateUpdated.setText(totalMatches);

				//the status icon is only shown outside notifier mode
				if (!notifierMode) {

					//check for out of date status
					if ((System.currentTimeMillis() - search.lastUpdatedTime) >= (1000 * 60 * 60 * 24)) {

						//out of date
						updateIcon.setBackgroundResource(R.drawable.search_status_1);
						// Thresholds on time since last opened: 24 hours or more shows status_1, 1
						// hour or more status_2, 15 minutes or more status_3, anything newer hides
						// the icon.
						updateIcon.setVisibility(View.VISIBLE);

					} else if ((System.currentTimeMillis() - search.lastUpdatedTime) >= (1000 * 60 * 60 * 1)) {

						//slightly out of date
						updateIcon.setBackgroundResource(R.drawable.search_status_2);
						updateIcon.setVisibility(View.VISIBLE);

					} else if ((System.currentTimeMillis() - search.lastUpdatedTime) >= (1000 * 60 * 15)) {

						//recently updated
						updateIcon.setBackgroundResource(R.drawable.search_status_3);
						updateIcon.setVisibility(View.VISIBLE);

					} else {

						//hide the status icon
						updateIcon.setVisibility(View.GONE);

					}

				} else {

					//hide the status icon
					updateIcon.setVisibility(View.GONE);

				}

				// A collapsed row still holding an editor fragment has it removed, so only the
				// expanded row keeps one.
				if (fragment != null) {

					//remove any fragments and return
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							transaction.remove(fragment);
							transaction.commit();
							getSupportFragmentManager().executePendingTransactions();

						}

					});

				}

			}

			//hide the last divider
			ImageView divider = (ImageView) view.findViewById(ViewIds.divider);

			// The last row drops its divider.
			if (position == visibleIndices.size() - 1) {
				divider.setVisibility(View.GONE);
			} else {

				divider.setVisibility(View.VISIBLE);

			}

			//bind title
			title.setText(search.title);
			((RelativeLayout) view.findViewById(ViewIds.deleteHolder)).setVisibility(editMode ? View.VISIBLE : View.GONE);

			//open the search on tap
			((RelativeLayout) view.findViewById(ViewIds.rowHolder)).setOnClickListener(new OnClickListener() {

				// Tapping anywhere on the row opens the search at this position.
				public void onClick(View view) {

					openSearch(position);

				}

			});

			//bind delete button
			((Button) view.findViewById(ViewIds.buttonDelete)).setOnClickListener(new OnClickListener() {

				public void onClick(View view) {

					// Deletion is confirmed through a dialog before anything is removed.
					confirmDelete(position);

				}

			});

		}

		/**
		 * Reuses recycled views and binds only positions inside the current mapping.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			//reuse or create the new view
			if (convertView == null)
				convertView = createView(position, parent);

			//bind to the appropriate saved search
			if (position < visibleIndices.size())
				bindView(position, convertView);

			// Out-of-range positions return the view unbound.
			return convertView;

		}

	}

	//prepares the filter state for the editor and returns the saved filters
	private String prepareSettings(SearchParams params) {

		// Builds new filter state from the params' filter key and category, stored in settings for
		// the fragment and buildQuery, and returns the saved filter string.
		settings = new SearchFilters();
		settings.tertiaryFilter = new StringPair(AppUtils.buildCategoryLabel(params.filterKey, ""), params.filterKey);
		settings.quaternaryFilter = new StringPair("none", params.category);

		return params.filters;

	}

	//hides the keyboard
	private void hideKeyboard() {

		//try to hide the keyboard
		View view = this.getCurrentFocus();

		if (view != null) {

			// Only hides the keyboard when some view holds focus, since the window token comes
			// from it.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		}

	}

	//converts the timestamp to a relative time value (e.g. 5 mins ago)
	private String timeAgo(String timestamp) {

		// Empty input or a timestamp containing either marker returns "n/a" without parsing.
		if (timestamp.isEmpty() || timestamp.contains("2001-01-01") || timestamp.contains("n/a"))
			return "n/a";

		Date dateStart = new Date();
		Date dateStop = dateStart;
		String dateString = timestamp;

		// Whitespace runs collapse and commas are dropped before parsing with AppUtils.dateFormat.
		dateString = dateString.replaceAll("\\s+", " ").replaceAll(",", "");

		try {

			// On a parse failure dateStop stays equal to now, which yields "just now".
			dateStop = AppUtils.dateFormat.parse(dateString);

		} catch (ParseException e) {}

		// A timestamp at or after now also gives "just now".
		long diff = dateStart.getTime() - dateStop.getTime();

		if (diff <= 0) {

			return "just now";

		}

		// Truncating division: 150 minutes gives minuteDiff 150, hourDiff 2 and dayDiff 0.
		int minuteDiff = (int) (diff / (60 * 1000));
		int hourDiff = (int) (minuteDiff / 60);
		int dayDiff = (int) (hourDiff / 24);

		if (minuteDiff < 1)
			return "a few seconds ago";
		if (minuteDiff == 1)
			return "1 min ago";
		if (minuteDiff < 60)
			return minuteDiff + " mins ago";
		// Up to 5 hours shows leftover minutes, e.g. 150 minutes gives "2 hrs 30 mins ago"; a
		// leftover under 2, as at 121 minutes, gives "2 hrs ago".
		if (hourDiff <= 5) {

			minuteDiff -= (hourDiff * 60);

			if (minuteDiff < 2)
				return hourDiff + " hrs ago";

			return hourDiff + " hrs " + minuteDiff + " mins ago";

		}
		if (hourDiff < 24)
			return hourDiff + " hrs ago";
		// Between 24 and 48 hours shows a day plus leftover hours, e.g. 30 hours gives "1 day 6
		// hrs ago".
		if (dayDiff < 2) {

			hourDiff -= (dayDiff * 24);

			if (hourDiff == 0)
				return dayDiff + " day ago";

			if (hourDiff == 1)
				return dayDiff + " day " + hourDiff + " hr ago";

			return dayDiff + " day " + hourDiff + " hrs ago";

		}

		// Two days or more show whole days only, e.g. 50 hours gives "2 days ago".
		return dayDiff + " days ago";

	}

}
