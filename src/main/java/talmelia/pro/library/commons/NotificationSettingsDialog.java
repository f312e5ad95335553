/*
 * Loads the user's notification settings from the server, shows one checkbox row per setting
 * grouped under an email section and a push section, and posts the edited settings back when the
 * user saves. Each setting is a colon-separated line kept in settingLines; toggling a checkbox
 * rewrites field 1 of its line to "1" or "0". The flow is: onCreateDialog inflates dialogView,
 * then onCreateView starts SettingsLoadTask, whose onPostExecute fills settingLines and calls
 * buildSettingsViews. Saving, from the save button or the back key, runs SettingsSaveTask, and the
 * result goes to the host activity through DialogResultListener. The flags closed, loaded and
 * settingsChanged and the counter saveAttempts are shared by the UI thread and both tasks.
 */
package talmelia.pro.library.commons;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.commons.lang3.StringUtils;

import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.StyleIds;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.account.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationSettingsDialog extends DialogFragment implements View.OnClickListener, DialogInterface.OnClickListener {
	private View dialogView = null;
	/**
	 * Set by closeDialog; both tasks check it so that work finishing after the dialog closed does
	 * nothing.
	 */
	private boolean closed = false;
	/**
	 * Makes sure only the first load result fills settingLines and builds rows, even if several
	 * load tasks run.
	 */
	private boolean loaded = false;
	private ArrayList<String> settingLines = new ArrayList<String>();
	private boolean settingsChanged = false;
	/**
	 * Never reset, so a second save request always closes the dialog without waiting.
	 */
	private int saveAttempts = 0;

	/**
	 * Walks the view tree depth first and makes this fragment the click listener of every Button
	 * and ImageButton leaf, so onClick(View) receives the save and system-settings clicks.
	 */
	private void bindButtonClicks(View v) {
		if (v ==  null) {
			return;
		}

		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				bindButtonClicks(vg.getChildAt(i));
			}
			return;
		}

		if (v instanceof Button || v instanceof ImageButton) {
			v.setOnClickListener(this);
		}
	}

	/**
	 * Tells buildSettingsViews whether a section has any lines, so a header is added only for a
	 * section that has rows.
	 */
	private boolean hasSettingPrefix(String value) {
		for (String s : settingLines) {
			if (s.startsWith(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The index comes from the checkbox id, and an index outside settingLines is ignored. For
	 * example, the line "email:0:x:Digest" becomes "email:1:x:Digest" when checked. Lines with
	 * fewer than four fields are only marked changed and rejoined unchanged.
	 */
	private void updateSettingValue(int settingId, boolean value) {
		if (settingId < 0 || settingId >= settingLines.size()) {
			return;
		}

		settingsChanged = true;
		String[] parts = settingLines.get(settingId).split(":");
		if (parts.length >= 4) {
			parts[1] = value ? "1" : "0";
		}

		settingLines.set(settingId, StringUtils.join(parts, ":"));
	}

	/**
	 * The cast requires the host activity to implement DialogResultListener, or a
	 * ClassCastException is thrown. Closing always reports cancelled as false.
	 */
	private void closeDialog() {
		closed = true;
		DialogResultListener listener = (DialogResultListener) getActivity();
		if (listener != null) {
			listener.onDialogResult(getTag(), false, "Ok");
		}
	}

	/**
	 * Each add* helper places its new child below lastChild and returns it, so callers chain the
	 * results to stack views down the container. A null lastChild puts the child at the top.
	 */
	private RelativeLayout addSpacer(RelativeLayout parent, RelativeLayout lastChild, int id, int height) {
		RelativeLayout spacer = new RelativeLayout(getContext());
		spacer.setId(id);
		RelativeLayout.LayoutParams spacerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				height
		);
		if (lastChild != null) {
			spacerParams.addRule(RelativeLayout.BELOW, lastChild.getId());
		}
		spacer.setLayoutParams(spacerParams);
		parent.addView(spacer);

		return spacer;
	}

	private RelativeLayout addSectionHeader(RelativeLayout parent, RelativeLayout lastChild, String title, int id) {
		RelativeLayout header = new RelativeLayout(getContext());
		header.setId(id);
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		headerParams.topMargin = AppUtils.dpToPx(30);
		if (lastChild != null) {
			headerParams.addRule(RelativeLayout.BELOW, lastChild.getId());
		}
		header.setLayoutParams(headerParams);
		parent.addView(header);

		TextView headerText = new TextView(getContext());
		RelativeLayout.LayoutParams headerTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		headerTextParams.setMargins(
				AppUtils.dpToPx(20), 0, 0, 0
		);
		headerText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		headerText.setLayoutParams(headerTextParams);
		headerText.setTextColor(Color.parseColor("#555555"));
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
		headerText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		headerText.setText(title);
		header.addView(headerText);

		return header;
	}

	private RelativeLayout addSettingRow(RelativeLayout parent, RelativeLayout lastChild, String title, int value, int id) {
		RelativeLayout row = new RelativeLayout(getContext());
		row.setId(id);
		RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		rowParams.topMargin = AppUtils.dpToPx(20);
		row.setGravity(Gravity.CENTER_VERTICAL);
		if (lastChild != null) {
			rowParams.addRule(RelativeLayout.BELOW, lastChild.getId());
		}
		row.setLayoutParams(rowParams);
		parent.addView(row);

		CheckBox checkbox = new AppCompatCheckBox(getContext());
		// Checkbox id is the row id plus 500. With row ids of 2000 plus the setting index, index 3
		// gives row 2003 and checkbox 2503, and the listener subtracts 2500 to get back 3.
		checkbox.setId(id + 500);
		RelativeLayout.LayoutParams checkboxParams = new RelativeLayout.LayoutParams(
				AppUtils.dpToPx(70),
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		checkboxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		checkbox.setLayoutParams(checkboxParams);
		checkbox.setTextColor(Color.parseColor("#ffffff"));
		checkbox.setChecked(value == 1);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// row ids are 2000 + setting index, checkbox ids add another 500
				int settingId = compoundButton.getId() - 500 - 2000;
				updateSettingValue(settingId, b);
			}
		});
		row.addView(checkbox);

		TextView headerText = new TextView(getContext());
		headerText.setId(id + 250);
		RelativeLayout.LayoutParams headerTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		headerTextParams.setMargins(AppUtils.dpToPx(20), 0, AppUtils.dpToPx(40), 0);
		headerTextParams.addRule(RelativeLayout.LEFT_OF, checkbox.getId());
		headerText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		headerText.setLayoutParams(headerTextParams);
		headerText.setMinimumHeight(AppUtils.dpToPx(30));
		headerText.setTextColor(Color.parseColor("#000000"));
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
		headerText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		headerText.setText(title);
		row.addView(headerText);

		return row;
	}

	/**
	 * The layout id saved here is read back in onCreateDialog under the same key. A default of -1
	 * there means no view is inflated.
	 */
	public static NotificationSettingsDialog newInstance(int layout) {
		NotificationSettingsDialog f = new NotificationSettingsDialog();
		Bundle args = new Bundle();
		args.putInt("alert-viewId", layout);
		f.setArguments(args);
		return f;
	}

	/**
	 * Until the dialog view exists, this call schedules itself again on the main thread every 100
	 * ms. After that it hides the progress layout and builds the rows.
	 */
	private void buildSettingsViews() {
		View v = getView();
		if (v == null) {
			v = dialogView;
		}

		if (v == null) {
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					buildSettingsViews();
				}
			}, 100);

			return;
		}

		v.findViewById(ViewIds.progressLayout).setVisibility(View.GONE);

		RelativeLayout settingsContainer = (RelativeLayout)v.findViewById(ViewIds.settingsLayout);
		RelativeLayout lastSettingsRow = null;

		// Pass 0 handles lines starting with "email:" and pass 1 handles "push:". Header ids are
		// 1000 plus the pass number, row ids are 2000 plus the index in settingLines, and spacer
		// ids are 3000 plus the pass number.
		for (int j = 0; j < 2; j++) {
			String prefix = j == 0 ? "email:" : "push:";
			if (hasSettingPrefix(prefix)) {
				lastSettingsRow = addSectionHeader(settingsContainer, lastSettingsRow, j == 0 ? "Emails:" : "Push notifications:", 1000 + j);

				for (int i = 0; i < settingLines.size(); i++) {
					String line = settingLines.get(i);
					String[] parts = line.split(":");
					if (parts.length >= 4 && line.startsWith(prefix)) {
						// Field 1 decides the initial check state, and the checkbox is checked
						// only when the parsed value is 1. Field 3 is shown as the row title.
						int value = AppUtils.parseIntInRange(parts[1], 1, 0, 1);
						lastSettingsRow = addSettingRow(settingsContainer, lastSettingsRow, parts[3], value, 2000 + i);
					}
				}

				if (lastSettingsRow != null) {
					lastSettingsRow = addSpacer(settingsContainer, lastSettingsRow, 3000 + j, AppUtils.dpToPx(20));
				}
			}
		}

		// Adds a final spacer with its own id, 3010, below the last section's spacer.
		if (lastSettingsRow != null) {
			addSpacer(settingsContainer, lastSettingsRow, 3010, AppUtils.dpToPx(20));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity(),
				StyleIds.alertDialogTheme
		);

		Bundle args = getArguments();
		int layoutResId = args.getInt("alert-viewId", -1);
		if (layoutResId != -1) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			dialogView = inflater.inflate(layoutResId, null);
			builder.setView(dialogView);

			// Buttons are wired only for the notification settings layout; other layouts are shown
			// without click handling.
			if (layoutResId == LayoutIds.notificationSettingsDialog) {
				bindButtonClicks(dialogView);
			}
		}

		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Uses the back key up to trigger saveSettings. Returning true on both down and up stops
		// the back key from dismissing the dialog, so a single press saves once.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						saveSettings();
					}
					return true;
				}
				return false;
			}
		});
	}

	private class SettingsLoadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			// If the dialog is closed or any account field is empty, the task returns "" and skips
			// the request. That result yields no setting lines, and the dialog shows only the
			// empty container.
			if (closed || "".equals(AppUtils.account.username)
					|| "".equals(AppUtils.account.userId)
					|| "".equals(AppUtils.account.key))
			{
				return "";
			}

			HashMap<String, String> values = new HashMap<String, String>();

			String requestUrl = "https://" + AppUtils.host + "/a/not_sets.x";
			values.put("u", AppUtils.account.userId);
			values.put("k", AppUtils.account.key);

			String response = HttpHelper.sendRequest("POST", requestUrl, values, false);

			return response.trim();
		}

		@Override
		protected void onPostExecute(String result) {
			if (closed || loaded) {
				return;
			}

			loaded = true;

			// Lines with fewer than four colon-separated fields are dropped, so every kept line
			// has the value at index 1 and the title at index 3.
			String[] lines = result.split("\n");
			settingLines.clear();
			for (String line : lines) {
				if (line.split(":").length >= 4) {
					settingLines.add(line);
				}
			}

			buildSettingsViews();
		}
	}

	/**
	 * If nothing changed, or on the second call, the dialog closes first. This sets closed, so the
	 * save task started below sends nothing and its onPostExecute returns at once. Otherwise the
	 * progress text is shown while the first save runs.
	 */
	public void saveSettings() {
		saveAttempts++;
		if (saveAttempts >= 2 || !settingsChanged) {
			closeDialog();
		}

		View v = getView();
		if (v == null) {
			v = dialogView;
		}

		if (v != null) {
			v.findViewById(ViewIds.progressLayout).setVisibility(View.VISIBLE);
			((TextView) v.findViewById(ViewIds.progressText)).setText("saving notification settings...");
		}

		new SettingsSaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class SettingsSaveTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			if (closed || "".equals(AppUtils.account.username)
				|| "".equals(AppUtils.account.userId)
				|| "".equals(AppUtils.account.key))
			{
				return "";
			}

			HashMap<String, String> values = new HashMap<String, String>();

			String requestUrl = "https://" + AppUtils.host + "/a/not_save.x";
			values.put("u", AppUtils.account.userId);
			values.put("k", AppUtils.account.key);
			// Sends every setting line, joined by newlines, in the same format the load returned,
			// with field 1 possibly rewritten.
			values.put("s", StringUtils.join(settingLines, "\n"));

			String response = HttpHelper.sendRequest("POST", requestUrl, values, false);

			return response.trim();
		}

		@Override
		protected void onPostExecute(String result) {
			if (closed) {
				return;
			}

			// The dialog closes after any response; the response text is not checked.
			closeDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCancelable(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dlg = getDialog();
		dlg.setCanceledOnTouchOutside(true);

		// A load starts each time the view is created. The loaded flag keeps only the first
		// result.
		new SettingsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// Only the negative button counts as cancelled; every other button reports success.
		boolean cancel = (id == Dialog.BUTTON_NEGATIVE);

		DialogResultListener listener = (DialogResultListener) getActivity();
		if (listener != null) {
			listener.onDialogResult(getTag(), cancel, "Ok");
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == ViewIds.saveButton) {
			saveSettings();
		} else if (view.getId() == ViewIds.systemSettingsButton) {
			// Sends the "OpenNotificationSettings" action as a local broadcast to whatever
			// receiver in the app listens for it. The dialog itself stays open.
			Intent intent = new Intent("OpenNotificationSettings");
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
