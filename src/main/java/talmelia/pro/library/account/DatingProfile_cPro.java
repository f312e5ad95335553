/*
 * Lets the signed-in user view and edit a dating profile: photo, birthday, own and match gender,
 * an on/off switch, GPS city, choice groups and free-text answers. onCreate builds the choice
 * groups and text fields in code from AppUtils.getSelectorEntries. DatingStatusTask then downloads
 * the stored profile, and applyServerValues pushes it into those views. Every edit runs
 * updateCompletion, which recounts finished items into completionRatio, redraws the progress ring
 * and marks the profile dirty. Saving, from the save button or the back key, runs
 * ProfileUpdateTask to upload a pending photo and then the encrypted fields, and closes the screen
 * on success. Views are found again through numeric ids computed from group and option numbers, so
 * that arithmetic must match in every builder and lookup.
 */
package talmelia.pro.library.account;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import talmelia.pro.library.ColorIds;
import talmelia.pro.library.GPSWaitingFragmentSmall;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.StyleIds;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.HttpFetcher;
import talmelia.pro.library.commons.SettingsManager;

import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Acts as the click listener for buttons found in the layout. It receives dialog results through
 * onDialogResult under tags of the form alert:<id>, and it takes GPS fixes as a LocationListener.
 */
public class DatingProfile_cPro extends FragmentActivity implements View.OnClickListener, DialogResultListener, LocationListener
{
	RelativeLayout formLayout;
	Button saveButton;
	ScrollView scrollView;
	Button progressToggleButton;
	TextView progressTextView;
	TextView progressPercentLabel;
	
	/**
	 * Replaced in onCreate by the pixel size of 120dp; used as the square size for shown and
	 * downloaded photos.
	 */
	int photoSize = 120;
	/**
	 * Width and height in pixels that uploadPhoto rescales the stored photo file to before JPEG
	 * encoding.
	 */
	int photoWidth = 450;
	int photoHeight = 450;

	/**
	 * Number of session refreshes already tried after a Session expired reply; DatingStatusTask
	 * allows one, then asks for a new login.
	 */
	int retryCount = 0;
	/**
	 * Set when the screen is leaving; pending tasks check it in onPostExecute and skip further
	 * work.
	 */
	boolean finishing = false;
	/**
	 * True while a photo is shown; updateCompletion counts it, and it decides whether uploadPhoto
	 * attaches an image.
	 */
	boolean hasPhoto = false;
	/**
	 * True when the server photo must be replaced or removed on the next save; uploadPhoto clears
	 * it only after the server accepts the request.
	 */
	boolean photoPending = false;
	/**
	 * Local file of the latest camera photo, written by setProfilePhoto and read by uploadPhoto.
	 */
	String photoPath = "";
	boolean datingActive = true;
	
	/**
	 * Fixed view id for the ring, so updateProgressRing can find and remove the previous ring
	 * before adding a new one.
	 */
	private int progressRingId = 12389111;

	/**
	 * Marks unsaved edits. updateCompletion sets it on every change and applyServerValues clears
	 * it after loading, so ProfileUpdateTask sends the fields only when something changed since
	 * the load.
	 */
	boolean profileDirty = false;
	private Date birthday = null;

	/**
	 * Filled by loadDefaults and keyed by entry name.
	 */
	private HashMap<String, String> defaultValues = new HashMap<>();

	/**
	 * Maps a group number to a descriptor name__flag__options, where flag is 1 or 0 and options is
	 * the index,label list joined by ::, for example old__0__0,18-25::1,25-30::... isMultiSelect,
	 * getOptionCount, getSelectedLabels and applyServerSelections each split this string again.
	 */
	private HashMap<Integer, String> selectorLabels = new HashMap<>();

	/**
	 * Maps a text field name (des, ter, occ) to its base view id; the editor is at base+2000 and
	 * its word counter at base+3000.
	 */
	private HashMap<String, Integer> fieldIds = new HashMap<>();

	public GPSWaitingFragmentSmall gpsWaitingFragment = null;
	public LocationManager locationManager = null;

	/**
	 * Both maps are keyed by word counter view id (text field base id + 3000). maxWords holds the
	 * minimum word count a field needs, and wordCounts holds the count last measured by
	 * updateWordCount.
	 */
	private HashMap<Integer, Integer> maxWords = new HashMap<>();
	private HashMap<Integer, Integer> wordCounts = new HashMap<>();

	/**
	 * Whether a location was known when the screen opened; if not, a city name that arrives later
	 * marks the profile dirty so it gets saved.
	 */
	public boolean hasGps = false;
	/**
	 * Start time of the save in flight, in AppUtils.currentTimestamp units, or 0 when no save has
	 * started or the last one failed.
	 */
	long lastUpdateTime = 0;

	/**
	 * Share of completed profile items, from 0 to 1; the ring, the percent label and the
	 * missing-items text all read it.
	 */
	float completionRatio = 0.0f;

	/**
	 * Registered with the local broadcast manager in onCreate and removed in onDestroy; a
	 * GPSCityNamed broadcast shows the city now held in AppUtils.
	 */
	private BroadcastReceiver alertReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("GPSCityNamed"))
			{
				showGpsCity();
			}
		}
	};

	/**
	 * Throttled save. The first call records the time, shows the loading overlay and starts
	 * ProfileUpdateTask. Later calls do nothing until more than 20 timestamp units have passed;
	 * after that the screen closes without waiting for the task. A failed task resets
	 * lastUpdateTime to 0, so the next call starts a fresh attempt.
	 */
	private void saveProfile()
	{
		long currentTime = AppUtils.currentTimestamp();

		if (lastUpdateTime < 1)
		{
			lastUpdateTime = currentTime;

			RelativeLayout progressLayout = (RelativeLayout)findViewById(ViewIds.loadingOverlay);
			progressLayout.setVisibility(View.VISIBLE);
			TextView progressLabel = (TextView)findViewById(ViewIds.loadingLabel);

			progressLabel.setText("updating your dating profile...");

			new ProfileUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else if ((currentTime - lastUpdateTime) > 20)
		{
			finishing = true;
			finishAndRefresh();
		}
	}
	/**
	 * Posts the scroll to the view's queue, so it runs after the current event has finished.
	 */
	private void scrollToY(final int y)
	{
		scrollView.post(new Runnable()
		{
			@Override
			public void run()
			{
				scrollView.smoothScrollTo(0, y);
			}
		});
	}
	/**
	 * Stores the date, shows it on the birthday button as month name, day and year, then recounts
	 * completion. month is zero-based as in Calendar, so month 11 is December. Calendar.set leaves
	 * the hour, minute and second at the current time of day.
	 */
	private void setBirthday(int month, int day, int year)
	{
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.set(year, month, day);

		birthday = cal.getTime();

		String altText = "birthday date";
		Button birthDateButton = (Button)findViewById(ViewIds.birthdayButton);

		if (birthDateButton != null)
		{
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
				altText = sdf.format(birthday);
			}
			catch (Exception e)
			{

			}

			birthDateButton.setText(altText);
		}

		updateCompletion();
	}
	/**
	 * Rebuilds the birthday from a server value in seconds, parsed with AppUtils.parseLongInRange
	 * and the bounds given here. The local-time month, day and year then go on to setBirthday.
	 */
	private void setBirthdayFromTimestamp(String timestamp)
	{
		long seconds = AppUtils.parseLongInRange(timestamp, 0, -2208988800L, Long.MAX_VALUE);

		// Seconds to milliseconds for Date; 86400 seconds becomes 86400000 ms.
		long millis = seconds * 1000L;
		Calendar cal = Calendar.getInstance(Locale.US);

		Date date = new Date(millis);

		cal.setTime(date);

		setBirthday(cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR));
	}
	/**
	 * The label text starts with one glyph from the solid icon font, followed by two spaces and
	 * the word. The first span switches characters from index 1 onward to a light sans-serif face,
	 * so only the glyph keeps the icon font; the second span sets the glyph alone to 16dp.
	 * Selected labels get the accent background and white text, others a light grey background and
	 * grey text.
	 */
	private void styleGenderLabel(TextView textView, boolean isSelected, int genderId)
	{
		Typeface tf = AppUtils.fontAwesomeSolid;
		textView.setTypeface(tf);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

		String label = "\uf183  man";
		// genderId 0 gives the man label; any other value gives woman.
		if (genderId != 0) label = "\uf182  woman";

		SpannableString ss1 = new SpannableString(label);

		TypefaceSpan tfs =  new TypefaceSpan("sans-serif-light");
		ss1.setSpan(tfs, 1, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		AbsoluteSizeSpan abs = new AbsoluteSizeSpan(16, true);
		ss1.setSpan(abs, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		textView.setText(ss1);
		textView.setBackgroundColor(isSelected? getResources().getColor(ColorIds.accent) : Color.parseColor("#f0f0f0"));
		textView.setTextColor(Color.parseColor(isSelected? "#ffffff" : "#777777"));
	}

	/**
	 * Restyles all four gender labels from the shared AppUtils values. i picks the row (0 own
	 * gender, 1 match gender) and k the option (0 man m, 1 woman w). For example, genderSelf w
	 * with genderOther m highlights selfWoman and matchMan.
	 */
	private void refreshGenderButtons()
	{
		for (int i=0; i<=1; i++)
		{
			for (int k=0; k<=1; k++)
			{
				TextView button = null;

				if (i==0 && k==0) button = (TextView)findViewById(ViewIds.selfManLabel);
				else if (i==0 && k==1) button = (TextView)findViewById(ViewIds.selfWomanLabel);
				else if (i==1 && k==0) button = (TextView)findViewById(ViewIds.matchManLabel);
				else if (i==1 && k==1) button = (TextView)findViewById(ViewIds.matchWomanLabel);

				String gender = i==0? AppUtils.genderSelf : AppUtils.genderOther;
				String genderTest = k==0? "m" : "w";

				boolean isSelected = gender.equals(genderTest);

				styleGenderLabel(button, isSelected, k);
			}
		}
	}

	/**
	 * Mode 1 shows the photo and its shadow and hides the placeholder; any other mode does the
	 * reverse. hasPhoto is set to match, then completion is recounted.
	 */
	private void setPhotoVisible(int buttonMode)
	{
		ImageView canvas = (ImageView)findViewById(ViewIds.profilePhoto);
		ImageView shadow = (ImageView)findViewById(ViewIds.profilePhotoShadow);
		ImageView placeholder = (ImageView)findViewById(ViewIds.profilePhotoPlaceholder);

		if (buttonMode == 1)
		{
			hasPhoto = true;
			canvas.setVisibility(View.VISIBLE);
			shadow.setVisibility(View.VISIBLE);
			placeholder.setVisibility(View.GONE);
		}
		else
		{
			hasPhoto = false;
			canvas.setVisibility(View.GONE);
			shadow.setVisibility(View.GONE);
			placeholder.setVisibility(View.VISIBLE);
		}

		updateCompletion();
	}

	/**
	 * Draws one option as selected or not and stores that state as a Boolean tag on the inner
	 * card, which isOptionSelected reads back. Option views sit at id 1000*group + 10*option, with
	 * the outer card, inner card and label at +1, +2 and +3. Group 2, option 4 is 2040, with cards
	 * 2041 and 2042 and label 2043. Returns quietly if the form or the option view is missing.
	 */
	private void setOptionSelected(int groupId, int optionId, boolean isSelected, boolean animate)
	{
		if (formLayout == null) return;

		int viewId = 1000*groupId + 10*optionId;
		RelativeLayout optionLayout = (RelativeLayout)findViewById(viewId);

		if (optionLayout == null) return;
		int optionCount = getOptionCount(groupId);

		// In a group whose flag is 1, a click (animate true) on the last option always selects it;
		// clicking it cannot turn it off.
		if (optionId==optionCount-1 && isMultiSelect(groupId))
		{
			if (animate)	isSelected = true;
		}

		CardView outerBorder = (CardView)optionLayout.findViewById(viewId+1);
		CardView innerBorder = (CardView)optionLayout.findViewById(viewId+2);
		TextView optionLabel = (TextView)optionLayout.findViewById(viewId+3);

		if (innerBorder != null && optionLabel != null && outerBorder != null)
		{
			int colorRed = getResources().getColor(ColorIds.accent);
			int colorGrey = Color.parseColor("#888888");

			int colorWhite = Color.parseColor("#ffffff");

			// The animated path runs the three colour changes together, starting from the opposite
			// state, over AppUtils.animationDuration; the plain path sets the end colours at once.
			if (animate)
			{
				ObjectAnimator anim1 = ObjectAnimator.ofObject(outerBorder,
				                                               "cardBackgroundColor",
				                                               new ArgbEvaluator(),
				                                               isSelected? colorGrey : colorRed,
				                                               isSelected? colorRed : colorGrey);

				ObjectAnimator anim2 = ObjectAnimator.ofObject(innerBorder,
				                                               "cardBackgroundColor",
				                                               new ArgbEvaluator(),
				                                               isSelected? colorWhite : colorRed,
				                                               isSelected? colorRed : colorWhite);

				ObjectAnimator anim3 = ObjectAnimator.ofObject(optionLabel,
				                                               "textColor",
				                                               new ArgbEvaluator(),
				                                               isSelected? colorGrey : colorWhite,
				                                               isSelected? colorWhite : colorGrey);

				AnimatorSet animSet = new AnimatorSet();

				animSet.playTogether(anim1, anim2, anim3);
				animSet.setDuration(AppUtils.animationDuration);
				animSet.start();
			}
			else
			{
				outerBorder.setCardBackgroundColor(isSelected? colorRed : colorGrey);
				innerBorder.setCardBackgroundColor(isSelected? colorRed : colorWhite);
				optionLabel.setTextColor(isSelected? colorWhite : colorGrey);
			}

			innerBorder.setTag(ViewIds.optionSelectedTag, new Boolean(isSelected));
		}

		// Only clicks (animate true) in groups whose flag is 1 reach this loop. Every other option
		// is cleared, except the last one, which takes the inverse of the clicked option's new
		// state. In the kids group (no, yes, n/a), selecting yes clears no and n/a; clearing yes
		// again selects n/a, so one option always stays selected.
		if (animate)
		{
			if (isMultiSelect(groupId))
			{
				//unselect other options
				for (int i=0; i<optionCount; i++)
				{
					if (i != optionId)
					{
						boolean selState = i==optionCount-1? !isSelected : false;
						// animate false keeps these calls from running this loop again.
						setOptionSelected(groupId, i, selState, false);
					}
				}
			}
		}
	}
	/**
	 * Flips the stored state of one option and redraws it with animation, which also applies the
	 * group rules in setOptionSelected.
	 */
	private void toggleOption(int groupId, int optionId)
	{
		boolean isSelected = !isOptionSelected(groupId, optionId);
		setOptionSelected(groupId, optionId, isSelected, true);
	}
	/**
	 * Recovers the group and option from the clicked view id built in addSelectorGroup. For id
	 * 3050, 3050 % 1000 = 50 and /10 gives option 5; (3050 - 50) / 1000 gives group 3. This works
	 * while option numbers stay below 100.
	 */
	private void onOptionClicked(RelativeLayout layout)
	{
		int viewId = layout.getId();
		int optionId = (viewId%1000)/10;
		int groupId = (viewId - 10*optionId)/1000;

		toggleOption(groupId, optionId);
	}

	/**
	 * Recounts completion. Six fixed items always count: photo, birthday, dating switch on, known
	 * location, own gender and match gender. Each text field with a stored minimum and each listed
	 * group adds one more. With all 3 text fields and 7 listed groups present the total is 16, so
	 * 12 done gives a ratio of 0.75. Names of missing items are collected for the progress text.
	 */
	private void updateCompletion()
	{
		int totalItems = 6;
		int actualItems = 0;
		// Any recount counts as an edit; applyServerValues clears the flag again after its own
		// recount.
		profileDirty = true;

		final ArrayList<String> missingItems = new ArrayList<>();;

		//has avatar?
		if (hasPhoto) actualItems++;
		else missingItems.add("no photo");

		//need birthday
		if (birthday != null) actualItems++;
		else missingItems.add("no birthday");

		//need toggle on
		if (datingActive) actualItems++;
		else missingItems.add("dating inactive");

		//need location
		if (AppUtils.hasLocation()) actualItems++;
		else missingItems.add("missing GPS location");

		//need self gender
		if (!"".equals(AppUtils.genderSelf)) actualItems++;
		else missingItems.add("self gender not selected");

		//need match gender
		if (!"".equals(AppUtils.genderOther)) actualItems++;
		else missingItems.add("match gender not selected");

		// Same list and order that buildSelectors used to create the fields, so every name here
		// can be matched to a built field or group.
		for (String line : AppUtils.getSelectorEntries())
		{
			String[] parts = line.split("::");

			if (parts.length < 1) continue;

			String fieldId = parts[0];

			if (fieldIds.containsKey(fieldId))
			{
				//text fields
				int editorId = fieldIds.get(fieldId) + 3000;

				// editorId is the word counter id, the key used by maxWords and wordCounts.
				if (maxWords.containsKey(editorId) && wordCounts.containsKey(editorId))
				{
					totalItems++;

					int currentWordCount = wordCounts.get(editorId);
					int minWordCount = maxWords.get(editorId);

					// occ has a minimum of 0, so it counts as done as soon as its count exists.
					if (currentWordCount >= minWordCount) actualItems++;
					else
					{
						//find the right label
						String label = "";
						if ("des".equals(fieldId)) label = "self description";
						if ("ter".equals(fieldId)) label = "match description";

						if (!"".equals(label)) missingItems.add(label + " is too short");
					}
				}
			}
			else
			{
				//selection groups
				Pattern pIds = Pattern.compile("^(old|dat|rel|hkd|msc|srt|ins)$", Pattern.DOTALL);
				// Only these seven groups count; other groups such as plt and etn do not affect
				// completion. A group is done when at least one option is selected. Groups with
				// flag 1 start with their last option selected, so they count as done from the
				// start.
				Matcher m = pIds.matcher(fieldId);

				if (m.find())
				{
					totalItems++;

					String selLabels = getSelectedLabels(fieldId);

					if (selLabels.length() > 0) actualItems++;
					else
					{
						//find the right label
						String label = "";
						if ("old".equals(fieldId)) label = "match age";
						if ("dat".equals(fieldId)) label = "dating type";
						if ("rel".equals(fieldId)) label = "relationship status";
						if ("hkd".equals(fieldId)) label = "kids status";
						if ("msc".equals(fieldId)) label = "favorite music";
						if ("srt".equals(fieldId)) label = "favorite sports";
						if ("ins".equals(fieldId)) label = "interests";

						if ("".equals(label)) label = "selectors";

						missingItems.add(label + " incomplete");
					}
				}
			}
		}

		// Keeps the division defined and the ratio at most 1; equal counts give exactly 1.0, which
		// the ring and text treat as complete.
		if (totalItems < 1) totalItems = 1;
		if (actualItems > totalItems) actualItems = totalItems;

		completionRatio = actualItems==totalItems? 1.0f : 1.0f*actualItems/totalItems;

		// Drawing goes through runOnUiThread, so a call from any thread updates views on the UI
		// thread; on the UI thread it runs at once.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateProgressRing();
				showProgressText(StringUtils.join(missingItems, ", "));
			}
		});
	}

	//utility methods
	private String uploadPhoto()
	{
		// Runs on the ProfileUpdateTask worker thread. Posts the user id and the mlf flag, plus
		// the photo as a JPEG data URL when one is shown; with no photo the request is sent
		// without an image field. Returns an empty string on success or a message for the user. A
		// reply starting with no face, or with anything other than u:1, is an error.
		HashMap<String, String> formData = new HashMap<>();
		formData.put("u", AppUtils.account.userId);
		formData.put("mlf", "1");

		String result = "";

		if (hasPhoto)
		{
			// Rescales the saved file to photoWidth by photoHeight (450 by 450 as set) before
			// compressing at JPEG quality 100.
			Bitmap imageMap = AppUtils.loadScaledBitmap(photoPath, photoWidth, photoHeight);
			String base64String = "";

			if (imageMap != null)
			{
				try
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					imageMap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					byte[] byte_arr = bos.toByteArray();
					// Flag 0 is Base64.DEFAULT, which adds line breaks to long output.
					base64String = Base64.encodeToString(byte_arr, 0);
				}
				catch (Exception e)
				{

				}
			}

			if (base64String.length() > 0)
			{
				base64String = "data:image/jpeg;base64,"+base64String;

				formData.put("image", base64String);
			}
			else result = "Photo format is not acceptable. Please try another photo.";

		}

		// A photo that could not be encoded stops here, before any request is made.
		if (result.length() > 0) return result;

		//make the call
		String response = HttpHelper.sendRequest("POST", "https://" + AppUtils.photoHost(AppUtils.account.userId) + "/i/pu.x", formData, false);

		if (response.startsWith("no face"))
		{
			result = "Oops... Our robot helper doesn't recognize a face on your profile photo. Please try another photo.";
		}
		else if (response.startsWith("u:1"))
		{
			// Only an actual upload, not a removal, is reported as event type 3 on the recordEvent
			// local broadcast.
			if (hasPhoto)
			{
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "3"));
			}
		}
		else result = "Unable to update your profile photo. Please try again in a few minutes.";

		// photoPending stays set on failure, so the next save tries the upload again.
		if (result.length() == 0) photoPending = false;

		return result;
	}
	/**
	 * Runs on the worker thread. Builds the profile string, prefixes session_id and encrypts it
	 * with AES in CBC mode with PKCS5 padding. The cipher text is Base64-encoded, field-encoded
	 * and posted as parameter p. Returns an empty string when the reply holds a result starting
	 * with ok, otherwise a message for the user.
	 */
	private String saveDatingProfile()
	{
		String paramString = buildProfileParams();
		paramString = "session_id="+AppUtils.account.sessionId + AppUtils.ENTRY_SEPARATOR + paramString;

		String secureKeyStr = "ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=";

		// The key is the first 16 characters of the string returned by AppUtils.decodeString,
		// taken as UTF-8 bytes; 16 one-byte characters make a 128-bit AES key.
		String unpackedKey = AppUtils.decodeString(secureKeyStr, false);
		String encryptKey = unpackedKey.substring(0, 16);

		String serverResponse = "";

		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			String iv = "c31kdCIpIygpIH5jcH92dA==";
			// The IV comes from AppUtils.decodeString in the same way; AES in CBC mode needs
			// exactly 16 IV bytes.
			String decryptedIv = AppUtils.decodeString(iv, false);

			IvParameterSpec ivParamsSpec = new IvParameterSpec(decryptedIv.getBytes("UTF8"));
			SecretKeySpec skeySpec = new SecretKeySpec(encryptKey.getBytes("UTF8"), "AES");

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParamsSpec);

			byte[] encrypted = cipher.doFinal((paramString).getBytes("UTF8"));
			String encryptedString = Base64.encodeToString(encrypted, 0);
			encryptedString = AppUtils.encodeField(encryptedString);

			HashMap<String, String> formParams = new HashMap<>();

			String urlPath = "https://"+ AppUtils.apiHost + "/dt/up.x";
			formParams.put("p", encryptedString);

			serverResponse = HttpHelper.sendRequest("POST", urlPath, formParams, false);
			serverResponse = serverResponse.trim();
		}
		catch (Exception e)
		{

		}

		// Empty when encryption or the request threw, as well as on an empty reply; all three
		// cases give the same message.
		if (serverResponse.length() == 0)
		{
			return "Unable to update your dating profile. Please try again in a few minutes.";
		}

		// Parsed by AppUtils.parseResponse, and an error key wins over result. Errors starting
		// with Session expired are cut to that phrase, which ProfileUpdateTask then replaces with
		// a generic message.
		HashMap<String, String> responseValues = AppUtils.parseResponse(serverResponse);

		//fail?
		if (responseValues.containsKey("error"))
		{
			String errorMsg = responseValues.get("error");

			if (errorMsg.startsWith("Session expired")) return "Session expired.";

			return errorMsg;
		}

		if (responseValues.containsKey("result") && responseValues.get("result").startsWith("ok"))
		{
			return "";
		}
		else return "Unable to update your profile. Please try again in a few minutes.";
	}
	/**
	 * Walks the view tree depth first and makes this activity the click listener of every Button
	 * and ImageButton leaf. Containers get no listener themselves, so onCreate sets the photo
	 * layout's listener separately.
	 */
	private void attachClickListeners(View view)
	{
		if (view == null) return;

		if (!(view instanceof ViewGroup))
		{
			if (view instanceof Button || view instanceof ImageButton)
			{
				view.setOnClickListener(this);
			}
		}
		else
		{
			ViewGroup container = (ViewGroup)view;

			for (int i=0; i<container.getChildCount(); i++)
			{
				View child = container.getChildAt(i);

				attachClickListeners(child);
			}
		}
	}
	/**
	 * Builds one choice group under topView and returns its container, which becomes the next
	 * topView. qId arrives as the group number (1, 2, ...), and its descriptor goes into
	 * selectorLabels first. qId is then shifted by 200000 for the container, with the question
	 * label at +1000 and the flexbox of options at +2000. For group 1 that gives 200001, 201001
	 * and 202001, well apart from the option ids 1000, 1010, ... built below.
	 */
	private View addSelectorGroup(View topView,
	                              String name,
	                              int qId,
	                              String question,
	                              String optionStr,
	                              boolean allowMulti)
	{
		int paddingH = AppUtils.dpToPx(5);
		int paddingV = AppUtils.dpToPx(20);

		selectorLabels.put(qId, ""+name+"__"+(allowMulti? "1" : "0")+"__"+optionStr);
		qId += 200000;

		RelativeLayout selectorView = new RelativeLayout(this);
		selectorView.setId(qId);

		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
																				ViewGroup.LayoutParams.WRAP_CONTENT);

		if (topView != null)
		{
			relParams.addRule(RelativeLayout.BELOW, topView.getId());
		}
		relParams.setMargins(paddingH, paddingV, paddingH, 0);
		selectorView.setGravity(Gravity.LEFT);
		selectorView.setLayoutParams(relParams);

		formLayout.addView(selectorView);

		//----------------------------------------
		//label
		TextView labelView = new TextView(this);
		labelView.setId(qId + 1000);
		final int labelHeight = 42;

		RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		                                                                       AppUtils.dpToPx(labelHeight));

		labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		labelView.setText(question);
		labelView.setTextColor(Color.parseColor("#777777"));
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		labelView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		labelView.setLayoutParams(tvParams);

		selectorView.addView(labelView);

		//----------------------------------------
		FlexboxLayout optionView = new FlexboxLayout(this);
		optionView.setFlexDirection(FlexDirection.ROW);
		optionView.setId(qId + 2000);

		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                                                       ViewGroup.LayoutParams.WRAP_CONTENT);

		rlParams.addRule(RelativeLayout.BELOW, labelView.getId());
		rlParams.setMargins(0, 0, 0, 0);
		optionView.setLayoutParams(rlParams);
		optionView.setFlexWrap(FlexWrap.WRAP);
		optionView.setJustifyContent(JustifyContent.CENTER);
		optionView.setBackgroundColor(Color.parseColor("#ffffff"));

		selectorView.addView(optionView);

		//----------------------------------------
		//parse option string

		String[] options = optionStr.split("::");
		int counter = 0;

		for (String obj : options)
		{
			// Option id from the unshifted group number: group 2, option counter 2 gives 2020.
			int viewId = 1000*(qId-200000)+10*counter;

			//----------------------------------------
			//container
			int layoutHeight = 8;
			int layoutWidth = 5;

			int verticalPadding = AppUtils.dpToPx(layoutHeight);
			int horizontalPadding = AppUtils.dpToPx(layoutWidth);

			RelativeLayout layoutHolder = new RelativeLayout(this);
			layoutHolder.setId(viewId);

			RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
																					ViewGroup.LayoutParams.WRAP_CONTENT);

			layoutHolder.setGravity(Gravity.LEFT);
			layoutHolder.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			layoutHolder.setLayoutParams(rlParams2);
			layoutHolder.setGravity(Gravity.CENTER);

			// A click toggles the option through onOptionClicked and then recounts completion.
			layoutHolder.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onOptionClicked((RelativeLayout)v);
					updateCompletion();
				}
			});
			optionView.addView(layoutHolder);

			//----------------------------------------
			//outer border
			CardView buttonBorder = new CardView(this);
			buttonBorder.setId(viewId+1);

			RelativeLayout.LayoutParams rlParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			                                                                        ViewGroup.LayoutParams.WRAP_CONTENT);

			rlParams3.setMargins(0, 0, 0, 0);
			buttonBorder.setLayoutParams(rlParams3);
			buttonBorder.setRadius(AppUtils.dpToPx(10));
			buttonBorder.setContentPadding(1, 1, 1, 1);
			buttonBorder.setCardElevation(0f);
			buttonBorder.setCardBackgroundColor(Color.parseColor("#ffffff"));

			layoutHolder.addView(buttonBorder);

			//----------------------------------------
			//inner border
			CardView buttonBorder2 = new CardView(this);
			// Initial unselected state; isOptionSelected casts this tag, so every inner card needs
			// one.
			buttonBorder2.setTag(ViewIds.optionSelectedTag, new Boolean(false));
			buttonBorder2.setId(viewId+2);

			RelativeLayout.LayoutParams rlParams4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			                                                                        ViewGroup.LayoutParams.WRAP_CONTENT);

			buttonBorder2.setLayoutParams(rlParams4);
			buttonBorder2.setRadius(AppUtils.dpToPx(10)-1);
			buttonBorder2.setCardElevation(0f);
			buttonBorder2.setCardBackgroundColor(Color.parseColor("#ffffff"));

			buttonBorder.addView(buttonBorder2);

			//----------------------------------------
			//button text
			if (obj.contains(",") && obj.split(",").length >= 2)
			{
				// Option text is index,label, and only the part after the first comma (up to any
				// second comma) is shown; text without a comma is shown as it is.
				obj = obj.split(",")[1];
			}

			int hPadding = 15;
			verticalPadding = 5;

			int uiPaddingH = AppUtils.dpToPx(hPadding);
			int uiPaddingV = AppUtils.dpToPx(verticalPadding);

			TextView buttonLabel = new TextView(this);
			buttonLabel.setId(viewId + 3);

			RelativeLayout.LayoutParams rlParams5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			                                                                        ViewGroup.LayoutParams.WRAP_CONTENT);

			buttonLabel.setPadding(uiPaddingH, uiPaddingV, uiPaddingH, uiPaddingV);
			buttonLabel.setTextColor(Color.parseColor("#ffffff"));
			buttonLabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			buttonLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			buttonLabel.setLayoutParams(rlParams5);
			buttonLabel.setText(obj);

			buttonBorder2.addView(buttonLabel);

			// Sets the start state without animation. In a group with flag true only the last
			// option, for example n/a, starts selected; every other option starts unselected.
			setOptionSelected(qId-200000, counter, allowMulti && (counter>=options.length-1), false);

			counter++;
		}

		return selectorView;
	}
	/**
	 * Hides the keyboard and the current photo, then opens the camera screen once both permission
	 * checks pass. If either check returns false the method stops, and onRequestPermissionsResult
	 * calls it again when the camera or storage permission is granted. Request code 9036 is
	 * matched in onActivityResult.
	 */
	private void launchCamera()
	{
		AppUtils.hideKeyboard(this);
		setPhotoVisible(0);

		if (!AppUtils.checkPermission(this, 6)) return;
		if (!AppUtils.checkPermission(this, 7)) return;

		Intent i = new Intent(this, ProfileCameraPhoto.class);

		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, 9036);
	}
	/**
	 * Builds a hinted multi-line text field under topView and returns its container. qId (10002
	 * and up, from buildSelectors) is the container id; the TextInputLayout, editor and word
	 * counter sit at +1000, +2000 and +3000. Field 10002 therefore uses 11002, 12002 and 13002.
	 * iMinWords is stored under the counter id and checked by updateWordCount and
	 * updateCompletion.
	 */
	private View addTextField(View topView,
	                          String selectorName,
	                          int qId,
	                          String question,
	                          String placeholder,
	                          int iMinWords)
	{
		fieldIds.put(selectorName, qId);

		int paddingH = AppUtils.dpToPx(0);
		int paddingV = AppUtils.dpToPx(20);
		final int bottomPadding = AppUtils.dpToPx(10);

		RelativeLayout inputLayout = new RelativeLayout(this);
		inputLayout.setId(qId);

		RelativeLayout.LayoutParams vgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                                                       ViewGroup.LayoutParams.WRAP_CONTENT);

		if (topView != null)
		{
			vgParams.addRule(RelativeLayout.BELOW, topView.getId());
		}
		vgParams.setMargins(paddingH, paddingV, paddingH, bottomPadding);
		inputLayout.setGravity(Gravity.LEFT);
		inputLayout.setLayoutParams(vgParams);

		formLayout.addView(inputLayout);
		
		//----------------------------------------
		TextInputLayout inputLayout2 = new TextInputLayout(this);
		inputLayout2.setId(qId + 1000);

		RelativeLayout.LayoutParams inParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                                                       ViewGroup.LayoutParams.WRAP_CONTENT);

		inputLayout2.setHint(question);
		inputLayout2.setHintAnimationEnabled(true);
		inputLayout2.setHintEnabled(true);
		inputLayout2.setLayoutParams(inParams);
		inputLayout.addView(inputLayout2);

		//----------------------------------------
		EditText editorView = new TextInputEditText(this);
		editorView.setId(qId + 2000);

		int mTextSizeDP = 12;

		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                                                      ViewGroup.LayoutParams.WRAP_CONTENT);

		editorView.setLayoutParams(inputParams);
		editorView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSizeDP);
		// The given text is real content, not a hint: it counts toward the word total and is sent
		// as it is if left unchanged.
		editorView.setText(placeholder);

		inputLayout2.addView(editorView);
		// On focus, scrolls by adding formLayout's offset in its parent to the container's offset
		// in formLayout, bringing the field toward the top of the scroll view.
		editorView.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					Rect intRect = new Rect();
					formLayout.getHitRect(intRect);
					Rect innerRect = new Rect();
					inputLayout.getHitRect(innerRect);

					scrollToY(intRect.top+innerRect.top);
				}
			}
		});
		
		//----------------------------------------
		TextView wordCounter = new TextView(this);
		wordCounter.setId(qId + 3000);
		
		RelativeLayout.LayoutParams counterParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                                                            ViewGroup.LayoutParams.WRAP_CONTENT);

		// The negative top margin pulls the counter 8dp up under the text box.
		counterParams.setMargins(0, -AppUtils.dpToPx(8), AppUtils.dpToPx(5), 0);
		counterParams.addRule(RelativeLayout.BELOW, inputLayout2.getId());
		wordCounter.setLayoutParams(counterParams);
		wordCounter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
		wordCounter.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
		wordCounter.setText("");

		inputLayout.addView(wordCounter);
		editorView.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			// Every change recounts this field's words and the whole completion; text loaded by
			// setTextField triggers this as well.
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateWordCount(qId);
				updateCompletion();
			}
		});

		// Stored before the first count, because updateWordCount only measures fields that have a
		// minimum.
		maxWords.put(wordCounter.getId(), iMinWords);
		updateWordCount(qId);
		updateCompletion();

		return inputLayout;
	}
	/**
	 * Switch listener; setChecked in applyServerValues also lands here.
	 */
	private void onDatingToggled(CompoundButton buttonView, boolean isChecked)
	{
		this.datingActive = isChecked;

		fadeDatingPanel();

		updateCompletion();
	}
	/**
	 * Fades the inactive overlay over 350 ms, to transparent when dating is on and to opaque when
	 * off. A view Animation changes only the drawing, so at the end the overlay's real visibility
	 * is set (gone when on). The switch label then turns black or grey, and alpha is reset to 1.
	 */
	private void fadeDatingPanel()
	{
		final RelativeLayout componentLayout = (RelativeLayout)findViewById(ViewIds.inactiveOverlay);
		final TextView leftLabel = (TextView)findViewById(ViewIds.datingSwitchLabel);

		float f1 = componentLayout.getAlpha();
		float f2 = datingActive? 0f : 1f;

		componentLayout.clearAnimation();

		AlphaAnimation alphaAnimation = new AlphaAnimation(f1, f2);
		alphaAnimation.setDuration(350);

		alphaAnimation.setFillEnabled(true);
		alphaAnimation.setFillAfter(true);

		alphaAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				componentLayout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				componentLayout.clearAnimation();
				componentLayout.setVisibility(datingActive? View.GONE : View.VISIBLE);
				leftLabel.setTextColor(Color.parseColor(datingActive? "#000000" : "#888888"));

				componentLayout.setAlpha(1.0f);
			}

		});

		componentLayout.startAnimation(alphaAnimation);
	}
	/**
	 * Below 99.9%, shows the info label and puts the missing-items text in place without changing
	 * its visibility, which toggleProgressText controls. At full completion, hides both and clears
	 * the text.
	 */
	private void showProgressText(String labelText)
	{
		if (completionRatio < 0.999)
		{
			progressPercentLabel.setVisibility(View.VISIBLE);
			progressTextView.setText(labelText);
		}
		else
		{
			progressPercentLabel.setVisibility(View.INVISIBLE);
			progressTextView.setVisibility(View.GONE);
			progressTextView.setText("");
		}
	}
	/**
	 * Counts words in the editor at qId+2000 and stores the count under the counter id qId+3000.
	 * Below the minimum the counter shows, for example, 3/5+ words in red; once the minimum is
	 * reached it is blank. Returns early if the views do not exist yet.
	 */
	private void updateWordCount(int qId)
	{
		RelativeLayout inputLayout = (RelativeLayout)findViewById(qId);
		TextInputEditText inputText = (TextInputEditText)findViewById(qId+2000);
		
		qId += 3000;
		TextView counterText = (TextView)findViewById(qId);

		if (inputLayout == null || counterText == null) return;
		
		if (maxWords.containsKey(qId))
		{
			//count the words
			int wordCount = AppUtils.countWords(inputText.getText().toString());

			wordCounts.put(qId, wordCount);

			int minCount = maxWords.get(qId);

			boolean enabled = wordCount >= minCount;

			if (!enabled)
			{
				counterText.setText(""+wordCount+"/"+minCount+"+ words");
			}
			else
			{
				//hide it!
				counterText.setText("");
			}

			counterText.setTextColor(Color.parseColor((!enabled)? "#aa0000" : "#000000"));
		}
	}

	/**
	 * Walks the selector entries in order and builds each known name, chaining it below the
	 * previous view through topView. Groups take numbers 1, 2, 3 in the order met, and text fields
	 * take 10002, 10003, ... because counter2 is incremented before use. Unknown names are
	 * skipped. Groups built with flag true (rel, hkd, plt, etn) act as single choice with the last
	 * option as default; the others allow any mix.
	 */
	private void buildSelectors()
	{
		//get the labels
		ArrayList<String> selectorLabels = AppUtils.getSelectorEntries();

		int counter = 0;
		int counter2 = 10001;

		View topView = null;

		for (String obj : selectorLabels)
		{
			String[] parts = obj.split("::");

			if (parts.length < 1) continue;

			String name = parts[0];
			String question = "";
			String options = "";

			if ("old".equals(name))
			{
				question = "Partner's age (select 1 or more)";
				// The number before each comma is the value sent to and read from the server; the
				// text after it is what the user sees.
				options = "0,18-25::1,25-30::2,30-40::3,40-50::4,50-60::5,over 60";

				counter++;
				topView = addSelectorGroup(topView, name, counter, question, options, false);
			}
			else if ("dat".equals(name))
			{
				question = "What are you looking for? (select 1 or more)";
				options = "0,dating::" +
						"1,friendship::" +
						"2,no strings attached::" +
						"3,one-night stand::" +
						"4,long term::" +
						"5,friends with benefits::" +
						"6,swingers::" +
						"7,open couple";

				counter++;
				topView = addSelectorGroup(topView, name, counter, question, options, false);
			}
			else if ("rel".equals(name))
			{
				question = "Relationship status:";
				options = "0,single::" +
						"1,married::" +
						"2,engaged::" +
						"3,divorced::" +
						"4,in a relationship::" +
						"5,it's complicated::" +
						"6,n/a";

				counter++;
				topView = addSelectorGroup(topView, name, counter, question, options, true);
			}
			else if ("hkd".equals(name))
			{
				question = "Do you have kids?";
				options = "0,no::" +
						"1,yes::" +
						"2,n/a";

				counter++;
				topView = addSelectorGroup(topView, name, counter, question, options, true);
			}

			else if ("plt".equals(name))
			{
				question = "Political affiliation (optional):";
				options = "0,democrat::" +
						"1,republican::" +
						"2,libertarian::" +
						"3,independent::" +
						"4,n/a";

				counter++;
				topView = addSelectorGroup(topView, name, counter, question, options, true);
			}
			else if ("etn".equals(name))
			{
				question = "Ethnicity (optional):";
				options = "0,white::" +
						"1,african american::" +
						"2,asian::" +
						"3,hispanic::" +
						"4,other::" +
						"5,n/a";

				counter++;
				topView = addSelectorGroup(topView, name, counter, question, options, true);
			}
			else if ("msc".equals(name))
			{
				question = "Favorite music (select 1 or more):";
				options = "0,country::" +
						"1,pop::" +
						"2,blues::" +
						"3,jazz::" +
						"4,classical::" +
						"5,hip-hop::" +
						"6,rock::" +
						"7,rap::" +
						"8,reggae";

				counter++;
				topView = addSelectorGroup(topView, name, counter, question, options, false);
			}
			else if ("srt".equals(name))
			{
				question = "Favorite sports (select 1 or more):";
				options = "0,baseball::" +
						"1,football::" +
						"2,basketball::" +
						"3,hockey::" +
						"4,golf::" +
						"5,tennis::" +
						"6,soccer::" +
						"7,swimming::" +
						"8,car racing::" +
						"9,martial arts";

				counter++;
				topView = addSelectorGroup(topView, name, counter, question, options, false);
			}
			else if ("ins".equals(name))
			{
				question = "Interests (select 1 or more):";
				options = "0,cooking::" +
						"1,fishing::" +
						"2,hiking::" +
						"3,shopping::" +
						"4,gardening::" +
						"5,hunting::" +
						"6,knitting::" +
						"7,video games::" +
						"8,art::" +
						"9,photography::" +
						"10,reading::" +
						"11,writing::" +
						"12,exercise::" +
						"13,dancing::" +
						"14,camping::" +
						"15,poker::" +
						"16,birdwatching::" +
						"17,scrapbooking::" +
						"18,baking::" +
						"19,backpacking";

				counter++;
				topView = addSelectorGroup(topView, name, counter, question, options, false);
			}
			else if ("des".equals(name))
			{
				//text input
				int wordLimit = 5;
				question = "How would your friends describe you?";
				String prefill = "";
				counter2++;

				// wordLimit becomes the field's minimum word count: 5 for des, 15 for ter, 0 for
				// occ.
				topView = addTextField(topView, name, counter2, question, prefill, wordLimit);
			}
			else if ("ter".equals(name))
			{
				//text input
				int wordLimit = 15;
				question = "Describe your perfect match:";
				String prefill = "I'm interested in ";
				counter2++;

				topView = addTextField(topView, name, counter2, question, prefill, wordLimit);
			}
			else if ("occ".equals(name))
			{
				//text input
				int wordLimit = 0;
				question = "Occupation (optional)";
				String prefill = "";
				counter2++;

				topView = addTextField(topView, name, counter2, question, prefill, wordLimit);
			}
		}
	}
	/**
	 * Serializes the form into name=value entries joined by AppUtils.ENTRY_SEPARATOR. The fixed
	 * entries come first: dating_active 1 or 0, gps as latitude::longitude::place name when known,
	 * both genders when set, and birthday in whole seconds. Then comes one entry per selector
	 * entry, in list order. Text fields pass through AppUtils.encodeField, and groups send
	 * getSelectedLabels, such as :0:2:, or an empty value when nothing is selected.
	 */
	private String buildProfileParams()
	{
		ArrayList<String> settingList = new ArrayList<>();

		//serialize into server string

		//dating toggle
		int status = datingActive? 1 : 0;
		String itemStr = "dating_active="+status;
		settingList.add(itemStr);

		if (AppUtils.hasLocation())
		{
			itemStr = "gps="+AppUtils.deviceLatitude+"::"+AppUtils.deviceLongitude+"::"+AppUtils.deviceLocationName;
			settingList.add(itemStr);
		}

		//genders
		if (!"".equals(AppUtils.genderSelf))
		{
			itemStr = "gender_self="+AppUtils.genderSelf;
			settingList.add(itemStr);
		}
		if (!"".equals(AppUtils.genderOther))
		{
			itemStr = "gender_other="+AppUtils.genderOther;
			settingList.add(itemStr);
		}

		//birthday
		if (birthday != null)
		{
			// Milliseconds to seconds, cast to int.
			int seconds = (int)(birthday.getTime() / 1000L);
			itemStr = "birthday="+seconds;
			settingList.add(itemStr);
		}

		//get the labels
		ArrayList<String> selectorLabels = AppUtils.getSelectorEntries();

		for (String selectorLabel : selectorLabels)
		{
			String[] parts = selectorLabel.split("::");

			if (parts.length < 1) continue;

			String name = parts[0];

			if (fieldIds.containsKey(name))
			{
				//get the text content
				int qId = fieldIds.get(name);

				TextInputEditText inputText = (TextInputEditText)formLayout.findViewById(qId+2000);

				// A text field whose editor cannot be found is left out entirely rather than sent
				// empty.
				if (inputText == null) continue;

				itemStr = name+"="+ AppUtils.encodeField(inputText.getText().toString());
			}
			else
			{
				itemStr = name+"="+getSelectedLabels(name);
			}

			settingList.add(itemStr);
		}

		String paramString = StringUtils.join(settingList, AppUtils.ENTRY_SEPARATOR);

		return paramString;
	}
	/**
	 * Copies the selector entries and keeps those that split on :: into exactly a name and one
	 * value; entries holding only a name are ignored.
	 */
	private void loadDefaults()
	{
		ArrayList<String> entries = new ArrayList<>();

		for (String entry : AppUtils.getSelectorEntries())
		{
			entries.add(entry);
		}

		defaultValues.clear();

		for (String entry : entries)
		{
			String[] parts = entry.split("::");

			if (parts.length == 2) defaultValues.put(parts[0], parts[1]);
		}
	}
	/**
	 * Shows a custom-layout alert whose fragment tag alert:<messageId> is what onDialogResult
	 * later parses. commitAllowingStateLoss lets the add go through after the activity state has
	 * been saved, and any exception is swallowed.
	 */
	private void showAlert(int messageId,
	                       String alertTitle,
	                       String messageBodyText,
	                       int iLayoutId,
	                       boolean showCancel,
	                       boolean cancelable)
	{
		AlertDialogFragment confirmDialog = AlertDialogFragment.newViewAlert(alertTitle, iLayoutId, showCancel, cancelable);
		confirmDialog.messageText = messageBodyText;

		try
		{
			getSupportFragmentManager().beginTransaction().add(confirmDialog, "alert:"+messageId).commitAllowingStateLoss();
		}
		catch (Exception e) {}
	}
	/**
	 * Text-only variant of showAlert, using the same alert:<messageId> tag.
	 */
	private void showMessageDialog(int messageId, String alertTitle, String messageBodyText, boolean showCancel, boolean cancelable)
	{
		DialogFragment confirmDialog = AlertDialogFragment.newAlertWithFlags(alertTitle, messageBodyText, showCancel, cancelable);

		try
		{
			getSupportFragmentManager().beginTransaction().add(confirmDialog, "alert:"+messageId).commitAllowingStateLoss();
		}
		catch (Exception e) {}
	}
	/**
	 * Uses id 1, so confirming the error dialog closes the screen through finishAndRefresh; the
	 * dialog is not cancelable.
	 */
	private void showError(String errorMessage)
	{
		showMessageDialog(1, "", errorMessage, true, false);
	}
	/**
	 * genderSelection has two digits: the first picks own (0) or match (1) gender, the second man
	 * (0) or woman (1). Changing own gender also sets the match gender to the opposite one, so 01
	 * from a man gives genderSelf w and genderOther m. Sending 11 afterwards makes genderOther w.
	 * Picking the same own gender again leaves both unchanged. The choice is saved through
	 * SettingsManager before the labels are restyled.
	 */
	private void onGenderSelected(String genderSelection)
	{
		
		int qId = AppUtils.parseIntInRange(genderSelection.substring(0, 1), 0, 0, 1);
		int selValue = "0".equals(genderSelection.substring(1, 2))? 0 : 1;
		String gender = selValue==0? "m" : "w";

		//the self gender affects the match gender
		if (qId == 0 && !gender.equals(AppUtils.genderSelf))
		{
			AppUtils.genderOther = "m".equals(gender)? "w" : "m";
			AppUtils.genderSelf = gender;
		}
		if (qId == 1)
		{
			AppUtils.genderOther = gender;
		}

		SettingsManager.saveGenderPrefs(this);

		refreshGenderButtons();

		updateCompletion();
	}
	/**
	 * Finds the group whose descriptor name equals groupKey and collects the value prefixes of its
	 * selected options. They are joined by colons and wrapped in colons, so options 0 and 2
	 * selected give :0:2:. Returns an empty string when the group is unknown or nothing is
	 * selected.
	 */
	private String getSelectedLabels(String groupKey)
	{
		if (groupKey == null) groupKey = "";
		int qId = -1;

		for (Integer i : selectorLabels.keySet())
		{
			String[] parts2 = selectorLabels.get(i).split("__");

			if (parts2.length >= 1)
			{
				if (groupKey.equals(parts2[0])) qId = i;
			}
		}

		if (qId < 0) return "";
		
		String[] parts = selectorLabels.get(qId).split("__");
		int optionCount;
		String[] options;

		if (parts.length >= 3)
		{
			options = parts[2].split("::");
		}
		else options = new String[0];

		optionCount = options.length;

		ArrayList<String> selectedList = new ArrayList<>();

		for (int i=0; i<optionCount; i++)
		{
			if (isOptionSelected(qId, i))
			{
				String optLabel = options[i];

				if (optLabel.contains(","))	optLabel = optLabel.split(",")[0];

				selectedList.add(optLabel);
			}
		}

		String finalStr = StringUtils.join(selectedList, ":");
		if (!"".equals(finalStr)) finalStr = ":"+finalStr+":";

		return finalStr;
	}
	/**
	 * Swaps the waiting indicator for the city name in AppUtils.deviceLocationName.
	 */
	private void showGpsCity()
	{
		if (!hasGps) profileDirty = true;

		RelativeLayout gpsWrapper = (RelativeLayout)findViewById(ViewIds.gpsWaitingContainer);
		RelativeLayout gpsContainer = (RelativeLayout)findViewById(ViewIds.gpsCityContainer);
		gpsContainer.setVisibility(View.VISIBLE);
		gpsWrapper.setVisibility(View.INVISIBLE);

		TextView locationLabel = (TextView)findViewById(ViewIds.gpsCityLabel);
		locationLabel.setText(AppUtils.deviceLocationName);
	}
	private void onLocationUnavailable()
	{
	}
	/**
	 * Sends the fix as a system-wide broadcast, not through the local manager, with the position
	 * as lat,lng in notificationParamStr.
	 */
	private void broadcastLocation(Location location)
	{
		final Intent intent = new Intent("GeoMapDevicePosition");

		final String lat = ""+location.getLatitude();
		final String lng = ""+location.getLongitude();
		intent.putExtra("notificationParamStr", ""+lat+","+lng);

		sendBroadcast(intent);
	}
	/**
	 * Reverse of getSelectedLabels. A value such as :0:2: loses its trailing colon and splits into
	 * an empty piece, 0 and 2. Every option whose text starts with a piece plus a comma is then
	 * selected. The empty piece matches nothing, because no option starts with a comma. The comma
	 * also keeps value 1 from matching option 10,reading. Selection uses the animated path, so
	 * groups with flag 1 keep their single-choice rule.
	 */
	private void applyServerSelections(String groupKey, String serverValues)
	{
		if (groupKey == null) groupKey = "";
		int qId = -1;

		for (Integer i : selectorLabels.keySet())
		{
			String[] parts2 = selectorLabels.get(i).split("__");

			if (parts2.length >= 1)
			{
				if (groupKey.equals(parts2[0])) qId = i;
			}
		}

		if (qId < 0) return;

		String[] parts = selectorLabels.get(qId).split("__");
		String[] options;

		if (parts.length >= 3)
		{
			options = parts[2].split("::");
		}
		else options = new String[0];

		serverValues = StringUtils.removeEnd(serverValues, ":");
		String[] selectedValues = serverValues.split(":");

		for (int i=0; i<options.length; i++)
		{
			for (String value : selectedValues)
			{
				if (options[i].startsWith(""+value+","))
				{
					setOptionSelected(qId, i, true, true);
				}
			}
		}
	}
	/**
	 * Puts server text into the editor at base id + 2000; the editor's text watcher then recounts
	 * words and completion.
	 */
	private void setTextField(String groupKey, String serverValue)
	{
		int qId = fieldIds.get(groupKey);

		TextInputEditText inputText = (TextInputEditText)formLayout.findViewById(qId+2000);

		if (inputText == null) return;

		inputText.setText(serverValue);
	}
	/**
	 * True when some descriptor starts with name__, meaning a group of that name was built.
	 */
	private boolean hasSelector(String selectorName)
	{
		for (Integer i : selectorLabels.keySet())
		{
			if (selectorLabels.get(i).startsWith(selectorName+"__")) return true;
		}

		return false;
	}
	/**
	 * Reads the Boolean tag on the inner card at option id + 2; returns false when the form, the
	 * option or the card is missing.
	 */
	private boolean isOptionSelected(int groupId, int optionId)
	{
		if (formLayout == null) return false;

		int viewId = 1000*groupId + 10*optionId;
		RelativeLayout optionLayout = (RelativeLayout)findViewById(viewId);

		if (optionLayout == null) return false;

		CardView optionButton = (CardView)optionLayout.findViewById(viewId+2);

		if (optionButton != null) return ((Boolean)optionButton.getTag(ViewIds.optionSelectedTag)).booleanValue();

		return false;
	}
	/**
	 * True only when the descriptor's second field is 1, which addSelectorGroup writes for
	 * allowMulti true.
	 */
	private boolean isMultiSelect(int qId)
	{
		if (selectorLabels.containsKey(qId))
		{
			String[] infoParts = selectorLabels.get(qId).split("__");

			if (infoParts.length >= 2)
			{
				if ("1".equals(infoParts[1])) return true;
			}
		}

		return false;
	}
	/**
	 * Closes the screen with RESULT_OK and a result intent carrying needRelogin=1; finishing stops
	 * pending tasks from acting afterwards.
	 */
	private void finishWithRelogin()
	{
		finishing = true;

		Intent resultIntent = new Intent(this, MainScreen_Integrated.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		setResult(Activity.RESULT_OK, resultIntent);
		resultIntent.putExtra("needRelogin", "1");
		this.finish();
	}
	/**
	 * Counts the ::-separated options in the descriptor; returns 0 for an unknown group.
	 */
	private int getOptionCount(int qId)
	{
		if (selectorLabels.containsKey(qId))
		{
			String[] infoParts = selectorLabels.get(qId).split("__");

			if (infoParts.length >= 3)
			{
				String[] options = infoParts[2].split("::");
				return options.length;
			}
		}

		return 0;
	}

	/**
	 * With a photo shown, asks whether to remove it (dialog id 6). Without one, shows the selfie
	 * explanation (dialog id 333) until it has been confirmed, since confirming sets
	 * AppUtils.selfieExplained. After that, clicks open the camera directly.
	 */
	private void onPhotoClicked()
	{
		if (hasPhoto)
		{
			showMessageDialog(6, "", "Remove this profile photo?", true, true);
		}
		else
		{
			if (!AppUtils.selfieExplained)
			{
				showMessageDialog(333, "Profile Selfie",
				                  "To keep cPro users safe and to prevent scammers from uploading fake photos, " +
						                  "only the selfie option is available for cPro profiles.",
				                  true,
				                  false);
			}
			else launchCamera();
		}
	}

	/**
	 * Saves the camera bitmap to a new file, runs AppUtils.rotateImage on it with mode 0 and
	 * decodes it again. ThumbnailUtils centre-crops the image to a photoSize square and recycles
	 * the decoded bitmap; the result is cropped square and drawn as a circle. The file path is
	 * kept for uploadPhoto, which rescales that file, not this thumbnail. photoPending makes the
	 * next save send it.
	 */
	private void setProfilePhoto(Bitmap bitmapFile)
	{
		String t = AppUtils.newImagePath(this);
		AppUtils.saveBitmap(bitmapFile, t);

		int deviceOrientationMode = 0;
		AppUtils.rotateImage(t, deviceOrientationMode);

		Bitmap bitmap1 = BitmapFactory.decodeFile(t);
		int fixedDimension = photoSize;

		Bitmap bitmap2 = ThumbnailUtils.extractThumbnail(bitmap1,
		                                                 fixedDimension,
		                                                 fixedDimension,
		                                                 ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

		if (bitmap2 != null)
		{
			Bitmap r = AppUtils.cropToSquare(bitmap2);

			RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(this.getResources(), r);
			roundedImage.setCircular(true);

			if (roundedImage != null)
			{
				hasPhoto = true;
				photoPending = true;
				setPhotoVisible(1);

				ImageView canvas = (ImageView)findViewById(ViewIds.profilePhoto);
				canvas.setImageDrawable(roundedImage);

				photoPath = t;
			}
		}
	}
	/**
	 * Replaces the ring: the old ring with progressRingId is removed, and a new one is added with
	 * an 80dp box, a 6dp stroke and a sweep of completionRatio*360 degrees, truncated. A ratio of
	 * 0.75 shows 75% and sweeps 270 degrees. The arc is grey below 99.9% and green at full
	 * completion, over a near-white full ring.
	 */
	private void updateProgressRing()
	{
		RelativeLayout ringContainer = (RelativeLayout)findViewById(ViewIds.progressRingContainer);
		TextView progressLabel = (TextView)findViewById(ViewIds.progressPercentText);

		if (ringContainer == null) return;

		ProgressRingView progressRing = (ProgressRingView)ringContainer.findViewById(progressRingId);
		if (progressRing != null) ringContainer.removeView(progressRing);

		//set progress text
		progressLabel.setText(java.lang.String.format("%.0f", completionRatio*100.0)+"%");

		int uncompletedColor = Color.parseColor(completionRatio<0.999? "#bbbbbb" : "#008800");
		int completedColor = Color.parseColor("#fafafa");
		int diameter = AppUtils.dpToPx(80);
		int ringHeight = AppUtils.dpToPx(80);
		int strokeWidth = AppUtils.dpToPx(6);

		int startAngle = 0;
		int sweepAngle = (int)(completionRatio*360);

		ProgressRingView progressRingView = new ProgressRingView(this,
		                                                         completedColor,
		                                                         uncompletedColor,
		                                                         diameter,
		                                                         ringHeight,
		                                                         strokeWidth,
		                                                         startAngle,
		                                                         sweepAngle);

		progressRingView.setId(progressRingId);

		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(diameter,
		                                                                       diameter);

		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		progressRingView.setLayoutParams(rlParams);

		ringContainer.addView(progressRingView);
	}
	/**
	 * Pushes the downloaded key/value pairs into the form, skipping empty values. Groups and text
	 * fields are matched by name; birthday, genders, dating_active and profile_complete have their
	 * own handling, and unknown keys are ignored. Genders are taken only when the value is m or w.
	 * Several of these steps recount completion and so set profileDirty, which is cleared last so
	 * that a freshly loaded profile counts as unchanged.
	 */
	private void applyServerValues(HashMap<String, String> serverValues)
	{
		for (String key : serverValues.keySet())
		{
			String value = serverValues.get(key);

			if ("".equals(value)) continue;

			if (hasSelector(key))
			{
				applyServerSelections(key, value);
			}
			else if (fieldIds.containsKey(key))
			{
				setTextField(key, value);
			}
			else if ("birthday".equals(key))
			{
				if (!"".equals(value) && !"0".equals(value)) setBirthdayFromTimestamp(value);
			}
			else if ("gender_self".equals(key))
			{
				if ("m".equals(value) || "w".equals(value)) AppUtils.genderSelf = value;
				refreshGenderButtons();
			}
			else if ("gender_other".equals(key))
			{
				if ("m".equals(value) || "w".equals(value)) AppUtils.genderOther = value;
				refreshGenderButtons();
			}
			else if ("dating_active".equals(key))
			{
				datingActive = "1".equals(value);

				// setChecked fires the switch listener, which fades the overlay and recounts
				// completion.
				SwitchCompat toggleSwitch = (SwitchCompat)findViewById(ViewIds.datingSwitch);
				toggleSwitch.setChecked(datingActive);
			}
			else if ("profile_complete".equals(key))
			{
				AppUtils.datingReady = "1".equals(value);
			}
		}

		SettingsManager.saveGenderPrefs(this);

		updateCompletion();

		profileDirty = false;
	}
	/**
	 * Below full completion, each press shows or hides the missing-items text; once complete, the
	 * text stays hidden.
	 */
	private void toggleProgressText()
	{
		if (completionRatio < 0.999)
		{
			progressTextView.setVisibility(progressTextView.getVisibility() == View.VISIBLE? View.GONE : View.VISIBLE);
		}
		else showProgressText("");
	}
	/**
	 * Fades the photo out over 250 ms, then shows the placeholder, clears the image and restores
	 * alpha for the next photo. force true (user confirmed removal) makes the next save send a
	 * request with no image; false (the server has no photo) leaves nothing to send. hasPhoto
	 * drops at once, so a save started during the fade already sees no photo.
	 */
	private void removePhoto(boolean force)
	{
		photoPending = force;
		hasPhoto = false;

		final ImageView photoView = (ImageView)findViewById(ViewIds.profilePhoto);

		photoView.animate()
				.alpha(0f)
				.setDuration(250)
				.setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						super.onAnimationEnd(animation);

						setPhotoVisible(0);
						photoView.setImageBitmap(null);
						photoView.setAlpha(1.0f);
					}
				});
	}
	/**
	 * Hides the keyboard, sends the fetchDatingStatus local broadcast and closes the screen with
	 * RESULT_OK.
	 */
	private void finishAndRefresh()
	{
		AppUtils.hideKeyboard(this);

		Intent statusIntent = new Intent("fetchDatingStatus");
		LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);

		Intent resultIntent = new Intent(this, MainScreen_Integrated.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		setResult(Activity.RESULT_OK, resultIntent);
		this.finish();
	}

	/**
	 * Tags have the form alert:<id>. On confirmation, 1 (the error dialog) closes the screen and 4
	 * asks for a new login. 6 removes the photo. 333 records the selfie explanation as seen,
	 * stores it through SettingsManager.saveFilteringSettings and opens the camera. Other ids,
	 * such as 211, and every cancellation do nothing beyond parsing the id.
	 */
	@Override
	public void onDialogResult(String alertCallbackTag, boolean cancelled, CharSequence enteredText)
	{
		int messageId = -1;

		if (!cancelled && alertCallbackTag.startsWith("alert:"))
		{
			try
			{
				String[] alertParts = alertCallbackTag.split(":");
				messageId = Integer.parseInt(alertParts[1]);
			}
			catch (Exception e1) {}

			if (messageId >= 0)
			{
				switch (messageId)
				{
					case 1:
						finishAndRefresh();
						break;
					case 4:
						finishWithRelogin();
						break;
						
					case 6:
						removePhoto(true);
						
						break;

					case 333:
						AppUtils.selfieExplained = true;
						SettingsManager.saveFilteringSettings(this);

						launchCamera();
						break;
				}
			}
		}
		else if (cancelled && alertCallbackTag.startsWith("alert:"))
		{
			try
			{
				String[] alertParts = alertCallbackTag.split(":");
				messageId = Integer.parseInt(alertParts[1]);
			}
			catch (Exception e1) {}
		}
	}

	/**
	 * Takes a single fix. Updates are removed and locationManager is cleared first, so later calls
	 * find it null and return; the fix is then broadcast.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		if (locationManager != null)
		{
			try
			{
				locationManager.removeUpdates(this);
			}
			catch (SecurityException se)
			{

			}

			locationManager = null;

			if (location == null) onLocationUnavailable();
			else
			{
				broadcastLocation(location);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{

	}

	@Override
	public void onProviderEnabled(String provider)
	{

	}

	@Override
	public void onProviderDisabled(String provider)
	{
		onLocationUnavailable();
	}

	/**
	 * Any grant of the camera or storage permission retries launchCamera, which checks both
	 * permissions again before opening the camera.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		//check for the granted camera permission
		for (int i=0; i<permissions.length; i++)
		{
			String permission = permissions[i];
			int grantResult = grantResults[i];

			if (permission.equals(Manifest.permission.CAMERA) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				if (grantResult == PackageManager.PERMISSION_GRANTED) launchCamera();
			}
		}
	}
	
	/**
	 * A cancelled result is ignored. On success from the camera screen (9036), the photo is taken
	 * from AppUtils.profilePhoto and that shared field is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_CANCELED) return;

		if (requestCode == 9036)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				//show it!
				setProfilePhoto(AppUtils.profilePhoto);

				AppUtils.profilePhoto = null;
			}
		}
	}

	/**
	 * Handles the buttons wired by attachClickListeners and the photo layout. Gender buttons map
	 * to the two-digit code read by onGenderSelected: 00 own man, 01 own woman, 10 match man, 11
	 * match woman.
	 */
	@Override
	public void onClick(View view)
	{
		if (view.getId() == ViewIds.saveButton)
		{
			saveProfile();
		}
		else if (view.getId() == ViewIds.photoButton)
		{
			onPhotoClicked();
		}
		else if (view.getId() == ViewIds.birthdayButton)
		{
			Date today = new Date();

			Calendar c = Calendar.getInstance(Locale.US);
			c.setTime(today);

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

			// year is now 25 years back, which is the picker's starting year when no birthday is
			// set. The latest selectable date is that year plus 7, which is 18 years before today.
			year -= 25;
			c.set(Calendar.YEAR, year + 7);

			long maxDate = c.getTimeInMillis();

			//start from the saved birthday if there is one
			if (this.birthday != null)
			{
				c.setTime(this.birthday);

				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
			}

			DatePickerDialog dpd = new DatePickerDialog(this, StyleIds.datePickerTheme, new DatePickerDialog.OnDateSetListener()
			{
				public void onDateSet(DatePicker view, int iYear, int iMonth, int iDay)
				{
					// setBirthday recounts completion itself once the date is stored.
					updateCompletion();
					setBirthday(iMonth, iDay, iYear);
				}
			}, year, month, dayOfMonth);

			dpd.getDatePicker().setMaxDate(maxDate);

			dpd.show();
		}
		else if (view.getId() == ViewIds.selfManButton || view.getId() == ViewIds.selfWomanButton || view.getId() == ViewIds.matchManButton || view.getId() == ViewIds.matchWomanButton)
		{
			String genderSelection = "00";

			if (view.getId() == ViewIds.selfManButton) genderSelection = "00";
			else if (view.getId() == ViewIds.selfWomanButton) genderSelection = "01";
			else if (view.getId() == ViewIds.matchManButton) genderSelection = "10";
			else if (view.getId() == ViewIds.matchWomanButton) genderSelection = "11";

			onGenderSelected(genderSelection);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Order matters here. The layout is set before any findViewById, formLayout is assigned before
	 * buildSelectors adds groups and fields to it, and the form exists before DatingStatusTask
	 * fills it. The loading overlay shown here stays up until the status task succeeds.
	 * profileDirty is reset early, but the updateCompletion calls that follow set it again until
	 * applyServerValues clears it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		String alertMessage = "";

		super.onCreate(savedInstanceState);

		int layoutId = LayoutIds.datingProfile;

		setContentView(layoutId);

		//Get incoming intent params
		Bundle extras = getIntent().getExtras();
		alertMessage = "";

		if (extras != null && extras.getString("alertMessage") != null)
		{
			alertMessage = extras.getString("alertMessage");
		}

		//----------------------------------
		photoSize = AppUtils.dpToPx(120);
		AppUtils.pendingResultCode = -1;

		//click listener for save button
		saveButton = (Button)findViewById(ViewIds.saveButton);
		saveButton.setOnClickListener(this);

		//dating switch
		SwitchCompat toggleSwitch = (SwitchCompat)findViewById(ViewIds.datingSwitch);
		toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				onDatingToggled(buttonView, isChecked);
			}
		});

		RelativeLayout photoButton = (RelativeLayout)findViewById(ViewIds.photoButton);
		photoButton.setOnClickListener(this);

		attachClickListeners(findViewById(ViewIds.contentContainer));

		TextView labelHome = (TextView)findViewById(ViewIds.homeIconLabel);
		Typeface tf = AppUtils.fontAwesomeSolid;
		labelHome.setTypeface(tf);

		//----------------------------------------
		profileDirty = false;

		progressToggleButton = (Button)findViewById(ViewIds.progressToggleButton);
		progressToggleButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleProgressText();
			}
		});

		progressPercentLabel = (TextView)findViewById(ViewIds.progressInfoLabel);
		progressTextView = (TextView)findViewById(ViewIds.missingItemsLabel);

		// Status fields saved for another user id, or for none, are reset and stored again for the
		// current account.
		if (AppUtils.statusOfUserId.length() == 0 || !AppUtils.account.userId.equals(AppUtils.statusOfUserId))
		{
			SettingsManager.resetStatusFields();
			SettingsManager.savePenguinsStatus(this);
		}
		

		RelativeLayout container = (RelativeLayout)findViewById(ViewIds.contentContainer);
		scrollView = (ScrollView)findViewById(ViewIds.profileScrollView);
		
		RelativeLayout progressLayout = (RelativeLayout)findViewById(ViewIds.loadingOverlay);
		progressLayout.setVisibility(View.VISIBLE);

		// Keeps the keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		loadDefaults();

		formLayout = (RelativeLayout)findViewById(ViewIds.formContainer);

		buildSelectors();

		gpsWaitingFragment = (GPSWaitingFragmentSmall)getSupportFragmentManager().findFragmentById(ViewIds.gpsWaitingFragment);
		
		refreshGenderButtons();
		updateCompletion();

		//----------------------------------
		//listens for the GPS city name
		IntentFilter alertFilter = new IntentFilter();
		alertFilter.addAction("GPSCityNamed");

		LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, alertFilter);
		
		// A location already in AppUtils is shown at once; otherwise the city appears when a
		// GPSCityNamed broadcast arrives.
		if (AppUtils.hasLocation())
		{
			hasGps = true;
			
			showGpsCity();
		}
		else hasGps = false;

		//----------------------------------
		//attempt to fetch GPS location
		// Acquire a reference to the system Location Manager
		try
		{
			// Requests GPS updates with no minimum time or distance when that provider is enabled;
			// onLocationChanged unregisters after the first fix. A SecurityException, thrown
			// without location permission, is caught.
			locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				// Register the listener with the Location Manager to receive location updates
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}
		}
		catch (SecurityException se)
		{
			onLocationUnavailable();
		}

		//----------------------------------
		DatingStatusTask myTask = new DatingStatusTask();
		myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		if (!"".equals(alertMessage))
		{
			// An alertMessage extra from the starting intent is shown with id 211, which
			// onDialogResult does not act on.
			showAlert(211, "", alertMessage, LayoutIds.alertView, false, false);
		}
	}

	/**
	 * Stops the GPS waiting animation, drops location updates if no fix has arrived yet and
	 * unregisters the city receiver.
	 */
	@Override
	public void onDestroy()
	{
		if (gpsWaitingFragment != null)
		{
			gpsWaitingFragment.stopAnimation();
			gpsWaitingFragment = null;
		}

		if (locationManager != null)
		{
			locationManager.removeUpdates(this);

			locationManager = null;
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);

		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event)
	{
		// Back goes through saveProfile instead of closing directly; a later press after
		// saveProfile's time limit closes the screen even if the save has not finished.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			saveProfile();
			return true;
		}
		else return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		
		AppUtils.onActivityResumed(this);
	}

	/**
	 * Draws the completion ring: a full background circle, an arc starting at the top and running
	 * clockwise, a dot at the top and a dot at the arc's end. Values are fixed at construction,
	 * and updateProgressRing creates a new view for every change.
	 */
	public class ProgressRingView extends View
	{
		int diameter;
		int ringHeight;
		int strokeWidth;
		int startAngle;
		int sweepAngle;
		private Paint bgArcPaint;        //paint for the background ring
		private Paint arcPaint;        //paint for your arc
		private Paint centerPaint;        //paint for the end dots

		public ProgressRingView(Context context,
		                        int completedColor,
		                        int uncompletedColor,
		                        int diameter,
		                        int ringHeight,
		                        int strokeWidth,
		                        int startAngle,
		                        int sweepAngle)
		{
			super(context, null);

			this.setFocusable(false);
			this.setFocusableInTouchMode(false);

			this.diameter = diameter;
			this.ringHeight = ringHeight;
			this.strokeWidth = strokeWidth;
			this.startAngle = startAngle;
			this.sweepAngle = sweepAngle;

			// completedColor paints the full background ring, and uncompletedColor paints the
			// progress arc and both dots.
			setupPaintBgArc(completedColor);
			setupPaintArc(uncompletedColor);
		}

		private void setupPaintArc(int uncompletedColor)
		{
			// Create painter
			arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			arcPaint.setColor(uncompletedColor);
			arcPaint.setStrokeWidth(strokeWidth);
			arcPaint.setStyle(Paint.Style.STROKE);

			// Circle painter
			centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			centerPaint.setColor(uncompletedColor);
		}
		private void setupPaintBgArc(int completedColor)
		{
			//the background ring
			bgArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			bgArcPaint.setColor(completedColor);
			bgArcPaint.setStrokeWidth(strokeWidth);
			bgArcPaint.setStyle(Paint.Style.STROKE);
		}

		/**
		 * The box is inset by half the stroke so the stroke stays inside the view. Canvas angle 0
		 * points to 3 o'clock and angles run clockwise, so startAngle - 90 begins at 12 o'clock.
		 * The end dot sits on the ring's centre line at angle sweepAngle - 90. For a sweep of 270
		 * that angle is 180, cos is -1 and sin is 0, so the dot lands halfStroke from the left
		 * edge at mid-height.
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			int halfStroke = strokeWidth/2;
			RectF ringRect = new RectF(0 + halfStroke,
			                           0 + halfStroke,
			                           diameter - halfStroke,
			                           ringHeight - halfStroke);

			canvas.drawArc(ringRect, 0, 360, false, bgArcPaint);
			canvas.drawArc(ringRect, startAngle - 90, sweepAngle - startAngle, false, arcPaint);

			int circleWidth = diameter /2;
			int xPos2 = circleWidth-halfStroke;
			int baseY = 0;

			//start dot
			canvas.drawArc(new RectF(diameter/2 - halfStroke, baseY, diameter/2 + halfStroke, halfStroke*2), 0, 360, false, centerPaint);
			
			//end dot
			float radius = halfStroke;
			float cx = diameter/2f + (float)(xPos2*Math.cos((sweepAngle-90f)*Math.PI/180));
			float cy = diameter/2f + (float)(xPos2*Math.sin((sweepAngle-90f)*Math.PI/180));
			
			canvas.drawArc(new RectF(cx-radius, cy-radius, cx+radius, cy+radius), 0, 360, false, centerPaint);
		}
	}
	
	/**
	 * Runs the save: uploads the photo first when one is pending, then sends the profile fields
	 * only if they changed and the upload did not fail. An empty result means success, including
	 * the case where nothing needed sending.
	 */
	private class ProfileUpdateTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute()
		{


		}
		@Override
		public String doInBackground(Void... args)
		{
			String result = "";

			if (photoPending)
			{
				result = uploadPhoto();
			}
			
			if (profileDirty && result.length() == 0)
			{
				result = saveDatingProfile();
			}

			return result;
		}

		@Override
		protected void onPostExecute(final String result)
		{
			// On failure, lastUpdateTime is reset so the next save starts a new attempt, and an
			// expired session is reported with a generic message.
			if (result.length() > 0)
			{
				//failed?
				lastUpdateTime = 0;
				if (result.startsWith("Session expired"))
				{
					showError("Unable to update your profile. Please try again in a few minutes.");
				}
				else showError(result);
			}
			else
			{
				//it worked!
				finishAndRefresh();
			}
		}
	}
	
	/**
	 * Resets the session and logs in again with the stored credentials on a worker thread, then
	 * reloads the profile unless the screen is closing.
	 */
	private class SessionRefreshTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute()
		{

		}

		@Override
		public String doInBackground(Void... args)
		{
			AppUtils.resetSession(DatingProfile_cPro.this, true);
			AppUtils.performLogin(DatingProfile_cPro.this, AppUtils.account.username, AppUtils.account.password);

			return "";
		}

		@Override
		protected void onPostExecute(final String result)
		{
			if (finishing) return;

			DatingStatusTask myTask = new DatingStatusTask();
			myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Downloads the stored profile using the session id and user id, parses it into responseValues
	 * on the worker thread and applies it on the UI thread. The reply must start with result:;
	 * otherwise an error text becomes the task result.
	 */
	private class DatingStatusTask extends AsyncTask<Void, Void, String>
	{
		/**
		 * Filled in doInBackground and read in onPostExecute; AsyncTask runs these one after the
		 * other, so no other code touches the map in between.
		 */
		private HashMap<String, String> responseValues = new HashMap<>();
		
		@Override
		protected void onPreExecute()
		{
			
		}
		@Override
		public String doInBackground(Void... args)
		{
			String result = "";
			String errorMessage = "";
			String url = "https://" + AppUtils.apiHost + "/dt/rd.x"+
			                       "?s=" + AppUtils.account.sessionId +
			                       "&u=" + AppUtils.account.userId;

			result = HttpFetcher.downloadFlat(url);

			if (result.startsWith("result:"))
			{
				result = result.replaceFirst("^result:", "");
			}
			else
			{
				// Parsing and the photo step below still run after an error reply; only a body of
				// key=value entries yields values.
				if (result.startsWith("Session expired")) errorMessage = result;
				else errorMessage = "The server is not responding. Please try again in a few minutes";
			}

			// The key is the text before the first = and the value is the rest, which must be at
			// least one character long, so entries like plt= are dropped. DOTALL lets a value span
			// line breaks.
			Pattern p = Pattern.compile("^([^=]+?)=(.+?)$", Pattern.DOTALL);
			Matcher m;

			String[] lines = result.split(AppUtils.ENTRY_SEPARATOR);
			
			for (String line : lines)
			{
				m = p.matcher(line);
				if (m.find()) responseValues.put(m.group(1), m.group(2));
			}

			// hph=1 triggers a download of the stored photo; any other value, or no value, removes
			// the shown photo without marking it for removal on the server.
			if (responseValues.containsKey("hph") && "1".equals(responseValues.get("hph")))
			{
				int tStamp = (int)(System.currentTimeMillis()/1000L);
				int serverId = AppUtils.parseIntInRange(AppUtils.account.userId, 0, 0, Integer.MAX_VALUE);

				// The file name is the current Unix time in seconds modulo 10000, zero-padded to
				// four digits. A remainder of 45 gives 0045, so the path becomes /ff/<user
				// number>/0045.
				String fileName = String.format("%04d", tStamp % 10000);
				String pathStr = "/ff/"+serverId+"/"+fileName;
				
				String remotePath = "https://" + AppUtils.photoHost(serverId) + pathStr;

				Bitmap bitmap = AppUtils.downloadBitmap(remotePath, photoSize, photoSize);
				RoundedBitmapDrawable dr = null;
				
				if (bitmap != null)
				{
					Bitmap r = AppUtils.cropToSquare(bitmap);

					dr = RoundedBitmapDrawableFactory.create(getResources(), r);
					dr.setCircular(true);
				}
				
				if (dr != null)
				{
					final RoundedBitmapDrawable finalDrawable = dr;

					// Views may only be changed on the UI thread, so the drawable is handed over
					// through runOnUiThread.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							ImageView placeholder = (ImageView)findViewById(ViewIds.profilePhoto);
							placeholder.setImageDrawable(finalDrawable);

							setPhotoVisible(1);
						}
					});
				}
			}
			else
			{
				//remove any existing photo!
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						removePhoto(false);
					}
				});
			}

			return errorMessage;
		}

		@Override
		protected void onPostExecute(final String response)
		{
			// Nothing is applied once the screen is closing.
			if (finishing) return;

			if (response.length() > 0)
			{
				//failed?
				if (response.startsWith("Session expired"))
				{
					// One session refresh per screen: the first expiry starts SessionRefreshTask,
					// which reruns this task, and a second expiry asks for a new login.
					if (retryCount == 0)
					{
						retryCount++;

						(new SessionRefreshTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						//retry already used, ask for a new login
						finishWithRelogin();
					}
				}
				else showError(response);
			}
			else
			{
				// On any error the loading overlay stays visible over the form; it is hidden only
				// after the values have been applied.
				applyServerValues(this.responseValues);

				//done loading
				RelativeLayout progress = (RelativeLayout)findViewById(ViewIds.loadingOverlay);
				progress.setVisibility(View.GONE);
			}
		}
	}

}
