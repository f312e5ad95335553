/*
 * Lets the user send an offer, a reply or a repeat contact to the poster of a listing. onCreate
 * copies the intent extras into fields and sets up the price, currency and message views. It then
 * slides the panel in and starts two background tasks that load the poster's photo and level. The
 * send button calls sendMessage, which runs a chain of checks before SendMessageTask posts a
 * block-status request and then the message itself. The shared closing flag, set by dismiss, makes
 * the task callbacks and the banner skip view updates once the panel is on its way out.
 */
package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.HttpFetcher;
import talmelia.pro.library.commons.SettingsManager;
import imagecache.ImageCache;

public class Offer_cPro extends FragmentActivity implements DialogResultListener, View.OnClickListener {

    /**
     * Duration in milliseconds of the panel slide in animatePanel. The banner fades use their own
     * 250 ms value.
     */
    private static int animDuration = 250;

    /**
     * SHOW slides the panel down into place. HIDE slides it up and finishes the activity when the
     * slide ends.
     */
    private enum AnimDirection { SHOW, HIDE }

    /**
     * Assigned in onCreate and read by charCountWatcher to refresh the "N / max" counter.
     */
    EditText messageInput;
    TextView charCounter;
    private TextWatcher charCountWatcher;

    /**
     * Filled from intent extras in onCreate. The empty-string defaults let the later string calls,
     * such as posterId.equals and startsWith on catSubcat and postingId, run when an extra is
     * absent.
     */
    String posterPhotoUrl = "";
    String posterFirstName = "";
    String posterId = "";
    /**
     * Shown as the counter's denominator. The counter turns red only when the length equals this
     * value; nothing in this class trims the text to it.
     */
    int maxMessageLength = 300;
    String postingId = "";
    String catSubcat = "";
    /**
     * replyMode is true when catSubcat does not start with "sss". reOffer is true when the
     * "re_offer" extra is "1". Together they pick the message type and decide whether the price
     * views are shown.
     */
    boolean replyMode = false;
    boolean reOffer = false;
    String shortTitle = "";
    String listingUrl = "";
    String imgServerIp = "";
    /**
     * Only dismiss sets this to true. The background tasks, loadPosterPhoto's UI runnable and
     * hideBanner read it so they leave the views alone while the activity is finishing.
     */
    boolean closing = false;

    /**
     * Runs loadPosterPhoto on a pool thread. That method posts its own UI update, so onPostExecute
     * has nothing to apply.
     */
    private class PhotoLoadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void ...unused) {
            if (!closing) {
                loadPosterPhoto();
            }
            return "";
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(final String s) {
            if (closing) return;
        }
    }

    /**
     * params[0] is the message text and params[1] the offer amount as typed. doInBackground
     * returns the server reply, or "" with errorText set when the block check stops the send.
     * onPostExecute looks at errorText before the reply.
     */
    private class SendMessageTask extends AsyncTask<String, Void, String> {

        String messageText = "";
        String offerAmount = "";
        String errorText = "";

        @Override
        protected String doInBackground(String ...params) {
            messageText = params[0];
            offerAmount = params[1];

            // If the user closed the panel while the task was queued, no requests are made;
            // onPostExecute then returns early on the same flag.
            if (closing) { return ""; }

            // check block status
            HashMap<String,String> postVars = new HashMap<>();
            postVars.put("u",AppUtils.account.userId + "");
            postVars.put("k",AppUtils.account.key + "");
            postVars.put("o",posterId + "");
            // Block check sent as fields u, k and o. Prefix "r:b1" means the poster blocked the
            // user and "r:b2" means the user blocked the poster; both are tested before "r:ok".
            // Any other reply, including an empty one, is reported as the server being
            // unreachable.
            String blockStatus = HttpHelper.sendRequest(
                    "POST", "https://" + AppUtils.accountServerHost + "/a/c.x", postVars, false);

            if (blockStatus.startsWith("r:b1")) {
                errorText = "Sorry. The poster has blocked you from contacting him/her."; return "";
            }
            else if (blockStatus.startsWith("r:b2")) {
                errorText = "You have blocked all contacts with this poster. You can change this by editing your Blocked list."; return "";
            }

            if(!blockStatus.startsWith("r:ok")){
                errorText = "Unable to reach the server. Please try again in a few minutes.";
                return ""; }

            ArrayList<String> msgParams = new ArrayList<>();

            // Type "3" is a plain offer and "4" a reply. A re-offer overrides both with "6".
            String messageType = replyMode?"4":"3";
            if (reOffer) messageType = "6";
            String fmName = AppUtils.encodeField(AppUtils.account.getFirstName());

            // Each field is "letter:value". Only the message text and first name go through
            // encodeField here; the whole joined string is encoded again below.
            msgParams.add("u:" + AppUtils.account.userId);
            msgParams.add("o:" + posterId);
            msgParams.add("k:" + AppUtils.account.key);
            msgParams.add("t:" + messageType);
            msgParams.add("p:" + shortTitle);
            msgParams.add("r:" + listingUrl);
            msgParams.add("y:" + imgServerIp);
            msgParams.add("m:" + AppUtils.encodeField(messageText));
            msgParams.add("i:"+offerAmount);
            msgParams.add("e:"+AppUtils.account.email);
            msgParams.add("n:" + fmName);

            String mailMessageUrl = "https://" + AppUtils.messagingHost + "/m.x";

            // offers in coins go to a separate endpoint along with location data
            if (AppUtils.coinsEnabled && AppUtils.currencyType == 1 && !offerAmount.isEmpty() &&
                    AppUtils.parseIntInRange(offerAmount, 0, 0, Integer.MAX_VALUE) > 0)
            {
                mailMessageUrl = "https://" + AppUtils.messagingHost + "/mcn.x";
                msgParams.add("g:" + AppUtils.deviceLatitude + "," + AppUtils.deviceLongitude);
                msgParams.add("d:" + AppUtils.encodeField(AppUtils.deviceInfo));
            }

            // Joined with "#_=#", e.g. "u:12#_=#o:34#_=#k:…", then sent as the single encoded post
            // variable p.
            String strPostData = StringUtils.join(msgParams, "#_=#" );

            // send message to cPro server
            postVars.clear();
            postVars.put("p", AppUtils.encodeField(strPostData));
            return HttpHelper.sendRequest("POST", mailMessageUrl, postVars, false);
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(final String result) {
            if (closing) return;

            // sendMessage hid the send button before starting this task, so each failure path
            // restores it before showing the banner.
            if (errorText.length() > 0) {
                setSendingState(true);
                showBanner(errorText);
                return;
            }

            // An empty reply or one starting with "error:" counts as a failure; any other reply is
            // treated as delivered.
            if (result.length() == 0 || result.startsWith("error:")) {
                setSendingState(true);
                showBanner("Unable to reach the server. Please try again in a few minutes.");
                return;
            }

            // record cooldown period
            int timestamp = (int)(System.currentTimeMillis()/1000);
            // Seconds since the epoch, keyed by posting. getCooldownRemaining reads it to block a
            // second contact for 120 seconds. It is stored only after the send was accepted by the
            // server.
            AppUtils.contactTimestamps.put(postingId, timestamp);

            // On success the button is restored, two local events are broadcast and the delivery
            // alert is shown under tag 2. Confirming that alert reaches onDialogResult case 2,
            // which dismisses the panel. The word "offer" is used only in plain offer mode.
            setSendingState(true);
            LocalBroadcastManager.getInstance(Offer_cPro.this).sendBroadcast(new Intent("recordEvent")
                    .putExtra("eventType", "4"));
            LocalBroadcastManager.getInstance(Offer_cPro.this).sendBroadcast(new Intent("recordCoinAction")
                    .putExtra("actionCode", "cnt"));
            showAlertMessage(2, "", "Your " + ((!replyMode && !reOffer) ? "offer" : "message") + " " +
                    "has been delivered to " + posterFirstName + ".", true, false);
        }
    }

    /**
     * SHOW starts the panel half a screen above its place and slides it down to 0. HIDE slides it
     * up a full screen height and calls finish() when the slide ends. setFillAfter keeps the panel
     * at its end position so it does not jump back before finish runs.
     */
    private void animatePanel(AnimDirection direction) {
        RelativeLayout panel = (RelativeLayout)findViewById(ViewIds.offerPanel);

        TranslateAnimation anim = null;

        if(direction == AnimDirection.SHOW){
            anim = new TranslateAnimation(0, 0, -AppUtils.screenHeightPx /2, 0);
        }
        else {
            anim = new TranslateAnimation(0, 0, 0, -AppUtils.screenHeightPx);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation arg0) { Offer_cPro.this.finish(); }
                public void onAnimationRepeat(Animation arg0) {}
                public void onAnimationStart(Animation arg0) {}
            });
        }

        anim.setDuration(animDuration);
        anim.setFillAfter(true);
        panel.startAnimation(anim);
    }

    /**
     * closing is set first so pending callbacks bail out. The activity finishes only when the HIDE
     * animation ends, not here.
     */
    private void dismiss(){
        closing = true;
        AppUtils.releaseActivity(this);
        animatePanel(AnimDirection.HIDE);
    }

    /**
     * Opens the purchase page in FullWebView for a result, using request code 9032.
     */
    private void openPurchasePage(){
        Intent iFullWV = new Intent(this, FullWebView.class);
        iFullWV.putExtra("url", "http://market.example/purchase.php");
        startActivityForResult(iFullWV, 9032);
    }

    /**
     * Builds the alert from the view resource passed as buttonCode and tags it "alert:"+alertCode;
     * onDialogResult reads that code back to choose an action. commitAllowingStateLoss lets the
     * alert be added after the state is saved, and any exception is swallowed, so the alert may
     * silently not appear.
     */
    private void showAlertWithCode(int alertCode, String message, int buttonCode, boolean has_cancel_button, boolean dismiss_on_ang_touch) {
        DialogFragment alertDialog = AlertDialogFragment.newViewAlert(message, buttonCode, has_cancel_button, dismiss_on_ang_touch);
        try{ getSupportFragmentManager().beginTransaction().add(alertDialog, "alert:" + alertCode).commitAllowingStateLoss(); }
        catch(Exception ignored){}
    }

    /**
     * Same tagging as showAlertWithCode, but the alert is built from a title and message text.
     */
    private void showAlertMessage(int alertCode, String title, String message, boolean has_cancel_button, boolean dismiss_on_ang_touch) {
        DialogFragment alertDialog = AlertDialogFragment.newAlertWithFlags(title, message, has_cancel_button, dismiss_on_ang_touch);
        try{ getSupportFragmentManager().beginTransaction().add(alertDialog, "alert:" + alertCode).commitAllowingStateLoss(); }
        catch(Exception ignored){}
    }

    /**
     * Acts only on results that are not canceled and whose tag starts with "alert:". The number
     * after the colon picks the action; if it can't be parsed, tag stays -1 and nothing happens.
     * Tag 1, used for informational alerts, has no case, so confirming it does nothing.
     */
    @Override
    public void onDialogResult(String fragmentTag, boolean canceled, CharSequence value) {
        String[] fragTagParts = fragmentTag.split(":");

        if(!canceled && fragmentTag.startsWith("alert:")){
            int tag = -1;
            try { tag = Integer.parseInt(fragTagParts[1]); } catch (Exception ignored) { }
            if (tag >= 0) {
                switch (tag) {
                    case 2: {
                        dismiss();
                    } break;

                    case 333: {
                        // Case 333 is the location prompt. It broadcasts a position check and
                        // opens the system location settings only when the returned value names
                        // the embedded settings button.
                        sendBroadcast(new Intent("CheckDevicePosition"));

                        String actionVal = "embeddedButton:" + ViewIds.locationSettingsButton;

                        if(value.toString().equals(actionVal))
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } break;
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful result from request 9022 carries "return_code". Codes 1714, 1715 and 1703,
        // the same codes sendMessage passes to requireSignIn and promptAccountSetup, retry the
        // send. Codes 1704 and 1706 show a welcome alert instead.
        if (requestCode == 9022) {
            if (resultCode == RESULT_OK && data != null) {

                Bundle extras = data.getExtras();
                if (extras != null) {
                    String returnCode = extras.getString("return_code");

                    if(returnCode.equals("1714") ||
                            returnCode.equals("1715") ||
                            returnCode.equals("1703") )
                    {
                        sendMessage();
                    }else if(returnCode.equals("1704") ||
                            returnCode.equals("1706")){
                        showAlertMessage(1, "",
                                "Welcome back to cPro, " + AppUtils.account.getFirstName() + ".", true, false);
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread. The new currency is saved only when it differs from the current one,
     * and the typed price is then converted between dollars and coins. For example, with coinRate
     * 10, a price of 50 becomes 500 when switching to coins and returns to 50 when switching back.
     */
    private void switchCurrency(final int newCurrency) {
        runOnUiThread(new Runnable() {
        @Override
        public void run() {
            boolean changed = false;
            int oldCurrency = AppUtils.currencyType;

            if (newCurrency != oldCurrency) { AppUtils.currencyType = newCurrency; changed = true;
                SettingsManager.savePurchasingParameters(Offer_cPro.this); }

            ((TextView) findViewById(ViewIds.currencySymbol)).setText((AppUtils.currencyType == 1) ? "CC" : "$");
            int originalPrice = 0;
            String originalPriceStr = ((EditText) findViewById(ViewIds.priceInput)).getText().toString();
            if (!originalPriceStr.isEmpty()) {
                originalPrice = AppUtils.parseIntInRange(originalPriceStr, 0, 0, Integer.MAX_VALUE);
            }

            // Conversion happens only on a real change, so a call with the current currency just
            // refreshes the symbol and approximate text. A price of 0 or an empty field is not
            // converted.
            if (originalPrice > 0 && changed)
                originalPrice = (int) Math.round((AppUtils.currencyType == 0) ?
                        originalPrice / AppUtils.coinRate : originalPrice * AppUtils.coinRate);

            // Rewriting the field fires the price watcher. The explicit updateApproxPrice call
            // also covers an empty field, which is left untouched.
            if (!originalPriceStr.isEmpty()) {
                ((EditText) findViewById(ViewIds.priceInput)).setText(originalPrice + "");
            }
            updateApproxPrice();
        }
        });
    }

    /**
     * Shows "approximately $N", with N = round(coins / coinRate), only when a price is entered,
     * the currency is 1 and coins are enabled. Otherwise the text is hidden: INVISIBLE keeps its
     * space when coins are enabled, and GONE collapses it when they are not.
     */
    private void updateApproxPrice() {
        String priceStr = ((EditText) findViewById(ViewIds.priceInput)).getText().toString();

        TextView textFollowUP = (TextView)findViewById(ViewIds.approxPriceText);
        String txtPrice = "";

        if (!priceStr.isEmpty() &&
                AppUtils.currencyType == 1 && AppUtils.coinsEnabled) {

            textFollowUP.setVisibility(View.VISIBLE);
            int uPrice = AppUtils.parseIntInRange(priceStr, 0, 0, Integer.MAX_VALUE);
            int approxUSD = (int) Math.round(uPrice / AppUtils.coinRate);

            txtPrice = "approximately $" + approxUSD;

        }else {
            textFollowUP.setVisibility((AppUtils.coinsEnabled) ? View.INVISIBLE : View.GONE);
        }

        textFollowUP.setText(txtPrice);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.offerActivity);

        Bundle ex = getIntent().getExtras();
        if(ex != null) {
            if(ex.getString("posters_photo_url") != null)
                posterPhotoUrl = ex.getString("posters_photo_url");
            if(ex.getString("posters_first_name") != null)
                posterFirstName = ex.getString("posters_first_name");
            if(ex.getString("poster_id") != null)
                posterId = ex.getString("poster_id");
            if(ex.getString("posting_id") != null)
                postingId = ex.getString("posting_id");
            if(ex.getString("cat_subcat") != null)
                catSubcat = ex.getString("cat_subcat");
            if(ex.getString("short_title") != null)
                shortTitle = ex.getString("short_title");
            if(ex.getString("listing_url") != null)
                listingUrl = ex.getString("listing_url");
            if(ex.getString("img_server_ip") != null)
                imgServerIp = ex.getString("img_server_ip");
            if(ex.getString("re_offer") != null)
                if("1".equals(ex.getString("re_offer")))
                    reOffer = true;
        }

        // Resets the coin state to disabled and the currency to 0 on each launch, before the view
        // setup below reads these values.
        AppUtils.coinsEnabled = false;
        AppUtils.currencyType = 0;

        // Placeholder name for the title, the poster label and the alerts.
        if (posterFirstName.length() == 0) posterFirstName = "cPro user";

        // With no posting id there is no cooldown key. The activity starts its hide animation and
        // skips the rest of the setup.
        if ("".equals(postingId)) {
            dismiss(); return;
        }

        replyMode = !catSubcat.startsWith("sss");

        ((TextView)findViewById(ViewIds.approxPriceText)).setText("");

        if (!AppUtils.coinsEnabled) {
            AppUtils.currencyType = 0;
            ((RelativeLayout)findViewById(ViewIds.currencyContainer)).setVisibility(View.GONE);
            ((TextView)findViewById(ViewIds.approxPriceText)).setVisibility(View.GONE);
        }
        else {
            ((RelativeLayout)findViewById(ViewIds.currencyContainer)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(ViewIds.approxPriceText)).setVisibility(View.INVISIBLE);
            switchCurrency(AppUtils.currencyType);
            if (AppUtils.currencyType == 1) ((RadioButton)findViewById(ViewIds.currencyCoinsRadio)).setChecked(true);
        }

        RadioGroup currency_switch = (RadioGroup)findViewById(ViewIds.currencySwitch);
        currency_switch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The coin radio button maps to currency 1; any other checked id maps to 0.
                int nc = (checkedId == ViewIds.currencyCoinsRadio) ? 1 : 0;
                switchCurrency(nc);
            }
        });

        EditText priceInput = (EditText)findViewById(ViewIds.priceInput);
        priceInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s){}
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateApproxPrice();
            }
        });

        // Reply and re-offer modes hide the price, currency and cost note. The title reads "Reply
        // to" in reply mode, and re-offer overrides it with "Contact".
        if (replyMode || reOffer) {
            ((TextView)findViewById(ViewIds.offerTitle)).setText("Reply to " + posterFirstName + ".");
            if (reOffer) ((TextView)findViewById(ViewIds.offerTitle)).setText("Contact " + posterFirstName + ".");
            ((RelativeLayout)findViewById(ViewIds.currencyContainer)).setVisibility(View.GONE);
            ((RelativeLayout)findViewById(ViewIds.priceContainer)).setVisibility(View.GONE);
            ((TextView)findViewById(ViewIds.costNote)).setVisibility(View.GONE);
        }

        // A posting id starting with "dt_" blanks the title, overriding the text set above.
        if (postingId.startsWith("dt_")) {
            ((TextView) findViewById(ViewIds.offerTitle)).setText("");
        }

        ImageButton imgBuyCoins = (ImageButton)findViewById(ViewIds.buyCoinsButton);
        // The buy-coins button shows only in plain offer mode. INVISIBLE keeps its layout slot.
        imgBuyCoins.setVisibility((!replyMode && !reOffer)? View.VISIBLE : View.INVISIBLE);
        imgBuyCoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPurchasePage();
            }
        });

        (findViewById(ViewIds.cancelButton)).setOnClickListener(this);
        (findViewById(ViewIds.sendButton)).setOnClickListener(this);

        messageInput = (EditText)findViewById(ViewIds.messageInput);
        messageInput.setText("");
        charCounter = ((TextView)findViewById(ViewIds.charCounter));

        ((TextView)findViewById(ViewIds.posterName)).setText(posterFirstName);

        // Updates the counter on every edit, e.g. "12 / 300". It turns red only at exactly
        // maxMessageLength.
        charCountWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                int charCount = cs.length();
                charCounter.setText(charCount + " / " + maxMessageLength);
                charCounter.setTextColor(Color.parseColor( (charCount == maxMessageLength) ? "#ff0000" : "#888888" ));
                return;
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s){}
        };
        messageInput.addTextChangedListener(charCountWatcher);

        // On focus, a 300 dp bottom margin on the content gives the message box room to scroll up,
        // and the view then scrolls to the container's top. Losing focus removes the margin again.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean has_focus) {
                if(has_focus) {
                    RelativeLayout.LayoutParams mrp = (RelativeLayout.LayoutParams)((RelativeLayout)
                            findViewById(ViewIds.contentLayout)).getLayoutParams();
                    mrp.setMargins(0,0,0,AppUtils.dpToPx(300.f));
                    ((RelativeLayout) findViewById(ViewIds.contentLayout)).setLayoutParams(mrp);

                    Rect r = new Rect();
                    ((RelativeLayout) findViewById(ViewIds.messageContainer)).getHitRect(r);
                    scrollToY(r.top);
                }else{

                    RelativeLayout.LayoutParams mrp = (RelativeLayout.LayoutParams)((RelativeLayout)
                            findViewById(ViewIds.contentLayout)).getLayoutParams();
                    mrp.setMargins(0,0,0,0);
                    ((RelativeLayout) findViewById(ViewIds.contentLayout)).setLayoutParams(mrp);
                }
            }
        });

        // Slides the panel in, then starts both loaders on the thread pool so they run side by
        // side instead of one after the other.
        animatePanel(AnimDirection.SHOW);

        AppUtils.onActivityResumed(this);

        new PhotoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LevelLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the poster's status only when posterId is set. The parsed key "s" picks a level
     * index from 0 to 5, shown as "level 1" to "level 6" with a matching icon. A missing key
     * leaves the index at 0.
     */
    private class LevelLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void ...unused) {
            if ("".equals(posterId)) return "";
            String url = "https://" + AppUtils.statusHost + "/s/r.x?u=" + posterId;
            return HttpFetcher.downloadFlat(url);
        }

        @Override
        protected void onPostExecute(final String result) {
            if (closing) return;
            HashMap<String,String> levels = AppUtils.parseResponse(result);
            int levelKey = 0;
            if (levels.containsKey("s")) {
                levelKey = AppUtils.parseIntInRange(levels.get("s"), 0, 0, 1000);
            }
            // unknown levels fall back to the first one
            levelKey = (levelKey > 5) ? 0 : levelKey;

            if (levelKey == 0) {
                ((ImageView)findViewById(ViewIds.levelIcon)).setImageDrawable(
                        ResourcesCompat.getDrawable(getResources(),
                                DrawableIds.levelNovice, null));
                ((TextView)findViewById(ViewIds.levelText)).setText("level 1\nnovice");
            }
            else if(levelKey == 1){
                ((ImageView)findViewById(ViewIds.levelIcon)).setImageDrawable(
                        ResourcesCompat.getDrawable(getResources(),
                                DrawableIds.levelMaster, null));
                ((TextView)findViewById(ViewIds.levelText)).setText("level 2\nmaster");
            }
            else if(levelKey == 2){
                ((ImageView)findViewById(ViewIds.levelIcon)).setImageDrawable(
                        ResourcesCompat.getDrawable(getResources(),
                                DrawableIds.levelExpert, null));
                ((TextView)findViewById(ViewIds.levelText)).setText("level 3\nexpert");
            }
            else if(levelKey == 3){
                ((ImageView)findViewById(ViewIds.levelIcon)).setImageDrawable(
                        ResourcesCompat.getDrawable(getResources(),
                                DrawableIds.levelWizard, null));
                ((TextView)findViewById(ViewIds.levelText)).setText("level 4\nwizard");
            }
            else if(levelKey == 4){
                ((ImageView)findViewById(ViewIds.levelIcon)).setImageDrawable(
                        ResourcesCompat.getDrawable(getResources(),
                                DrawableIds.levelKnight, null));
                ((TextView)findViewById(ViewIds.levelText)).setText("level 5\nknight");
            }
            else if(levelKey == 5){
                ((ImageView)findViewById(ViewIds.levelIcon)).setImageDrawable(
                        ResourcesCompat.getDrawable(getResources(),
                                DrawableIds.levelRoyalty, null));
                ((TextView)findViewById(ViewIds.levelText)).setText("level 6\nroyalty");
            }
            ((ImageView)findViewById(ViewIds.levelIcon)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(ViewIds.levelText)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty text is ignored. Otherwise the banner fades in over 250 ms, and once the fade
     * ends a handler waits 8000 ms before calling hideBanner on the UI thread.
     */
    private void showBanner(final String text) {
        if(text != null && text.length() != 0) {
            final TextView banner = (TextView) findViewById(ViewIds.bannerText);
            banner.setText(text);
            banner.setAlpha(0.0f);
            banner.setVisibility(View.VISIBLE);

            banner.animate().alpha(1.0f).setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            Handler h = new Handler();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideBanner();
                                        }
                                    });
                                }
                            }, 8000L);
                        }
                    });
        }
    }
    /**
     * Does nothing while closing. After the fade-out it hides the banner and resets its alpha to 1
     * and its text to "", so the next showBanner starts from a blank view.
     */
    private void hideBanner() {
        if (closing) return;
        final TextView banner = (TextView) findViewById(ViewIds.bannerText);
        banner.animate().alpha(0f).setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        banner.setVisibility(View.GONE);
                        banner.setAlpha(1.f);
                        banner.setText("");
                    }
        });
    }

    /**
     * false swaps the send button for the progress bar while a send is running; true swaps them
     * back. Hiding the button also blocks a second tap from starting another send.
     */
    private void setSendingState(boolean done) {
        ((Button)findViewById(ViewIds.sendButton)).setVisibility(done ? View.VISIBLE : View.INVISIBLE);
        ((ProgressBar)findViewById(ViewIds.sendProgress)).setVisibility(done ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Posting the scroll lets it run after the pending layout pass, such as the margin change made
     * on focus.
     */
    private void scrollToY(final int y) {
        final ScrollView scrlView = (ScrollView)findViewById(ViewIds.scrollView);
        scrlView.post(new Runnable() {
            @Override
            public void run() {
                scrlView.smoothScrollTo(0, y);
            }
        });
    }

    /**
     * Gates run in this order: sign-in, location when the currency is coins, email validation,
     * self-contact, message length, cooldown. Each gate stops the send with a prompt or banner.
     * The sign-in and account-setup flows return through onActivityResult, which calls this method
     * again.
     */
    private void sendMessage() {
        AppUtils.onActivityResumed(this);

        if (!AppUtils.requireSignIn(this,
                1714,
                1715,
                "Sign in to your cPro account to contact posters."))
        return;

        if (AppUtils.currencyType == 1 && !AppUtils.hasLocation()){
            showAlertWithCode(333, "", LayoutIds.locationSettingsPrompt,
                    false, false);
            return;
        }

        if (AppUtils.account.emailValidated != 1) { AppUtils.promptAccountSetup(this, "Poster Contacts", 1703); return ; }

        if (posterId.equals(AppUtils.account.userId)) {
            showBanner("Sorry. You can't contact yourself..."); return;
        }

        String messageBody = ((EditText)findViewById(ViewIds.messageInput)).getText().toString();
        String offerAmount = ((EditText)findViewById(ViewIds.priceInput)).getText().toString();

        // In offer mode, a message of at least 10 characters or any amount is enough. For example,
        // "Hi there" (8 characters) with "40" passes. Reply and re-offer modes need at least 10
        // characters of message.
        if (!replyMode && !reOffer) {
            if (messageBody.length() < 10 && offerAmount.length() == 0) {
                showBanner("Please enter either a message to the seller or the amount you are willing to pay for this item.");
                return;
            }
        } else {
            if (messageBody.length() < 10) {
                showBanner("Please enter a message to the " + (replyMode ? "poster" : "buyer") + ".");
                return;
            }
        }

        if (getCooldownRemaining() > 0) {
            showAlertMessage(1, "", "You have recently contacted " + posterFirstName + " about this listing. " +
                            "Please wait for " + posterFirstName + " to email you back.", true, false);
            return;
        }

        // Shows the progress bar before the task starts. Every path in onPostExecute except
        // closing restores the button.
        setSendingState(false);

        new SendMessageTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, messageBody, offerAmount);
        return;
    }

    /**
     * The map is shared through AppUtils. Keys are collected first and removed after the loop, so
     * the map is not changed while it is being iterated.
     */
    int getCooldownRemaining() {
        // if cooldown remaining > 0, returns number of SECONDS before user may contact poster again
        // if cooldown has expired or does not exist, returns -1

        // entries older than 2 minutes are removed
        int timestamp = (int)(System.currentTimeMillis()/1000);
        int expiryTimeStamp = timestamp - 120;
        ArrayList<String> deletionIds = new ArrayList<>();
        Iterator<Map.Entry<String, Integer>> iterator = AppUtils.contactTimestamps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String,Integer> entry = iterator.next();
            if (entry.getValue() < expiryTimeStamp) {
                deletionIds.add(entry.getKey());
            }
        }
        for (String key : deletionIds) AppUtils.contactTimestamps.remove(key);

        if (!AppUtils.contactTimestamps.containsKey(postingId)) return -1; // posting not in cache, poster can be contacted immediately

        int cachedPostTimestamp = AppUtils.contactTimestamps.get(postingId);
        // For example, a send at t=1000 checked at 1090 gives 30 seconds. At 1120 the result is 0,
        // so -1 is returned; at 1121 the entry falls below the expiry and is purged.
        int cooldownRemaining = 120 - (timestamp - cachedPostTimestamp);

        return (cooldownRemaining > 0) ? cooldownRemaining : -1;
    }

    /**
     * Registered only on the cancel and send buttons in onCreate.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.cancelButton) {
            dismiss();
        }
        else if (view.getId() == ViewIds.sendButton){
            sendMessage();
        }
    }

    /**
     * Called on the PhotoLoadTask thread and requests a 360×360 bitmap. A null result or one
     * narrower than 2 pixels counts as a failure and leaves the placeholder in place. Otherwise
     * the circular drawable replaces the placeholder on the UI thread, unless the activity is
     * closing.
     */
    public void loadPosterPhoto() {
        if ("".equals(posterPhotoUrl)) return;
        ImageCache imageCache = null;
        Bitmap photo = imageCache.loadBitmap(posterPhotoUrl, this, 360, 360);

        if (photo == null || photo.getWidth() < 2) return; // image load failed

        final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(this.getResources(), photo);
        drawable.setCircular(true);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!closing) {
                    ((ImageView) findViewById(ViewIds.posterPhoto)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(ViewIds.posterPhoto)).setImageDrawable(drawable);
                    ((ImageView) findViewById(ViewIds.posterPhotoPlaceholder)).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Back goes through dismiss so the hide animation plays before finish. Returning true consumes
     * the key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { dismiss(); return true; }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(Offer_cPro.this);
    }
}
