/*
 * Drives the account screen for sign-up, login, password reset, username reminder and
 * email-validation checking, switching between panels by a numeric step. The starting step and
 * result code come from the launching Intent's extras, and each click or dialog result changes
 * currentStep and calls showPanel. Each submit method validates its form, puts its panel into the
 * busy state, and runs an AsyncTask on the thread pool. That task's onPostExecute hands the server
 * reply to a handle…Response method, which shows an inline message or an alert. Success paths end
 * in finishWithResult, which returns resultCode and sets the finished flag that late callbacks
 * check.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;

import org.apache.commons.lang3.StringUtils;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.HttpFetcher;
import talmelia.pro.library.commons.SettingsManager;

import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The activity is its own click listener for every button and link wired in onCreate, and its own
 * DialogResultListener for the alerts that showAlertDialog adds.
 */
public class SignUpLogin extends androidx.fragment.app.FragmentActivity implements View.OnClickListener, DialogResultListener {
	@Override
	public void onClick(View v) {
		// Close buttons finish without calling setResult, so the caller gets Android's default
		// RESULT_CANCELED and no return_code extra.
		if (v.getId() == ViewIds.signUpCloseButton || v.getId() == ViewIds.loginCloseButton || v.getId() == ViewIds.passwordResetCloseButton || v.getId() == ViewIds.validationCloseButton || v.getId() == ViewIds.usernameReminderCloseButton) {
			finished = true;
			AppUtils.releaseActivity(SignUpLogin.this);
			finish();
		}
		// Panel numbers follow showPanel: 1 is sign-up, 2 is login, 3 is password reset, 6 is
		// username reminder. Several links on different panels lead to the same step.
		if (v.getId() == ViewIds.signUpLoginLink || v.getId() == ViewIds.passwordResetLoginLink || v.getId() == ViewIds.usernameReminderLoginLink) {
			currentStep = 2;
			showPanel(currentStep);
		} else if (v.getId() == ViewIds.loginSignUpLink) {
			currentStep = 1;
			showPanel(currentStep);
		} else if (v.getId() == ViewIds.passwordResetUsernameLink) {
			currentStep = 6;
			showPanel(currentStep);
		} else if (v.getId() == ViewIds.loginForgotPasswordLink || v.getId() == ViewIds.usernameReminderForgotPasswordLink) {
			currentStep = 3;
			showPanel(currentStep);
		} else if (v.getId() == ViewIds.accountSettingsButton) {
			openProfile();
		} else if (v.getId() == ViewIds.signUpButton)
			triggerRegistration();
		else if (v.getId() == ViewIds.loginButton)
			submitLogin();
		else if (v.getId() == ViewIds.passwordResetButton)
			submitPasswordReset();
		else if (v.getId() == ViewIds.usernameReminderButton)
			submitUsernameReminder();
	}
	/**
	 * Copied from the success_return_code extra in onCreate. It is written into resultCode only on
	 * a successful login, registration or validation check.
	 */
	private int successResultCode = 0;
	/**
	 * currentStep is the panel now shown, and RegisterTask reads it to decide whether a reply
	 * still applies. resultCode stays 0 unless a success path sets it, so finishWithResult reached
	 * any other way returns "0".
	 */
	private int currentStep = 0, resultCode = 0;
	/**
	 * Set on every exit path. Registration and validation callbacks that arrive after the activity
	 * is closing check it and leave the views alone.
	 */
	private boolean finished = false;
	@Override
	public void onDialogResult(String tag, boolean cancel, CharSequence result) {
		String[] parsed; int token;
		// Dialog tags have the form "alert:N", as built by showAlertDialog. Tag 1 (showAlert)
		// closes the activity on OK, and tag 2 (messages containing "will be able") switches to
		// the sign-up panel. A tag with no number after the colon leaves token at -1, and the
		// method returns.
		if (!cancel && tag.startsWith("alert:")) {
			parsed = tag.split(":");
			token = -1;
			try { token = Integer.parseInt(parsed[1]); } catch (Exception ignore) {}
			if (token < 0) return;
			switch (token) {
			case 1:
				finishWithResult();
				break;
			case 2:
				currentStep = 1;
				showPanel(currentStep);
				break;
			}
		}
		if (cancel && tag.startsWith("alert:")) {
			parsed = tag.split(":");
			token = -1;
			try { token = Integer.parseInt(parsed[1]); } catch (Exception ignore) {}
		}
	}
	/**
	 * sendRegistration records these so handleRegistrationResponse can copy them into
	 * AppUtils.account after the server accepts. The reset and reminder submits also set email for
	 * the " using this email" substitution.
	 */
	private String fullName = "", username = "", password = "", email = "";
	public class RegisterTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String payload = params[0];
			HashMap<String, String> fields = new HashMap<String, String>();
			// The only form field, "e", carries the encrypted, Base64-encoded and field-encoded
			// string that sendRegistration builds.
			fields.put("e", payload);
			String result = HttpHelper.sendRequest("POST", String.format("https://%s/a/n_ssl.x", AppUtils.serverHost), fields, false);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// If the user has switched panels while the request ran, currentStep is no longer 1
			// and the reply is dropped. The sign-up panel is then left in whatever busy state it
			// had.
			if (currentStep == 1) {
				handleRegistrationResponse(result);
			}
		}
	}
	public class EmailValidationCheckTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String payload;
			// The query is key=value pairs, each ended by "#_$^", which AppUtils.encodeField then
			// encodes as a single URL parameter.
			payload = String.format("s=%s#_$^u=%d#_$^", AppUtils.account.sessionId, -999);
			payload = AppUtils.encodeField(payload);
			String result = HttpFetcher.downloadFlat(String.format("https://%s/a/ui.x?p=%s", AppUtils.serverHost, payload));
			HashMap<String, String> fields = AppUtils.parseResponse(result);
			// A reply is passed through unchanged unless it carries an error starting with
			// "Session expired". Only in that case is a fresh login tried.
			if (!fields.containsKey("error") || !fields.get("error").startsWith("Session expired")) return result;
			// Session expired: log in again with the stored credentials and retry
			AppUtils.performLogin(SignUpLogin.this, AppUtils.account.username, AppUtils.account.password);
			// The request is retried once, and only if the background login left a non-empty
			// session id. Otherwise the expired-session reply is returned, and onPostExecute shows
			// the validation prompt.
			if (AppUtils.account.sessionId.length() > 0) {
				payload = String.format("s=%s#_$^u=%d#_$^", AppUtils.account.sessionId, -999);
				payload = AppUtils.encodeField(payload);
				result = HttpFetcher.downloadFlat(String.format("https://%s/a/ui.x?p=%s", AppUtils.serverHost, payload));
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if (finished) return;
			HashMap<String, String> fields = AppUtils.parseResponse(result);
			// Any error, a missing email_validated field, or a value other than "1" counts as not
			// validated. For example, email_validated=0 shows the prompt and leaves the activity
			// open.
			if (fields.containsKey("error") || !fields.containsKey("email_validated") || !fields.get("email_validated").equals("1")) {
				showValidationPrompt();
			} else {
				// The validated flag is saved before finishing, so the stored session already
				// reflects it when the caller resumes.
				AppUtils.account.emailValidated = 1;
				SettingsManager.saveSession(SignUpLogin.this);
				resultCode = successResultCode;
				finishWithResult();
			}
		}
	}
	private void openProfile() {
		Intent intent = new Intent(SignUpLogin.this, MyProfile_cPro.class);
		// CLEAR_TOP with SINGLE_TOP reuses a profile activity already in the task instead of
		// stacking a new one. The request code is 9024.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 9024);
	}
	public class LoginTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String username = params[0], password = params[1];
			// The login call is made on the background thread, and its raw string reply goes
			// unchanged to handleLoginResponse.
			return AppUtils.performLogin(SignUpLogin.this, username, password);
		}
		@Override
		protected void onPostExecute(String result) {
			handleLoginResponse(result);
		}
	}
	public class UsernameReminderTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String email = params[0];
			String payload;
			payload = String.format("e=%s#_$^", email);
			payload = AppUtils.encodeField(payload);
			// The t parameter adds the current time in milliseconds, so each request URL is
			// distinct.
			return HttpFetcher.downloadFlat(String.format("https://%s/a/ue.x?p=%s&t=%d", AppUtils.serverHost, payload, System.currentTimeMillis()));
		}
		@Override
		protected void onPostExecute(String result) {
			handleUsernameReminderResponse(result);
		}
	}
	public class PasswordResetTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String email = params[0];
			String payload;
			payload = String.format("e=%s#_$^", email);
			payload = AppUtils.encodeField(payload);
			return HttpFetcher.downloadFlat(String.format("https://%s/a/pr.x?p=%s&t=%d", AppUtils.serverHost, payload, System.currentTimeMillis()));
		}
		@Override
		protected void onPostExecute(String result) {
			handlePasswordResetResponse(result);
		}
	}
	private void clearSessions() {
		// The account list is cleared and saved only when it has entries, so an empty list causes
		// no write.
		if (AppUtils.accounts.size() > 0) {
			AppUtils.accounts.clear();
			SettingsManager.saveAccounts(SignUpLogin.this);
		}
	}
	/**
	 * The flag means idle, not success. With true, the button and overlay show and the spinner
	 * hides. With false, the button hides, the overlay goes, and the spinner shows. Here 4 selects
	 * the username-reminder widgets, while showPanel uses 6 for that panel. Any other step changes
	 * nothing.
	 */
	private void setBusy(int step, boolean isSuccess) {
		Button button = null;
		RelativeLayout overlay = null;
		ProgressBar progress = null;
		if (step == 1) {
			button = (Button)findViewById(ViewIds.signUpButton);
			progress = (ProgressBar)findViewById(ViewIds.signUpProgress);
			overlay = (RelativeLayout)findViewById(ViewIds.signUpOverlay);
		}
		else if (step == 2) {
			button = (Button)findViewById(ViewIds.loginButton);
			progress = (ProgressBar)findViewById(ViewIds.loginProgress);
			overlay = (RelativeLayout)findViewById(ViewIds.loginOverlay);
		}
		else if (step == 3) {
			button = (Button)findViewById(ViewIds.passwordResetButton);
			progress = (ProgressBar)findViewById(ViewIds.passwordResetProgress);
			overlay = (RelativeLayout)findViewById(ViewIds.passwordResetOverlay);
		}
		else if (step == 4) {
			button = (Button)findViewById(ViewIds.usernameReminderButton);
			progress = (ProgressBar)findViewById(ViewIds.usernameReminderProgress);
			overlay = (RelativeLayout)findViewById(ViewIds.usernameReminderOverlay);
		}
		if (button != null) button.setVisibility(isSuccess ? View.VISIBLE : View.INVISIBLE);
		if (overlay != null) overlay.setVisibility(isSuccess ? View.VISIBLE : View.GONE);
		if (progress != null) progress.setVisibility(!isSuccess ? View.VISIBLE : View.INVISIBLE);
	}
	private void handleUsernameReminderResponse(String response) {
		setBusy(4, true);
		HashMap<String, String> fields = AppUtils.parseResponse(response);
		String text = "";
		// A present but empty error still yields the generic text. A reply with no error counts as
		// success only if its result starts with "ok".
		if (fields.containsKey("error")) {
			text = fields.get("error");
			if (text.length() == 0) text = "Connection error. Please try again.";
		} else {
			String resultStr = fields.containsKey("result") ? fields.get("result") : "";
			if (resultStr.startsWith("ok")) text = ""; else text = "Connection error. Please try again.";
		}
		if (text.length() > 0) {
			text = text.replace(" using this email", " using " + email);
			// Messages mentioning "will be able" use tag 2, so pressing OK moves to the sign-up
			// panel. Any other error uses tag 1, which closes the activity on OK.
			if (!text.contains("will be able")) {
				showAlert(text);
			} else showAlertDialog(2, "", text, true, false);
			return;
		}
		// This uses tag 1, so OK calls finishWithResult with resultCode still 0 unless an earlier
		// success set it.
		showAlert("Your username has been emailed to your email address. Please check your Junk / Spam email folder if you don't see an email from cPro in your Inbox in about 5 to 10 minutes.");
	}
	private void handleLoginResponse(String response) {
		setBusy(2, true);
		String text = "";
		// "ERROR:Bad password" yields "Bad password". Any other reply not starting with "ok" is
		// shown whole, since the replaceAll has no prefix to strip.
		if (response.startsWith("ERROR:"))
			text = response.replaceAll("^ERROR:", "");
		else if (!response.startsWith("ok"))
			text = response.replaceAll("^ERROR:", "");
		// An empty reply, or "ERROR:" with nothing after it, falls back to the generic message.
		if (text.length() == 0 && !response.startsWith("ok"))
			text = "Login error. Please try again.";
		if (text.length() > 0) {
			// Login errors appear inline on the login panel rather than in a dialog, so the user
			// can correct the entry and resubmit.
			RelativeLayout panel = (RelativeLayout)findViewById(ViewIds.loginPanel);
			TextView textView = (TextView)panel.findViewById(ViewIds.loginMessage);
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
			return;
		} else {
			// Any reply starting with "ok" ends the activity at once with the success code.
			resultCode = successResultCode;
			finishWithResult();
		}
	}
	private void handlePasswordResetResponse(String response) {
		setBusy(3, true);
		HashMap<String, String> fields = AppUtils.parseResponse(response);
		String text = "";
		if (fields.containsKey("error")) {
			text = fields.get("error");
			if (text.length() == 0) text = "Connection error. Please try again.";
		} else {
			String resultStr = fields.containsKey("result") ? fields.get("result") : "";
			if (resultStr.startsWith("ok")) text = ""; else text = "Connection error. Please try again.";
		}
		if (text.length() > 0) {
			text = text.replace(" using this email", " using " + email);
			if (!text.contains("will be able")) {
				showAlert(text);
			} else showAlertDialog(2, "", text, true, false);
			return;
		}
		showAlert("Please check your email for password reset instructions. Check your Junk / Spam email folder if you don't see an email from cPro in your Inbox in about 5 to 10 minutes.");
	}
	private void handleRegistrationResponse(String response) {
		if (finished) return;
		HashMap<String, String> fields = AppUtils.parseResponse(response);
		setBusy(1, true);
		String fallbackError = "cPro server is not responding. Please try again in a few minutes.";
		// The reply must lack an error and contain user_id, session_id and expiration_time. When
		// any is missing and there is no error text, the server-not-responding text is shown.
		if (fields.containsKey("error") || !fields.containsKey("user_id") || !fields.containsKey("session_id") || !fields.containsKey("expiration_time")) {
			setFieldMessage(1, fields.containsKey("error") ? fields.get("error") : fallbackError);
			return;
		}
		String sessionId = fields.get("session_id");
		// The parsed expiration time must also be positive to pass the next check.
		Long expirationTime = AppUtils.parseLongInRange(fields.get("expiration_time"), 0, 0, Long.MAX_VALUE);
		String userId = fields.get("user_id");
		String key = "";
		boolean isValidated = false;
		boolean isSubscribed = false;
		if (fields.containsKey("key")) key = fields.get("key"); else key = "";
		// Fields that are present but empty, or a non-positive expiration, use the same fallback
		// message. Nothing is stored in that case.
		if (sessionId.length() <= 0 || expirationTime <= 0 || userId.length() <= 0) {
			setFieldMessage(1, fallbackError);
			return;
		}
		// A new account always starts unvalidated and unsubscribed, because isValidated and
		// isSubscribed are never set true here.
		AppUtils.account.sessionId = sessionId;
		AppUtils.account.sessionIdTimestamp = expirationTime;
		AppUtils.account.emailValidated = isValidated ? 1 : 0;
		AppUtils.account.userId = userId;
		AppUtils.account.key = key;
		AppUtils.account.subscribed = isSubscribed ? 1 : 0;
		AppUtils.account.fullName = fullName;
		AppUtils.account.username = username;
		AppUtils.account.password = password;
		AppUtils.account.email = email;
		// The category is the selected id when one is set, otherwise the first saved city's name,
		// otherwise empty.
		String cpctID = "";
		if (!"".equals(AppUtils.selectedCategoryId))
			cpctID = AppUtils.selectedCategoryId;
		else
			if (AppUtils.cityList.size() > 0) cpctID = AppUtils.cityList.get(0).name;
		AppUtils.account.categoryId = cpctID;
		// The session is saved before the account list is cleared, so the new account is persisted
		// even though the list empties.
		SettingsManager.saveSession(SignUpLogin.this);
		clearSessions();
		resultCode = successResultCode;
		// resultCode already holds the success code, so OK on this tag-1 alert finishes with it.
		showAlert("Please check your email for email validation instructions. Check your Junk / Spam email folders if you don't see the cPro activation email in your Inbox. You will be able to post and communicate with other cPro users after you validate your email address.");
	}
	private void sendRegistration(String username, String password, String email, String fullName) {
		this.fullName = fullName;
		this.username = username;
		this.password = password;
		this.email = email;
		String encText = "";
		// Concatenating with "" turns a null selected id into the text "null" rather than
		// throwing.
		String selectedCategoryId = "" + AppUtils.selectedCategoryId;
		String registered_location = String.format("%s,%s", AppUtils.deviceLatitude, AppUtils.deviceLongitude);
		String geo_location = "";
		if (AppUtils.hasLocation())
			geo_location = String.format("%s,%s", AppUtils.deviceLatitude, AppUtils.deviceLongitude);
		// Without a current location, fall back to the first saved location
		if (!AppUtils.hasLocation() && AppUtils.cityList.size() > 0) {
			registered_location = String.format("%s,%s", AppUtils.cityList.get(0).latitude, AppUtils.cityList.get(0).longitude);
			// With no current location, the category id also switches to the first saved entry's
			// name. This keeps cs consistent with ul.
			selectedCategoryId = "" + AppUtils.cityList.get(0).name;
		}
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("se=" + email);
		fields.add("sn=" + fullName);
		fields.add("su=" + username);
		fields.add("sp=" + password);
		fields.add("ul=" + registered_location);
		fields.add("cs=" + selectedCategoryId);
		// ud and gl are sent only when non-empty. All other keys are always present, even when
		// blank.
		if (AppUtils.deviceId.length() > 0) fields.add("ud=" + AppUtils.deviceId);
		if (geo_location.length() > 0) fields.add("gl=" + geo_location);
		fields.add("ai=" + getPackageName());
		// The pairs are joined with the literal separator "~=#:~" into one string before
		// encryption.
		String payload = StringUtils.join(fields, "~=#:~");
		String encStr = AppUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false);
		// Only the first 16 characters of the decoded string are used. Their UTF-8 bytes form the
		// AES key.
		String keyStr = encStr.substring(0, 16);
		// Encrypt the joined registration fields before sending them
		try {
			Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
			// CBC mode needs a 16-byte IV, which is taken from the UTF-8 bytes of another decoded
			// string.
			IvParameterSpec iv = new IvParameterSpec(AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8"));
			SecretKeySpec skeySpec = new SecretKeySpec(keyStr.getBytes("UTF8"), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			byte[] encrypted = cipher.doFinal(payload.getBytes("UTF8"));
			// The ciphertext is Base64-encoded, which with DEFAULT inserts line breaks, and then
			// passed through AppUtils.encodeField before posting.
			encText = Base64.encodeToString(encrypted, Base64.DEFAULT);
			encText = AppUtils.encodeField(encText);
		} catch (Exception ex) {}
		// If encryption throws, encText is still empty and this request is sent anyway. Its reply
		// then goes through handleRegistrationResponse as usual.
		new RegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, encText);
	}
	/**
	 * Steps 1 to 3 map to the sign-up, login and reset inline message views. Any other step is
	 * ignored.
	 */
	private void setFieldMessage(int step, String message) {
		TextView tv = null;
		int vis = 0;
		if (step == 1)
			tv = (TextView)(findViewById(ViewIds.signUpMessage));
		else if (step == 2)
			tv = (TextView)(findViewById(ViewIds.loginMessage));
		else if (step == 3)
			tv = (TextView)(findViewById(ViewIds.passwordResetMessage));
		if (tv == null) return;
		// An empty message hides the view but keeps its old text. vis starts at 0, which equals
		// View.VISIBLE, so a non-empty message is shown.
		if (message.length() == 0) vis = View.GONE;
		else {
			tv.setText(message);
		}
		tv.setVisibility(vis);
	}
	/**
	 * This covers the top banner of each panel, including step 4 (validation) and step 6 (username
	 * reminder). Empty text makes the banner INVISIBLE, so it keeps its space.
	 */
	private void showMessage(int step, String message) {
		int visibility = 0;
		TextView textView = null;
		if (step == 1)
			textView = (TextView)(findViewById(ViewIds.signUpTopMessage));
		else if (step == 2)
			textView = (TextView)(findViewById(ViewIds.loginTopMessage));
		else if (step == 3)
			textView = (TextView)(findViewById(ViewIds.passwordResetTopMessage));
		else if (step == 4)
			textView = (TextView)(findViewById(ViewIds.validationTopMessage));
		else if (step == 6)
			textView = (TextView)(findViewById(ViewIds.usernameReminderTopMessage));
		if (textView == null) return;
		if (message.length() == 0) visibility = View.INVISIBLE; else {
			textView.setText(message);
		}
		textView.setVisibility(visibility);
	}
	/**
	 * The reminder and validation panels have no inline field message here, so only steps 1 to 3
	 * are cleared.
	 */
	private void clearMessages() {
		setFieldMessage(1, "");
		setFieldMessage(2, "");
		setFieldMessage(3, "");
	}
	private void submitRegistration() {
		AppUtils.hideKeyboard(this);
		RelativeLayout srPanel = (RelativeLayout)findViewById(ViewIds.signUpPanel);
		EditText usernameControl = (EditText)srPanel.findViewById(ViewIds.signUpUsername);
		EditText passwordControl = (EditText)srPanel.findViewById(ViewIds.signUpPassword);
		EditText emailControl = (EditText)srPanel.findViewById(ViewIds.signUpEmail);
		EditText fullNameControl = (EditText)srPanel.findViewById(ViewIds.signUpFullName);
		String username = usernameControl.getText().toString();
		String password = passwordControl.getText().toString();
		String email = emailControl.getText().toString();
		String fullName = fullNameControl.getText().toString();
		TextView messageView = (TextView)srPanel.findViewById(ViewIds.signUpMessage);
		AppCompatCheckBox termsCB = (AppCompatCheckBox)findViewById(ViewIds.termsCheckBox);
		AppCompatCheckBox ageCB = (AppCompatCheckBox)findViewById(ViewIds.ageCheckBox);
		String error = "";
		// Checks run in order and the first failure wins. Username "john_doe1" fails the
		// letters-and-digits rule before any length rule. "abc12" with an empty password reports
		// the missing password first.
		if (username.length() == 0) error = "Please enter a username you would like to use."; else
			if (password.length() == 0) error = "Please enter a password."; else
				if (email.length() == 0 || !email.contains("@") || !email.contains(".")) error = "Please enter your email address."; else
					if (email.length() > 250) error = "Your email should be shorter than 250 characters."; else
						if (!username.matches("[a-zA-Z0-9]+")) error = "Please use only letters and numbers in your username."; else
							if (username.length() < 7) error = "Your username should be at least 7 characters long."; else
								if (fullName.length() < 4) error = "Please enter your full name (first and last name)."; else
									if (username.length() > 250) error = "Your username should be shorter than 250 characters."; else
										if (password.length() < 8) error = "Your password should be at least 8 characters long."; else
											if (!termsCB.isChecked()) error = "Please read and accept our Terms of Use to register with cPro Marketplace."; else
												if (!ageCB.isChecked()) error = "Please confirm that you are at least 18 years old.";
		// Setting the text even when it is empty clears a message left from an earlier attempt.
		messageView.setText(error);
		messageView.setVisibility(error.length() == 0 ? View.GONE : View.VISIBLE);
		if (error.length() > 0) return;
		// The busy state is entered only after validation passes. Each response handler clears it
		// with setBusy(…, true).
		setBusy(1, false);
		sendRegistration(username, password, email, fullName);
	}
	private void submitPasswordReset() {
		AppUtils.hideKeyboard(this);
		RelativeLayout spPanel = (RelativeLayout)findViewById(ViewIds.passwordResetPanel);
		EditText emailControl = (EditText)spPanel.findViewById(ViewIds.passwordResetEmail);
		String email = emailControl.getText().toString();
		this.email = email;
		TextView messageView = (TextView)spPanel.findViewById(ViewIds.passwordResetMessage);
		String error = "";
		// The email check only needs an "@" and a "." anywhere in the text. For example, "a.b@c"
		// passes.
		if (email.length() == 0 || !email.contains("@") || !email.contains(".")) error = "Please enter your email address.";
		else if (email.length() > 250) error = "Your email should be shorter than 250 characters.";
		messageView.setText(error);
		messageView.setVisibility(error.length() == 0 ? View.GONE : View.VISIBLE);
		if (error.length() > 0) return;
		setBusy(3, false);
		new PasswordResetTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
	}
	private void submitUsernameReminder() {
		AppUtils.hideKeyboard(this);
		RelativeLayout urPanel = (RelativeLayout)findViewById(ViewIds.usernameReminderPanel);
		EditText emailControl = (EditText)urPanel.findViewById(ViewIds.usernameReminderEmail);
		String email = emailControl.getText().toString();
		this.email = email;
		TextView messageView = (TextView)urPanel.findViewById(ViewIds.usernameReminderMessage);
		String error = "";
		if (email.length() == 0 || !email.contains("@") || !email.contains(".")) error = "Please enter your email address.";
		else if (email.length() > 250) error = "Your email should be shorter than 250 characters.";
		messageView.setText(error);
		messageView.setVisibility(error.length() == 0 ? View.GONE : View.VISIBLE);
		if (error.length() > 0) return;
		setBusy(4, false);
		new UsernameReminderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
	}
	private void submitLogin() {
		AppUtils.hideKeyboard(this);
		RelativeLayout loginPanel = (RelativeLayout)findViewById(ViewIds.loginPanel);
		EditText usernameControl = (EditText)loginPanel.findViewById(ViewIds.loginUsername);
		EditText passwordControl = (EditText)loginPanel.findViewById(ViewIds.loginPassword);
		String username = usernameControl.getText().toString();
		String password = passwordControl.getText().toString();
		TextView messageView = (TextView)loginPanel.findViewById(ViewIds.loginMessage);
		String error = "";
		if (username.length() == 0) error = "Please enter your cPro username.";
		else if (password.length() == 0) error = "Please enter your password.";
		messageView.setText(error);
		messageView.setVisibility(error.length() == 0 ? View.GONE : View.VISIBLE);
		if (error.length() > 0) return;
		setBusy(2, false);
		// Both strings go as varargs and arrive in LoginTask as params[0] and params[1].
		new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, password);
	}
	private void triggerRegistration() {
		submitRegistration();
	}
	@Override
	public boolean onKeyUp(int keycode, KeyEvent e) {
		// Back closes the activity just like the close buttons, with no result set, and consumes
		// the key event.
		if (keycode == KeyEvent.KEYCODE_BACK) {
			finished = true;
			AppUtils.releaseActivity(SignUpLogin.this);
			finish();
			return true;
		}
		return super.onKeyUp(keycode, e);
	}
	/**
	 * Called from the validation check when the email is not yet validated. It swaps the plain
	 * message host for the validation message host.
	 */
	public void showValidationPrompt() {
		RelativeLayout messageHost = (RelativeLayout)findViewById(ViewIds.messageHost);
		messageHost.setVisibility(View.GONE);
		RelativeLayout validationMessageHost = (RelativeLayout)findViewById(ViewIds.validationMessageHost);
		validationMessageHost.setVisibility(View.VISIBLE);
	}
	private void showUnvalidatedEmailMessage(String appName, String email) {
		showMessage(4, "Please follow the instructions in the email sent to you to validate your email address and enable " + appName + ".\n\nPlease check your Junk / Spam email folder if you don't see the validation email in your Inbox before requesting a new validation email. Use the Account Settings button below if you would like to either change the email address or request another validation email.");
		TextView textView = (TextView)findViewById(ViewIds.validationEmailText);
		// The address and "not validated" go on two lines. onCreate passes "Your email address"
		// when the account email is empty.
		textView.setText(email + "\n" + "not validated");
	}
	public void finishWithResult() {
		Intent result = new Intent();
		// The code travels as a string extra, so a success code of 5 arrives as "5". The activity
		// result itself is always RESULT_OK.
		result.putExtra("return_code", "" + resultCode);
		setResult(Activity.RESULT_OK, result);
		finished = true;
		AppUtils.releaseActivity(SignUpLogin.this);
		finish();
	}
	public void showAlert(String message) {
		showAlertDialog(1, "", message, true, false);
	}
	private void showAlertDialog(int tag, String title, String message, boolean okOnly, boolean yesNo) {
		DialogFragment newFragment = AlertDialogFragment.newAlertWithFlags(title, message, okOnly, yesNo);
		try {
			// The tag encodes the number that onDialogResult parses. commitAllowingStateLoss lets
			// the dialog be added even after the activity state has been saved.
			getSupportFragmentManager().beginTransaction().add(newFragment, "alert:" + tag).commitAllowingStateLoss();
		} catch (Exception ex) {}
	}
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}
	/**
	 * Every panel is hidden first, so exactly one is visible after the switch, or none when
	 * panelNo is outside 1 to 6, such as 0.
	 */
	private void showPanel(int panelNo) {
		RelativeLayout srPanel = (RelativeLayout)findViewById(ViewIds.signUpPanel);
		srPanel.setVisibility(View.INVISIBLE);
		RelativeLayout loginPanel = (RelativeLayout)findViewById(ViewIds.loginPanel);
		loginPanel.setVisibility(View.INVISIBLE);
		RelativeLayout spPanel = (RelativeLayout)findViewById(ViewIds.passwordResetPanel);
		spPanel.setVisibility(View.INVISIBLE);
		RelativeLayout urPanel = (RelativeLayout)findViewById(ViewIds.usernameReminderPanel);
		urPanel.setVisibility(View.INVISIBLE);
		RelativeLayout evPanel = (RelativeLayout)findViewById(ViewIds.emailValidationPanel);
		evPanel.setVisibility(View.INVISIBLE);
		RelativeLayout validationMessageHost = (RelativeLayout)findViewById(ViewIds.messagePanel);
		validationMessageHost.setVisibility(View.INVISIBLE);
		clearMessages();
		// Only the sign-up panel's busy state is reset here. The other panels are reset by their
		// own response handlers.
		setBusy(1, true);
		switch (panelNo) {
		case 1:
			srPanel.setVisibility(View.VISIBLE);
			break;
		case 2:
			loginPanel.setVisibility(View.VISIBLE);
			// When an account username is known, it is pre-filled and focus moves to the password
			// field.
			if (AppUtils.account.username.length() > 0) {
				TextView usernameControl = (TextView)findViewById(ViewIds.loginUsername);
				usernameControl.setText(AppUtils.account.username);
				usernameControl = (TextView)findViewById(ViewIds.loginPassword);
				usernameControl.requestFocus();
			}
			break;
		case 3:
			spPanel.setVisibility(View.VISIBLE);
			break;
		case 4:
			evPanel.setVisibility(View.VISIBLE);
			break;
		case 5:
			validationMessageHost.setVisibility(View.VISIBLE);
			break;
		case 6:
			urPanel.setVisibility(View.VISIBLE);
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.signUpLogin);
		Button button = (Button)findViewById(ViewIds.signUpButton);
		button.setOnClickListener(this);
		button = (Button)findViewById(ViewIds.loginButton);
		button.setOnClickListener(this);
		button = (Button)findViewById(ViewIds.passwordResetButton);
		button.setOnClickListener(this);
		button = (Button)findViewById(ViewIds.usernameReminderButton);
		button.setOnClickListener(this);
		button = (Button)findViewById(ViewIds.signUpLoginLink);
		button.setOnClickListener(this);
		button = (Button)findViewById(ViewIds.loginSignUpLink);
		button.setOnClickListener(this);
		button = (Button)findViewById(ViewIds.loginForgotPasswordLink);
		button.setOnClickListener(this);
		button = (Button)findViewById(ViewIds.passwordResetUsernameLink);
		button.setOnClickListener(this);
		button = (Button)findViewById(ViewIds.usernameReminderForgotPasswordLink);
		button.setOnClickListener(this);
		button = (Button)findViewById(ViewIds.passwordResetLoginLink);
		button.setOnClickListener(this);
		button = (Button)findViewById(ViewIds.usernameReminderLoginLink);
		button.setOnClickListener(this);
		button = (Button)findViewById(ViewIds.accountSettingsButton);
		button.setOnClickListener(this);
		ImageButton buttonImgb = (ImageButton)findViewById(ViewIds.signUpCloseButton);
		buttonImgb.setOnClickListener(this);
		buttonImgb = (ImageButton)findViewById(ViewIds.loginCloseButton);
		buttonImgb.setOnClickListener(this);
		buttonImgb = (ImageButton)findViewById(ViewIds.passwordResetCloseButton);
		buttonImgb.setOnClickListener(this);
		buttonImgb = (ImageButton)findViewById(ViewIds.validationCloseButton);
		buttonImgb.setOnClickListener(this);
		buttonImgb = (ImageButton)findViewById(ViewIds.usernameReminderCloseButton);
		buttonImgb.setOnClickListener(this);
		TextView termsTV = (TextView)findViewById(ViewIds.termsText);
		termsTV.setMovementMethod(LinkMovementMethod.getInstance());
		// The extras give the starting step ("type"), a sign-up email, a banner message, the
		// success code, and the app name used in the validation text.
		Bundle extras = getIntent().getExtras();
		String emailStr = "", topMessage = "", appName = "";
		if (extras != null) {
			currentStep = extras.getInt("type", 0);
			emailStr = extras.getString("email", "");
			topMessage = extras.getString("top_message", "");
			successResultCode = extras.getInt("success_return_code", 0);
			appName = extras.getString("activation_type", "communications with others");
		}
		// Only steps 1 to 4 may be requested at launch, and any other value finishes the activity.
		// The reminder panel (6) is reachable only through the links.
		if (currentStep < 1 || currentStep > 4) {
			finished = true;
			AppUtils.releaseActivity(SignUpLogin.this);
			finish();
		}
		showPanel(currentStep);
		// The passed email pre-fills only the sign-up form.
		if (emailStr.length() > 0 && currentStep == 1) {
			EditText emailControl = (EditText)findViewById(ViewIds.signUpEmail);
			emailControl.setText(emailStr);
		}
		if (topMessage.length() > 0) showMessage(currentStep, topMessage);
		// The keyboard is hidden on open except on the login panel, where showPanel may have
		// focused the password field.
		if (currentStep != 2)
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Step 4 shows the unvalidated-email text at once, then checks the server in the
		// background. A validated reply closes the activity with the success code.
		if (currentStep == 4) {
			showUnvalidatedEmailMessage(appName, AppUtils.account.email.length() > 0 ? AppUtils.account.email : "Your email address");
			if (currentStep == 4)
				new EmailValidationCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
