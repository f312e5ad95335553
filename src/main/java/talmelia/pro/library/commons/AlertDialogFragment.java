/*
 * Builds an alert dialog from argument keys set by the static factory methods. It can show a
 * title, a plain message, a tappable list made by splitting the message on "::", an inflated
 * layout, or a multi-select list, plus optional Ok and Cancel buttons. Each result goes to one
 * receiver, chosen in a fixed order: the listener field, then purchaseView, then the hosting
 * activity cast to DialogResultListener. Buttons inside an inflated layout first stop and remove a
 * GPS waiting fragment when one was found. The receiver fields are read at click time and cleared
 * in onDismiss.
 */
package talmelia.pro.library.commons;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import talmelia.pro.library.GPSWaitingFragment;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.PurchaseProPlusView;
import talmelia.pro.library.SearchFilterFragment;
import talmelia.pro.library.StyleIds;
import talmelia.pro.library.ViewIds;

import java.util.ArrayList;

public class AlertDialogFragment extends DialogFragment
    implements DialogInterface.OnClickListener {

    /**
     * First receiver checked for list-item, embedded-button and negative-button results.
     */
    public SearchFilterFragment listener = null;
    /**
     * Used only after the GPS waiting fragment has been removed, and only to report
     * "postUsingIPLocation" when the clicked button is useIpLocationButton.
     */
    public MainScreen_Integrated mainScreen = null;
    /**
     * Looked up only when gpsWaitingLayout is inflated. While set, it routes embedded clicks to
     * the GPS branch, and both that branch and onDismiss reset it to null, so the fragment is
     * removed at most once.
     */
    public GPSWaitingFragment gpsWaitingFragment = null;
    /**
     * Second receiver in the order; when set, embedded buttons also go through the
     * previous-purchase form checks.
     */
    public PurchaseProPlusView purchaseView = null;
    /**
     * Read while the dialog is built, so it must be set before the dialog is created; it fills
     * alertMessageText only when non-empty.
     */
    public String messageText = "";
    public View contentView = null;

    /**
     * Set by newViewAlert for the two upgrade layouts and read only when the builder is created.
     */
    boolean useDarkTheme = false;

    /**
     * Unset argument keys read as null, -1 or false, which switch the matching section off, so
     * each factory enables only the parts it puts.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
            getActivity(),
            useDarkTheme ? StyleIds.darkDialogTheme : StyleIds.defaultDialogTheme
        );

        String title = getArguments().getString("alert-title");
        String message = getArguments().getString("alert-message");
        int viewId = getArguments().getInt("alert-viewId", -1);

        // None of the factory methods here put these two keys, so the multi-select branch runs
        // only when a caller adds them to the arguments itself.
        CharSequence[] items = getArguments().getCharSequenceArray("alert-items");
        boolean[] checkedItems = getArguments().getBooleanArray("alert-checkedItems");

        String cancelButtonTitle = getArguments().getString("alert-cancelButtonTitle");
        String okButtonTitle = getArguments().getString("alert-okButtonTitle");

        // These flags are fallbacks that are used only when the matching button title is null or
        // empty.
        boolean showOk = getArguments().getBoolean("alert-ok");
        boolean showCancel = getArguments().getBoolean("alert-cancel");

        // ---------------------------------------------
        // basic settings
        // ---------------------------------------------
        if(title != null && title.length() > 0) {
            builder.setTitle(title);
        }

        // see if message also contains a list of buttons
        if(message != null && message.contains("::")) {

            // A message containing "::" becomes list rows instead of text; for example,
            // "Map::List::Cancel" gives three rows, and tapping the second reports "List" with
            // cancelled false, because the click index maps straight into this array.
            final CharSequence [] buttons = message.split("::");
            DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    if(listener != null) {
                        listener.onDialogResult(AlertDialogFragment.this.getTag(), false, buttons[button]);
                    }
                    else if(purchaseView != null) {
                        purchaseView.onDialogResult(getTag(), false, buttons[button]);
                    }
                    else {
                        // implements dialog result?
                        DialogResultListener dialogListener = (DialogResultListener) AlertDialogFragment.this.getActivity();
                        if(dialogListener != null) {
                            dialogListener.onDialogResult(getTag(), false, buttons[button]);
                        }
                    }
                }
            };
            builder.setItems(buttons, itemClickListener);

        }
        else if(message != null && message.length() > 0) {
            builder.setMessage(message);
        }

        // embed view
        if(viewId != -1) {

            // Inflated with no parent because the dialog hosts it through setView; buttons are
            // wired before styling and before the view is handed to the builder.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            contentView = inflater.inflate(viewId, null);

            // click listeners for all buttons
            attachClickListeners(contentView);

            AppUtils.styleView(ViewIds.headerText, contentView);
            AppUtils.styleView(ViewIds.titleText, contentView);
            AppUtils.styleViewAlternate(ViewIds.subtitleText, contentView);
            AppUtils.styleView(ViewIds.bodyText, contentView);
            AppUtils.styleView(ViewIds.captionText, contentView);
            AppUtils.styleView(ViewIds.detailText, contentView);
            AppUtils.styleView(ViewIds.footerText, contentView);
            AppUtils.styleView(ViewIds.noteText, contentView);
            AppUtils.styleView(ViewIds.summaryText, contentView);

            // The upgrade hint appears only in the unpaid build, and only if this layout contains
            // the hint view.
            if(viewId == LayoutIds.upgradeLayout && AppUtils.paidVersion == false) {
                if(contentView.findViewById(ViewIds.upgradeHint) != null) {
                    contentView.findViewById(ViewIds.upgradeHint).setVisibility(View.VISIBLE);
                }
            }

            // Found by container id in the parent fragment manager, so this is null unless that
            // fragment is already attached; a null result leaves embedded buttons on the normal
            // receiver path.
            if(viewId == LayoutIds.gpsWaitingLayout)
            {
                // get reference to the waiting fragment
                gpsWaitingFragment = (GPSWaitingFragment)getParentFragmentManager().findFragmentById(ViewIds.gpsWaitingFragmentContainer);
            }

            // Skipped when the layout has no alertMessageText view, so messageText is ignored for
            // other layouts.
            if(!"".equals(messageText) && messageText != null) {
                if(contentView.findViewById(ViewIds.alertMessageText) != null) {
                    TextView textMessage = ((TextView)contentView.findViewById(ViewIds.alertMessageText));
                    textMessage.setText(messageText);
                }
            }

            builder.setView(contentView);
        }

        // ---------------------------------------------
        // settings
        // ---------------------------------------------
        if(items != null && checkedItems != null && items.length > 0 && checkedItems.length > 0) {

            // multi-select dialog
            builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                // Toggles need no handling here, because the builder writes each toggle back into
                // the checkedItems array that the Ok handler reads.
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {}
            });
            // Falls back to "Ok" when no title was given.
            builder.setPositiveButton((okButtonTitle == null) ? "Ok" : okButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Collects the checked labels and joins them with "::". For example, items A,
                    // B and C with B and C checked report "B::C", and nothing checked reports an
                    // empty string.
                    ArrayList<String> items_list = new ArrayList();
                    items_list.clear();

                    for(int i=0; i<items.length; i++) {
                        if(checkedItems[i]) items_list.add(""+items[i]);
                    }

                    // implements dialog result?
                    DialogResultListener dlistener = (DialogResultListener)AlertDialogFragment.this.getActivity();
                    if(dlistener != null) {
                        dlistener.onDialogResult(AlertDialogFragment.this.getTag(), false, org.apache.commons.lang3.StringUtils.join(items_list, "::"));
                    }

                }
            });
        }
        else if(okButtonTitle != null && okButtonTitle.length() > 0){
            // A custom Ok title wins over the showOk flag. In the multi-select case these branches
            // are skipped because the positive button is already set.
            builder.setPositiveButton(okButtonTitle, this);
        }
        else if(showOk) {
            builder.setPositiveButton("Ok", this);
        }

        // newAlertWithCancelText always sets the cancel flag, so an empty cancel title still shows
        // a "Cancel" button.
        if(cancelButtonTitle != null && cancelButtonTitle.length() > 0){
            builder.setNegativeButton(cancelButtonTitle, this);
        }
        else if(showCancel) {
            builder.setNegativeButton("Cancel", this);
        }

        return(builder.create());
    }

    /**
     * Walks the view tree depth first and wires every Button leaf. ViewGroups are only descended
     * into, and other leaf views are left untouched.
     */
    private void attachClickListeners(View v) {

        if(v == null) return;

        if(v instanceof ViewGroup)
        {
            ViewGroup g = (ViewGroup) v;
            for (int i=0; i<g.getChildCount(); ++i)
            {
                attachClickListeners(g.getChildAt(i));
            }
        }
        else if(v instanceof Button)
        {
            v.setOnClickListener(new View.OnClickListener() {

                // click listener for embedded views
                public void onClick(View view) {

                    // Cleared only when the upgrade form has an empty field, which keeps the
                    // dialog open so the error text can be read.
                    boolean wantsDismiss = true;

                    // The GPS branch takes precedence over every receiver; it ends the waiting
                    // animation before removing the fragment.
                    if(gpsWaitingFragment != null) {
                        // cancel
                        gpsWaitingFragment.stopAnimation();

                        // remove waiting fragment
                        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                        ft.remove(gpsWaitingFragment);
                        ft.commit();
                        // Reset so that onDismiss, which runs after the dismiss below, does not
                        // remove the fragment a second time.
                        gpsWaitingFragment = null;

                        // Only the IP-location button is reported; any other button here just
                        // closes the dialog.
                        if(mainScreen != null && view.getId() == ViewIds.useIpLocationButton) {
                            // fallback to IP address based location
                            mainScreen.onDialogResult(getTag(), false, "postUsingIPLocation");
                        }

                    }
                    else if(listener != null) {
                        if(listener != null) {
                            // Reports the clicked view's id, so a button with id 42 sends
                            // "embeddedButton:42".
                            listener.onDialogResult(getTag(), false, "embeddedButton:" + view.getId());
                        }
                    }
                    else if(purchaseView != null) {
                        // existing upgrade purchase details?
                        String purchaseDetails = getPreviousPurchaseDetails(view);
                        // An empty result means the button is not an upgrade form button, or the
                        // form views are missing, so the plain "embeddedButton:<id>" result is
                        // sent. "error" shows the input error and keeps the dialog open. "cancel"
                        // or "<year>::<email>" is forwarded with a "previousPurchaseDetails::"
                        // prefix.
                        if(purchaseDetails.length() > 0) {
                            if(purchaseDetails.contains("error")) {
                                wantsDismiss = false;
                                showUpgradeInputError(view);
                            }
                            else {
                                purchaseView.onDialogResult(getTag(), false, "previousPurchaseDetails::" + purchaseDetails);
                            }
                        }
                        else {
                            purchaseView.onDialogResult(getTag(), false, "embeddedButton:" + view.getId());
                        }
                    }
                    else {
                        // implements dialog result?
                        DialogResultListener dialogListener = null;
                        // The cast is inside the try, so an activity that is not a
                        // DialogResultListener leaves the click unreported instead of failing.
                        try { dialogListener = (DialogResultListener) AlertDialogFragment.this.getActivity(); } catch (Exception ex) {}
                        if(dialogListener != null) {
                            dialogListener.onDialogResult(getTag(), false, "embeddedButton:" + view.getId());
                        }
                    }

                    // The dialog closes after every embedded click except the form-error case.
                    if(wantsDismiss) {
                        dismiss();
                    }

                }
            });
        }
    }

    /**
     * Finds the upgrade details container by walking up from the clicked button. It writes the
     * message for the first empty field, year before email, and shows the error text only when
     * that message is non-empty.
     */
    private void showUpgradeInputError(View v) {

        View upgradeView = (View)v.getParent(); // walk up to the container holding the upgrade input views
        View parent = null;
        int depth = 0;
        // depth is incremented before each test, so at most five ancestors are checked, starting
        // with the button's direct parent.
        while(!(upgradeView == null) && parent ==  null && ++depth <=5) {
            if(upgradeView.getId() == ViewIds.upgradeDetailsContainer) {
                parent = upgradeView;
                break;
            }
            else {
                try {
                    upgradeView = (View)upgradeView.getParent();
                } catch (Exception ex) {}
            }
        }

        TextView errorText = (TextView)parent.findViewById(ViewIds.upgradeErrorText);
        EditText yearInput = (EditText)parent.findViewById(ViewIds.upgradeYearInput);
        EditText emailInput = (EditText)parent.findViewById(ViewIds.upgradeEmailInput);

        String y = "" + yearInput.getText();
        String m = "" + emailInput.getText();

        if(y.length() == 0)
        {
            errorText.setText("Please enter the year the upgrade was purchased.");
        }
        else if(m.length() == 0)
        {
            errorText.setText("Please enter the email address associated with the account, from which the upgrade was purchased.");
        }
        else {
            // Clears the error text when both fields are filled.
            errorText.setText("");
        }

        if(errorText.getText() != null) {
            // INVISIBLE rather than GONE keeps the error text's space in the layout, so the form
            // does not shift.
            errorText.setVisibility((errorText.getText().toString().length() == 0) ? View.INVISIBLE : View.VISIBLE);
        }

    }

    /**
     * Returns "" for buttons other than the upgrade Ok and Cancel, "cancel" for Cancel, "error"
     * when a field is empty, and otherwise "<year>::<email>".
     */
    private String getPreviousPurchaseDetails(View v) {

        if(v.getId() != ViewIds.upgradeOkButton && v.getId() != ViewIds.upgradeCancelButton) {
            return("");
        }

        View upgradeView = (View)v.getParent(); // walk up to the container holding the upgrade input views
        View parent = null;
        int depth = 0;
        while(!(upgradeView == null) && parent ==  null && ++depth <=5) {
            if(upgradeView.getId() == ViewIds.upgradeDetailsContainer) {
                parent = upgradeView;
                break;
            }
            else {
                try {
                    upgradeView = (View)upgradeView.getParent();
                } catch (Exception ex) {}
            }
        }

        EditText yearInput = (EditText)parent.findViewById(ViewIds.upgradeYearInput);
        EditText emailInput = (EditText)parent.findViewById(ViewIds.upgradeEmailInput);
        Button cancelButton = (Button)parent.findViewById(ViewIds.upgradeCancelButton);
        Button okButton = (Button)parent.findViewById(ViewIds.upgradeOkButton);

        // A missing form view gives "", which sends the caller down the plain embedded-button
        // path.
        if(yearInput == null || emailInput == null || cancelButton == null || okButton == null) {
            return "";
        }

        // The keyboard is hidden for both inputs before the result is decided, so it also closes
        // on cancel and on error.
        hideKeyboard(yearInput);
        hideKeyboard(emailInput);

        if(v.getId() == ViewIds.upgradeCancelButton)
        {
            return("cancel");
        }

        String y = "" + yearInput.getText();
        String m = "" + emailInput.getText();

        if(y.length() == 0 || m.length() == 0)
        {
            return("error");
        }

        return y + "::" + m;
    }

    /**
     * Dialog built around a layout; with no message key set, only the title, the view and the
     * flag-controlled buttons appear.
     */
    public static AlertDialogFragment newViewAlert(
        String title, int viewId,
        boolean showOk, boolean showCancel) {

        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putInt("alert-viewId", viewId);

        args.putBoolean("alert-cancel", showCancel);
        args.putBoolean("alert-ok", showOk);

        frag.setArguments(args);

        if(viewId == LayoutIds.upgradeLayout || viewId == LayoutIds.upgradeDetailsLayout) {
            frag.useDarkTheme = true;
        }

        return(frag);
    }

    /**
     * No flags are set, so each button appears only when its title is non-empty.
     */
    public static AlertDialogFragment newTextAlert(
            String title, String message,
            String okButtonTitle, String cancelButtonTitle) {

        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putString("alert-message", message);

        args.putString("alert-cancelButtonTitle", cancelButtonTitle);
        args.putString("alert-okButtonTitle", okButtonTitle);

        frag.setArguments(args);

        return(frag);
    }

    /**
     * The cancel flag is forced on, so a Cancel button always appears, with the default label when
     * the title is empty.
     */
    public static AlertDialogFragment newAlertWithCancelText(
        String title, String message,
        boolean showOk,
        String cancelButtonTitle) {

        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putString("alert-message", message);

        args.putBoolean( "alert-cancel", true);
        args.putString("alert-cancelButtonTitle", cancelButtonTitle);
        args.putBoolean("alert-ok", showOk);

        frag.setArguments(args);

        return(frag);
    }

    /**
     * Buttons appear with the default "Ok" and "Cancel" labels according to the two flags.
     */
    public static AlertDialogFragment newAlertWithFlags(
        String title, String message,
        boolean showOk, boolean showCancel) {

        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putString("alert-message", message);

        args.putBoolean( "alert-cancel", showCancel);
        args.putBoolean("alert-ok", showOk);

        frag.setArguments(args);

        return(frag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A back press can close the dialog; that path reaches onDismiss without calling onClick,
        // so no receiver is told.
        setCancelable(true);
    }

    /**
     * Shared handler for the standard Ok and Cancel buttons. listener and purchaseView hear only
     * the negative button, as cancelled with an empty value. The activity receiver hears both
     * buttons, always with the value "Ok" and with cancelled true only for the negative one.
     */
    @Override
    public void onClick(DialogInterface dialog, int button) {
        boolean isNegative = (button == DialogInterface.BUTTON_NEGATIVE);

        // implements dialog result?
        if(listener != null) {
            if(isNegative) {
                listener.onDialogResult(getTag(), true, "");
            }
        }
        else if(purchaseView != null) {
            if(isNegative) {
                purchaseView.onDialogResult(getTag(), true, "");
            }
        }
        else {
            // implements dialog result?
            DialogResultListener dialogListener = (DialogResultListener) AlertDialogFragment.this.getActivity();
            if(dialogListener != null) {
                dialogListener.onDialogResult(getTag(), isNegative, "Ok");
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Receivers are dropped after the base dismissal so that later callbacks from this
        // instance reach none of them.
        super.onDismiss(dialogInterface);

        listener = null;

        if(gpsWaitingFragment != null) {
            gpsWaitingFragment.stopAnimation();

            // remove waiting fragment
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            ft.remove(gpsWaitingFragment);
            ft.commit();
            gpsWaitingFragment = null;
        }

        mainScreen = null;
        purchaseView = null;
        contentView = null;
    }

    private void hideKeyboard(View view) {
        if(view != null) {
            // HIDE_NOT_ALWAYS asks to hide the keyboard unless it was forced open.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
