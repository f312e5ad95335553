/*
 * Activity that shows and edits the signed-in account's profile: email, name, location, a circular
 * selfie thumbnail and a six-step level indicator. onCreate builds the level row and starts two
 * background tasks. UserInfoTask fills the shared AppUtils.account fields and the fields on
 * screen, and StatusLoadTask fetches the level status and redraws the indicator. Leaving through
 * the back button or back key runs saveProfile, which starts ProfileUpdateTask: a pending photo is
 * uploaded first, and the details are sent only if that upload returned no error. State is shared
 * through AppUtils statics, and the finishing flag is set before the screen leaves so every task's
 * onPostExecute drops late results.
 */
package talmelia.pro.library.account;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.DrawableIds;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.Penguin_Stats;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.HttpFetcher;
import talmelia.pro.library.commons.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Receives clicks from the back button, the validate-email button and the photo icon. As a
 * DialogResultListener it gets answers from dialogs whose tag has the form "alert:<id>", which
 * onDialogResult parses back into one of the ON_ ids below.
 */
public class MyProfile_cPro extends FragmentActivity implements OnClickListener, DialogResultListener {
  /**
   * setPhotoState only tests for PHOTO_CHANGED, so any other value shows the empty placeholder.
   */
  private static final int PHOTO_NONE = 0;
  private static final int PHOTO_CHANGED = 1;

  /**
   * Modes for the email-validation banner; setLoadingState hides it for any value other than
   * LOADING_SHOW or LOADING_PROGRESS.
   */
  private static final int LOADING_SHOW = 0;
  private static final int LOADING_PROGRESS = 1;
  private static final int LOADING_HIDDEN = 2;

  /**
   * Dialog ids travel inside the fragment tag. On confirm, only ON_ACCOUNT_ERROR,
   * ON_CONFIRM_REMOVE_PHOTO, ON_FORCE_RELOGIN and ON_PROFILE_SELFIE_INFO lead to an action; the
   * others just close.
   */
  private static final int ON_ACCOUNT_ERROR = 1;
  private static final int ON_VALIDATION_EMAIL_INFO = 2;
  private static final int ON_FORCE_RELOGIN = 4;
  private static final int ON_CONFIRM_REMOVE_PHOTO = 6;
  private static final int ON_STATUS_INFO = 7;
  private static final int ON_PROFILE_SELFIE_INFO = 333;

  Button backButton;
  ScrollView scrollView;
  /**
   * Placeholder value; onCreate replaces it with 120dp in pixels before UserInfoTask downloads the
   * thumbnail at this size.
   */
  int thumbSize = 120;
  /**
   * Size limits passed to loadScaledBitmap when the stored photo is read back for upload.
   */
  int photoWidth = 450, photoHeight = 450;
  /**
   * A "Session expired" reply from UserInfoTask triggers one SessionRefreshTask while this is 0. A
   * second such reply calls relogin instead.
   */
  int retryCount = 0;
  /**
   * Set by relogin and returnToMainScreen; each task's onPostExecute returns early when it is
   * true, so no dialogs or view updates follow a departure.
   */
  boolean finishing = false;
  /**
   * Kept in step with the thumbnail by setPhotoState. uploadPhoto adds an image field only when
   * this is true; otherwise the request goes out without one.
   */
  boolean hasPhoto = false;
  /**
   * Set when the user captures or removes a photo. ProfileUpdateTask uploads only while it is
   * true, and uploadPhoto clears it after a successful reply.
   */
  boolean photoPending = false;
  /**
   * File written by applyCapturedPhoto and read back by uploadPhoto.
   */
  String photoPath = "";
  /**
   * Stays 0 until the first save attempt. After that, saveProfile ignores further back presses
   * until more than 20 units of AppUtils.currentTimestamp have passed, and then leaves without
   * waiting for the update.
   */
  long lastRefresh = 0;
  /**
   * Set only at the end of StatusLoadTask.onPostExecute; openPenguinStats refuses to open before
   * then.
   */
  private boolean statusLoaded = false;


  /**
   * Clears the current thumbnail and hasPhoto before the permission checks. A denied permission or
   * a cancelled camera therefore leaves the profile showing no photo. onRequestPermissionsResult
   * calls this again once a permission is granted, and the checks run again then.
   */
  private void openCamera() {
    AppUtils.releaseActivity(this);
    setPhotoState(PHOTO_NONE);
    if (!AppUtils.checkPermission(this, 6)) {
      return;
    }
    if (!AppUtils.checkPermission(this, 7)) {
      return;
    }

    Intent intent = new Intent(this, ProfileCameraPhoto.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 9036 is the one onActivityResult matches to take the captured photo.
    startActivityForResult(intent, 9036);
  }

  /**
   * Recolours the views that buildLevelViews created from the current AppUtils.statusLevel. It
   * must run after buildLevelViews, because it looks up the generated ids 101 to 406. UserInfoTask
   * and StatusLoadTask call it again once their data arrives.
   */
  private void refreshLevelIndicators() {
    RelativeLayout levelsLayout = (RelativeLayout) findViewById(ViewIds.levelsLayout);
    int circleRadius = AppUtils.dpToPx(4);

    // View ids follow a fixed scheme for n = 0..5: 101+n icon, 201+n label, 301+n dot, 401+n
    // separator (n >= 1 only). With statusLevel 2, icon and label 2 are opaque, dots 0..2 and
    // separators 1..2 use the accent colour, and the rest are grey.
    for (int n = 0; n < 6; n++) {
      ((ImageView) levelsLayout.findViewById(n + 101)).setAlpha(n == AppUtils.statusLevel ? 1 : 0.25f);
      ((TextView) levelsLayout.findViewById(n + 201)).setAlpha(n == AppUtils.statusLevel ? 1 : 0.25f);
      RelativeLayout circle = (RelativeLayout) levelsLayout.findViewById(n + 301);
      // Levels at or below the current one get the accent colour, so the filled dots run from the
      // left up to the reached level.
      circle.setBackground(createCircle(n > AppUtils.statusLevel ? Color.parseColor("#cccccc") : AppUtils.accentColor(this), circleRadius));
      if (n > 0) {
        RelativeLayout separator = (RelativeLayout) levelsLayout.findViewById(n + 401);
        separator.setBackgroundColor(n > AppUtils.statusLevel ? Color.parseColor("#cccccc") : AppUtils.accentColor(this));
      }
    }
  }

  /**
   * Adds six columns to levelsLayout in code. Each column has a 36dp icon, a label under it, a 4dp
   * dot and, from the second column on, a line joining its dot to the previous one. Ids follow the
   * scheme 101+n, 201+n, 301+n and 401+n, so later lookups need no stored references.
   */
  private void buildLevelViews() {
    RelativeLayout levelsLayout = (RelativeLayout) findViewById(ViewIds.levelsLayout);

    for (int n = 0; n < 6; n++) {
      ImageView levelImage = new ImageView(this);
      levelImage.setId(101 + n);
      RelativeLayout.LayoutParams levelImageLayout = new RelativeLayout.LayoutParams(AppUtils.dpToPx(36), AppUtils.dpToPx(36));
      if (n > 0) {
        // Each icon is placed to the right of the previous icon's id with a 20dp gap. For example,
        // 102 sits right of 101, which chains the six into one row.
        levelImageLayout.addRule(RelativeLayout.RIGHT_OF, levelImage.getId() - 1);
        levelImageLayout.setMargins(AppUtils.dpToPx(20), 0, 0, 0);
      }
      levelImage.setAlpha(0.25f);
      levelImage.setLayoutParams(levelImageLayout);
      levelsLayout.addView(levelImage);

      TextView levelInfo = new TextView(this);
      levelInfo.setId(201 + n);
      RelativeLayout.LayoutParams levelInfoLayout = new RelativeLayout.LayoutParams(AppUtils.dpToPx(50), RelativeLayout.LayoutParams.WRAP_CONTENT);
      levelInfoLayout.addRule(RelativeLayout.BELOW, levelImage.getId());
      levelInfoLayout.addRule(RelativeLayout.ALIGN_LEFT, levelImage.getId());
      levelInfoLayout.addRule(RelativeLayout.ALIGN_RIGHT, levelImage.getId());
      // Aligning the label to both icon edges fixes it at the icon's 36dp, so the 50dp width is
      // ignored. The -7dp side margins widen it to 36 + 7 + 7 = 50dp, leaving room for words such
      // as "royalty".
      levelInfoLayout.setMargins(-AppUtils.dpToPx(7), AppUtils.dpToPx(20), -AppUtils.dpToPx(7), 0);
      levelInfo.setGravity(Gravity.CENTER);
      levelInfo.setLayoutParams(levelInfoLayout);
      levelInfo.setTextColor(Color.parseColor("#888888"));
      levelInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
      levelInfo.setAlpha(0.25f);
      levelsLayout.addView(levelInfo);

      String levelText = "";
      switch (n) {
        case 0: {
          levelImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.levelNovice, null));
          levelText = "novice";
          break;

        }
        case 1: {
          levelImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.levelMaster, null));
          levelText = "master";
          break;
        }
        case 2: {
          levelImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.levelExpert, null));
          levelText = "expert";
          break;
        }
        case 3: {
          levelImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.levelWizard, null));
          levelText = "wizard";
          break;
        }
        case 4: {
          levelImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.levelKnight, null));
          levelText = "knight";
          break;
        }
        case 5: {
          levelImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.levelRoyalty, null));
          levelText = "royalty";
          break;
        }
        default: {
          levelImage.setImageBitmap(null);
          break;
        }
      }

      levelInfo.setText(levelText);

      int circleRadius = AppUtils.dpToPx(4);
      RelativeLayout circle = new RelativeLayout(this);
      circle.setId(301 + n);
      // The dot is 4dp square, 10dp below the icon and 16dp from its left edge. Its centre at 16 +
      // 2 = 18dp matches the centre of the 36dp icon.
      RelativeLayout.LayoutParams circleLayout = new RelativeLayout.LayoutParams(AppUtils.dpToPx(4), AppUtils.dpToPx(4));
      circleLayout.addRule(RelativeLayout.BELOW, levelImage.getId());
      circleLayout.addRule(RelativeLayout.ALIGN_LEFT, levelImage.getId());
      circleLayout.setMargins(AppUtils.dpToPx(16), AppUtils.dpToPx(10), 0, 0);
      circle.setBackground(createCircle(Color.parseColor("#cccccc"), circleRadius));
      circle.setLayoutParams(circleLayout);
      levelsLayout.addView(circle);

      // The line spans from the previous dot's left edge (id 300+n) to this dot's right edge and
      // shares its bottom. It is 1dp tall and raised 1.5dp, so it covers 1.5 to 2.5dp from the
      // dot's bottom and is centred on the 4dp dot at 2dp.
      if (n > 0) {
        RelativeLayout separator = new RelativeLayout(this);
        separator.setId(401 + n);
        RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(1));

        separatorParams.addRule(RelativeLayout.ALIGN_LEFT, circle.getId() - 1);
        separatorParams.addRule(RelativeLayout.ALIGN_RIGHT, circle.getId());
        separatorParams.addRule(RelativeLayout.ALIGN_BOTTOM, circle.getId());
        separatorParams.setMargins(AppUtils.dpToPx(2), 0, AppUtils.dpToPx(2), AppUtils.dpToPx(1.5f));
        separator.setBackgroundColor(Color.parseColor("#cccccc"));
        separator.setLayoutParams(separatorParams);
        levelsLayout.addView(separator);
      }
    }

    // Each line is added after its dots and would draw over them. Bringing every dot to the front
    // keeps it visible on top of the line.
    for (int n = 0; n < 6; n++) {
      RelativeLayout circle = (RelativeLayout) levelsLayout.findViewById(n + 301);
      levelsLayout.bringChildToFront(circle);
    }

    TextView tapInfo = new TextView(this);
    RelativeLayout.LayoutParams tapInfoLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // Anchored below the first label only; all labels share one row, so this places the hint under
    // the whole row.
    tapInfoLayout.addRule(RelativeLayout.BELOW, 201);
    tapInfoLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
    tapInfoLayout.setMargins(0, AppUtils.dpToPx(5), 0, AppUtils.dpToPx(10));
    tapInfo.setGravity(Gravity.CENTER);
    tapInfo.setLayoutParams(tapInfoLayout);
    tapInfo.setTextColor(Color.parseColor("#888888"));
    tapInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
    tapInfo.setText("tap for details");
    levelsLayout.addView(tapInfo);

    // Colours the freshly built grey views with whatever statusLevel is already stored.
    refreshLevelIndicators();
  }

  /**
   * The tag "alert:" + id is how onDialogResult later knows which dialog was answered.
   * commitAllowingStateLoss lets the dialog be added even after the activity state is saved. Any
   * exception from the transaction is ignored, and then no dialog appears.
   */
  private void showAlertDialog(int id, String title, String text, boolean permanent, boolean cancelable) {
    DialogFragment dialog = AlertDialogFragment.newAlertWithFlags(title, text, permanent, cancelable);
    try {
      getSupportFragmentManager().beginTransaction().add(dialog, "alert:" + id).commitAllowingStateLoss();
    } catch (Exception ex) {
    }
  }

  /**
   * Any edit to the email field hides the resend-validation banner. UserInfoTask sets it again
   * only after its own setText.
   */
  private void watchEmailField() {
    EditText emailField = (EditText) findViewById(ViewIds.emailField);
    emailField.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        setLoadingState(LOADING_HIDDEN);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  /**
   * Error dialogs use ON_ACCOUNT_ERROR, so confirming one leaves through returnToMainScreen.
   */
  private void showError(String error) {
    showAlertDialog(ON_ACCOUNT_ERROR, "", error, true, false);
  }

  /**
   * Returns RESULT_OK with the "needRelogin" extra and marks finishing so pending tasks skip their
   * results.
   */
  private void relogin() {
    Intent intent = new Intent(this, MainScreen_Integrated.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    setResult(RESULT_OK, intent);
    intent.putExtra("needRelogin", "1");
    finishing = true;
    finish();
  }

  /**
   * Passes level ("s"), records ("r") and rules ("l") to Penguin_Stats. When the rules string is
   * empty, the tap does nothing even after loading.
   */
  private void openPenguinStats() {
    if (!statusLoaded) {
      showAlertDialog(ON_STATUS_INFO, "", "Still reading status information. Please wait until your level status is displayed.", true, false);
      return;
    }
    // StatusLoadTask stores "" when the "l" key is missing or empty, so that case ends here with
    // no screen opened.
    if (!"".equals(AppUtils.statRules) && AppUtils.statRules != null) {
      Intent intent = new Intent(this, Penguin_Stats.class);
      intent.putExtra("s", AppUtils.statusLevel);
      intent.putExtra("r", AppUtils.statRecords);
      intent.putExtra("l", AppUtils.statRules);
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
  }

  /**
   * With a photo shown, asks to remove it; confirming calls fadeOutPhoto(true). Without one, the
   * first use shows the selfie explanation, and confirming it sets selfieExplained, saves it and
   * opens the camera. Later uses go straight to the camera.
   */
  private void choosePhoto() {
    if (hasPhoto) {
      showAlertDialog(ON_CONFIRM_REMOVE_PHOTO, "", "Remove this profile photo?", true, true);
      return;
    }

    if (!AppUtils.selfieExplained) {
      showAlertDialog(ON_PROFILE_SELFIE_INFO, "Profile Selfie", "To keep cPro users safe and to prevent scammers from uploading fake photos, only the selfie option is available for cPro profiles.", true, false);
      return;
    }

    openCamera();
  }

  /**
   * Writes the camera bitmap to a new file and runs rotateImage on it with 0, then decodes the
   * file again. The result is cut to a thumbSize square thumbnail and made circular. It then marks
   * the photo as pending upload and remembers the file path for uploadPhoto.
   */
  private void applyCapturedPhoto(Bitmap image) {
    String fileName = AppUtils.newImagePath(this);
    AppUtils.saveBitmap(image, fileName);
    AppUtils.rotateImage(fileName, 0);

    image = BitmapFactory.decodeFile(fileName);
    // OPTIONS_RECYCLE_INPUT frees the decoded full-size bitmap. If decoding failed, the null check
    // below skips everything, and photoPath and photoPending keep their previous values.
    image = ThumbnailUtils.extractThumbnail(image, thumbSize, thumbSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    if (image != null) {
      image = AppUtils.cropToSquare(image);
      RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(getResources(), image);
      imageDrawable.setCircular(true);
      if (imageDrawable != null) {
        hasPhoto = true;
        photoPending = true;
        setPhotoState(PHOTO_CHANGED);
        ((ImageView) findViewById(ViewIds.profilePhoto)).setImageDrawable(imageDrawable);
        photoPath = fileName;
      }
    }
  }

  /**
   * isChanged is true when the user removes the photo, so the next save uploads without an image.
   * It is false when the server reports no photo, so nothing is uploaded. hasPhoto drops at once;
   * the views change only after the 250 ms fade.
   */
  private void fadeOutPhoto(boolean isChanged) {
    photoPending = isChanged;
    hasPhoto = false;
    ImageView profilePhoto = findViewById(ViewIds.profilePhoto);
    profilePhoto.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        setPhotoState(PHOTO_NONE);
        profilePhoto.setImageBitmap(null);
        // Resets alpha to 1 so a photo shown later is not left invisible by this fade.
        profilePhoto.setAlpha(1f);
      }
    });
  }

  /**
   * Shows the spinner in place of the button. EmailValidationTask then hides the banner and shows
   * the info dialog, whatever the server replied.
   */
  private void resendValidationEmail() {
    setLoadingState(LOADING_PROGRESS);
    new EmailValidationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Sets finishing immediately, before the posted start runs. SINGLE_TOP with CLEAR_TOP reuses the
   * main screen when it is already in the task and closes the activities above it.
   */
  private void returnToMainScreen() {
    finishing = true;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AppUtils.releaseActivity(MyProfile_cPro.this);
        Intent intent = new Intent(MyProfile_cPro.this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MyProfile_cPro.this.startActivity(intent);
      }
    });
  }

  /**
   * Worked case: on the first press lastRefresh is 0, so it records the time, shows the overlay
   * and starts ProfileUpdateTask. A press 5 units later does nothing. A press 25 units later
   * leaves through returnToMainScreen even if the update is still running.
   */
  private void saveProfile() {
    long time = AppUtils.currentTimestamp();
    if (lastRefresh < 1) {
      lastRefresh = time;
      RelativeLayout loadingLayout = (RelativeLayout) findViewById(ViewIds.loadingLayout);
      loadingLayout.setVisibility(View.VISIBLE);
      ((TextView) findViewById(ViewIds.loadingText)).setText("updating your profile...");
      new ProfileUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else if (time - lastRefresh > 20) {
      finishing = true;
      returnToMainScreen();
    }
  }

  /**
   * Posting defers the scroll until work already queued on the view, such as a layout pass, has
   * run.
   */
  private void scrollToY(final int y) {
    scrollView.post(new Runnable() {
      @Override
      public void run() {
        scrollView.smoothScrollTo(0, y);
      }
    });
  }

  /**
   * Scrolls a field's container into view when the field gains focus.
   */
  private void setFocusScrolling() {
    int[] fields = new int[]{ViewIds.emailField, ViewIds.locationField, ViewIds.nameField};
    for (int fieldId : fields) {
      EditText field = (EditText) findViewById(fieldId);
      field.setOnFocusChangeListener(new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus) {
            Rect rect = new Rect();
            // The container is taken as the field's grandparent, or one level higher when that is
            // not a RelativeLayout. The cast below requires that level to be a RelativeLayout.
            View parentView = (View) v.getParent().getParent();
            if (!(parentView instanceof RelativeLayout)) {
              parentView = (View) parentView.getParent();
            }
            ((RelativeLayout) parentView).getHitRect(rect);
            scrollToY(rect.top);
          }
        }
      });
    }
  }

  /**
   * Also writes hasPhoto, so the flag matches what is shown. Removing a photo only hides the view
   * here; fadeOutPhoto clears the bitmap itself.
   */
  private void setPhotoState(int state) {
    ImageView profileThumb = findViewById(ViewIds.profilePhoto);
    ImageView removePhotoIcon = findViewById(ViewIds.removePhotoIcon);
    ImageView noPhotoPlaceholder = findViewById(ViewIds.noPhotoPlaceholder);

    if (state == PHOTO_CHANGED) {
      hasPhoto = true;
      profileThumb.setVisibility(View.VISIBLE);
      removePhotoIcon.setVisibility(View.VISIBLE);
      noPhotoPlaceholder.setVisibility(View.GONE);
    } else {
      hasPhoto = false;
      profileThumb.setVisibility(View.GONE);
      removePhotoIcon.setVisibility(View.GONE);
      noPhotoPlaceholder.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Controls only the email-validation banner, not the full-screen loading overlay. LOADING_SHOW
   * offers the resend button, LOADING_PROGRESS swaps it for a spinner, and any other mode
   * collapses the banner.
   */
  private void setLoadingState(int mode) {
    RelativeLayout loadingLayout = findViewById(ViewIds.validationLayout);
    Button validateEmailButton = findViewById(ViewIds.validateEmailButton);
    ProgressBar loadingCircle = findViewById(ViewIds.validationProgress);
    TextView loadingText = findViewById(ViewIds.validationText);

    if (mode == LOADING_SHOW) {
      // -2 is ViewGroup.LayoutParams.WRAP_CONTENT.
      loadingLayout.getLayoutParams().height = -2;
      loadingLayout.setVisibility(View.VISIBLE);
      validateEmailButton.setVisibility(View.VISIBLE);
      loadingCircle.setVisibility(View.INVISIBLE);
      loadingText.setVisibility(View.VISIBLE);
    } else if (mode == LOADING_PROGRESS) {
      loadingLayout.getLayoutParams().height = -2;
      loadingLayout.setVisibility(View.VISIBLE);
      validateEmailButton.setVisibility(View.INVISIBLE);
      loadingCircle.setVisibility(View.VISIBLE);
      loadingText.setVisibility(View.VISIBLE);
    } else {
      // Height 0 plus requestLayout removes the banner's space, not just its content.
      loadingLayout.getLayoutParams().height = 0;
      loadingLayout.requestLayout();
      loadingLayout.setVisibility(View.INVISIBLE);
      validateEmailButton.setVisibility(View.INVISIBLE);
      loadingCircle.setVisibility(View.INVISIBLE);
      loadingText.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * radius is used as the full width and height, so the 4dp "radius" from callers yields a
   * 4dp-wide dot.
   */
  private Drawable createCircle(int color, int radius) {
    ShapeDrawable circle = new ShapeDrawable(new OvalShape());
    circle.getPaint().setColor(color);
    ((ShapeDrawable) circle).setIntrinsicHeight(radius);
    ((ShapeDrawable) circle).setIntrinsicWidth(radius);
    ((ShapeDrawable) circle).setBounds(new Rect(0, 0, radius, radius));
    return circle;
  }


  /**
   * Runs on ProfileUpdateTask's worker thread and returns "" on success or a message for the user.
   * When hasPhoto is false, the request still goes out with only "u" and "mlf". A reply starting
   * "no face" or anything other than "u:1" becomes an error. Success clears photoPending.
   */
  private String uploadPhoto() {
    HashMap<String, String> params = new HashMap<>();
    params.put("u", AppUtils.account.userId);
    params.put("mlf", "1");

    String errorMessage = "";
    if (hasPhoto) {
      Bitmap image = AppUtils.loadScaledBitmap(photoPath, photoWidth, photoHeight);
      String imageData = "";
      if (image != null) {
        try {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          // JPEG at quality 100. Base64.DEFAULT wraps lines every 76 characters, and the result is
          // sent as a data URI below.
          image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
          imageData = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
        }
      }

      if (imageData.length() > 0) {
        params.put("image", "data:image/jpeg;base64," + imageData);
      } else {
        errorMessage = "Photo format is not acceptable. Please try another photo.";
      }
    }

    if (errorMessage.length() > 0) {
      return errorMessage;
    }

    String response = HttpHelper.sendRequest("POST", "https://" + AppUtils.photoHost(AppUtils.account.userId) + "/i/pu.x", params, false);
    if (response.startsWith("no face")) {
      errorMessage = "Oops... Our robot helper doesn't recognize a face on your profile photo. Please try another photo.";
    } else {
      if (response.startsWith("u:1")) {
        if (hasPhoto) {
          // The "recordEvent" broadcast with type "3" goes out only when an image was actually
          // sent.
          LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "3"));
        }
      } else {
        errorMessage = "Unable to update your profile photo. Please try again in a few minutes.";
      }
    }

    if (errorMessage.length() == 0) {
      photoPending = false;
    }

    return errorMessage;
  }

  /**
   * Validates the email, sends name, location and the session id (plus the email when changed) as
   * one encoded "p" parameter, and interprets the reply. Returns "" on success, "Session expired."
   * for an expired session, the server's own error text, or a generic message.
   */
  private String saveDetails() {
    EditText emailField = (EditText) findViewById(ViewIds.emailField);
    EditText nameField = (EditText) findViewById(ViewIds.nameField);
    EditText locationField = (EditText) findViewById(ViewIds.locationField);

    String email = emailField.getText().toString();
    String name = nameField.getText().toString();
    String location = locationField.getText().toString();
    String errorMessage = "";

    // An address must contain both "@" and "." and be at most 250 characters. For example, "a@b"
    // fails for lacking a dot, and an address of exactly 250 characters passes.
    if (email.length() == 0 || !email.contains("@") || !email.contains(".")) {
      errorMessage = "Please enter your email address.";
    } else if (email.length() > 250) {
      errorMessage = "Your email should be shorter than 250 characters.";
    }

    if (errorMessage.length() > 0) {
      return errorMessage;
    }

    // account.email holds the server's "email" value (see UserInfoTask), so the field is
    // compared against it. The email is sent only when it differs.
    boolean isEmailChanged = !AppUtils.account.email.equals(email);

    StringBuilder buffer = new StringBuilder();
    // Each pair is written as key, "-:!:-", value, and ended by "#_$^". The whole string is passed
    // through encodeField before it goes in the URL.
    buffer.append("s").append("-:!:-").append(AppUtils.account.sessionId).append("#_$^");
    buffer.append("full_name").append("-:!:-").append(name).append("#_$^");
    buffer.append("location").append("-:!:-").append(location).append("#_$^");
    if (isEmailChanged) {
      buffer.append("email").append("-:!:-").append(email).append("#_$^");
    }
    String data = AppUtils.encodeField(buffer.toString());
    String response = HttpFetcher.downloadFlat("https://" + AppUtils.serverHost + "/a/sp.x?p=" + data);

    // An empty reply is treated as a failed request.
    if (response.length() == 0) {
      return "Unable to update your profile. Please try again in a few minutes.";
    }

    HashMap<String, String> responseMap = AppUtils.parseResponse(response);
    // The session check comes before the general error return so callers can detect the fixed
    // "Session expired" prefix. ProfileUpdateTask shows a generic message for it.
    if (responseMap.containsKey("error") && responseMap.get("error").startsWith("Session expired")) {
      return "Session expired.";
    }

    if (responseMap.containsKey("error")) {
      return responseMap.get("error");
    }

    if (!responseMap.containsKey("result") || !responseMap.get("result").startsWith("ok")) {
      return "Unable to update your profile. Please try again in a few minutes.";
    }

    // After a successful save with a new address, the same ev.x request used by
    // EmailValidationTask is made, and its reply is not read.
    if (isEmailChanged && errorMessage.length() == 0) {
      HttpFetcher.downloadFlat("https://" + AppUtils.serverHost + "/a/ev.x?s=" + AppUtils.account.sessionId);
    }

    return errorMessage;
  }

  /**
   * Tags look like "alert:6": the text after the first colon is parsed to the dialog id, and a tag
   * that does not parse leaves -1 and returns. Confirming id 6 calls fadeOutPhoto(true). Ids with
   * no case, such as the validation and status info dialogs, do nothing.
   */
  @Override
  public void onDialogResult(String tag, boolean isCancel, CharSequence text) {
    if (!isCancel && tag.startsWith("alert:")) {
      int dialog = -1;
      try {
        dialog = Integer.parseInt(tag.split(":")[1]);
      } catch (Exception ex) {
      }

      if (dialog < 0) {
        return;
      }

      switch (dialog) {
        case ON_ACCOUNT_ERROR: {
          returnToMainScreen();
          break;
        }
        case ON_CONFIRM_REMOVE_PHOTO: {
          fadeOutPhoto(true);
          break;
        }
        case ON_FORCE_RELOGIN: {
          relogin();
          break;
        }
        case ON_PROFILE_SELFIE_INFO: {
          AppUtils.selfieExplained = true;
          SettingsManager.saveFilteringSettings(this);
          openCamera();
          break;
        }
      }
    } else if (isCancel && tag.startsWith("alert:")) {
      int dialog = -1;
      try {
        dialog = Integer.parseInt(tag.split(":")[1]);
      } catch (Exception ex) {
      }

      if (dialog < 0) {
        return;
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A cancelled camera returns here, so the photo cleared by openCamera stays cleared.
    if (resultCode == RESULT_CANCELED) {
      return;
    }


    // The camera screen passes the bitmap through AppUtils.profilePhoto, which is cleared after
    // use.
    if (requestCode == 9036 && resultCode == RESULT_OK) {
      // The camera screen passes the bitmap through AppUtils.profilePhoto, which is cleared after
      // use.
      applyCapturedPhoto(AppUtils.profilePhoto);
      AppUtils.profilePhoto = null;
    }
  }

  @Override
  public void onClick(View whichButton) {
    // Back saves and then leaves, validate resends the email, and the photo icon removes or
    // captures a photo.
    int id = whichButton.getId();
    if (id == ViewIds.backButton) {
      saveProfile();
    } else if (id == ViewIds.validateEmailButton) {
      resendValidationEmail();
    } else if (id == ViewIds.photoIcon) {
      choosePhoto();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
  }

  /**
   * buildLevelViews must run before the tasks start, because their onPostExecute calls
   * refreshLevelIndicators, which looks up the generated ids. thumbSize must be set before
   * UserInfoTask downloads the thumbnail.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.myProfile);
    thumbSize = AppUtils.dpToPx(120);

    AppUtils.activeRequestId = -1;

    backButton = (Button) findViewById(ViewIds.backButton);
    backButton.setOnClickListener(this);

    Button validateEmailButton = findViewById(ViewIds.validateEmailButton);
    validateEmailButton.setOnClickListener(this);

    RelativeLayout photoIcon = (RelativeLayout) findViewById(ViewIds.photoIcon);
    photoIcon.setOnClickListener(this);

    RelativeLayout levelsLayout = (RelativeLayout) findViewById(ViewIds.levelsLayout);
    levelsLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openPenguinStats();
      }
    });

    setFocusScrolling();
    watchEmailField();

    // Stored level status belongs to statusOfUserId. If that is empty or another account, it is reset
    // and saved before StatusLoadTask reloads it.
    if (AppUtils.statusOfUserId.length() == 0 || !AppUtils.account.userId.equals(AppUtils.statusOfUserId)) {
      // Status information does not match this log-in. Start from scratch.
      SettingsManager.resetStatusFields();
      SettingsManager.savePenguinsStatus(this);
    }

    RelativeLayout backgroundLayout = findViewById(ViewIds.backgroundLayout);
    scrollView = findViewById(ViewIds.scrollView);
    TextView noteView = findViewById(ViewIds.noteText);
    noteView.setText(AppUtils.fromHtml("<strong>Please note:</strong> No sexually-explicit photos are allowed in profile photos"));

    RelativeLayout loadingLayout = (RelativeLayout) findViewById(ViewIds.loadingLayout);
    // This full-screen overlay stays visible until UserInfoTask succeeds. On an error it remains
    // behind the error dialog.
    loadingLayout.setVisibility(View.VISIBLE);

    Window window = getWindow();
    // Keeps the keyboard closed on entry even though the form has text fields.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    buildLevelViews();

    new UserInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    new StatusLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * The back key is consumed and routed through saveProfile, so the default finish never runs and
   * the profile is saved first.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      saveProfile();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * openCamera is called once for each granted camera or storage entry, so granting both in one
   * request calls it twice. Each call checks both permissions again before launching.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    for (int n = 0; n < permissions.length; n++) {
      String permission = permissions[n];
      int grantResult = grantResults[n];

      if ((permission.equals(Manifest.permission.CAMERA) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) && grantResult == PackageManager.PERMISSION_GRANTED) {
        openCamera();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();
    // AppUtils is told about each resume after fragments are resumed, so its view of the active
    // activity follows this screen.
    AppUtils.onActivityResumed(this);
  }

  /**
   * Requests a new validation email and ignores the reply. The info dialog is shown whatever the
   * outcome, unless the screen is finishing.
   */
  private class EmailValidationTask extends AsyncTask<Void, Void, String> {

    public EmailValidationTask() {
    }

    protected void onPreExecute() {
    }

    protected String doInBackground(Void... params) {
      HttpFetcher.downloadFlat("https://" + AppUtils.serverHost + "/a/ev.x?s=" + AppUtils.account.sessionId);
      return "";
    }

    protected void onPostExecute(final String result) {
      if (finishing) {
        return;
      }
      setLoadingState(LOADING_HIDDEN);
      showAlertDialog(ON_VALIDATION_EMAIL_INFO, "", "Email validation instructions have been sent to your email address. Please check your Junk / Spam email folder if you don't see an email from cPro in a few minutes.", true, false);
    }
  }

  /**
   * Loads the level status for account.userId and records it in AppUtils. It saves the status,
   * broadcasts "RefreshPenguinStatus", marks statusLoaded and redraws the indicator.
   */
  private class StatusLoadTask extends AsyncTask<Void, Void, String> {
    public StatusLoadTask() {
    }

    protected void onPreExecute() {
    }

    protected String doInBackground(Void... params) {
      String url = "https://" + AppUtils.statusHost + "/s/xr.x?u=" + AppUtils.account.userId;
      return HttpFetcher.downloadFlat(url);
    }

    protected void onPostExecute(final String result) {
      if (finishing) {
        return;
      }

      HashMap<String, String> valueMap = AppUtils.parseResponse(result);

      int penguinValue = 0;
      if (valueMap.containsKey("s")) {
        // A missing "s" keeps level 0. After parseIntInRange, any value above 5 falls back to 0,
        // so "7" gives level 0 and "3" gives level 3.
        penguinValue = AppUtils.parseIntInRange(valueMap.get("s"), 0, 0, 1000);
      }
      AppUtils.statusLevel = penguinValue > 5 ? 0 : penguinValue;

      AppUtils.statRecords = valueMap.containsKey("r") && !"".equals(valueMap.get("r")) ? valueMap.get("r") : "";
      AppUtils.statRules = valueMap.containsKey("l") && !"".equals(valueMap.get("l")) ? valueMap.get("l") : "";
      // Recording the owner lets onCreate keep this status on the next visit by the same account
      // instead of resetting it.
      AppUtils.statusOfUserId = AppUtils.account.userId;
      AppUtils.lastStatusCheckTimestamp = System.currentTimeMillis() / 1000;

      // Reaching level 5 sets paidVersion and saves it. A lower level never clears it here.
      if (AppUtils.statusLevel == 5 && !AppUtils.paidVersion) {
        AppUtils.paidVersion = true;
        SettingsManager.saveProPlusUpgrade(MyProfile_cPro.this);
      }

      SettingsManager.savePenguinsStatus(MyProfile_cPro.this);
      Intent intent = new Intent("RefreshPenguinStatus");
      LocalBroadcastManager.getInstance(MyProfile_cPro.this).sendBroadcast(intent);
      statusLoaded = true;

      refreshLevelIndicators();
    }

  }

  /**
   * Does all network and account work on the worker thread. It writes the reply into
   * AppUtils.account, saves the session and loads or clears the thumbnail, posting those view
   * changes to the UI thread. onPostExecute then fills the form or handles the error.
   */
  private class UserInfoTask extends AsyncTask<Void, Void, String> {

    public UserInfoTask() {
    }

    protected void onPreExecute() {
    }

    protected String doInBackground(Void... params) {
      String error = "";
      StringBuilder buffer = new StringBuilder();
      buffer.append("s").append("=").append(AppUtils.account.sessionId).append("#_$^");
      buffer.append("u").append("=").append("-999").append("#_$^");
      String data = AppUtils.encodeField(buffer.toString());
      String response = HttpFetcher.downloadFlat("https://" + AppUtils.serverHost + "/a/ui.x?p=" + data);
      // An empty reply sets an error, but parsing still continues, and an "error" key in the reply
      // overwrites that message.
      if (response.length() == 0) {
        error = "The server is not responding. Please try again in a few minutes";
      }

      HashMap<String, String> responseMap = AppUtils.parseResponse(response);
      if (responseMap.containsKey("error")) {
        error = responseMap.get("error");
      }

      // Server fields land in the account: email in email, user_id in userId, location in
      // cityState, email_validated in emailValidated, has_photo in hasPhoto. saveDetails
      // and onPostExecute rely on this mapping.
      if (responseMap.containsKey("email")) {
        AppUtils.account.email = responseMap.get("email");
      }
      if (responseMap.containsKey("full_name")) {
        AppUtils.account.fullName = AppUtils.decodeField(responseMap.get("full_name"));
      }
      if (responseMap.containsKey("user_id")) {
        AppUtils.account.userId = responseMap.get("user_id");
      }
      if (responseMap.containsKey("location")) {
        AppUtils.account.cityState = AppUtils.decodeField(responseMap.get("location"));
      }

      if (responseMap.containsKey("email_validated")) {
        AppUtils.account.emailValidated = responseMap.get("email_validated").equals("1") ? 1 : 0;
      }
      if (responseMap.containsKey("has_photo")) {
        AppUtils.account.hasPhoto = responseMap.get("has_photo").equals("1") ? 1 : 0;
      } else {
        AppUtils.account.hasPhoto = 0;
      }

      // The session is saved even when an error was found above.
      SettingsManager.saveSession(MyProfile_cPro.this);

      if (AppUtils.account.hasPhoto == 1) {
        // The last four digits of the current seconds are zero-padded into the path. For example,
        // 120007 % 10000 = 7 gives "0007", so the path changes every second.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        // account.userId holds the server's user_id at this point. The same key selects the
        // photo host and forms the path.
        int key = AppUtils.parseIntInRange(AppUtils.account.userId, 0, 0, Integer.MAX_VALUE);
        String url;
        final String timeString = String.format("%04d", timestamp % 10000);
        url = "https://" + AppUtils.photoHost(key) + "/ff/" + key + "/" + timeString;
        // If the download or decode yields null, no drawable is made and the thumbnail state is
        // left as it was.
        Bitmap image = AppUtils.downloadBitmap(url, thumbSize, thumbSize);
        RoundedBitmapDrawable imageDrawable = null;
        if (image != null) {
          image = AppUtils.cropToSquare(image);
          imageDrawable = RoundedBitmapDrawableFactory.create(getResources(), image);
          imageDrawable.setCircular(true);
        }

        if (imageDrawable != null) {
          final RoundedBitmapDrawable drawable = imageDrawable;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              ((ImageView) findViewById(ViewIds.profilePhoto)).setImageDrawable(drawable);
              setPhotoState(PHOTO_CHANGED);
            }
          });
        }
      } else {

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // false keeps photoPending as it is, so a photo missing on the server is not treated
            // as a user change.
            fadeOutPhoto(false);
          }
        });
      }

      return error;
    }

    /**
     * On a first "Session expired", SessionRefreshTask logs in again and then reruns this task. On
     * a second one, relogin is called. Any other error shows a dialog that returns to the main
     * screen, leaving the form unfilled.
     */
    protected void onPostExecute(final String result) {
      if (finishing) {
        return;
      }

      if (result.length() > 0) {
        if (result.startsWith("Session expired")) {
          if (retryCount == 0) {
            retryCount++;
            new SessionRefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          } else {
            relogin();
          }
        } else {
          showError(result);
        }
        return;
      }

      EditText emailField = (EditText) findViewById(ViewIds.emailField);
      // setText fires the email TextWatcher, which hides the banner. The banner state is set after
      // the fields are filled, so the call below has the final say.
      emailField.setText(AppUtils.account.email);

      EditText nameField = (EditText) findViewById(ViewIds.nameField);
      nameField.setText(AppUtils.account.fullName);

      EditText locationField = (EditText) findViewById(ViewIds.locationField);
      locationField.setText(AppUtils.account.cityState);

      // emailValidated 1 means the email is validated, so the resend banner stays hidden.
      if (AppUtils.account.emailValidated == 1) {
        setLoadingState(LOADING_HIDDEN);
      } else {
        setLoadingState(LOADING_SHOW);
      }

      RelativeLayout loadingLayout = (RelativeLayout) findViewById(ViewIds.loadingLayout);
      loadingLayout.setVisibility(View.GONE);

      refreshLevelIndicators();
    }

  }

  /**
   * Clears the session and logs in again with the stored username and password. The login result
   * is not checked here; the UserInfoTask started afterwards finds out, and retryCount is already
   * 1 by then, so a second expiry leads to relogin.
   */
  private class SessionRefreshTask extends AsyncTask<Void, Void, String> {

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Void... params) {
      AppUtils.resetSession(MyProfile_cPro.this, true);

      AppUtils.performLogin(MyProfile_cPro.this, AppUtils.account.username, AppUtils.account.password);

      return "";
    }

    @Override
    protected void onPostExecute(String result) {
      if (finishing) {
        return;
      }

      new UserInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * A pending photo is uploaded first, and the details are saved only when the upload returned "".
   * A photo error therefore stops the details from being sent. Every error dialog uses
   * ON_ACCOUNT_ERROR, so confirming it leaves the screen; success leaves directly.
   */
  private class ProfileUpdateTask extends AsyncTask<Void, Void, String> {

    public ProfileUpdateTask() {
    }

    protected void onPreExecute() {
    }

    protected String doInBackground(Void... params) {
      String result = "";
      if (photoPending) {
        result = uploadPhoto();
      }

      if (result.length() == 0) {
        result = saveDetails();
      }
      return result;
    }

    protected void onPostExecute(final String error) {
      if (finishing) {
        return;
      }

      if (error.length() > 0) {
        if (error.startsWith("Session expired")) {
          // An expired session during the save is shown as the generic message, not the raw
          // "Session expired." text.
          showAlertDialog(ON_ACCOUNT_ERROR, "", "Unable to update your profile. Please try again in a few minutes.", true, false);
        } else {
          showAlertDialog(ON_ACCOUNT_ERROR, "", error, true, false);
        }
        return;
      }

      returnToMainScreen();
    }

  }
}
