/*
 * Lets the user write a message to another user and post it to the messaging server. onCreate
 * reads the recipient and posting details from the intent extras, wires the send and close
 * buttons, the pull-down listener and a layout listener that watches the soft keyboard, then
 * starts AvatarLoadTask. Sending runs SendMessageTask, and its success alert (tag "alert:2") is
 * turned into a close by onDialogResult. Every close path goes through finishWithSuccess, which
 * sets finishing so that tasks completing later skip their view updates. paused, keyboardShown and
 * restoreKeyboard keep a pause from counting as the keyboard being dismissed.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.PullDownScrollView;
import talmelia.pro.library.account.HttpHelper;

import imagecache.ImageCache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity that lets the user send a message to another user
 */
public class ContactUser extends androidx.fragment.app.FragmentActivity implements View.OnClickListener, DialogResultListener, PullDownScrollView.PullChangedListener
{
	PullDownScrollView pullDownScrollView = null;
	CardView cardView = null;
	RelativeLayout rootLayout = null;
	Button closeButton;
	RelativeLayout loadingLayout;
	EditText messageEditText = null;
	private boolean keyboardShown = false;
	private boolean paused = false;
	private boolean restoreKeyboard = false;
	boolean finishing = false;
	String messageText = "";
	/**
	 * Distance in pixels the card must be pulled to close the screen: 20 percent of the longer
	 * screen side, so 384 px on a 1080 by 1920 screen. It is computed when the object is
	 * constructed, so AppUtils.screenWidthPx and screenHeightPx must already be set by then.
	 */
	int pullThreshold = (int)(0.2f * (AppUtils.screenWidthPx > AppUtils.screenHeightPx ? AppUtils.screenWidthPx : AppUtils.screenHeightPx));
	int userId = 0;
	String firstName = "";
	String postingId = "";
	String shortTitle = "";
	String postingUrl = "";
	String messageType = "98";


    @Override
    protected void onResumeFragments()
    {
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
    }


	/**
	 * Shared exit for the close button, a full pull, a dismissed keyboard and the confirmed
	 * success alert; each of these returns RESULT_OK with an empty intent.
	 */
	private void finishWithSuccess()
	{
		finishing = true;
		AppUtils.hideKeyboard(this); // make sure the keyboard is hidden
		Intent outIntent = new Intent();
		setResult(RESULT_OK, outIntent);
		finish();
	}


	/**
	 * Show alert dialog
	 */
	private void showAlert(int id, String title, String message, boolean isCancelable, boolean isModal)
	{
		try
		{
			AlertDialogFragment alertDialog = AlertDialogFragment.newAlertWithFlags(title, message, isCancelable, isModal);
			// onDialogResult parses the id back out of the "alert:" tag. commitAllowingStateLoss
			// lets a task that finishes after state was saved still add its alert; any other
			// failure shows no alert at all.
			getSupportFragmentManager().beginTransaction().add(alertDialog, "alert:" + id).commitAllowingStateLoss();
		}
		catch (Exception ex)
		{
			// ignore
		}
	}


	/**
	 * Dim the background while pulling
	 */
	private int dimColor(float alpha)
	{
		float colorMax = (float)204;
		if (alpha > 1.0f)
		{
			alpha = 1.0f;
		}
		else
		if (alpha < 0.0f)
		{
			alpha = 0.0f;
		}

		// Maps alpha 0..1 onto an alpha channel of 100..204. Alpha 1 gives 204, alpha 0.5 gives
		// 204 - 52 = 152, and alpha 0 gives 100, so the background never goes fully clear. The
		// clamp above matters because the overshoot animation feeds values above 1.
		float colorIndex = (1.0f - alpha) * 104;

		colorIndex = (int)colorIndex % 256;
		return Color.argb((int)(colorMax - colorIndex), 0, 0, 0);
	}


	private boolean isKeyboardVisible()
	{
		// The keyboard shrinks rootLayout but not the root view, so the height gap estimates the
		// keyboard; a gap over 100 dp counts as open.
		int rectHeight = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
		int threshold = AppUtils.dpToPx(100); // estimate

		return rectHeight > threshold;
	}


	private class AvatarLoadTask extends AsyncTask<Integer, Void, String>
	{
		Bitmap avatarBitmap = null;

		@Override
		public void onPreExecute()
		{

		}


		@Override
		public String doInBackground(Integer... params)
		{
			// Folder name is the user id modulo 10000, zero padded: user 123456 gives "3456", user
			// 7 gives "0007". The bitmap is requested at 120 by 120.
			String dirStr = String.format("%04d", (userId % 10000));
			String fileUrl = "https://" + AppUtils.photoHost(userId) + "/ff/" + userId + "/" + dirStr;
			avatarBitmap = ImageCache.loadBitmap(fileUrl, ContactUser.this, 120, 120);

			return "";
		}


		@Override
		public void onPostExecute(String result)
		{
			if (finishing)
			{
				return;
			}

			CardView avatarCard = (CardView)findViewById(ViewIds.avatarCard);
			ImageView avatarImageView = (ImageView)findViewById(ViewIds.avatarImage);

			Bitmap bitmapToSet = null;
			// A null or zero-sized bitmap hides the card and clears the image.
			if (avatarBitmap != null && avatarBitmap.getHeight() > 0 && avatarBitmap.getWidth() > 0)
			{
				avatarCard.setVisibility(View.VISIBLE);
				bitmapToSet = avatarBitmap;
			}
			else
			{
				avatarCard.setVisibility(View.GONE);
			}

			avatarImageView.setImageBitmap(bitmapToSet);
		}
	}


	private void sendMessage()
	{
		String myMessage = messageEditText.getText().toString();
		if (myMessage.length() < 1)
		{
			return;
		}

		// Kept in a field because SendMessageTask reads it on its background thread.
		messageText = myMessage;

		new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}


	private class SendMessageTask extends AsyncTask<String, Void, String>
	{
		@Override
		public void onPreExecute()
		{
			findViewById(ViewIds.loadingLayout).setVisibility(View.VISIBLE);
		}


		@Override
		public String doInBackground(String... params)
		{
			// Twelve "letter:value" entries in fixed order, each prefix added even with an empty
			// value, are joined with "#_=#" and posted encoded as the single field "p". Only
			// message type "4" fills the "e:" entry with the account email.
			ArrayList<String> parms = new ArrayList<String>();

			String nameStr = AppUtils.encodeField(AppUtils.account.getFirstName());
			parms.add("c:");
			parms.add("u:" + AppUtils.account.userId);
			parms.add("k:" + AppUtils.account.key);
			parms.add("o:" + userId);
			parms.add("t:" + messageType);
			parms.add("p:" + shortTitle);
			parms.add("r:" + postingUrl);
			parms.add("y:");
			parms.add("m:" + AppUtils.encodeField(messageText));
			parms.add("i:");
			parms.add("n:" + nameStr);

			String email = ("4".equals(messageType)) ? "e:" + AppUtils.account.email : "e:";
			parms.add(email);

			String urlToServer = "https://"+ AppUtils.messagingHost + "/m.x";
			String parmStr = org.apache.commons.lang3.StringUtils.join(parms, "#_=#");

			HashMap<String, String> postData = new HashMap<String, String>();
			postData.put("p", AppUtils.encodeField(parmStr));
			String resultStr = HttpHelper.sendRequest("POST", urlToServer, postData, false);
			return resultStr;
		}


		@Override
		public void onPostExecute(String result)
		{
			if (finishing)
			{
				return;
			}

			// An empty or "error:" response keeps the screen and its text, so the message can be sent again.
			findViewById(ViewIds.loadingLayout).setVisibility(View.INVISIBLE);
			// Confirming alert 2 closes the activity through onDialogResult; alert 1 is only
			// dismissed, so the user can retry.
			if (result.length() == 0 || result.startsWith("error:"))
			{
				showAlert(1, "", "Unable to reach the server. Please try again in a few minutes.", true, false);
				return;
			}

			String alertStr = "Your message" + (firstName.length() > 0 ? " to " + firstName : "") + " has been sent";
			showAlert(2, "", alertStr, true, false);
		}
	}


	/**
	 * Follow the pull-down of the scroll view: move the card and dim the background,
	 * close once pulled far enough, or snap back
	 * @param scrollView
	 * @param scollY
	 * @param pullY
	 * @param bottomReached
	 */
	@Override
	public void onPullChanged(PullDownScrollView scrollView, int scollY, float pullY, boolean bottomReached)
	{
		int margin = AppUtils.dpToPx(30);
		int paddingTop = AppUtils.dpToPx(15);

		// if scollY > 0, the content itself is scrolling and the card stays in place
		if (scollY > 0)
		{
			cardView.setTranslationY(0);
			rootLayout.setBackgroundColor(dimColor(1.0f));
		}
		else
		{
			// Releasing the pull animates the card back. Released at 192 px with a threshold of
			// 384, startAlpha is 0.5, so over 300 ms the dim eases from 152 back to 204 while the
			// card slides to 0.
			if (bottomReached || pullY < 0.0f) // return to origin
			{
				final float startY = cardView.getTranslationY();
				final float startAlpha = 1.0f - (startY / pullThreshold);
				Animation pullAnim = new Animation()
				{
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t)
					{
						// Each frame moves the card from where it was released towards the resting
						// position and restores the dim accordingly.
						cardView.setTranslationY(startY * (1.0f - interpolatedTime));
						rootLayout.setBackgroundColor(dimColor(startAlpha + (1.0f - startAlpha) * interpolatedTime));
					}
				};

				pullAnim.setDuration(300);
				// Overshoot pushes interpolatedTime slightly past 1, briefly lifting the card
				// above rest; dimColor clamps the alpha.
				pullAnim.setInterpolator(new OvershootInterpolator()); // bounce up at the end
				scrollView.startAnimation(pullAnim);
			}
			else
			{
				if (pullY > 0.0f)
				{
					cardView.setTranslationY(pullY);
					// With a threshold of 384, a 96 px pull gives alpha 0.75 and a dim of 178. At
					// 384 px alpha reaches 0, the dim is 100, and the activity closes.
					float alpha = 1.0f - (pullY / pullThreshold);
					rootLayout.setBackgroundColor(dimColor(alpha));

					// exit if we've pulled down far enough
					if (pullY >= pullThreshold)
					{
						finishWithSuccess();
					}
				}
			}
		}
	}


	@Override
	public void onDialogResult(String tag, boolean cancelled, CharSequence result)
	{
		int alertNum = -1;

		// A tag without a number after the colon leaves alertNum at -1 and nothing happens.
		if (!cancelled && tag.startsWith("alert:"))
		{
			try
			{
				alertNum = Integer.parseInt(tag.split(":")[1]);
			}
			catch (Exception ex)
			{
				// ignore
			}

			if (alertNum >= 0)
			{
				if (alertNum == 2)
				{
					finishWithSuccess();
				}
			}
		}
		else
		{
			if (cancelled && tag.startsWith("alert:"))
			{
				try
				{
					alertNum = Integer.parseInt(tag.split(":")[1]);
				}
				catch (Exception ex)
				{
					// ignore
				}
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onClick(View view)
	{
		if (view.getId() == ViewIds.closeButton)
		{
			finishWithSuccess();
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.contactUser);

		Bundle arguments = getIntent().getExtras();
		if (arguments != null)
		{
			if (arguments.containsKey("user_id"))
			{
				userId = arguments.getInt("user_id", 0);
			}

			if (arguments.containsKey("first_name"))
			{
				firstName = arguments.getString("first_name", "");
			}

			if (arguments.containsKey("posting_id"))
			{
				postingId = arguments.getString("posting_id", "");
				// Without a posting id, postingUrl stays empty and so does the "r:" field.
				postingUrl = "https://" + AppUtils.listingHost + "/l/" + postingId + "/";
			}

			if (arguments.containsKey("short_title"))
			{
				shortTitle = arguments.getString("short_title", "");
			}

			if (arguments.containsKey("cat_subcat"))
			{
				String catSubcat = arguments.getString("cat_subcat", "");
			}

			if (arguments.containsKey("message_type"))
			{
				messageType = arguments.getString("message_type", "98");
			}
		}

		if (userId < 0)
		{
			finishWithSuccess();
		}
		TextView toTextView = (TextView)findViewById(ViewIds.recipientNameText);
		String toStr = "<b>" + firstName + "</b>";
		toTextView.setText(AppUtils.fromHtml(toStr));

		rootLayout = (RelativeLayout)findViewById(ViewIds.rootLayout);

		TextView titleTextView = (TextView)findViewById(ViewIds.titleText);
		closeButton = (Button)findViewById(ViewIds.closeButton);
		closeButton.setOnClickListener(this);
		closeButton.setTypeface(AppUtils.regularTypeface);

		Button sendButton = (Button)findViewById(ViewIds.sendButton);
		sendButton.setTypeface(AppUtils.regularTypeface);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				sendMessage();
			}
		});

		// get the scroll container
		RelativeLayout rootHolder = (RelativeLayout)findViewById(ViewIds.scrollHolder);
		final ScrollView rootListView = (ScrollView)findViewById(ViewIds.scrollView);

		loadingLayout = (RelativeLayout)findViewById(ViewIds.loadingLayout);
		loadingLayout.setVisibility(View.VISIBLE);
		TextView loadTitleText = (TextView)findViewById(ViewIds.loadingTitleText);
		// AppUtils.requestNonce becomes a random integer followed directly by the current time in
		// milliseconds, as one decimal string.
		int upLoadNum = (int)(Math.random() * 1073741823) + 1073741813;
		long tstamp = System.currentTimeMillis();
		AppUtils.requestNonce = "" + upLoadNum + tstamp;
		loadingLayout.setVisibility(View.INVISIBLE);

		cardView = (CardView)findViewById(ViewIds.messageCard);
		pullDownScrollView = (PullDownScrollView)findViewById(ViewIds.pullDownScrollView);
		pullDownScrollView.setPullChangedListener(this);

		String hintStr;
		if (firstName.length() > 0)
		{
			hintStr = "Enter your message to " + firstName;
		}
		else
		{
			hintStr = "Enter your message";
		}

		messageEditText = (EditText)findViewById(ViewIds.messageEditText);
		messageEditText.setHint(hintStr);
		messageEditText.requestFocus();
		showSoftKeyboard(messageEditText);

		messageEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable editable)
			{

			}
		});


		// Runs on every layout pass. Once the keyboard has been seen open, its closing finishes
		// the activity unless the activity is paused. onPause also clears keyboardShown, so the
		// keyboard must be seen open again before a close counts.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				if (isKeyboardVisible())
				{
					keyboardShown = true;
				}
				else
				{
					// close once the keyboard has been dismissed
					if (keyboardShown && !paused)
					{
						finishWithSuccess();
					}
				}
			}
		});

		// load avatar image
		new AvatarLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
	}


	@Override
	protected void onDestroy()
	{
		// Results of tasks that complete after destruction then return before touching views.
		finishing = true;
		super.onDestroy();
	}


	@Override
	protected void onPause()
	{
		paused = true;
		keyboardShown = false;
		restoreKeyboard = true; // show the keyboard again once the window regains focus
		messageEditText.clearFocus();
		super.onPause();
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		paused = false;
	}


	// show the keyboard again after the activity was paused
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// restoreKeyboard is set only in onPause, so the keyboard is shown again once per pause,
		// on the first focus gain after it.
		if (hasFocus && restoreKeyboard)
		{
			restoreKeyboard = false;
			messageEditText.clearFocus();
			showSoftKeyboard(messageEditText);
		}
	}


	public void showSoftKeyboard(View view)
	{
		if (view.requestFocus())
		{
			InputMethodManager inputManager = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
