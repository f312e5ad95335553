/*
 * Sells and restores one in-app upgrade, the SKU "pro_upgrade". onCreate wires four buttons, fills
 * the title and message from intent extras, then builds a BillingHelper and starts setup. When
 * setup succeeds, inventoryListener sets AppUtils.paidVersion from whether the upgrade is owned,
 * saves it, and closes the screen if it is. A purchase runs from onClick through
 * launchPurchaseFlow to purchaseListener. Dialogs are added with tags "alert:<id>", and
 * onDialogResult acts on that id: 0 closes, 1 closes with RESULT_OK, 6 chooses restore or a
 * support email, and 29 reads the restore form. Support emails use request codes 9018 and 9019,
 * which onActivityResult handles before billingHelper sees any other result.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.app.billing.inapp.util.BillingHelper;
import com.app.billing.inapp.util.BillingResult;
import com.app.billing.inapp.util.Inventory;
import com.app.billing.inapp.util.Purchase;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.SettingsManager;

public class PurchaseProPlusView extends FragmentActivity 
		implements View.OnClickListener, DialogResultListener {

	/**
	 * Created in onCreate and disposed and nulled in onDestroy; onActivityResult calls it for any
	 * request code other than the two mail codes.
	 */
	BillingHelper billingHelper = null;
	String errorMessage;
	Toast toast = null;

	public PurchaseProPlusView() {
		super();

		billingHelper = null;
	}

	private void showRestorePrompt() {
		// Id 29 sends this dialog's result to the form-reading branch of onDialogResult.
		showAlertById(29, "", LayoutIds.restoreDialog, false, false);
	}

	private void showAlertById(int alertId, String titleStr, int msgResId,
			   final boolean allowNeutral, final boolean allowCancel) {

		AlertDialogFragment aFrag = AlertDialogFragment.newViewAlert(
			titleStr, msgResId, allowNeutral, allowCancel);
		aFrag.purchaseView = this;
		try {
			// The id in the tag is what onDialogResult parses back. commitAllowingStateLoss lets
			// the add go through after state is saved, and any exception just means no dialog
			// appears.
			getSupportFragmentManager().beginTransaction().add(aFrag, "alert:" + alertId).commitAllowingStateLoss();
		} catch (Exception ignored) {
		}
	}

	private void showAlertMessage(int alertId, String title,
								  String message,
								  boolean allowNeutral, boolean allowCancel) {

		DialogFragment aFrag = AlertDialogFragment.newAlertWithFlags(
				title, message, allowNeutral, allowCancel);
		try {
			getSupportFragmentManager().beginTransaction().add(aFrag, "alert:" + alertId).commitAllowingStateLoss();
		} catch (Exception ignored) {}
	}

	private void handleMailChoice(int idMail) {
		// Only the previous-purchase email (request 9018) restores; the result code is not
		// checked, so any return from the chooser counts.
		if (idMail == 0) {
			// assume the user is now in the mail app writing the email
			// give them access to more features, in case they have had trouble
			restoreUpgrade();
		}
	}

	private void restoreUpgrade() {
		AppUtils.paidVersion = true;
		SettingsManager.saveProPlusUpgrade(this);
		setLoading(true);
		final String title = "Upgrade Restored";
		final String msg = "Thank you for contacting us and " +
			"your prior support of the app. " +
			"Your Premium Features upgrade has been successfully restored. " +
			"Enjoy the app!";
		// Id 1 means a non-neutral dismissal closes the screen with RESULT_OK.
		showAlertMessage(1, title, msg, true, false);
	}
	public void sendSupportEmail(int emailRoot, String year, String account)
	{
		// emailRoot 0 is a previous-purchase report whose body carries the year and account; any
		// other value is a general question.
		String mSubject = (emailRoot == 0) ? "cPro previous purchase" : "cPro general question";
		String mText = (emailRoot == 0) ?
		"\n\nyear: " + year +
		"\naccount: " + account +
		"\n\n[please list any additional details associated with that transaction]" :
		"\n\n[please specify the details of the problem you have experienced]";

		String mUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mText);

		try {
			// The two request codes let onActivityResult tell the email kinds apart.
			int requestCode = (emailRoot == 0) ? 9018 : 9019;
			startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), requestCode);
        } catch (ActivityNotFoundException e) {
			// A single Toast is made lazily and reused for later errors.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
            toast.setText("Email not supported");
			toast.show();
        }
	}

	void setLoading(boolean bLoading) {
		// true hides the loading view and shows the content view, and false does the reverse.
		findViewById(ViewIds.purchaseLoadingView)
			.setVisibility(bLoading? View.GONE : View.VISIBLE);
		findViewById(ViewIds.purchaseContentView)
			.setVisibility(bLoading? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDialogResult(String tag, boolean bNeutral, CharSequence choiceStr) {
		// Neutral-button results are ignored entirely.
		if (!bNeutral) {
			if (tag.startsWith("alert:")) {
				String[] segs = tag.split(":");
				int alertNum = -1;
				try {
					// "alert:6" splits to ["alert", "6"] and gives 6; an unparsable id stays -1
					// and nothing happens.
					alertNum = Integer.parseInt(segs[1]);
				} catch (Exception ignored) {}
				if (alertNum >= 0) {
					switch(alertNum) {
					case 0:
						finish();
						break;
					case 1:
						setResult(Activity.RESULT_OK, new Intent());
						finish();
						break;
					case 6:
						// The choice comes from the id-6 dialog. Text containing "restore my"
						// opens the restore prompt, and any other choice starts a general support
						// email.
						String choiceLc = choiceStr.toString();
						if (choiceLc.contains("restore my")) {
							showRestorePrompt();
							break;
						}
						sendSupportEmail(1, "", "");
						break;
					case 29:
						// Concatenating with "" turns a null choice into "null" instead of
						// throwing.
						String input = "" + choiceStr;
						if (input.contains(":cancel")) {
							break;
						}

						// Input such as "x::Y::A" splits into three parts, with parts[1] as the
						// year and parts[2] as the account; fewer parts or an empty field sends
						// nothing.
						String[] parts = input.split("::");
						if (parts.length < 3 ||
								parts[1].length() == 0 ||
								parts[2].length() == 0) {
							break;
						}
						// reaches here upon a helpful request
						sendSupportEmail(0, parts[1], parts[2]);
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, 
	                                int resultCode, 
	                                Intent data) {
		boolean result = false;
		// Mail results stop here and are never passed to the billing helper.
		if (requestCode == 9018 || requestCode == 9019) {
			result = true;
			handleMailChoice(requestCode == 9018 ? 0 : 1);
		}
		if (result) {
			// done processing result
		} else {
			// Pass on the activity result to the helper for handling
			if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves 
				// (here's where you'd perform any handling of activity 
				// results not related to in-app billing)
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
			@Override
			public void onInventoryQueried(BillingResult result,
							Inventory inventory) {

				if (result.isFailure()) {
					errorMessage = "Failed to query inventory";
					final String m = "Error. " + errorMessage;
					// Alert 0 closes the screen once it is dismissed.
					showAlertMessage(0, "In-App Purchase Error", m, true, false);
					return;
				}

				boolean allowPremiumFeatures =
						inventory.getPurchase("pro_upgrade") != null;
				AppUtils.paidVersion = allowPremiumFeatures;
				SettingsManager.saveProPlusUpgrade(PurchaseProPlusView.this);
				if (allowPremiumFeatures) {
					// finish() does not return, so setLoading still runs afterwards.
					finish();
				}

				setLoading(true);
			}
		};

	BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
			@Override
			public void onPurchaseFinished(BillingResult result,
								  Purchase purchase) {
				if (result.isFailure()) {
					errorMessage = "Purchase error";
					final String m = "Error. " + errorMessage;
					showAlertMessage(0, "In-App Purchase Error", m, true, false);
					return;
				}

				// Only the SKU is checked; any other SKU leaves the state unchanged.
				String payloadStr = purchase.getSku();
				if (payloadStr.equals("pro_upgrade")) {
					// Premium logic goes here
					AppUtils.paidVersion = true;
					SettingsManager.saveProPlusUpgrade(PurchaseProPlusView.this);
					setLoading(true);
					final String title = "Premium Features";
					final String msg = "Congratulation on " +
							"unlocking the premium features!";
					showAlertMessage(1, title, msg, true, false);
				}
			}			
		};

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.purchaseButton) {
			setLoading(false);
			try {
				// Request code 10001 returns through onActivityResult to
				// billingHelper.handleActivityResult; any exception from the launch closes the
				// screen.
				billingHelper.launchPurchaseFlow(this, "pro_upgrade", 10001, purchaseListener, "");
			} catch (Exception ignored) {
				// fail the whole purchase attempt
				finish();
			}
		} else if (v.getId() == ViewIds.purchaseBackButton ||
				v.getId() == ViewIds.purchaseCloseButton) {
			finish();
		} else if (v.getId() == ViewIds.emailSupportButton) {
			String email = "Email us:";
			// The "::" separates the two choices; onDialogResult matches "restore my" in the
			// chosen text.
			String msg = "I can't restore my purchased upgrade::" +
			"I have another question or need help";
			showAlertMessage(6, email, msg, false, true);
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.purchaseProPlus);

		// Starts with the loading view visible until the inventory answer arrives.
		setLoading(false);

		findViewById(ViewIds.purchaseCloseButton)
			.setOnClickListener(this);
		findViewById(ViewIds.purchaseBackButton)
			.setOnClickListener(this);
		findViewById(ViewIds.purchaseButton)
			.setOnClickListener(this);
		findViewById(ViewIds.emailSupportButton)
			.setOnClickListener(this);

		Bundle params = getIntent().getExtras();

		TextView tView
			= (TextView) findViewById(ViewIds.purchaseTitle);
		if (params != null) {
			String titleStr = params.getString("titleTxt");
			if (titleStr != null) {
				tView.setText(titleStr);
			}
		}

		final TextView msgView = (TextView) findViewById(ViewIds.purchaseMessage);
		if (params != null) {
			String msgStr = params.getString("msg");
			if (msgStr != null) {
				msgView.setText(msgStr);
			}
		}

		if (AppUtils.billingKey.startsWith("XFh")) {
			// Only a key that still starts with this prefix is decoded, and the result replaces
			// AppUtils.billingKey, so later onCreate calls reuse it.
			AppUtils.billingKey = AppUtils.decodeString(AppUtils.billingKey, false);
		}

		billingHelper = new BillingHelper(this, AppUtils.billingKey);
		billingHelper.enableDebugLogging(false);

		billingHelper.startSetup(new BillingHelper.SetupListener() {
				@Override
				public void onSetupFinished(BillingResult result) {
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						errorMessage = "Problem setting up in-app billing";
						final String m = "Error. " + errorMessage;
						// A setup failure shows alert 0, which closes the screen when dismissed.
						showAlertMessage(0, "In-App Purchase Error", m, true, false);
						return;
					}

					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					try {
						// Inventory is queried only after setup succeeds; if the query throws, the
						// screen stays as it is, with no alert.
						billingHelper.queryInventory(inventoryListener);
					} catch (Exception ignored) {
						// silently skip the attempt to handle inventory
					}
				}
			});
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (billingHelper != null) {
    		try {
    			// Errors from dispose are ignored, and the field is nulled either way.
    			billingHelper.dispose();
			} catch (Exception ignored) {
			}
    	}
    	billingHelper = null;
    }

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		AppUtils.onActivityResumed(this);
	}
}
