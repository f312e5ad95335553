/*
 * Shows an offer's details: the poster's name, title, price, round photo, level badge and a list
 * of transaction entries, all sliding in as a panel. onCreate copies intent extras into fields,
 * fills the text views, starts the show animation and launches three background tasks on the
 * shared thread pool. Each task returns to the UI thread and checks isClosed before touching
 * views. dismiss sets that flag, then slides the panel up and finishes when the animation ends. A
 * failed transactions request shows an alert with request code 2, and confirming it leads through
 * onDialogResult back to dismiss.
 */
package talmelia.pro.library;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.HttpFetcher;
import imagecache.ImageCache;
import org.apache.commons.lang3.StringUtils;
import talmelia.pro.library.R.drawable;
import talmelia.pro.library.R.id;
import talmelia.pro.library.R.layout;

public class Offer_Details extends FragmentActivity
      implements View.OnClickListener, DialogResultListener {

   /**
    * Length in milliseconds of both the show and the hide slide.
    */
   private static int animDuration = 250;

   private enum AnimationDirection {
      SHOW, HIDE}

   /**
    * Fields start as empty strings so later checks such as "".equals(posterId) still work when an
    * extra is absent.
    */
   String photoUrl = "";
   String posterFirstName = "";
   String posterId = "";
   String offerId = "";
   String price = "";
   String title = "";
   /**
    * Both values go through AppUtils.decodeString in TransactionsTask to produce the AES key text
    * and the IV text.
    */
   String aesKeySource = "fk97X93acYO6HsI9QsXeDCw1FXqoXdzQRkkcWGx3UDO=";
   String aesIvSource = "dmN0dH8iJykgKGF4dCIpIQ==";
   /**
    * Server reply with its "transactions:" prefix removed: comma-separated entries, each
    * "type#seconds".
    */
   String transactions = "";
   /**
    * Only dismiss sets this; background results that arrive afterwards return early instead of
    * updating a panel that is leaving.
    */
   boolean isClosed = false;

   /**
    * Runs loadPosterPhoto off the UI thread; that method posts its own view update, so the
    * returned string carries nothing.
    */
   private class PhotoTask extends AsyncTask<Void, Void, String> {

      @Override
      public void onPreExecute() {
      }

      @Override
      public String doInBackground(Void... params) {
         if(!isClosed)
            loadPosterPhoto();
         return "";
      }

      protected void onPostExecute(String text) {
         if(isClosed)
            return;
      }

   } //end PhotoTask

   /**
    * Fetches the poster's level by sending u=posterId to the status host; with no poster id it
    * skips the request and passes an empty reply on.
    */
   private class LevelTask extends AsyncTask<Void, Void, String> {

      @Override
      protected String doInBackground(Void... params) {
         if("".equals(posterId))
            return "";
         String url = "https://" + AppUtils.statusHost + "/s/r.x?u=" + posterId;
         String levels = HttpFetcher.downloadFlat(url);
         return levels;
      }

      @Override
      protected void onPostExecute(String levels) {
         if(isClosed)
            return;
         // If the reply has no "s" key, levelNumber stays 0.
         HashMap<String, String> map = AppUtils.parseResponse(levels);
         int levelNumber = 0;
         if(map.containsKey("s"))
            levelNumber = AppUtils.parseIntInRange(map.get("s"), 0, 0, 1000);
         // Anything above 5 falls back to 0, so s=7 shows the novice badge; the stored level is
         // zero-based while the label is one-based (0 shows "level 1").
         if(levelNumber > 5)
            levelNumber = 0;
         switch(levelNumber) {
            case 0:
               ((ImageView) findViewById(id.levelIcon)).setImageDrawable(
                     ResourcesCompat.getDrawable(getResources(), drawable.icon_levelNovice, null));
               ((TextView) findViewById(id.levelText)).setText("level 1\nnovice");
               break;
            case 1:
               ((ImageView) findViewById(id.levelIcon)).setImageDrawable(
                     ResourcesCompat.getDrawable(getResources(), drawable.icon_levelMaster, null));
               ((TextView) findViewById(id.levelText)).setText("level 2\nmaster");
               break;
            case 2:
               ((ImageView) findViewById(id.levelIcon)).setImageDrawable(
                     ResourcesCompat.getDrawable(getResources(), drawable.icon_levelExpert, null));
               ((TextView) findViewById(id.levelText)).setText("level 3\nexpert");
               break;
            case 3:
               ((ImageView) findViewById(id.levelIcon)).setImageDrawable(
                     ResourcesCompat.getDrawable(getResources(), drawable.icon_levelWizard, null));
               ((TextView) findViewById(id.levelText)).setText("level 4\nwizard");
               break;
            case 4:
               ((ImageView) findViewById(id.levelIcon)).setImageDrawable(
                     ResourcesCompat.getDrawable(getResources(), drawable.icon_levelKnight, null));
               ((TextView) findViewById(id.levelText)).setText("level 5\nknight");
               break;
            case 5:
               ((ImageView) findViewById(id.levelIcon)).setImageDrawable(
                     ResourcesCompat.getDrawable(getResources(), drawable.icon_levelRoyalty, null));
               ((TextView) findViewById(id.levelText)).setText("level 6\nroyalty");
               break;
            default:
         }
         ((ImageView) findViewById(id.levelIcon)).setVisibility(View.VISIBLE);
         ((TextView) findViewById(id.levelText)).setVisibility(View.VISIBLE);
      }
   }

   /**
    * Encrypts "userId~sessionId~offerId" with AES/CBC/PKCS5, posts it as field "e" and lists each
    * returned entry under the header.
    */
   private class TransactionsTask extends AsyncTask<Void, Void, String> {

      @Override
      protected String doInBackground(Void... args) {
         String keyText = AppUtils.decodeString(aesKeySource, false);
         // AES-128 needs a 16-byte key, so only the first 16 characters of the decoded text are
         // kept; this runs outside the try, so shorter text throws here.
         keyText = keyText.substring(0, 16);
         String payload = AppUtils.account.userId + "~" + AppUtils.account.sessionId + "~" +
               offerId;
         String responseData = "";
         // Any exception during encryption or the request leaves responseData empty, and
         // onPostExecute treats that like a reply without the expected prefix.
         try {
            Cipher eCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            String vector = AppUtils.decodeString(aesIvSource, false);
            IvParameterSpec initVector = new IvParameterSpec(vector.getBytes("UTF8"));
            SecretKeySpec keySpec = new SecretKeySpec(keyText.getBytes("UTF8"), "AES");
            eCipher.init(Cipher.ENCRYPT_MODE, keySpec, initVector);
            byte[] encrypted = eCipher.doFinal(payload.getBytes("UTF8"));
            // Base64.DEFAULT inserts line breaks, and encodeField then prepares the text to be
            // sent as a form field.
            String encoded = Base64.encodeToString(encrypted, Base64.DEFAULT);
            encoded = AppUtils.encodeField(encoded);
            String url = "https://" + AppUtils.transactionsHost + "/o/tr.php";
            HashMap<String, String> params = new HashMap<>();
            params.put("e", encoded);
            responseData = HttpHelper.sendRequest("POST", url, params, false).trim();
         } catch(Exception e) {
         }
         return responseData;
      }

      @Override
      protected void onPostExecute(String json) {
         if(isClosed)
            return;
         // Request code 2 is the one onDialogResult maps to dismiss, so confirming this alert
         // closes the screen.
         if(!json.startsWith("transactions:")) {
            showAlert(2, "", "The server is not responding. Please try again in 10-15 minutes.",
                  true, false);
            return;
         }
         // replace removes every occurrence of the prefix, not just the leading one.
         transactions = json.replace("transactions:", "");
         ((RelativeLayout) findViewById(id.loadingView)).setVisibility(View.GONE);
         RelativeLayout panel = (RelativeLayout) findViewById(id.transactionsLayout);
         TextView lastEntry = (TextView) panel.findViewById(id.transactionsHeader);
         // Each new row is placed BELOW the previous one, starting from the header, so rows stack
         // in server order.
         String[] entries = StringUtils.split(transactions, ",");
         for(String entry : entries) {
            String[] values = StringUtils.split(entry, "#");
            // Entries without a '#' part are skipped; for "ini_offer#T" the row reads "Offer
            // received ... " followed by T formatted, and other types show only the time.
            if(values.length < 2)
               continue;
            String text = "";
            if("ini_offer".equals(values[0]))
               text += "Offer received ... ";
            text += formatTimestamp(values[1]);
            TextView t = new TextView(Offer_Details.this);
            // A fresh id is needed so the next row can anchor BELOW this one.
            t.setId(AppUtils.generateViewId());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, lastEntry.getId());
            t.setGravity(Gravity.LEFT);
            params.setMargins(AppUtils.dpToPx(30.0f), AppUtils.dpToPx(10.0f), AppUtils.dpToPx(30.0f), 0);
            t.setLayoutParams(params);
            t.setTextColor(Color.parseColor("#000000"));
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // fromHtml makes the <b> around the time render as bold.
            t.setText(AppUtils.fromHtml(text));
            panel.addView(t);
            lastEntry = t;
         }
      }

   } // end TransactionsTask

   /**
    * SHOW slides the panel down from half a screen height above; HIDE slides it up a full screen
    * height and finishes the activity when that ends.
    */
   private void animatePanel(AnimationDirection direction) {
      RelativeLayout panel = (RelativeLayout) findViewById(id.animatedPanel);
      TranslateAnimation animation = null;
      if(direction == AnimationDirection.SHOW) {
         animation = new TranslateAnimation(0.0f, 0.0f, -AppUtils.screenHeightPx / 2, 0.0f);
      } else {
         animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -AppUtils.screenHeightPx);
         animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation ani) {
               finish();
            }

            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationStart(Animation animation) {}
         });
      }
      animation.setDuration(animDuration);
      // Keeps the panel at its end position so it does not snap back before finish runs.
      animation.setFillAfter(true);
      panel.startAnimation(animation);
   }

   /**
    * The flag is set first so pending tasks stop updating views, then the activity is released and
    * the hide animation, which finishes it, begins.
    */
   private void dismiss() {
      isClosed = true;
      AppUtils.releaseActivity(this);
      animatePanel(AnimationDirection.HIDE);
   }

   /**
    * The fragment tag "alert:<code>" is what onDialogResult later parses to recover the request
    * code.
    */
   private void showAlert(int requestCode, String title, String message,
                          boolean isKeepDialog, boolean isFinishOnClose) {
      DialogFragment alert = AlertDialogFragment.newAlertWithFlags(
            title, message, isKeepDialog, isFinishOnClose);
      try {
         // commitAllowingStateLoss lets the alert be added even after state is saved; any
         // exception is swallowed and no alert appears.
         getSupportFragmentManager().beginTransaction().add(alert, "alert:" + requestCode).commitAllowingStateLoss();
      } catch(Exception e) {
      }
   }

   /**
    * Turns epoch seconds into "MMM d, yyyy <b>HH:mm</b>" (24-hour clock) in the device's default
    * time zone; 90 becomes Date(90000), since the value is multiplied by 1000 to get milliseconds.
    */
   private String formatTimestamp(String timestamp) {
      long value = AppUtils.parseLongInRange(timestamp, 0, 0, Long.MAX_VALUE);
      // A zero timestamp yields an empty string, so the row shows only its label.
      if(value == 0)
         return "";
      Date date = new Date(value * 1000);
      SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
      SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
      String formatted = dateFormat.format(date) + " <b>" + timeFormat.format(date) + "</b>";
      return formatted;
   }

   /**
    * Runs on the PhotoTask worker thread: it loads the image at 360 by 360, builds a circular
    * drawable there, and only swaps the views on the UI thread.
    */
   public void loadPosterPhoto() {
      if("".equals(photoUrl))
         return;
      Bitmap bitmap = ImageCache.loadBitmap(photoUrl, this, 360, 360);
      // A missing bitmap, or one narrower than 2 pixels, leaves the placeholder showing.
      if(bitmap == null || bitmap.getWidth() < 2)
         return;
      final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
      drawable.setCircular(true);
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // The close check is repeated because the panel may have been dismissed while the
            // image was loading.
            if(isClosed)
               return;
            ((ImageView) findViewById(id.posterPhoto)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(id.posterPhoto)).setImageDrawable(drawable);
            ((ImageView) findViewById(id.posterPlaceholder)).setVisibility(View.GONE);
         }
      });
   }

   @Override
   public void onDialogResult(String tag, boolean cancelled, CharSequence value) {
      // Cancelled dialogs and tags from other fragments are ignored; the code follows the colon in
      // "alert:<code>".
      if(cancelled == true || !tag.startsWith("alert:"))
         return;
      int requestCode = -1;
      try {
         requestCode = Integer.parseInt(tag.split(":")[1]);
      } catch(Exception e) {
      }
      // An unparsable code stays -1 and is ignored; only code 2 has an action.
      if(requestCode < 0)
         return;
      if(requestCode == 2)
         dismiss();
   }

   @Override
   public void onClick(View view) {
      if(view.getId() == id.closeButton ||
            view.getId() == id.closeFooter)
         dismiss();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(layout.offerDetails);
      Bundle extras = getIntent().getExtras();
      if(extras != null) {
         // Each extra is copied only when present, so missing ones keep the empty defaults.
         if(extras.getString("posters_photo_url") != null)
            photoUrl = extras.getString("posters_photo_url");
         if(extras.getString("posters_first_name") != null)
            posterFirstName = extras.getString("posters_first_name");
         if(extras.getString("poster_id") != null)
            posterId = extras.getString("poster_id");
         if(extras.getString("title") != null)
            title = extras.getString("title");
         if(extras.getString("price") != null)
            price = extras.getString("price");
         if(extras.getString("offerId") != null)
            offerId = extras.getString("offerId");
         if(extras.getString("isBuyer") != null) {
            if("1".equals(extras.getString("isBuyer"))) {
               ;
            }
         }
      }
      // Gives a fallback name when no first name was supplied.
      if(posterFirstName.length() == 0)
         posterFirstName = "cPro user";

      ((Button) findViewById(id.closeButton)).setOnClickListener(this);
      ((Button) findViewById(id.closeFooter)).setOnClickListener(this);

      ((TextView) findViewById(id.posterNameText)).setText(posterFirstName);
      ((TextView) findViewById(id.titleText)).setText(title);
      ((TextView) findViewById(id.priceText)).setText(AppUtils.formatCoins(price) + " cPro Coins");

      animatePanel(AnimationDirection.SHOW);
      AppUtils.onActivityResumed(this);
      // THREAD_POOL_EXECUTOR lets photo, level and transactions load concurrently instead of one
      // after another.
      new PhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      new LevelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      new TransactionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      // Back is taken on key-up and routed through dismiss so the hide animation plays; returning
      // true stops the default handling.
      if(keyCode == KeyEvent.KEYCODE_BACK) {
         dismiss();
         return true;
      }
      return super.onKeyUp(keyCode, event);
   }

   @Override
   protected void onResumeFragments() {
      super.onResumeFragments();
      // Tells AppUtils about each resume, just as onCreate does once on start.
      AppUtils.onActivityResumed(this);
   }
}
