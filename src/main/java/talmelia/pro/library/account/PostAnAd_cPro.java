package talmelia.pro.library.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.apache.commons.lang3.StringUtils;

import talmelia.pro.library.ColorIds;
import talmelia.pro.library.DrawableIds;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.MenuIds;
import talmelia.pro.library.StyleIds;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.PathUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PostAnAd_cPro extends FragmentActivity implements View.OnClickListener, DialogResultListener {

    /**
     * Decided once in onCreate: true when AppUtils.pendingEditData held data whose parsed payload
     * has a posting_id. While true, the selectors stay collapsed, text fields are prefilled, and
     * the preflight check, the dating-profile check, the photo requirement and the dating
     * subcategory rewrite are all skipped.
     */
    private boolean isEditing = false;
    /**
     * Cap applied by the Title field's LengthFilter and shown in its counter; at 140 typed
     * characters the counter reads "140/140" in red and further input is rejected.
     */
    int titleMaxLength = 140;
    /**
     * Slot key such as "0:1" of the photo whose removal alert is open; set by the overlay click in
     * addPhotosSection and read by clearPhotoBlock once the alert is confirmed.
     */
    String currentPhotoKey = "";
    /**
     * For a new posting, 24 random hex digits from randomPostingId; when editing, the posting's
     * own id. It is sent with every upload and posting request and forms part of the
     * existing-photo download URLs.
     */
    String postingId = "";
    /**
     * Image server used for photo uploads, the pd.x registration and existing-photo downloads;
     * chosen once by pickServerHost and written back into photo_info as "count:host".
     */
    String host = "";
    /**
     * 1-based number of the next progress row; showProgressRow and hideProgressRow derive view ids
     * from it (row 2 uses 12002, 12102, 12202, 12302 and 12402), and each uploadPhoto call and
     * each final publish step advance it by one, also across a retry.
     */
    int photoIndex = 1;
    /**
     * Grid size of the photo section; photo number n (1-based) sits at row (n-1)/photoCols and
     * column (n-1)%photoCols, so with 2 columns photo 3 is slot "1:0".
     */
    int photoCols = 2;
    int photoRows = 2;
    /**
     * Display density, used to scale the progress label text size.
     */
    float density;
    /**
     * Display width in pixels, read in onCreate before buildForm because both photo builders
     * derive thumbSize from it.
     */
    int screenWidth;
    /**
     * Bounds handed to AppUtils.loadScaledBitmap before a photo or the license is encoded for
     * upload.
     */
    int maxImageWidth = 900, maxImageHeight = 900;
    /**
     * Colon-joined numbers of the photos whose upload answered "result:ok" during the current
     * submission, e.g. "1:3" when photos 1 and 3 went through; reset at the start of each
     * SubmitPostTask run.
     */
    String uploadedPhotoList = "";
    /**
     * Posting data as key/value pairs: for an edit, the parsed payload (title, text, categ,
     * subcat, photo_info, posting_id and others); for a new posting, only categ and subcat copied
     * from the search filters in onCreate so restoreFormState can preselect them.
     */
    HashMap<String, String> postingInfo = new HashMap<String, String>();
    /**
     * Number of photos the edited posting had, taken from photo_info by LoadExistingPhotosTask;
     * getExistingPhotoList walks photo numbers 1 up to this value.
     */
    int photoCount = 0;
    /**
     * Tells onRequestPermissionsResult which action to rerun after a grant: the camera takes
     * precedence, then the license picker, otherwise the photo picker.
     */
    boolean launchedFromCamera = false;
    boolean launchedForLicense = false;
    private Uri cameraUri;
    /**
     * Location attached to the posting string; onCreate fills these three from the IP-based or the
     * device values depending on the ip_location extra.
     */
    double latitude = 0d;
    double longitude = 0d;
    String locationName = "";
    TextView statusText;
    RelativeLayout progressLayout;
    RelativeLayout contentLayout;
    RelativeLayout formLayout;
    ScrollView scrollView;
    Button backButton;
    Button helpButton;
    /**
     * Position of the chosen category in the key order of AppUtils.categoryLists; -1 means none,
     * and onCreate starts it at 0.
     */
    int categoryIndex = -1;
    /**
     * Position in the filtered list from getSubcategories(categoryIndex); -1 means none chosen,
     * and a category change resets it to -1.
     */
    int subcategoryIndex = -1;

    /**
     * Shows a license image as a square thumbnail in the license block and records its path for
     * upload. A failed decode leaves the thumbnail null, which collapses the block back to a
     * full-width strip and clears licensePhotoPath, so submitPosting asks for a license again.
     */
    private void showLicensePhoto(String filePath) {
        RelativeLayout licensePhotoBlock = (RelativeLayout) formLayout.findViewWithTag("licensePhotoBlock");
        // The overlay holding the image and the delete area, created in addLicenseSection with the
        // tag "licensePhotoBlock:p".
        RelativeLayout photoTransparencyLayout = (RelativeLayout) licensePhotoBlock.findViewWithTag("licensePhotoBlock" + ":p");

        //create a copy of the file, we will do all our processing on it
        // making sure the original remains untouched
        if (!filePath.contains(AppUtils.tempMarker)) {
            // Paths without AppUtils.tempMarker are treated as outside files and copied to a new
            // path first, so the rotation below writes only to the copy; paths that already carry
            // the marker are processed in place.
            String copyFilePath = AppUtils.newImagePath(this);
            AppUtils.copyFile(filePath, copyFilePath);

            //generate metadata for file
            int filemeta = AppUtils.imageRotation(this, copyFilePath);
            // Rotates the copy by the value AppUtils.imageRotation reads from it, so the thumbnail
            // and the later upload show the picture upright.
            AppUtils.rotateImage(copyFilePath, filemeta);
            //all other changes will be operated on our copy
            filePath = copyFilePath;
        }

        final Bitmap originalBitmap = BitmapFactory.decodeFile(filePath);
        // Crops the centered thumbSize square; OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle
        // originalBitmap, so it must not be used afterwards, and a null source yields a null
        // thumbnail.
        final Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(originalBitmap, thumbSize, thumbSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        if (thumbnailBitmap != null) {
            //set image to be displayed
            ImageView thumbnails = (ImageView) photoTransparencyLayout.findViewById(ViewIds.photoImage);
            thumbnails.setImageBitmap(thumbnailBitmap);

            //make transparency screen display
            photoTransparencyLayout.setVisibility(RelativeLayout.VISIBLE);

            //set block size
            licensePhotoBlock.getLayoutParams().width = thumbSize;
            // The block grows from its collapsed licenseBlockHeight strip to a thumbSize square
            // while it shows a picture.
            licensePhotoBlock.getLayoutParams().height = thumbSize;

            //save file path
            licensePhotoPath = filePath;
        } else {
            //hide transparency screen
            photoTransparencyLayout.setVisibility(RelativeLayout.GONE);
            // An empty path is how submitPosting and SubmitPostTask tell that no license is
            // attached.
            licensePhotoPath = "";

            licensePhotoBlock.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
            licensePhotoBlock.getLayoutParams().height = licenseBlockHeight;
        }
    }

    /**
     * Validates the form and, when nothing fails, builds the parameter map and starts
     * SubmitPostTask. The checks run in a fixed order and only the first failure is reported
     * through showError; the dating-profile branch broadcasts to the main screen and navigates
     * there instead of setting an error.
     */
    private void submitPosting() {
        EditText titleField = (EditText) formLayout.findViewWithTag("Title:e");
        EditText descField = (EditText) formLayout.findViewWithTag("Description:e");

        // A missing field reads as an empty string, which then fails the length checks below.
        String title = (titleField != null) ? titleField.getText().toString() : "";
        String description = (descField != null) ? descField.getText().toString() : "";

        //validate price
        EditText priceField = (EditText) formLayout.findViewWithTag("Price:e");
        if (priceField != null) {
            AppUtils.parseIntInRange(priceField.getText().toString(), 0, 0, Integer.MAX_VALUE);
        }

        //check params
        String error = "";
        // Category and subcategory must resolve to non-empty codes; a valid index whose entry
        // lacks the "code :: label" form also yields "" and fails here.
        if ((categoryIndex < 0) || getSelectedCategoryCode().equals("")) {
            error = "Please select a category to post to.";
        } else if ((subcategoryIndex < 0) || getSelectedSubcategoryCode().equals("")) {
            error = "Please select a subcategory that best matches your posting.";
        } else if (isEditing == false && isDatingCategory() == true && hasDatingProfile() == false) {
            //launch my dating profile w/ banner
            Intent i = new Intent("OpenMyDatingProfileWithAlert");
            i.putExtra("alertMessage", "Please complete your Dating Profile to enable posting to dating.");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);

            goToMainScreen();
        } else if (title.length() <= 2) {
            // A title needs at least 3 characters and a description at least 15; e.g. "Bike"
            // passes as a title while "TV" does not.
            error = "Please enter a title for your posting.";
        } else if (description.length() < 15) {
            error = "Your description is too short. Please elaborate.";
        } else if (AppUtils.requiresLicense(getSelectedSubcategoryCode())) {
            if ("".equals(licensePhotoPath)) {
                // For subcategories that AppUtils.requiresLicense accepts, a license photo must
                // have been attached through the license block.
                error = "Please upload a copy of your License.";
            }
        }

        String category = getSelectedCategoryCode();
        String subcategory = getSelectedSubcategoryCode();

        //do we have images for categories that require them?
        if (isEditing == false && photoMap.size() == 0 && error.length() == 0) {
            //for sale, except wanteds and tickets
            if (category.equals("sss") && subcategory.equals("waa") == false && subcategory.equals("wan") == false && subcategory.equals("tia") == false) {
                // New postings without any photo are refused in category "sss" unless the
                // subcategory is waa, wan or tia, and in every subcategory that requires a
                // license; edits may keep zero photos.
                error = "At least one photo is required for posting to this category.";
            }
            else if (AppUtils.requiresLicense(subcategory))
                error = "At least one photo is required for posting to this category.";
        }

        if (error.length() > 0) {
            showError(error);
            return;
        }

        // New dating postings encode the user's gender pair: with genderSelf "m" and genderOther
        // "w", subcategory "x4y" is sent as "m4w", while other dating subcategories keep their
        // code and the title gets " [m4w]" appended unless it already contains "m4w".
        if (isDatingCategory() && isEditing == false) {
            if ("x4y".equals(subcategory)) {
                subcategory = AppUtils.genderSelf + "4" + AppUtils.genderOther;
            } else {
                String tag = AppUtils.genderSelf + "4" + AppUtils.genderOther;
                if (!title.contains(tag)) {
                    title = title + " [" + tag + "]";
                }
            }
        }

        //build param set for postings
        HashMap<String, String> params = new HashMap<String, String>();
        // Session id; RetryLoginTask overwrites this entry with the fresh session after logging in
        // again.
        params.put("s", AppUtils.account.sessionId);
        params.put("cat", category);
        params.put("subcat", subcategory);
        params.put("title", title);
        params.put("text", description);

        //attach generic fields
        String fieldNames[] = {"Price", "Bedrooms", "Bathrooms"};
        // Price, Bedrooms and Bathrooms are sent as item_price, item_bedrooms and item_bathrooms,
        // but only when non-empty and visible for the chosen category and subcategory, so text
        // left in a hidden field is not posted.
        for (String field : fieldNames) {
            EditText fieldEditText = (EditText) formLayout.findViewWithTag(field + ":e");
            if (fieldEditText != null && fieldEditText.getText().toString().equals("") == false)
                if (isFieldHidden(category, subcategory, field) == false) {
                    String fieldValue = fieldEditText.getText().toString();
                    params.put("item_" + field.toLowerCase(), fieldValue);

                }
        }

        //temporary posting id
        params.put("posting_id", postingId);

        //editing flag
        params.put("in_editing", (isEditing ? "1" : "0"));

        // Kept so RetryLoginTask can resubmit the same map; SubmitPostTask also adds photo_info
        // and timestamp to this map, and those entries travel with the retry.
        pendingParams = params;

        //execute posting task
        this.new SubmitPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Writes a picked bitmap to a fresh file as JPEG at quality 100 and hands the file to the
     * photo grid or the license block. Returns true only when the written file has content; a null
     * bitmap, a failed open or a failed encode all give false, which onActivityResult counts as an
     * unusable image.
     */
    private boolean saveAndAttachBitmap(Bitmap bitmap, boolean license) {
        if (bitmap == null) {
            return false;
        }

        //create temporary file
        String filePath = AppUtils.newImagePath(this);
        try {
            FileOutputStream fos = new FileOutputStream(new File(filePath));
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            try {
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                }
            } catch (Exception e) {
                //bitmap encoding failed
            } finally {
                //flush the buffered stream before the file stream is closed
                bos.flush();
                bos.close();
                // Closing in finally releases the file even when compress throws.
                fos.close();
            }


        } catch (Exception ex) {
        }

        AppUtils.rotateImage(filePath, 0);

        //added file, add to block
        if ((new File(filePath)).length() != 0) {
            // License results go to showLicensePhoto, all others to attachPhotoFile, which picks a
            // free grid slot.
            if (!license) {
                attachPhotoFile(filePath);
            } else {
                showLicensePhoto(filePath);
            }
            return true;
        }

        return false;
    }

    /**
     * Removes the license photo after the d_deleteLicense alert is confirmed. The overlay fades
     * out over 250 ms and the block shrinks back to a full-width strip when the fade ends, while
     * licensePhotoPath is cleared at once, so a submission started during the fade already sees no
     * license.
     */
    private void clearLicensePhoto() {
        final RelativeLayout licensePhotoBlock = (RelativeLayout) formLayout.findViewWithTag("licensePhotoBlock");
        // The block exists only after buildForm; before that there is nothing to clear.
        if (licensePhotoBlock == null) {
            return;
        }
        final RelativeLayout photoTransparencyLayout = (RelativeLayout) licensePhotoBlock.findViewWithTag("licensePhotoBlock" + ":p");
        final ImageView photoImageView = (ImageView) photoTransparencyLayout.findViewById(ViewIds.photoImage);

        photoTransparencyLayout.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                photoTransparencyLayout.setVisibility(RelativeLayout.INVISIBLE);


                // Full opacity is restored because showLicensePhoto only changes visibility;
                // without this the next license photo would be shown at alpha 0.
                photoTransparencyLayout.setAlpha(1f);
                photoImageView.setImageBitmap(null);

                licensePhotoBlock.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
                licensePhotoBlock.getLayoutParams().height = licenseBlockHeight;
            }

        });

        licensePhotoPath = "";
    }

    /**
     * Empties the grid slot named by currentPhotoKey after its removal alert is confirmed, with
     * the same 250 ms fade as the license block. The photoMap entry goes immediately, so the slot
     * counts as free for attachPhotoFile, and an edited posting's "existing_image" in it drops out
     * of getExistingPhotoList.
     */
    private void clearPhotoBlock() {
        String key = "photoBlock:" + currentPhotoKey;
        final RelativeLayout photoBlock = (RelativeLayout) formLayout.findViewWithTag(key);
        if (photoBlock == null) {
            return;
        }

        final RelativeLayout photoTransparencyLayout = (RelativeLayout) photoBlock.findViewWithTag(key + ":p");

        final ImageView photoImageView = (ImageView) photoTransparencyLayout.findViewById(ViewIds.photoImage);

        photoTransparencyLayout.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                photoTransparencyLayout.setVisibility(RelativeLayout.INVISIBLE);


                photoTransparencyLayout.setAlpha(1f);
                photoImageView.setImageBitmap(null);

                // Back to the collapsed height every empty slot is created with in
                // addPhotosSection.
                photoBlock.getLayoutParams().height = licenseBlockHeight;
            }

        });

        // Removing the key also keeps a pending file out of SubmitPostTask's upload loop.
        photoMap.remove(currentPhotoKey);
    }

    /**
     * Re-applies per-category presentation after the category or subcategory changes: the Price
     * hint, the visibility of each text field according to isFieldHidden, the nudity warning for
     * dating categories and the license section when the subcategory requires one.
     */
    private void updateFieldVisibility() {
        //age for dating, price for everything else
        boolean isDating = getSelectedCategoryCode().equals("ppp");
        boolean isHousing = getSelectedCategoryCode().equals("hhh");
        // The hint reads "Age" for code "ppp" and "Price/rent" for "hhh"; the field may still be
        // hidden, since isFieldHidden hides Price outside "sss" and "hhh". Dating is tested here
        // by exact code, while isDatingCategory tests whether the whole key contains "ppp".
        TextInputLayout priceLayout = (TextInputLayout) formLayout.findViewWithTag("Price:t");
        if (priceLayout != null) {
            if (isDating) {
                priceLayout.setHint("Age");
            } else if (isHousing) {
                priceLayout.setHint("Price/rent");
            } else {
                priceLayout.setHint("Price");
            }
        }

        //fields
        String textFieldNames[] = {"Title", "Price", "Bedrooms", "Bathrooms", "Description"};
        for (String field : textFieldNames) {
            // Relies on buildForm having created a section tagged with each of these five names; a
            // missing one would throw here.
            RelativeLayout fieldLayout = (RelativeLayout) formLayout.findViewWithTag(field);
            fieldLayout.setVisibility((isFieldHidden(getSelectedCategoryCode(), getSelectedSubcategoryCode(), field) ? RelativeLayout.GONE : RelativeLayout.VISIBLE));
        }

        //show [no nudes warning]
        RelativeLayout nudesLayout = (RelativeLayout) formLayout.findViewWithTag("noNudesWarning");
        if (nudesLayout != null) {
            nudesLayout.setVisibility(isDatingCategory() ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
        }

        //show license block when required
        RelativeLayout licenseLayout = (RelativeLayout) formLayout.findViewWithTag("License");
        if (licenseLayout != null) {
            // The license section is created GONE in addLicenseSection and appears only while
            // AppUtils.requiresLicense accepts the selected subcategory code.
            licenseLayout.setVisibility(AppUtils.requiresLicense(getSelectedSubcategoryCode()) ? RelativeLayout.VISIBLE : RelativeLayout.GONE);

        }
    }

    /**
     * Returns every grid slot to its idle look, plus icon shown and take/select choice hidden, so
     * a choice opened on one slot does not stay open once any picker or camera action starts. It
     * runs over all slots, filled or not.
     */
    private void resetPhotoSlots() {
        for (int r = 0; r < photoRows; r++) {
            for (int c = 0; c < photoCols; c++) {
                String key = r + ":" + c;

                //show the "+" icon and hide the take/select choice
                String blockKey = "photoBlock:" + key;
                RelativeLayout photoBlock = (RelativeLayout) formLayout.findViewWithTag(blockKey);

                ImageView plusIcon = (ImageView) photoBlock.findViewWithTag(blockKey + ":l");
                plusIcon.setVisibility(ImageView.VISIBLE);

                RelativeLayout choiceLayout = (RelativeLayout) photoBlock.findViewById(ViewIds.photoChoiceLayout);
                choiceLayout.setVisibility(RelativeLayout.GONE);
            }
        }
    }

    /**
     * Puts the placeholder text back on the subcategory selector after a category change, matching
     * the reset of subcategoryIndex to -1.
     */
    private void resetSubcategoryLabel() {
        RelativeLayout subcategoryLayout = (RelativeLayout) formLayout.findViewWithTag("Subcategory");
        TextView subcategoryNameTextView = (TextView) subcategoryLayout.findViewWithTag("Subcategory" + ":t");
        subcategoryNameTextView.setText("Subcategory");
    }

    private void goToMainScreen() {
        Intent i = new Intent(this, MainScreen_Integrated.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing main screen instance forward and finishes
        // the activities above it, this one included, instead of stacking a new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    //scrolls form to desired position
    private void scrollFormTo(final int offset) {
        // Posting the scroll defers it until queued layout work has run, so the offset refers to
        // laid-out positions.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, offset);
            }
        });
    }

    /**
     * Ends the progress row created by showProgressRow with the same index: stops the moving line,
     * hides the track and shows the done icon. It goes through runOnUiThread because
     * SubmitPostTask calls it from its background thread; for index 3 it touches views 12203,
     * 12303 and 12403.
     */
    private void hideProgressRow(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout pb = (RelativeLayout) findViewById(12200 + index);
                RelativeLayout pl = (RelativeLayout) findViewById(12300 + index);
                RelativeLayout dl = (RelativeLayout) findViewById(12400 + index);

                //stop animation
                pl.clearAnimation();

                //hide progress bar
                pb.setVisibility(RelativeLayout.GONE);

                //show done icon
                dl.setVisibility(RelativeLayout.VISIBLE);
            }
        });
    }

    //returns the subcategory list of a category, without the "aaa"-style header entries
    private ArrayList<String> getSubcategories(int index) {
        // Builds the selectable subcategories for a category position as "code :: label" strings.
        // An index past the end falls back to 0, dating categories on new postings use
        // datingSubcategories, and a null or empty list falls back to defaultSubcategories;
        // whether the dating list is used follows the current categoryIndex field through
        // isDatingCategory, not the index argument.
        if (index >= AppUtils.categoryLists.size()) {
            index = 0;
        }

        ArrayList<String> subcategories = defaultSubcategories;
        if (index < AppUtils.categoryLists.size()) {
            // Positions come from the key set's array order, the same order every lookup by
            // categoryIndex uses, so the map's iteration order must stay stable while this screen
            // is open.
            String category = (String) AppUtils.categoryLists.keySet().toArray()[index];
            subcategories = isDatingCategory() && !isEditing ? datingSubcategories : (ArrayList<String>) AppUtils.categoryLists.get(category);
        }

        if (subcategories == null || subcategories.size() == 0) {
            subcategories = defaultSubcategories;
        }
        //work on a copy: the lists are the app's shared category lists
        subcategories = new ArrayList<String>(subcategories);

        //name the partner subcategory after the user's gender settings
        for (int i = 0; i < subcategories.size(); i++) {
            if (subcategories.get(i).startsWith("x4y :: ")) {
                // Any genderSelf other than "w" is labelled "Men"; e.g. genderSelf "w" and
                // genderOther "m" turn the entry into "x4y :: Women Looking for Men", keeping the
                // code "x4y" that submitPosting rewrites.
                String userGroup = "w".equals(AppUtils.genderSelf) ? "Women" : "Men";
                String seekingGroup = "w".equals(AppUtils.genderOther) ? "Women" : "Men";
                subcategories.set(i, "x4y :: " + userGroup + " Looking for " + seekingGroup);
            }
        }

        //drop entries whose code is a repeated letter
        Pattern repeatedLetter = Pattern.compile("([a-z])\\1{2}");
        for (int i = 0; i < subcategories.size(); i++) {
            String subcategory = subcategories.get(i);
            // Entries shorter than 3 characters, or whose code is one letter three times such as
            // "sss :: ...", are dropped, while "boo :: Boats" stays because only two letters
            // repeat. Removing at i and stepping i back re-examines the entry that shifted into
            // position i.
            if (subcategory.length() < 3 || repeatedLetter.matcher(subcategory.substring(0, 3)).find()) {
                subcategories.remove(i);
                i--;
            }
        }

        // The caller gets a fresh list each call, so changing its entries never touches
        // AppUtils.categoryLists or the two list fields.
        return subcategories;
    }

    //scales, encodes and uploads a photo, registering it in the uploaded photo list
    private void uploadPhoto(String filePath, int photoNumber) {
        // Runs on SubmitPostTask's background thread. Scales the file into the maxImageWidth by
        // maxImageHeight bounds, encodes it as JPEG at quality 100 and Base64, and posts it as a
        // data URI to /i/pi.x on the image host, tagged "image<number>"; only a reply starting
        // with "result:ok" adds the number to uploadedPhotoList, so a failed upload leaves the
        // photo out of the posting's photo count.
        Bitmap bitmap = AppUtils.loadScaledBitmap(filePath, maxImageWidth, maxImageHeight);
        String encodedImage;
        if (bitmap != null) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                // Base64.DEFAULT wraps its output into lines, so the encoded text carries line
                // breaks inside the data URI.
                encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            } catch (Exception ex) {
                encodedImage = "";
            }
        } else {
            encodedImage = "";
        }

        if (encodedImage.length() > 0) {
            // A progress row is created only when encoding succeeded; its label shows photoNumber
            // + 1.
            showProgressRow(photoIndex, photoNumber + 1);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("posting_id", postingId);
            params.put("image", "data:image/jpeg;base64," + encodedImage);
            params.put("tag", "image" + photoNumber);

            if (HttpHelper.sendRequest("POST", "https://" + host + "/i/pi.x", params, false).startsWith("result:ok")) {
                if (uploadedPhotoList.length() > 0) {
                    uploadedPhotoList += ":";
                }
                uploadedPhotoList += photoNumber;
            }
        }

        // photoIndex advances after every call, encoded or not, so the next row gets fresh view
        // ids.
        hideProgressRow(photoIndex++);
    }

    //scales, encodes and uploads the license photo
    private void uploadLicense(String filePath) {
        // Encodes the license file as uploadPhoto does and posts it to /i/lcns.x with the posting
        // id and no tag. It creates no progress row and adds nothing to uploadedPhotoList, and
        // SubmitPostTask continues whatever the reply is.
        Bitmap bitmap = AppUtils.loadScaledBitmap(filePath, maxImageWidth, maxImageHeight);
        String encodedImage;
        if (bitmap != null) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            } catch (Exception ex) {
                encodedImage = "";
            }
        } else {
            encodedImage = "";
        }

        if (encodedImage.length() > 0) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("posting_id", postingId);
            params.put("image", "data:image/jpeg;base64," + encodedImage);
            HttpHelper.sendRequest("POST", "https://" + host + "/i/lcns.x", params, false).startsWith("result:ok");
        }
    }

    //builds all form sections, top to bottom
    private void buildForm() {
        // The calls run innermost first: each builder adds its section to formLayout and returns
        // the section id, which the next builder anchors BELOW. The top-to-bottom order is
        // Category, Subcategory, Title, Price, Bedrooms, Bathrooms, Description, nudity warning,
        // photos, license and post button, with Category anchored to nothing and so at the top.
        addPostButton(addLicenseSection(addPhotosSection(addNudityWarning(addTextField("Description",
                addTextField("Bathrooms", addTextField("Bedrooms", addTextField("Price", addTextField("Title",
                        addSelectorField("Subcategory", addSelectorField("Category", RelativeLayout.NO_ID)))))))))));

        formLayout.setVisibility(RelativeLayout.VISIBLE);
        contentLayout.setVisibility(RelativeLayout.VISIBLE);

        if (isEditing) {
            // Edits are restored here already; onCreate calls restoreFormState once more after
            // buildForm for every posting.
            restoreFormState();
        }

        //load photos of the edited posting
        if (isEditing && postingInfo.containsKey("photo_info")) {
            String photoInfo = postingInfo.get("photo_info");
            // photo_info has the form "count:host"; a count of 0 means there is nothing to
            // download.
            if (!photoInfo.startsWith("0:")) {
                loadExistingPhotos(photoInfo);
            }
        }
    }

    /**
     * Side in pixels of a thumbnail and of a filled slot: two columns separated by 6 pixels give
     * (screenWidth - 6) / 2 - padding, e.g. (1080 - 6) / 2 - 60 = 477 on a 1080-pixel-wide screen
     * where 20dp is 60 pixels.
     */
    private int thumbSize;
    /**
     * Slot the user tapped last; attachPhotoFile fills it if free, otherwise the first free slot.
     */
    int photoCol, photoRow;

    /**
     * Subcategories offered for new dating postings, in "code :: label" form; getSubcategories
     * relabels the "x4y" entry from the user's gender settings.
     */
    private ArrayList<String> datingSubcategories = new ArrayList<String>() {
        {
            add("x4y :: Seeking Partner");
            add("cas :: Casual Encounters");
            add("stp :: Strictly Platonic");
            add("msr :: Misc Romance");
        }
    };

    /**
     * Fallback list for a category with no subcategories of its own or an empty list.
     */
    private ArrayList<String> defaultSubcategories = new ArrayList<String>() {
        {
            add("cta :: Cars & Trucks");
            add("zip :: Free Stuff");
            add("ata :: Antiques");
            add("ppa :: Appliances");
            add("ara :: Arts & Crafts");
            add("sna :: Atvs, Utvs, Snowmobiles");
            add("pta :: Auto Parts, General");
            add("wta :: Auto Parts, Wheels & Tires");
            add("baa :: Baby & Kids");
            add("bar :: Barter");
            add("bia :: Bicycles");
            add("bip :: Bicycle Parts");
            add("boo :: Boats");
            add("bpa :: Boat Parts");
            add("bka :: Books");
            add("bfa :: Business");
            add("ema :: Cds, Dvds, Vhs");
            add("moa :: Cell Phones");
            add("cla :: Clothing & Acc");
            add("cba :: Collectibles");
            add("sya :: Computers");
            add("syp :: Computer Parts");
            add("ela :: Electronics");
            add("gra :: Farm & Garden");
            add("fua :: Furniture");
            add("gms :: Garage Sales");
            add("foa :: General");
            add("haa :: Health And Beauty");
            add("hva :: Heavy Equipment");
            add("hsa :: Household");
            add("wan :: Items Wanted");
            add("jwa :: Jewelry");
            add("maa :: Materials");
            add("mca :: Motorcycles");
            add("mpa :: Motorcycle Parts");
            add("msa :: Music Instr");
            add("pha :: Photo & Video");
            add("rva :: Recreational Vehicles");
            add("sga :: Sporting");
            add("tia :: Tickets");
            add("tla :: Tools");
            add("taa :: Toys & Games");
            add("tra :: Trailers");
            add("vga :: Video Gaming");
            add("waa :: Wanted");
        }
    };

    //alert dialog ids
    final int d_infoAlert = 2;
    /**
     * Dialog ids travel in the fragment tag "alert:<id>" and return through onDialogResult; id 1,
     * used by showError, has no case there, so confirming it keeps the user on the form.
     */
    final int d_loggedOutAlert = 3;
    final int d_deletePhoto = 6;
    final int d_deleteLicense = 616;

    //activity request codes
    final int photoLibraryRequestCode = 999;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult to tell the
     * photo picker, license picker and camera results apart.
     */
    final int photoLicenseRequestCode = 888;
    final int cameraRequestCode = 1337;

    //retrying params in case submission fails
    HashMap<String, String> pendingParams;
    /**
     * Counts automatic re-login attempts; it is never reset, so each screen instance retries a
     * failed submission once at most.
     */
    int retryCount = 0;

    /**
     * Slot key "row:col" mapped to the local copy of a photo to upload, or to the marker
     * "existing_image" for a photo of the edited posting that is already on the image host; a slot
     * without an entry is free.
     */
    HashMap<String, String> photoMap = new HashMap<String, String>();

    /**
     * Local copy of the license photo, or "" when none is attached.
     */
    String licensePhotoPath = "";
    /**
     * Collapsed height shared by the license block and every empty photo slot; both grow to
     * thumbSize once a picture is shown.
     */
    int licenseBlockHeight = AppUtils.dpToPx(70f);

    /**
     * Adds the license section, hidden until updateFieldVisibility finds that the subcategory
     * needs a license. It holds a label and a block tagged "licensePhotoBlock" with a plus icon
     * (":l") and an inflated overlay (":p") containing a delete area (":x"); tapping the block
     * opens the license picker, tapping the overlay asks to remove the photo. The returned section
     * id anchors the post button.
     */
    private int addLicenseSection(int topViewId) {
        int padding = AppUtils.dpToPx(20f);
        // Same formula as in addPhotosSection, so the license thumbnail matches the grid
        // thumbnails.
        thumbSize = (screenWidth - 6) / 2 - padding;

        //the license section container
        RelativeLayout photoLayout = new RelativeLayout(this);
        photoLayout.setTag("License");
        int layoutId = AppUtils.generateViewId();
        photoLayout.setId(layoutId);
        photoLayout.setPadding(0, AppUtils.dpToPx(30f), 0, 0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (topViewId != RelativeLayout.NO_ID) {
            params.addRule(RelativeLayout.BELOW, topViewId);
        }

        //add license view
        formLayout.addView(photoLayout, params);
        photoLayout.setVisibility(RelativeLayout.GONE);

        //the instructions label

        TextView titleLabel = new TextView(this);
        titleLabel.setText("Service license:");
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleLabel.setTextColor(Color.parseColor("#888888"));
        titleLabel.setId(AppUtils.generateViewId());

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(padding, 0, 0, AppUtils.dpToPx(4f));

        photoLayout.addView(titleLabel, labelParams);


        RelativeLayout photoBlockLayout = new RelativeLayout(this);
        photoBlockLayout.setId(AppUtils.generateViewId());
        photoBlockLayout.setTag("licensePhotoBlock");
        photoBlockLayout.setBackgroundColor(Color.parseColor("#f5f5f5"));


        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                licenseBlockHeight
        );

        params.setMargins(padding, 0, padding, 0);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, titleLabel.getId());

        photoLayout.addView(photoBlockLayout, params);

        //make entire photo block open the photo picker
        photoBlockLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickLicensePhoto();
            }
        });

        //now add photo block contents
        // first add the "+" icon

        ImageView plusIcon = new ImageView(this);
        plusIcon.setId(AppUtils.generateViewId());
        plusIcon.setTag("licensePhotoBlock" + ":l");

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), DrawableIds.addLicenseIcon, null);
        plusIcon.setImageDrawable(drawable);

        params = new RelativeLayout.LayoutParams(AppUtils.dpToPx(24f), AppUtils.dpToPx(24f));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        plusIcon.setLayoutParams(params);

        photoBlockLayout.addView(plusIcon);

        //add transparent screen

        LayoutInflater inflater2 = LayoutInflater.from(this);
        // Inflating with a null root drops the root's layout_* attributes; addView below supplies
        // default layout parameters instead.
        RelativeLayout photoTransparencyLayout2 = (RelativeLayout) inflater2.inflate(LayoutIds.photoTransparency, null, false);
        photoTransparencyLayout2.setTag("licensePhotoBlock" + ":p");

        RelativeLayout photoDeleteLayout2 = (RelativeLayout) photoTransparencyLayout2.findViewById(ViewIds.photoDeleteLayout);
        photoDeleteLayout2.setTag("licensePhotoBlock" + ":x");

        // Added after the plus icon, so the overlay draws above it.
        photoBlockLayout.addView(photoTransparencyLayout2);

        //open delete photo alert on transparency layer click
        photoTransparencyLayout2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The overlay takes the tap, so a tap on a shown license opens the removal alert
                // instead of reaching the picker listener of the block behind it.
                showAlert(d_deleteLicense, "", "Remove license photo?", true, true);
            }
        });

        return layoutId;
    }

    /**
     * Opens a single-image picker whose result returns with photoLicenseRequestCode. The flags are
     * set before the permission check so that, when the check stops the method and access is
     * granted later, onRequestPermissionsResult reopens this picker rather than the photo picker.
     */
    private void pickLicensePhoto() {
        resetPhotoSlots();

        //clear our last photo
        AppUtils.resetCapture(this);

        launchedFromCamera = false;
        launchedForLicense = true;

        //exit if the required permission is not granted yet
        if (!AppUtils.checkPermission(this, 7))
            return;

        //android versions 4.3 and above use the ACTION_GET_CONTENT chooser
        boolean helperOpened = false;
        // EXTRA_ALLOW_MULTIPLE and this chooser path are used from Android 4.3 (API 18) on; any
        // exception while starting it falls through to the plain picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");

                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                startActivityForResult(Intent.createChooser(i, "Select License Photo"), photoLicenseRequestCode);
                helperOpened = true;
            } catch (Exception ex) {

            }
        }

        //for < 4.3 versions or if the chooser could not be opened, use the
        //simple photo picker
        if (helperOpened == false) {
            // ACTION_PICK with an image type serves older versions and the case where the chooser
            // could not be started.
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            startActivityForResult(i, photoLicenseRequestCode);
        }
    }

    /**
     * Adds a red card warning against explicit photos, created GONE and shown by
     * updateFieldVisibility only while the category counts as dating. The returned id anchors the
     * photos section.
     */
    private int addNudityWarning(int topId) {
        RelativeLayout noNudesLayout = new RelativeLayout(this);
        int noNudesLayoutId = AppUtils.generateViewId();
        noNudesLayout.setId(noNudesLayoutId);
        noNudesLayout.setTag("noNudesWarning");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (topId != RelativeLayout.NO_ID)
            params.addRule(RelativeLayout.BELOW, topId);
        params.setMargins(AppUtils.dpToPx(20f), AppUtils.dpToPx(30f), AppUtils.dpToPx(20f), AppUtils.dpToPx(0f));
        noNudesLayout.setVisibility(RelativeLayout.GONE);

        formLayout.addView(noNudesLayout, params);

        //rounded card with red background, icon and centered text
        CardView cardView = new CardView(this);
        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cardView.setCardBackgroundColor(Color.parseColor("#ffeeee"));
        cardView.setRadius(AppUtils.dpToPx(10f));
        noNudesLayout.addView(cardView, cardParams);

        LinearLayout cardLayout = new LinearLayout(this);
        LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(55f));
        cardLayoutParams.setMargins(AppUtils.dpToPx(10f), AppUtils.dpToPx(10f), AppUtils.dpToPx(10f), AppUtils.dpToPx(10f));
        cardLayout.setOrientation(LinearLayout.HORIZONTAL);
        cardView.addView(cardLayout, cardLayoutParams);

        //the icon

        TextView noNudesIconTextView = new TextView(this);
        // In a horizontal LinearLayout whose children are MATCH_PARENT wide, the negative leftover
        // space is shared by weight, so the larger weight gets the smaller share: weights 4 and 1
        // give the icon one fifth of the width and the text four fifths.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 4);
        noNudesIconTextView.setText("\uf12a");
        noNudesIconTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // The glyph belongs to AppUtils.fontAwesomeSolid, so this typeface must be the one in
        // effect for the character to render; it replaces the one set just before.
        noNudesIconTextView.setTypeface(AppUtils.fontAwesomeSolid);
        noNudesIconTextView.setTextColor(Color.parseColor("#880000"));
        noNudesIconTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44);
        noNudesIconTextView.setGravity(Gravity.CENTER);
        cardLayout.addView(noNudesIconTextView, iconParams);

        //the text

        TextView noNudesTextView = new TextView(this);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        noNudesTextView.setText("No R-rated photos please. Posting nude or sexually explicit photos will get your " +
                "account blocked.");
        noNudesTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        noNudesTextView.setTextColor(Color.parseColor("#880000"));
        noNudesTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        noNudesTextView.setGravity(Gravity.CENTER);
        cardLayout.addView(noNudesTextView, textParams);

        return noNudesLayoutId;
    }

    /**
     * Handles a tap on an empty photo slot. Without a camera the picker opens at once; otherwise
     * the tapped slot is remembered in photoRow and photoCol and its take/select choice is
     * animated open over 250 ms.
     */
    private void onPhotoSlotClick(final String key) {
        resetPhotoSlots();
        AppUtils.resetCapture(this);

        //devices without a camera go straight to the photo library
        PackageManager pm = getPackageManager();
        // On a device without a camera photoRow and photoCol keep their previous values, so
        // attachPhotoFile starts from the last remembered slot.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) == false) {
            pickPhotos();
            return;
        }

        //update current coordinates
        String row_col[] = key.split(":");
        if (row_col.length == 2) {
            // A key "1:0" yields row 1 and column 0; with -1 as the default, a part that does not
            // parse into the range makes the tap do nothing further.
            int row = AppUtils.parseIntInRange(row_col[0], -1, -1, Integer.MAX_VALUE);
            int col = AppUtils.parseIntInRange(row_col[1], -1, -1, Integer.MAX_VALUE);
            if (row != -1 && col != -1) {
                photoRow = row;
                photoCol = col;

                //show the take/select choice
                String blockKey = "photoBlock:" + row + ":" + col;
                RelativeLayout photoBlock = (RelativeLayout) formLayout.findViewWithTag(blockKey);

                ImageView plusIcon = (ImageView) photoBlock.findViewWithTag(blockKey + ":l");
                plusIcon.setVisibility(ImageView.INVISIBLE);

                RelativeLayout choiceLayout = (RelativeLayout) photoBlock.findViewById(ViewIds.photoChoiceLayout);
                choiceLayout.setAlpha(0);
                choiceLayout.setVisibility(RelativeLayout.VISIBLE);
                // Starting at scale 0.001 with alpha 0 makes the choice open outward from a thin
                // vertical line at the slot's center.
                choiceLayout.setScaleX(0.001f);

                choiceLayout.animate().scaleX(1f).alpha(1f).setDuration(250).setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });

            }
        }
    }

    //add the photos section -- a grid of photo blocks, each offering to
    //take or select a photo
    private int addPhotosSection(int topViewId) {
        // Builds the photo grid of photoRows by photoCols slots, each tagged "photoBlock:row:col"
        // and holding a plus icon (":l"), the take/select choice and an overlay (":p") with a
        // delete area (":x"). Slots start thumbSize wide and licenseBlockHeight tall and become
        // squares once a photo is attached. The returned section id anchors the license section.
        int padding = AppUtils.dpToPx(20f);
        thumbSize = (screenWidth - 6) / 2 - padding;

        //the photos section container
        RelativeLayout photoLayout = new RelativeLayout(this);
        photoLayout.setTag("Photos");
        int layoutId = AppUtils.generateViewId();
        photoLayout.setId(layoutId);
        photoLayout.setPadding(0, AppUtils.dpToPx(30f), 0, 0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (topViewId != RelativeLayout.NO_ID) {
            params.addRule(RelativeLayout.BELOW, topViewId);
        }

        //add photos view
        formLayout.addView(photoLayout, params);

        TextView titleLabel = new TextView(this);
        titleLabel.setText("Photos:");
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleLabel.setTextColor(Color.parseColor("#888888"));
        titleLabel.setId(AppUtils.generateViewId());

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(padding, 0, 0, AppUtils.dpToPx(4f));

        photoLayout.addView(titleLabel, labelParams);


        RelativeLayout photoContainer = new RelativeLayout(this);

        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParam.addRule(RelativeLayout.BELOW, titleLabel.getId());

        photoLayout.addView(photoContainer, layoutParam);

        //create rows
        RelativeLayout row = null;
        int rowId = RelativeLayout.NO_ID;
        int colId = RelativeLayout.NO_ID;

        for (int rowNum = 0; rowNum < photoRows; rowNum++) {
            row = new RelativeLayout(this);
            int newRowId = AppUtils.generateViewId();
            row.setId(newRowId);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            //place below the previous row
            if (rowNum > 0)
                params.addRule(RelativeLayout.BELOW, rowId);
            // The 6-pixel bottom margin of the first row and the 6-pixel right margin of the first
            // column form the gaps that the "- 6" in thumbSize accounts for.
            params.setMargins(0, 0, 0, rowNum == 0 ? 6 : 0);

            photoContainer.addView(row, params);

            //add the columns
            for (int colNum = 0; colNum < photoCols; colNum++) {
                int marginRight = colNum == 0 ? 6 : 0;
                final RelativeLayout choiceLayout;

                final String key = rowNum + ":" + colNum;
                String blockKey = "photoBlock:" + key;

                RelativeLayout photoBlock = new RelativeLayout(this);
                int blockId = AppUtils.generateViewId();
                photoBlock.setId(blockId);
                photoBlock.setTag(blockKey);

                photoBlock.setBackgroundColor(Color.parseColor("#f5f5f5"));

                params = new RelativeLayout.LayoutParams(
                        thumbSize,
                        licenseBlockHeight
                );

                params.setMargins(0, 0, marginRight, 0);
                //place right of the previously added block
                if (colNum > 0)
                    params.addRule(RelativeLayout.RIGHT_OF, colId);
                // First-row slots align to their row's bottom and later rows to their top, so
                // slots of differing heights meet at the gap between rows.
                params.addRule(rowNum == 0 ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);

                row.addView(photoBlock, params);

                // attach the on click on the photo block
                photoBlock.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The key is captured per slot, e.g. "1:1" for the bottom-right slot of a
                        // 2 by 2 grid.
                        onPhotoSlotClick(key);
                    }
                });

                //now add photo block contents
                // first add the "+" icon

                ImageView plusIcon = new ImageView(this);
                plusIcon.setId(AppUtils.generateViewId());
                plusIcon.setTag(blockKey + ":l");

                Drawable drawable = ResourcesCompat.getDrawable(getResources(), DrawableIds.addPhotoIcon, null);
                plusIcon.setImageDrawable(drawable);

                params = new RelativeLayout.LayoutParams(AppUtils.dpToPx(24f), AppUtils.dpToPx(24f));
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                plusIcon.setLayoutParams(params);

                photoBlock.addView(plusIcon);

                //add the [take photo / select photo] layer next
                LayoutInflater inflater = LayoutInflater.from(this);
                choiceLayout = (RelativeLayout) inflater.inflate(LayoutIds.photoChoice, null, false);

                // The choice layer's visibility is then managed by onPhotoSlotClick and
                // resetPhotoSlots, both of which find it by ViewIds.photoChoiceLayout.
                photoBlock.addView(choiceLayout);

                //handle camera/photo selection
                RelativeLayout takePhotoLayout = (RelativeLayout) choiceLayout.findViewById(ViewIds.takePhotoLayout);
                takePhotoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhoto();
                    }
                });

                RelativeLayout pickPhotoLayout = (RelativeLayout) choiceLayout.findViewById(ViewIds.pickPhotoLayout);
                pickPhotoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickPhotos();
                    }
                });

                // add transparent screen to be displayed over a selected photo

                RelativeLayout photoTransparencyLayout2 = (RelativeLayout) inflater.inflate(LayoutIds.photoTransparency, null, false);
                photoTransparencyLayout2.setTag(blockKey + ":p");

                RelativeLayout photoDeleteLayout2 = (RelativeLayout) photoTransparencyLayout2.findViewById(ViewIds.photoDeleteLayout);
                photoDeleteLayout2.setTag(blockKey + ":x");

                photoBlock.addView(photoTransparencyLayout2);

                //open delete photo alert on transparency layer click
                photoTransparencyLayout2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The key is recovered from the overlay's own tag: "photoBlock:0:1:p"
                        // becomes "0:1".
                        String key = v.getTag().toString().replace("photoBlock:", "").replace(":p", "");
                        currentPhotoKey = key;

                        showAlert(d_deletePhoto, "", "Remove this photo?", true, true);
                    }
                });

                // Remembered so the next slot in this row is placed RIGHT_OF this one; rowId
                // serves the same purpose for the next row.
                colId = blockId;
            }

            rowId = newRowId;
        }


        return layoutId;
    }

    //displays a progress row for an upload step
    private void showProgressRow(final int photoIndex, final int progress) {
        // Adds one progress row under the status label: a label (12100 + index), a grey track half
        // the screen wide (12200 + index), a 20-pixel red line sliding across it (12300 + index)
        // and a hidden done icon (12400 + index), grouped in a row with id 12000 + index. Row 1
        // sits below the status label and row n below row n - 1, so rows must be created in index
        // order; it runs on the UI thread because SubmitPostTask calls it from the background.
        runOnUiThread(new Runnable() {
            public void run() {
                ProgressBar progressBar = (ProgressBar) findViewById(ViewIds.uploadProgressBar);
                progressBar.setVisibility(ProgressBar.GONE);

                //progress bars go here
                RelativeLayout progressLinesLayout = (RelativeLayout) findViewById(ViewIds.progressLinesLayout);

                //create a row bar
                RelativeLayout rowLayout = new RelativeLayout(PostAnAd_cPro.this);
                rowLayout.setId(12000 + photoIndex);
                rowLayout.setGravity(Gravity.CENTER);

                //position each row
                RelativeLayout.LayoutParams rowLayoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                //add row's top margin
                rowLayoutParams.setMargins(0, 10, 0, 0);

                if (photoIndex > 1)
                    rowLayoutParams.addRule(RelativeLayout.BELOW, 12000 + photoIndex - 1);
                else
                    rowLayoutParams.addRule(RelativeLayout.BELOW, ViewIds.statusLabel);

                rowLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                progressLinesLayout.addView(rowLayout, rowLayoutParams);


                //add label
                TextView progressLabel = new TextView(PostAnAd_cPro.this);
                progressLabel.setId(12100 + photoIndex);
                progressLabel.setGravity(Gravity.CENTER);
                // A positive value shows as its number, 0 as "publishing" and a negative value as
                // "X".
                progressLabel.setText((progress > 0) ? (progress + "") : (progress == 0) ? "publishing" : "X");
                progressLabel.setTextColor(Color.WHITE);
                // The size is divided by the density, so at density 3 the label uses 14 / 3, about
                // 4.7 sp.
                progressLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f / density);
                RelativeLayout.LayoutParams progressLabelParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        20);

                progressLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                rowLayout.addView(progressLabel, progressLabelParams);


                // Half the display width in pixels, e.g. 540 on a 1080-pixel-wide screen.
                int progressSize = getResources().getDisplayMetrics().widthPixels / 2;

                //add the progress bar
                RelativeLayout progressBarLayout = new RelativeLayout(PostAnAd_cPro.this);
                progressBarLayout.setId(12200 + photoIndex);
                progressBarLayout.setBackgroundColor(0xffaaaaaa);
                RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                        progressSize,
                        2);

                progressBarParams.setMargins(10, 0, 0, 0);
                progressBarParams.addRule(RelativeLayout.CENTER_VERTICAL);
                progressBarParams.addRule(RelativeLayout.RIGHT_OF, progressLabel.getId());

                rowLayout.addView(progressBarLayout, progressBarParams);

                //add the actual progress
                RelativeLayout progressLineLayout = new RelativeLayout(PostAnAd_cPro.this);
                progressLineLayout.setId(12300 + photoIndex);
                progressLineLayout.setBackgroundColor(0xffff0000);
                RelativeLayout.LayoutParams progressLineParams = new RelativeLayout.LayoutParams(
                        20,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

                progressBarLayout.addView(progressLineLayout, progressLineParams);

                //create and launch animation
                TranslateAnimation progressAnimation = new TranslateAnimation(0, progressSize + 20, 0, 0);
                // The line travels from 0 to progressSize + 20 pixels, fully past the track's
                // right end, every 2 seconds and repeats until hideProgressRow clears it.
                progressAnimation.setDuration(2000);
                progressAnimation.setFillAfter(true);
                progressAnimation.setRepeatCount(Animation.INFINITE);
                progressAnimation.setRepeatMode(Animation.INFINITE);

                progressLineLayout.startAnimation(progressAnimation);

                //add the done icon
                RelativeLayout progressDoneLayout = new RelativeLayout(PostAnAd_cPro.this);
                progressDoneLayout.setId(12400 + photoIndex);
                progressDoneLayout.setBackgroundResource(DrawableIds.doneIcon);
                RelativeLayout.LayoutParams progressDoneParams = new RelativeLayout.LayoutParams(
                        20,
                        20);
                progressDoneParams.setMargins(10, 0, 0, 0);
                progressDoneParams.addRule(RelativeLayout.CENTER_VERTICAL);
                progressDoneParams.addRule(RelativeLayout.RIGHT_OF, progressLabel.getId());
                rowLayout.addView(progressDoneLayout, progressDoneParams);

                // The done icon stays hidden until hideProgressRow swaps it in for the track.
                progressDoneLayout.setVisibility(RelativeLayout.GONE);
            }
        });
    }

    /**
     * Preselects category and subcategory from the codes in postingInfo ("categ" and "subcat") and
     * updates the selector labels. Entries match when they contain "<code> :: ", so "sss" selects
     * a key of the form "sss :: <name>" and shows "<name>"; if several match, the last wins.
     * Without a category match it falls back to position 0; for dating it picks the first
     * subcategory when none matched and sends the user to the main screen when there is no dating
     * profile, and it ends with updateFieldVisibility.
     */
    private void restoreFormState() {

        //restore category
        if (postingInfo.containsKey("categ")) {
            TextView categoryTextView = (TextView) formLayout.findViewWithTag("Category:t");

            for (int i = 0; i < AppUtils.categoryLists.size(); i++) {
                String category = (String) AppUtils.categoryLists.keySet().toArray()[i];
                if (category.contains((String) postingInfo.get("categ") + " :: ")) {
                    String categoryComponents[] = category.split(" :: ");
                    categoryIndex = i;
                    if (categoryTextView != null && categoryComponents.length == 2 && categoryComponents[1].length() > 0) {
                        categoryTextView.setText(categoryComponents[1]);
                    }
                }
            }
        }


        if (categoryIndex < 0)
            categoryIndex = 0;


        //restore subcategory
        if (postingInfo.containsKey("subcat")) {
            TextView subcatTextView = (TextView) formLayout.findViewWithTag("Subcategory:t");

            // The subcategory list depends on categoryIndex, so the category has to be restored
            // first.
            ArrayList<String> subcategories = getSubcategories(categoryIndex);
            for (int i = 0; i < subcategories.size(); i++) {
                String subcategory = subcategories.get(i);
                if (subcategory.contains((String) postingInfo.get("subcat") + " :: ")) {
                    String subcategoryComponents[] = subcategory.split(" :: ");
                    subcategoryIndex = i;
                    if (subcatTextView != null && subcategoryComponents.length == 2 && subcategoryComponents[1].length() > 0) {
                        subcatTextView.setText(subcategoryComponents[1]);
                    }
                }
            }
        }

        //if no index was found, select the first one
        if (isDatingCategory() && subcategoryIndex == -1) {
            subcategoryIndex = 0;
            // The first entry must carry a " :: " label, otherwise indexing [1] throws.
            String subcategory = getSubcategories(categoryIndex).get(subcategoryIndex).split(" :: ")[1];
            RelativeLayout subcategoryLayout = (RelativeLayout) formLayout.findViewWithTag("Subcategory");
            TextView subcategoryTextView = (TextView) subcategoryLayout.findViewWithTag("Subcategory" + ":t");
            subcategoryTextView.setText(subcategory);
        }

        //if we don't have a dating profile,
        //alert user to create one and go back to main screen
        if (isDatingCategory() && hasDatingProfile() == false) {
            Intent i = new Intent("OpenMyDatingProfileWithAlert");
            i.putExtra("alertMessage", "Please complete your Dating Profile to enable posting to dating.");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);

            goToMainScreen();
        }

        updateFieldVisibility();
    }

    /**
     * Runs on the background thread before any upload and asks the API host at /a/bkp.x, with
     * title, text, category and user id, whether a new posting may proceed. Returns "" to proceed,
     * or a message for the user: a "block:" or "error:" reply without its prefix, any other
     * non-empty reply as it is, and a fixed not-responding text for an empty reply; edits skip the
     * check.
     */
    private String preflightPosting(HashMap<String, String> params) {
        //no preflight check when editing
        if (isEditing) {
            return "";
        }

        HashMap<String, String> postingParams = new HashMap<String, String>();
        postingParams.put("title", params.get("title"));
        postingParams.put("text", params.get("text"));
        postingParams.put("cat", params.get("cat"));
        postingParams.put("user_id", AppUtils.account.userId);

        String response = HttpHelper.sendRequest("POST", "https://" + AppUtils.apiHost + "/a/bkp.x", postingParams, false);
        if (response.startsWith("result:ok")) {
            //ok to process posting
            return "";
        } else if (response.startsWith("block:")) {
            return response.replace("block:", "");
        } else if (response.startsWith("error:")) {
            return response.replace("error:", "");
        } else if (response.length() > 0) {
            return response;
        }

        // onPostExecute matches "Server is not responding" case-sensitively, so this text, with a
        // lower-case "server", is shown without a re-login retry.
        return "The cPro server is not responding. Please try again in 10-15 minutes.";
    }

    //generates a colon delimited list of the displayed existing images
    private String getExistingPhotoList() {
        // Lists, colon-joined, the numbers of the edited posting's photos still in the grid, i.e.
        // whose slot still maps to "existing_image". Example: photoCount 3 with slot "0:1" cleared
        // gives "1:3"; numbers beyond the grid's capacity are skipped.
        String existingPhotoList = "";
        for (int i = 1; i <= photoCount; i++) {
            int row = (i - 1) / photoCols;
            int col = (i - 1) % photoCols;
            if (row >= photoRows) {
                continue;
            }
            String key = row + ":" + col;
            if (photoMap.containsKey(key) && photoMap.get(key).equals("existing_image")) {
                if (existingPhotoList.length() > 0) {
                    existingPhotoList += ":";
                }
                existingPhotoList += "" + i;
            }
        }

        return existingPhotoList;
    }

    /**
     * Performs one submission off the main thread and reports it in onPostExecute. doInBackground
     * returns "" on success or "error:<message>", and that string decides the alert and whether
     * RetryLoginTask starts.
     */
    private class SubmitPostTask extends AsyncTask<HashMap<String, String>, Void, String> {

        protected void onPreExecute() {
            //present progress
            setPostButtonBusy(true);
            statusText.setText("transmitting data / photos...");
            progressLayout.setVisibility(RelativeLayout.VISIBLE);

        }

        @Override
        protected String doInBackground(HashMap<String, String>... vparams) {

            // The map is the same object as pendingParams, so photo_info and timestamp put into it
            // here are still present when RetryLoginTask resubmits it.
            final HashMap<String, String> params = vparams[0];

            //preflight posting task
            String error = preflightPosting(params);

            //handle errors reported by server
            if (error.length() > 0)
                return "error:" + error;

            // Filled only from a "result:<value>" reply of the secure host; while it stays empty
            // the final /a/nup.x request is not sent. A preflight failure has returned before this
            // point, so nothing is uploaded in that case.
            String timestamp = ""; //server provided timestamp

            //upload photos -- register the uploaded photos so that
            //only those are saved
            uploadedPhotoList = "";
            // Row-major walk over the grid, so new photos are uploaded in slot order, each under
            // its slot's photo number.
            for (int rowIndex = 0; rowIndex < photoRows; rowIndex++) {
                for (int colIndex = 0; colIndex < photoCols; colIndex++) {
                    String key = rowIndex + ":" + colIndex;
                    if (photoMap.containsKey(key)) {
                        String filePath = photoMap.get(key);
                        // Photo number = row * photoCols + col + 1; slot "1:0" of a 2-column grid
                        // is photo 3.
                        int photoIndex = rowIndex * photoCols + 1 + colIndex;

                        // Photos already on the image host are not sent again; they are reported
                        // through save_ph_list instead.
                        if (filePath.equals("existing_image") == false) {
                            uploadPhoto(filePath, photoIndex);
                        }
                    }
                }
            }

            String existingPhotoList = getExistingPhotoList();

            //calculate total photo count including existing images
            int totalPhotoCount = 0;
            if (uploadedPhotoList.length() > 0) {
                // E.g. uploadedPhotoList "1:3" and existingPhotoList "2" give a total of 3;
                // splitting an empty string would still yield one element, hence the length
                // checks.
                totalPhotoCount += uploadedPhotoList.split(":").length;
            }
            if (existingPhotoList.length() > 0) {
                totalPhotoCount += existingPhotoList.split(":").length;
            }

            //change progress bar to "publishing"
            showProgressRow(photoIndex, 0);

            //upload license if present
            if (AppUtils.requiresLicense(getSelectedSubcategoryCode())) {
                // The license goes up only when the subcategory needs one and a file is attached;
                // its outcome does not change status.
                if ("".equals(licensePhotoPath) == false) {
                    uploadLicense(licensePhotoPath);
                }
            }

            //register the photo lists with the image server
            HashMap<String, String> secureParams = new HashMap<String, String>();
            // photo_list names the freshly uploaded photos and save_ph_list the kept existing
            // ones; both are registered with /i/pd.x on the same image host.
            secureParams.put("photo_list", uploadedPhotoList);
            secureParams.put("save_ph_list", existingPhotoList);
            secureParams.put("posting_id", postingId);
            secureParams.put("user_id", AppUtils.account.userId);

            //inject user has photo flag
            secureParams.put("user_has_photo", AppUtils.account.hasPhoto + "");

            String response = HttpHelper.sendRequest("POST", "https://" + host + "/i/pd.x", secureParams, false);

            String status;
            // A registration reply other than "result:ok" sets an error status, and the encrypted
            // send below is then skipped.
            if (response.startsWith("result:ok") == false) {
                status = "error:Server is not responding. Please try again in a few minutes.";
            } else {
                status = "";
            }

            //add photo info string
            params.put("photo_info", totalPhotoCount + ":" + host);

            //transform parameters into a string
            ArrayList<String> paramBits = new ArrayList<String>();
            // Every entry becomes "key=value", including photo_info in the form "count:host",
            // which a later edit reads back through pickServerHost and buildForm.
            for (String key : params.keySet()) {
                paramBits.add(key + "=" + params.get(key));
            }

            //add location name
            if ("".equals(locationName) == false) {
                // The location name is added only when non-empty.
                paramBits.add("loc=" + locationName);
            }
            //add location coordinates
            if (Math.abs(latitude) > 0.01 || Math.abs(longitude) > 0.01) {
                // Coordinates are added only when either is more than 0.01 degrees from zero, so
                // the 0,0 defaults are never sent.
                paramBits.add("lat=" + latitude);
                paramBits.add("lon=" + longitude);
            }

            // All pieces are joined with the separator "~=#:~" into the one string that gets
            // encrypted.
            String preString = StringUtils.join(paramBits, "~=#:~");

            //send the encrypted parameters to the posting server
            if (status.startsWith("error:") == false) {
                // Key and IV both come from AppUtils.decodeString; the key is cut to 16
                // characters, and AES/CBC needs an IV of exactly 16 bytes, otherwise init throws
                // and the preset error response stays.
                String privateKey = AppUtils.decodeString("ck01ZzWiZMc0CDxkOoeEHqnrAEf8XVTRR7OONGkrFZf=", false).substring(0, 16);

                //returned if the request can't be completed
                response = "error:Server is not responding. Please try again in about 10 minutes.";
                try {
                    // Encryption and sending share one try block, so a failure anywhere leaves
                    // response at the not-responding error, which makes onPostExecute attempt a
                    // re-login on the first failure.
                    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    IvParameterSpec ivspec = new IvParameterSpec(AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8"));
                    SecretKeySpec keyspec = new SecretKeySpec(privateKey.getBytes("UTF8"), "AES");

                    c.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

                    byte[] encrypted = c.doFinal(preString.getBytes("UTF8"));
                    // The ciphertext is Base64-encoded and then passed through
                    // AppUtils.encodeField before travelling as the single parameter "e".
                    String encodedText = AppUtils.encodeField(Base64.encodeToString(encrypted, Base64.DEFAULT));

                    HashMap<String, String> encryptedParams = new HashMap<String, String>();
                    encryptedParams.put("e", encodedText);

                    response = HttpHelper.sendRequest("POST", "https://" + AppUtils.secureServerHost + "/t/np_ssl.x", encryptedParams, false);
                } catch (Exception ex) {
                }
            }

            // A usable reply has exactly one colon, "result:<value>", e.g. "result:12345" gives
            // result "12345"; a value containing a colon or an empty value counts as no result.
            String serverComponents[] = response.split(":");
            String result = "";

            if (serverComponents.length == 2 && serverComponents[0].equals("result") && serverComponents[1].length() > 0) {
                result = serverComponents[1];
            }

            // Without a result status becomes the not-responding error; it is the final response
            // unless the reply itself was "error:<message>".
            if (result.length() == 0)
                status = "error:Server is not responding. Please try again in about 10 minutes.";

            //keep an error reported by the server as the response
            if (!(serverComponents.length == 2 && serverComponents[0].equals("error") &&
                    serverComponents[1].length() > 0)) {
                // An "error:<message>" reply is kept as the response, so the user sees the
                // server's text, and the timestamp stays empty; any other reply is replaced by
                // status, and result, if any, becomes the timestamp.
                response = status;
                timestamp = result;
            }

            //send the posting with the server provided timestamp
            if (timestamp.length() > 0) {
                // The plain parameter map, now carrying the server's timestamp, goes to /a/nup.x
                // on the API host.
                params.put("timestamp", timestamp);

                String updateResponse = HttpHelper.sendRequest("POST", "https://" + AppUtils.apiHost + "/a/nup.x", params, false);

                // Only a reply starting with "error:" changes the outcome; any other reply, an
                // empty one included, leaves response as it was.
                if (updateResponse.startsWith("error:")) {
                    response = updateResponse;
                }
            }

            //hide current transmission progress
            hideProgressRow(photoIndex++);

            // "" means success; anything starting with "error:" is shown as an error.
            return response;
        }

        @Override
        protected void onPostExecute(final String response) {
            // Re-enables the post button and turns the response into an alert. Success broadcasts
            // "recordEvent" with eventType 7 for a new posting or 8 for an edit, plus
            // "recordCoinAction" with "pst" for a new one. Errors and successes both use
            // d_infoAlert, whose confirmation returns to the main screen, while a "Server is not
            // responding" error first starts one re-login retry and, when it comes again, uses
            // d_loggedOutAlert.
            String alertMessage = "";

            //unlock post button
            progressLayout.setVisibility(RelativeLayout.INVISIBLE);
            setPostButtonBusy(false);

            int alertType = d_infoAlert;
            if (response.startsWith("error:")) {
                alertMessage = response.replace("error:", "");
            } else {
                if (isEditing == false) {
                    alertMessage = "Thank you for posting to cPro.";
                } else {
                    alertMessage = "Your posting has been updated.";
                }

                //register posting as event
                LocalBroadcastManager.getInstance(PostAnAd_cPro.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", isEditing == false ? "7" : "8"));

                if (isEditing == false) {
                    LocalBroadcastManager.getInstance(PostAnAd_cPro.this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "pst"));
                }
            }

            //handle errors when not connecting to the server
            if (response.startsWith("error:") && response.contains("Server is not responding")) {
                alertType = d_loggedOutAlert;

                //try to log in again and resubmit if it's our first try
                if (retryCount == 0) {
                    // The counter rises before the retry starts, so a second not-responding
                    // failure falls through to the alert.
                    retryCount++;
                    new RetryLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                }
            }

            showAlert(alertType, "", alertMessage, true, false);
        }
    }

    //when we fail to submit the posting, this task will log in again
    //using the saved credentials and resubmit
    private class RetryLoginTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... vparams) {
            // Logs in again in the background with the stored username and password after
            // AppUtils.resetSession, then puts the new session id into pendingParams and runs
            // SubmitPostTask on that same map. The resubmission repeats preflight and all uploads,
            // and photoIndex keeps counting, so its progress rows get new ids.
            AppUtils.resetSession(PostAnAd_cPro.this, true);
            AppUtils.performLogin(PostAnAd_cPro.this, AppUtils.account.username, AppUtils.account.password);
            return "";
        }

        @Override
        protected void onPostExecute(final String response) {
            // Runs on the main thread after the login and replaces the "s" entry submitPosting
            // set.
            pendingParams.put("s", AppUtils.account.sessionId);
            new SubmitPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingParams);
        }
    }

    //when opening a posting to edit, this task displays its existing photos
    private class LoadExistingPhotosTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... photoInfoParams) {
            // For an edited posting, downloads each photo listed in photo_info ("count:host") as a
            // thumbSize thumbnail and shows it in its grid slot, marking the slot "existing_image"
            // in photoMap. Downloads run on the background thread; view and map updates are posted
            // to the UI thread one slot at a time.
            String response = "";
            String photoInfo = photoInfoParams[0];
            String photoInfoComponents[] = photoInfo.split(":");

            if (photoInfoComponents.length == 2) {
                // photoCount is kept for getExistingPhotoList; with 0 as the default, a count that
                // does not parse leaves nothing to load.
                photoCount = AppUtils.parseIntInRange(photoInfoComponents[0], 0, 0, Integer.MAX_VALUE);
                String photoHost = photoInfoComponents[1];

                if (photoCount > 0) {

                    for (int i = 1; i <= photoCount; i++) {
                        int timestamp = (int)(System.currentTimeMillis() / 1000);

                        // Photos are fetched from the host field, chosen by pickServerHost from
                        // this same photo_info, by number with an "m" suffix, and t carries the
                        // current Unix second, e.g. ".../ph/<postingId>/2m&t=<seconds>" for photo
                        // 2.
                        String bitmapUrl = "http://" + host + "/ph/" + postingId + "/" + i + "m&t=" + timestamp;
                        final Bitmap bitmap = AppUtils.downloadBitmap(bitmapUrl, thumbSize, thumbSize);

                        final Bitmap fallbackBitmap;
                        // A failed download is replaced by a grey thumbSize square, so the slot
                        // still shows as filled and the photo still counts as kept.
                        if (bitmap == null) {
                            //we couldn't use the network photo, use placeholder
                            fallbackBitmap = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
                            Canvas c = new Canvas(fallbackBitmap);
                            c.drawColor(Color.parseColor("#bbbbbb"));
                        } else {
                            fallbackBitmap = null;
                        }


                        // index to row/column
                        int index = i - 1;
                        int row = index / photoCols;
                        int col = index % photoCols;

                        final String key = row + ":" + col;
                        // Photos numbered beyond the grid (more than photoRows * photoCols) are
                        // downloaded but neither shown nor recorded.
                        if (row < photoRows) {
                            final String blockKey = "photoBlock:" + key;

                            //execute photo related code on UI thread
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    RelativeLayout photoBlock = (RelativeLayout) formLayout.findViewWithTag(blockKey);
                                    RelativeLayout photoContents = (RelativeLayout) photoBlock.findViewWithTag(blockKey + ":p");

                                    ImageView ivPhoto = (ImageView) photoContents.findViewById(ViewIds.photoImage);
                                    ivPhoto.setImageBitmap((bitmap != null) ? bitmap : fallbackBitmap);

                                    photoContents.setVisibility(RelativeLayout.VISIBLE);
                                    // Sized like a slot filled through attachPhotoFile.
                                    photoBlock.getLayoutParams().height = thumbSize;

                                    //save to photo map
                                    photoMap.put(key, "existing_image");
                                }
                            });
                        }
                    }
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(final String response) {
            // Hides the loading layout shown by loadExistingPhotos; slot updates posted earlier
            // run first because both go through the main thread's queue.
            RelativeLayout photoLoadingLayout = (RelativeLayout) findViewById(ViewIds.photoLoadingLayout);
            photoLoadingLayout.setVisibility(RelativeLayout.GONE);
        }
    }

    /**
     * Deletes leftover image files in the app's image directory, or in the internal files
     * directory when that is unavailable, and removes their media store entries. Files starting
     * with tmp_camera, tmp_download or post_image go at once; files starting with
     * AppUtils.tempMarker go only when the second dot-separated part of their name, read as Unix
     * seconds, is more than two days old.
     */
    private class CleanupTempTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... vparams) {

            //clean up temp files
            File pictureDir = AppUtils.getImageDir(PostAnAd_cPro.this);
            if (pictureDir == null) {
                pictureDir = getFilesDir();
            }

            File fileList[] = pictureDir.listFiles();
            for (File file : (fileList != null ? fileList : new File[0])) {
                if (file.exists()) {
                    String filename = file.getName();

                    if (filename.startsWith("tmp_camera") || filename.startsWith("tmp_download")
                            || filename.startsWith("post_image")) {
                        file.delete();
                        deleteMediaFile(file);
                    } else if (filename.startsWith(AppUtils.tempMarker)) {
                        String components[] = filename.split("\\.");
                        // A name needs at least three dot-separated parts, e.g.
                        // "<marker>.1234.jpg" gives the timestamp "1234".
                        if (components.length > 2) {
                            // Two days are 60 * 60 * 24 * 2 = 172800 seconds; parseLongInRange is
                            // given 0 as default, and a part read as 0 counts as older than that.
                            long creationTimestamp = AppUtils.parseLongInRange(components[1], 0L, 0L, Long.MAX_VALUE);
                            //delete file only if older than two days
                            if ((System.currentTimeMillis() / 1000) - creationTimestamp > (60L * 60L * 24L * 2L)) {
                                file.delete();
                                deleteMediaFile(file);
                            }
                        }
                    }
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(final String response) {
        }
    }

    /**
     * Order matters here: isEditing and postingInfo are settled before postingId and host, host
     * after postingInfo because pickServerHost reads photo_info, and screenWidth and the layout
     * references before buildForm, whose builders use all of these. For a new posting the
     * search-filter codes are put into postingInfo after the form exists, and restoreFormState
     * then maps them to positions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.postAnAd);

        //get density of current screen
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;

        //pick immediate category
        categoryIndex = 0;

        //update coordinates
        Bundle bundle = getIntent().getExtras();
        boolean ipLocation = false;
        if (bundle != null)
            ipLocation = bundle.getBoolean("ip_location", false);

        // The ip_location extra chooses the IP-derived location over the device location, for the
        // coordinates and the name alike.
        latitude = ipLocation ? AppUtils.ipLatitude : AppUtils.deviceLatitude;
        longitude = ipLocation ? AppUtils.ipLongitude : AppUtils.deviceLongitude;
        locationName = ipLocation ? AppUtils.ipLocation : AppUtils.deviceLocationName;

        isEditing = (AppUtils.pendingEditData.length() > 0);
        if (isEditing) {
            // loadEditState also clears AppUtils.pendingEditData, so opening this screen again
            // without new edit data starts a new posting.
            loadEditState();

            //handle invalid params
            if (postingInfo.containsKey("posting_id") == false)
                isEditing = false;
        }

        // A payload without posting_id is handled as a new posting, though its parsed values stay
        // in postingInfo apart from categ and subcat, which are overwritten below.
        if (isEditing) {
            TextView screenTitle = (TextView) findViewById(ViewIds.screenTitle);
            screenTitle.setText("Edit Posting");
        }

        //generate a posting id when not editing
        postingId = isEditing == false ? randomPostingId() : postingInfo.get("posting_id");

        //pick image server -- try to use an existing one if editing
        host = pickServerHost();

        //get the display size
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        TextView screenTitle = (TextView) findViewById(ViewIds.screenTitle);

        //add buttons
        backButton = (Button) findViewById(ViewIds.backButton);
        backButton.setOnClickListener(this);

        // The button with id homeButton is kept as helpButton and leads to the main screen in
        // onClick.
        helpButton = (Button) findViewById(ViewIds.homeButton);
        helpButton.setOnClickListener(this);

        contentLayout = (RelativeLayout) findViewById(ViewIds.contentLayout);

        formLayout = (RelativeLayout) findViewById(ViewIds.formLayout);

        //used in offset scroll calculation
        scrollView = (ScrollView) findViewById(ViewIds.formScrollView);

        progressLayout = (RelativeLayout) findViewById(ViewIds.progressLayout);
        progressLayout.setVisibility(RelativeLayout.VISIBLE);

        statusText = (TextView) findViewById(ViewIds.statusLabel);


        // A random int from 1073741813 to 2147483635 (the cast range 0 to 1073741822 shifted up,
        // still below Integer.MAX_VALUE), followed by the current time in milliseconds,
        // concatenated as digits.
        AppUtils.requestNonce = "" + ((int) (Math.random() * 1073741823.0) + 1073741813) + System.currentTimeMillis();

        //clean up old temp files in the background
        new CleanupTempTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // progressLayout stays hidden until SubmitPostTask.onPreExecute shows it.
        progressLayout.setVisibility(RelativeLayout.INVISIBLE);


        buildForm();

        //modify window properties
        Window window = this.getWindow();
        // Keeps the keyboard closed when the screen opens, even if a text field takes focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //insert the selected category and subcategory so the form can be restored from them
        //(an edited posting keeps its own)
        if (isEditing == false) {
            // For a new posting the codes selected in the search filters become the preselected
            // category and subcategory.
            postingInfo.put("categ", AppUtils.searchFilters.selectedMainCategory.second);
            postingInfo.put("subcat", AppUtils.searchFilters.selectedCategory.second);
        }

        //attempt to restore state
        restoreFormState();
    }

    @Override
    public void onClick(View view) {
        // Back closes only this screen; the home button returns to the main screen and finishes
        // everything above it.
        if (view.getId() == ViewIds.backButton) {
            finish();
        } else if (view.getId() == ViewIds.homeButton) {
            goToMainScreen();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //check permission code
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // After a camera or storage permission is granted, reruns the action that stopped for lack
        // of it, as recorded by launchedFromCamera and launchedForLicense. Each granted permission
        // of those two in the result triggers that action once.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The arrays are parallel: grantResults[i] belongs to permissions[i].
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[i];

            //reaction for the camera and storage permissions
            if (permission.equals("android.permission.CAMERA") || permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {

                if (result == PackageManager.PERMISSION_GRANTED) {
                    //resume call that was previously prohibited by the missing permission
                    if (launchedFromCamera)
                        takePhoto();
                    else if (launchedForLicense)
                        pickLicensePhoto();
                    else
                        pickPhotos();
                }
            }
        }
    }

    /**
     * Opens the popup list for the Category or Subcategory selector, anchored on that selector.
     * Options come from joinOptions as "code :: label" strings but only the label is shown; after
     * a click the label is written into the selector and the position is found again by searching
     * for " :: <label>". Asking for subcategories before any category is chosen shows an alert
     * instead.
     */
    public void showOptionsMenu(final View anchor, final String caller) {
        if (caller.equals("Subcategory") && categoryIndex < 0) {
            showAlert(1, "", "Please select a Category first.", true, false);
            return;
        }

        //get data to show in the selection menu
        String optionsString = joinOptions(caller);
        // joinOptions joins with "_:_", so an option must not contain that sequence.
        String menuItems[] = optionsString.split("_:_");

        //load an override theme for the popup menu
        Context customStyleContext = new ContextThemeWrapper(this, StyleIds.popupMenuTheme);

        final PopupMenu popupMenu = new PopupMenu(customStyleContext, anchor);
        popupMenu.getMenuInflater().inflate(MenuIds.popupMenu, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                String layoutTag = (String) anchor.getTag();

                //show selected option
                TextView textView = (TextView) anchor.findViewWithTag(layoutTag + ":t");
                textView.setText(item.getTitle());

                if (anchor.getTag().equals("Category")) {
                    //iterate over categories and change category index if we find our item
                    for (int i = 0; i < AppUtils.categoryLists.size(); i++) {
                        // Matching on " :: " + label means a label contained in several keys
                        // selects the last of them; subcategoryIndex is reset because its list
                        // changes with the category.
                        if (((String) AppUtils.categoryLists.keySet().toArray()[i]).contains(" :: " + item.getTitle())) {
                            categoryIndex = i;
                            subcategoryIndex = -1; //reset subcategory menu
                        }
                    }

                    //empty out previously selected subcategory text
                    resetSubcategoryLabel();


                    //show fields based on category selection
                    updateFieldVisibility();

                    // Dating categories preselect their first subcategory, and without a dating
                    // profile the user is sent to the profile through the main screen.
                    if (isDatingCategory()) {
                        subcategoryIndex = 0;
                        String subcategory = getSubcategories(categoryIndex).get(subcategoryIndex).split(" :: ")[1];
                        RelativeLayout subcategoryLayout = (RelativeLayout) formLayout.findViewWithTag("Subcategory");
                        TextView subcategoryTextView = (TextView) subcategoryLayout.findViewWithTag("Subcategory" + ":t");
                        subcategoryTextView.setText(subcategory);

                        if (!hasDatingProfile()) {
                            Intent i = new Intent("OpenMyDatingProfileWithAlert");
                            i.putExtra("alertMessage", "Please complete your Dating Profile to enable posting to dating.");
                            LocalBroadcastManager.getInstance(PostAnAd_cPro.this).sendBroadcast(i);

                            goToMainScreen();
                        }
                    }
                }


                //update subcategory index
                if (anchor.getTag().equals("Subcategory")) {
                    ArrayList<String> subcategories = getSubcategories(categoryIndex);
                    for (int i = 0; i < subcategories.size(); i++) {
                        // The same label search within the current list; when nothing matches,
                        // subcategoryIndex keeps its previous value.
                        if (subcategories.get(i).contains(" :: " + item.getTitle())) {
                            subcategoryIndex = i;
                        }
                    }

                    updateFieldVisibility();
                }

                return true;
            }
        });

        for (int i = 0; i < menuItems.length; i++) {
            String menuItem = menuItems[i];
            if (menuItem.contains(" :: ")) {
                String menuComponents[] = menuItem.split(" :: ");
                if (menuComponents.length == 2) {
                    // Entries that do not split into exactly two parts are shown as they are.
                    menuItem = menuComponents[1];
                }
            }

            popupMenu.getMenu().add(menuItem);
        }

        //show the popup item list
        anchor.setOnTouchListener(popupMenu.getDragToOpenListener());

        popupMenu.show();
    }

    /**
     * Opens the image picker for the grid with multiple selection allowed; each returned image is
     * attached through saveAndAttachBitmap into free slots. Both flags are cleared first, so a
     * later permission grant reopens this picker.
     */
    public void pickPhotos() {
        resetPhotoSlots();

        launchedFromCamera = false;
        launchedForLicense = false;

        //exit if the required permission is not granted yet
        if (!AppUtils.checkPermission(this, 7))
            return;

        boolean helperOpened = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            try {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");

                //allow picking multiple images
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                startActivityForResult(Intent.createChooser(i, "Select Pictures"), photoLibraryRequestCode);
                helperOpened = true;
            } catch (Exception ex) {
            }

        }

        //fall back to the simple photo picker
        if (helperOpened == false) {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            startActivityForResult(i, photoLibraryRequestCode);
        }
    }

    /**
     * Starts the camera app writing into a new file "tmp_camera<q>.jpg" in the image directory, or
     * the internal files directory as fallback, and keeps its file URI in cameraUri for
     * onActivityResult. Both permission checks must pass; when one stops the method,
     * launchedFromCamera, set before them, makes onRequestPermissionsResult call this again after
     * a grant.
     */
    public void takePhoto() {
        resetPhotoSlots();

        //user called to take picture
        launchedFromCamera = true;

        //cancel if the required permissions are not granted yet
        if (!AppUtils.checkPermission(this, 6)) {
            return;
        }

        if (!AppUtils.checkPermission(this, 7)) {
            return;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


        File appPictureDir = AppUtils.getImageDir(this);
        if (appPictureDir == null) {
            appPictureDir = getFilesDir();
        }

        // q is a random number from 1 to 1000000.
        int q = (int) (Math.random() * 1000000) + 1;
        File imageFile = new File(appPictureDir, "tmp_camera" + q + ".jpg");
        cameraUri = Uri.fromFile(imageFile);
        Uri fileUri = cameraUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", imageFile);
        }

        if (appPictureDir != null) {
            MediaScannerConnection.scanFile(this, new String[]{imageFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        }


        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(cameraIntent, cameraRequestCode);

    }

    /**
     * Adds one labelled input below the section with id topLayout and returns the new section's
     * id. The section (tag label) holds a TextInputLayout (label + ":t") with a TextInputEditText
     * (label + ":e"), plus a character counter (":c") for Title; visibility, hint, input type and
     * line count follow the label and the current category, and edits are prefilled from
     * postingInfo.
     */
    public int addTextField(String label, int topLayout) {

        String label2 = "";
        if (topLayout != RelativeLayout.NO_ID) {
            RelativeLayout layout = (RelativeLayout) formLayout.findViewById(topLayout);
            label2 = layout.getTag().toString();
        }

        // The field right below Title gets 7dp of top padding and every other field 20dp; the
        // section above is identified by its tag.
        int topPadding = AppUtils.dpToPx((label2.equals("Title") ? 7f : 20f));

        RelativeLayout inputLayout = new RelativeLayout(this);
        int layoutId = AppUtils.generateViewId();
        inputLayout.setId(layoutId);
        inputLayout.setTag(label);
        inputLayout.setPadding(AppUtils.dpToPx(15f), topPadding, AppUtils.dpToPx(15f), 0);


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (topLayout != RelativeLayout.NO_ID) {
            params.addRule(RelativeLayout.BELOW, topLayout);
        }


        //add input layout
        formLayout.addView(inputLayout, params);

        //hide layout if that's the case
        boolean hideLayout = isFieldHidden(getSelectedCategoryCode(), getSelectedSubcategoryCode(), label);
        // Visibility follows the category known at build time; updateFieldVisibility changes it
        // later.
        inputLayout.setVisibility(hideLayout ? RelativeLayout.GONE : RelativeLayout.VISIBLE);


        //add text input layout
        TextInputLayout textInputLayout = new TextInputLayout(this);
        textInputLayout.setId(AppUtils.generateViewId());
        textInputLayout.setTag(label + ":t");

        if (getSelectedCategoryCode().equals("ppp") && label.equals("Price"))
            textInputLayout.setHint("Age");
        else if (getSelectedCategoryCode().equals("hhh") && label.equals("Price"))
            textInputLayout.setHint("Price/rent");
        else
            textInputLayout.setHint(label);


        inputLayout.addView(textInputLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));


        //add edit text field
        TextInputEditText editText = new TextInputEditText(this);
        editText.setId(AppUtils.generateViewId());
        editText.setTag(label + ":e");
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        // The inner EditText shows no hint of its own, leaving the TextInputLayout's floating
        // label as the only hint.
        editText.setHintTextColor(Color.parseColor("#00ffffff"));
        editText.setHint("");

        // Description allows up to 10 lines of multi-line text; Price, Bedrooms and Bathrooms
        // accept digits only and, like all other fields, a single line.
        if (label.equals("Description") == false)
            editText.setMaxLines(1);
        else
            editText.setMaxLines(10);

        //numbers only for prices, text otherwise
        if (label.equals("Price") || label.equals("Bedrooms") || label.equals("Bathrooms"))
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        else if (label.equals("Description") == false)
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        else
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        textInputLayout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));


        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    //scroll to the top of the field's layout
                    Rect r = new Rect();
                    // The EditText sits inside an inner frame of the TextInputLayout, so its
                    // grandparent may not be the section; when it is not a RelativeLayout, one
                    // more step up reaches the section, whose top within formLayout becomes the
                    // scroll target.
                    View parentLayout = (View) v.getParent().getParent();

                    if (parentLayout instanceof RelativeLayout == false)
                        parentLayout = (View) parentLayout.getParent();
                    ((RelativeLayout) parentLayout).getHitRect(r);
                    scrollFormTo(r.top);
                }

            }
        });

        //prefill with last params
        if (isEditing) {
            // Fields map to payload keys by lowercase label, except Description, which reads
            // "text"; e.g. Bedrooms reads "bedrooms".
            String fieldName = label.toLowerCase();
            if (fieldName.equals("description"))
                fieldName = "text";

            // After AppUtils.decodeField, the two-character escapes \n and \r become line breaks
            // and any remaining backslashes are removed, so a stored a\nb shows as two lines.
            if (postingInfo.containsKey(fieldName))
                editText.setText(AppUtils.decodeField(postingInfo.get(fieldName)).toString().replace("\\n", "\n").replace("\\r", "\n").replace("\\", ""));
        }

        // Title input is capped at titleMaxLength by a LengthFilter, and a counter under the
        // field's right edge shows e.g. "37/140", turning red at the cap.
        if (label.equals("Title")) {
            //add title limiter
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(titleMaxLength)});
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // The counter is looked up by tag on each change; it is added right after this
                    // listener, before any text can be typed.
                    RelativeLayout titleContainer = (RelativeLayout) formLayout.findViewWithTag(label);
                    TextView labelTextView = (TextView) titleContainer.findViewWithTag(label + ":c");
                    labelTextView.setText(s.length() + "/" + titleMaxLength);
                    labelTextView.setTextColor(Color.parseColor(s.length() >= titleMaxLength ? "#ff0000" : "#888888"));
                }
            });

            TextView labelTextView = new TextView(this);
            // Starts from the prefilled text's length, since setText ran before the watcher was
            // attached.
            labelTextView.setText("" + editText.getText().toString().length() + "/" + titleMaxLength);
            labelTextView.setPadding(0, 0, AppUtils.dpToPx(3f), 0);
            labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f);
            labelTextView.setTextColor(Color.parseColor("#888888"));
            labelTextView.setTag(label + ":c");
            labelTextView.setId(AppUtils.generateViewId());
            params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The negative top margin pulls the counter up into the space just below the input
            // line.
            params.setMargins(0, AppUtils.dpToPx(-7f), 0, 0);
            params.addRule(RelativeLayout.ALIGN_RIGHT, textInputLayout.getId());
            params.addRule(RelativeLayout.BELOW, textInputLayout.getId());
            inputLayout.addView(labelTextView, params);

        }

        return layoutId;
    }

    /**
     * Adds the Post button with a hidden indeterminate ProgressBar in the same holder;
     * setPostButtonBusy switches between them through their ":b" and ":p" tags. A click hides the
     * keyboard and runs submitPosting.
     */
    public int addPostButton(int topViewId) {
        RelativeLayout buttonLayout = new RelativeLayout(this);
        int layoutId = AppUtils.generateViewId();
        buttonLayout.setId(layoutId);
        buttonLayout.setTag("postButtonHolder");
        buttonLayout.setPadding(AppUtils.dpToPx(20f), AppUtils.dpToPx(30f), AppUtils.dpToPx(20f), AppUtils.dpToPx(40f));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (topViewId != RelativeLayout.NO_ID) {
            params.addRule(RelativeLayout.BELOW, topViewId);
        }

        formLayout.addView(buttonLayout, params);

        //the post button
        Button postButton = new Button(this);
        postButton.setId(AppUtils.generateViewId());
        postButton.setTag("postButtonHolder" + ":b");
        postButton.setBackgroundColor(ContextCompat.getColor(this, ColorIds.postButton));
        postButton.setText("Post");
        postButton.setTextColor(Color.WHITE);
        postButton.setGravity(Gravity.CENTER);
        postButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                AppUtils.dpToPx(50f));
        buttonParams.setMargins(0, 0, 0, 0);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonLayout.addView(postButton, buttonParams);

        //progress shown in place of the button while posting
        ProgressBar postProgress = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        postProgress.setId(AppUtils.generateViewId());
        postProgress.setTag("postButtonHolder" + ":p");

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        postProgress.setIndeterminate(true);
        buttonLayout.addView(postProgress, progressParams);
        postProgress.setVisibility(ProgressBar.GONE);

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(PostAnAd_cPro.this);
                submitPosting();
            }
        });

        return layoutId;
    }

    /**
     * Adds a tappable selector that opens showOptionsMenu for its label, with a text (label +
     * ":t") showing the choice and a dropdown arrow. The first selector, which buildForm gives
     * NO_ID, is always collapsed, and every selector is collapsed while editing: zero height, no
     * top margin, INVISIBLE and without arrow, so in those cases the choice comes only from
     * restoreFormState.
     */
    public int addSelectorField(final String label, int topViewId) {
        //the first selector and all selectors while editing stay hidden
        boolean hidden = isEditing;
        if (topViewId == RelativeLayout.NO_ID) {
            hidden = true;
        }

        final RelativeLayout selectorLayout = new RelativeLayout(this);
        selectorLayout.setTag(label);
        int layoutId = AppUtils.generateViewId();
        selectorLayout.setId(layoutId);
        selectorLayout.setPadding(AppUtils.dpToPx(15f), AppUtils.dpToPx(10f), AppUtils.dpToPx(32f), AppUtils.dpToPx(10f));
        selectorLayout.setMinimumWidth(AppUtils.dpToPx(200f));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                hidden ? 0 : RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins(0, hidden ? 0 : AppUtils.dpToPx(20f), 0, 0);
        if (topViewId != RelativeLayout.NO_ID) {
            params.addRule(RelativeLayout.BELOW, topViewId);
        }

        formLayout.addView(selectorLayout, params);
        if (hidden) {
            selectorLayout.setVisibility(RelativeLayout.INVISIBLE);
        }

        //open the options menu on click
        selectorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(PostAnAd_cPro.this);
                showOptionsMenu(selectorLayout, label);
            }
        });

        //selected option label
        TextView selectionTextView = new TextView(this);
        selectionTextView.setText(label);
        selectionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        selectionTextView.setTextColor(Color.parseColor("#000000"));
        selectionTextView.setTag(label + ":t");
        selectionTextView.setId(AppUtils.generateViewId());

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        selectorLayout.addView(selectionTextView, labelParams);

        //dropdown arrow
        ImageView arrowIcon = new ImageView(this);
        arrowIcon.setId(AppUtils.generateViewId());
        arrowIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.dropdownArrow, null));

        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(24f), AppUtils.dpToPx(24f));
        arrowParams.setMargins(0, AppUtils.dpToPx(10f), AppUtils.dpToPx(5f), 0);
        // The arrow is added to formLayout rather than to the selector and aligned to the selector
        // by id, which works because both are children of formLayout.
        arrowParams.addRule(RelativeLayout.ALIGN_RIGHT, selectorLayout.getId());
        arrowParams.addRule(RelativeLayout.ALIGN_TOP, selectorLayout.getId());
        arrowIcon.setLayoutParams(arrowParams);

        if (!hidden) {
            formLayout.addView(arrowIcon);
        }

        return layoutId;
    }

    //open dialog if we can
    private void showAlert(int dialogId, String tag, String message, boolean cancelable, boolean dismissOnBackTouch) {
        // Adds an AlertDialogFragment tagged "alert:<dialogId>", the tag onDialogResult parses
        // back. commitAllowingStateLoss avoids the IllegalStateException a plain commit throws
        // after the activity's state was saved, e.g. when SubmitPostTask finishes while the screen
        // is in the background; any other failure drops the alert.
        try {
            getSupportFragmentManager().beginTransaction().add(AlertDialogFragment.newAlertWithFlags(tag, message, cancelable, dismissOnBackTouch), "alert:" + dialogId).commitAllowingStateLoss();
        } catch (Exception ex) {
            //the dialog can't be shown at this time, discard it
        }
    }

    private void loadExistingPhotos(String photoInfoString) {
        //show loading text layout
        RelativeLayout loadingTextLayout = (RelativeLayout) findViewById(ViewIds.photoLoadingLayout);
        // LoadExistingPhotosTask hides this layout again in its onPostExecute.
        loadingTextLayout.setVisibility(RelativeLayout.VISIBLE);

        //run bg. task to pull photos down
        new LoadExistingPhotosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoInfoString);
    }

    private void showError(String errorMessage) {
        // Dialog id 1 has no case in onDialogResult, so confirming a validation error keeps the
        // user on the form.
        showAlert(1, "", errorMessage, true, false);
    }

    //removes the media store entry of a deleted file
    private void deleteMediaFile(File f) {
        // Removes media store rows whose DATA column equals the file's path, so the media store no
        // longer lists the deleted file; failures are only printed.
        try {
            String selection = MediaStore.Images.ImageColumns.DATA + "=?";
            Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().delete(queryUri, selection, new String[]{f.getPath()});
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Returns the code part of the selected "code :: label" key, e.g. "sss" from "sss :: <name>";
     * gives "" without a valid position or when the key does not split into exactly two parts.
     */
    private String getSelectedCategoryCode() {
        String selectedCategoryCode = "";
        if (categoryIndex != -1 && categoryIndex < AppUtils.categoryLists.size()) {
            String category = (String) AppUtils.categoryLists.keySet().toArray()[categoryIndex];
            String categoryComponents[] = category.split(" :: ");
            if (categoryComponents.length == 2) {
                selectedCategoryCode = categoryComponents[0];
            }
        }

        return selectedCategoryCode;
    }

    /**
     * Joins the raw "code :: label" options for a selector with "_:_". Category lists every key of
     * AppUtils.categoryLists, Subcategory lists getSubcategories for the current category or gives
     * "" when the position is out of range, and any other tag gives "".
     */
    private String joinOptions(String layoutTag) {
        ArrayList<String> optionArrayList = new ArrayList<String>();

        if (layoutTag.equals("Category")) {

            //add categories
            for (int i = 0; i < AppUtils.categoryLists.size(); i++) {
                String category = (String) AppUtils.categoryLists.keySet().toArray()[i];
                optionArrayList.add(category);
            }

        } else if (layoutTag.equals("Subcategory") && AppUtils.categoryLists.size() > 0) {

            //valid category index?
            if (categoryIndex < 0 || categoryIndex >= AppUtils.categoryLists.size())
                return "";

            //add subcategories
            ArrayList<String> subcategories = getSubcategories(categoryIndex);
            for (int i = 0; i < subcategories.size(); i++) {
                String subcategory = subcategories.get(i);
                optionArrayList.add(subcategory);
            }

        }

        String s = StringUtils.join(optionArrayList, "_:_");
        return s;
    }

    /**
     * Applies the same code extraction to the filtered subcategory list, so subcategoryIndex must
     * come from that same list; gives "" when either position is invalid.
     */
    private String getSelectedSubcategoryCode() {
        String subcategoryCode = "";
        if (categoryIndex != -1 && categoryIndex < AppUtils.categoryLists.size()) {
            String category = (String) AppUtils.categoryLists.keySet().toArray()[categoryIndex];
            ArrayList<String> subcategories = getSubcategories(categoryIndex);
            if (subcategoryIndex != -1 && subcategoryIndex < subcategories.size()) {
                String subcategory = subcategories.get(subcategoryIndex);
                String subcategoryComponents[] = subcategory.split(" :: ");

                if (subcategoryComponents.length == 2) {
                    subcategoryCode = subcategoryComponents[0];
                }
            }
        }

        return subcategoryCode;
    }

    /**
     * For an edit whose photo_info reads "count:host" with a count above 0, keeps that host;
     * otherwise picks one entry at random from the colon-separated AppUtils.imageServers. E.g.
     * "2:h1" yields "h1", while "0:h1" leads to a random pick.
     */
    private String pickServerHost() {
        String h = "";
        if (isEditing) {
            String photoInfo = postingInfo.get("photo_info");
            if (photoInfo.startsWith("0:") == false) {
                String photoInfoComponents[] = photoInfo.split(":");
                if (photoInfoComponents.length == 2 && AppUtils.parseIntInRange(photoInfoComponents[0], 0, 0, Integer.MAX_VALUE) > 0) {
                    h = photoInfoComponents[1];
                }
            }
        }

        //pick random server
        if (h.length() == 0) {
            Random g = new Random();
            String servers[] = AppUtils.imageServers.split(":");
            h = servers[g.nextInt(servers.length)];

        }
        return h;
    }

    //checks whether the photo slot at the given row and column holds a photo
    private boolean isPhotoSlotFilled(int r, int c) {
        // A slot is filled when photoMap has its key, whether it maps to a local file or to
        // "existing_image".
        String key = r + ":" + c;
        return photoMap.containsKey(key);
    }

    //swaps the post button with a progress indicator while busy
    private void setPostButtonBusy(boolean busy) {
        // Swaps the Post button for its progress indicator while a submission runs and back
        // afterwards; a missing view is skipped.
        RelativeLayout postButtonLayout = (RelativeLayout) formLayout.findViewWithTag("postButtonHolder");
        Button postButton = (Button) postButtonLayout.findViewWithTag("postButtonHolder" + ":b");
        ProgressBar postProgress = (ProgressBar) postButtonLayout.findViewWithTag("postButtonHolder" + ":p");

        if (postButton != null)
            postButton.setVisibility(!busy ? Button.VISIBLE : Button.GONE);
        if (postProgress != null)
            postProgress.setVisibility(busy ? ProgressBar.VISIBLE : ProgressBar.GONE);
    }

    /**
     * True when the selected category key, lowercased, contains "ppp" anywhere, code or label;
     * false without a valid selection.
     */
    private boolean isDatingCategory() {
        if (categoryIndex < 0
                || categoryIndex >= AppUtils.categoryLists.keySet().size()) {
            return false;
        }

        String category = ((String) AppUtils.categoryLists.keySet().toArray()[categoryIndex]).toLowerCase();

        return category.contains("ppp");
    }

    /**
     * Decides which text fields apply to a category and subcategory: Bedrooms and Bathrooms only
     * for "hhh", Price only for "sss" and "hhh" and never for subcategories zip, bar, waa or wan,
     * while Title and Description always show. A category code that is not three characters, such
     * as "", is treated as "sss"; e.g. ("sss", "zip") hides Price, and ("ppp", any) hides Price
     * even though its hint would read "Age".
     */
    private boolean isFieldHidden(String category, String subcategory, String field) {
        boolean hidden = false;

        if (category.length() != 3)
            category = "sss";

        hidden = (field.equals("Bedrooms") && !category.equals("hhh")) || (field.equals("Bathrooms") && !category.equals("hhh")
        )
                || (field.equals("Price") && (!category.equals("sss") && !category.equals("hhh"))

        );

        hidden = hidden || (field.equals("Price") && (subcategory.equals("zip") || subcategory.equals("bar")
                || subcategory.equals("waa") || subcategory.equals("wan")

        ));

        return hidden;
    }

    /**
     * Requires both genderSelf and genderOther to be "w" or "m", and AppUtils.datingReady to be
     * true.
     */
    private boolean hasDatingProfile() {
        if (("w".equals(AppUtils.genderSelf) == false) && ("m".equals(AppUtils.genderSelf) == false)) {
            //user does not have set gender
            return false;
        }
        if (("w".equals(AppUtils.genderOther) == false) && ("m".equals(AppUtils.genderOther) == false)) {
            //user has not set the gender sought
            return false;
        }
        if (AppUtils.datingReady == false) {
            return false;
        }
        return true;
    }

    /**
     * Builds 24 hex digits, one java.util.Random draw from 0 to 15 each, which gives 96 bits of
     * id.
     */
    private String randomPostingId() {
        String randomPostingId = "";
        Random r = new Random();

        for (int i = 0; i < 24; i++) {
            randomPostingId += Integer.toHexString(r.nextInt(16));
        }

        return randomPostingId.toLowerCase();
    }

    /**
     * Parses AppUtils.pendingEditData into postingInfo and collapses backslashes before a slash in
     * title and text, so "a\/b" and "a\\/b" both become "a/b". The pending data is then cleared,
     * so it is used once.
     */
    private void loadEditState() {
        postingInfo = AppUtils.parseEditPayload(AppUtils.pendingEditData);

        //parse out slashes
        if (postingInfo.containsKey("title")) {
            postingInfo.put("title", postingInfo.get("title").replaceAll("[\\\\]+/", "/"));
        }
        if (postingInfo.containsKey("text")) {
            postingInfo.put("text", postingInfo.get("text").replaceAll("[\\\\]+/", "/"));
        }

        AppUtils.pendingEditData = "";
    }

    /**
     * Places a photo file in the grid: the slot at photoRow/photoCol if free, otherwise the first
     * free slot in row-major order, and with every slot filled the photo is dropped without
     * notice. The file is copied and rotated unless already a temp copy, decoded (ImageDecoder
     * from Android 9, BitmapFactory as fallback), cut to a thumbSize square and shown; photoMap
     * records the path only when a thumbnail was produced.
     */
    private void attachPhotoFile(String filePath) {
        int newBlockRow = -1;
        int newBlockCol = -1;
        if (isPhotoSlotFilled(photoRow, photoCol) == false) {
            newBlockRow = photoRow;
            newBlockCol = photoCol;
        } else {
            //take the first free slot
            for (int r = 0; r < photoRows; r++) {
                for (int c = 0; c < photoCols; c++) {
                    // The -1 test keeps the first free slot found; e.g. with the remembered slot,
                    // "0:0" and "0:1" all filled, the walk settles on "1:0".
                    if ((newBlockRow == -1 || newBlockCol == -1) &&
                            isPhotoSlotFilled(r, c) == false) {
                        newBlockRow = r;
                        newBlockCol = c;
                    }
                }
            }
        }

        if (newBlockRow == -1 || newBlockCol == -1)
            return;

        //we have our block
        final String key = newBlockRow + ":" + newBlockCol;

        String blockKey = "photoBlock:" + key;
        RelativeLayout photoBlock = (RelativeLayout) formLayout.findViewWithTag(blockKey);

        RelativeLayout photoTransparencyLayout = (RelativeLayout) photoBlock.findViewWithTag(blockKey + ":p");

        //create a copy of the file, we will do all our processing on it
        // making sure the original remains untouched
        if (!filePath.contains(AppUtils.tempMarker)) {
            String copyFilePath = AppUtils.newImagePath(this);
            AppUtils.copyFile(filePath, copyFilePath);

            //generate metadata for file
            int filemeta = AppUtils.imageRotation(this, copyFilePath);
            AppUtils.rotateImage(copyFilePath, filemeta);
            //all other changes will be operated on our copy
            filePath = copyFilePath;
        }

        Bitmap originalBitmap = null;
        // ImageDecoder exists from Android 9 (API 28); when it is absent or fails, BitmapFactory
        // gets a second try.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source src = ImageDecoder.createSource(new File(filePath));
            try {
                originalBitmap = ImageDecoder.decodeBitmap(src);
            } catch (Exception ex) {

            }
        }
        if (originalBitmap == null) {
            try {
                originalBitmap = BitmapFactory.decodeFile(filePath);
            } catch (Exception ex) {
            }
        }


        Bitmap thumbnailBitmap = null;
        if (originalBitmap != null) {
            thumbnailBitmap = ThumbnailUtils.extractThumbnail(originalBitmap, thumbSize, thumbSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }


        // The full-size bitmap is recycled once the thumbnail is a separate bitmap, releasing its
        // memory immediately.
        if (thumbnailBitmap != originalBitmap && originalBitmap != null) {
            originalBitmap.recycle();
        }

        if (thumbnailBitmap != null) {
            //set image to be displayed
            final ImageView thumbnailView = (ImageView) photoTransparencyLayout.findViewById(ViewIds.photoImage);
            thumbnailView.setImageBitmap(thumbnailBitmap);

            //make transparency screen display
            photoTransparencyLayout.setVisibility(RelativeLayout.VISIBLE);

            //set block size
            photoBlock.getLayoutParams().height = thumbSize;

            // The key maps to the processed copy, which SubmitPostTask later uploads.
            photoMap.put(key, filePath);
        } else {
            // On a failed decode the slot stays collapsed and free.
            photoBlock.getLayoutParams().height = licenseBlockHeight;
            photoMap.remove(key);
        }
    }

    //receives the result from either the camera intent or the picker
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //get version code
        int sdkVersion = Build.VERSION.SDK_INT;

        // Handles results of both pickers and the camera. Picker results become bitmaps through
        // MediaStore or, on Android 9 and later, by decoding the file at the URI's path, and go to
        // saveAndAttachBitmap; if none succeeds, a toast names the unsupported extension when it
        // is known. A camera result attaches the file behind cameraUri and then deletes the camera
        // file.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED)
            return;

        // Both picker codes share this path; saveAndAttachBitmap's license flag below is what
        // sends the image to the license block.
        if ((requestCode == photoLibraryRequestCode || requestCode == photoLicenseRequestCode)
                && resultCode == RESULT_OK) {

            Bitmap bitmap = null;
            boolean success = false;
            String invalidImgExt = "";

            //multi-selection results come as clip data
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2 && data.getData() == null) {
                // Multi-selection arrives as ClipData without a single data URI; each item is
                // tried on its own, and a failure only skips that item.
                ClipData clipData = data.getClipData();

                for (int i = 0; i < clipData.getItemCount(); i++) {
                    try {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();

                        ContentResolver contentResolver = getContentResolver();
                        bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri);

                        //try decoding the file directly
                        if (bitmap == null) {
                            String filePath = PathUtils.getPathFromUri(this, uri);
                            if (filePath.isEmpty() == false) {
                                File file = new File(filePath);
                                if (sdkVersion >= Build.VERSION_CODES.P) {
                                    ImageDecoder.Source src = ImageDecoder.createSource(file);
                                    try {
                                        bitmap = ImageDecoder.decodeBitmap(src);
                                    } catch (Exception ex) {
                                        String fileNameSplit[] = filePath.split("\\.");
                                        if (fileNameSplit.length > 0) {
                                            // The extension of the last file that failed to decode
                                            // is kept for the toast, e.g. "photo.xyz" leads to
                                            // "Unsupported .xyz image format".
                                            invalidImgExt = fileNameSplit[fileNameSplit.length - 1];
                                        }
                                    }
                                }
                            }
                        }

                        //handle possible bitmap parsing errors
                        if (bitmap == null) {
                            continue;
                        }

                        if (requestCode == photoLicenseRequestCode) {
                            if (!saveAndAttachBitmap(bitmap, true)) {
                                continue;
                            }
                        } else {
                            if (!saveAndAttachBitmap(bitmap, false)) {
                                continue;
                            }
                        }


                        // success turns true once any item is attached, and the toast appears only
                        // when none was.
                        success = true;

                    } catch (Exception ex) {
                        //continue grabbing images
                    }

                }

            } else {
                try {
                    Uri uri = data.getData();
                    ContentResolver contentResolver = getContentResolver();
                    bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri);

                    //try decoding the file directly
                    if (bitmap == null) {
                        String filePath = PathUtils.getPathFromUri(this, uri);
                        if (filePath.isEmpty() == false) {
                            File file = new File(filePath);
                            if (sdkVersion >= Build.VERSION_CODES.P) {
                                ImageDecoder.Source src = ImageDecoder.createSource(file);
                                try {
                                    bitmap = ImageDecoder.decodeBitmap(src);
                                } catch (Exception ex) {

                                    String fileNameSplit[] = filePath.split("\\.");
                                    if (fileNameSplit.length > 0) {
                                        invalidImgExt = fileNameSplit[fileNameSplit.length - 1];
                                    }

                                }
                            }
                        }
                    }

                    //handle possible bitmap parsing errors
                    if (bitmap != null) {
                        if (requestCode == photoLicenseRequestCode) {
                            if (false == saveAndAttachBitmap(bitmap, true)) {
                                bitmap = null;
                            } else {
                                success = true;
                            }
                        } else {
                            if (false == saveAndAttachBitmap(bitmap, false)) {
                                bitmap = null;
                            } else {
                                success = true;
                            }
                        }
                    }


                } catch (Exception ex) {
                }

            }

            if (success == false) {

                String errorText = "Unsupported image format";
                if (invalidImgExt.isEmpty() == false) {
                    errorText = "Unsupported ." + invalidImgExt + " image format";
                }

                Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            }

        }

        //check if response is coming from camera
        if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {

            Uri imageUri = cameraUri;

            if (imageUri != null) {
                String photoPath = imageUri.getPath();

                if (photoPath != null && !photoPath.equals("")) {
                    attachPhotoFile(photoPath);

                    //the photo was copied, delete the camera file
                    File f = new File(photoPath);
                    // The camera file is deleted after attachPhotoFile has used it; for paths
                    // without AppUtils.tempMarker photoMap refers to the copy made there.
                    f.delete();
                }
            }
        }
    }

    @Override
    public void onDialogResult(String dialogTags, boolean canceled, CharSequence params) {

        // Acts on confirmed alerts only: a cancel, or a tag not starting with "alert:", ends here.
        // The id after "alert:" selects the action: remove the grid photo or the license photo,
        // return to the main screen after the info alert, or open the postings list and close this
        // screen after a repeated connectivity failure; other ids, such as 1 from showError, do
        // nothing.
        int dialogId = -1;
        if (canceled || false == dialogTags.startsWith("alert:")) {
            if (canceled && dialogTags.startsWith("alert:")) {
                try {
                    dialogId = Integer.parseInt(dialogTags.split(":")[1]);
                } catch (Exception ex) {
                }
            }
            return;
        }

        try {
            // A tag without a number after "alert:" leaves dialogId at -1, which stops below.
            dialogId = Integer.parseInt(dialogTags.split(":")[1]);
        } catch (Exception ex) {
        }

        if (dialogId < 0) {
            return;
        }

        //handle confirmed dialogs
        switch (dialogId) {

            //delete photo or license photo
            case d_deletePhoto:
            case d_deleteLicense: {
                // The shared case tells the two removals apart by id; both act on the slot or
                // block already named by currentPhotoKey or the license tags.
                if (dialogId == d_deletePhoto) {
                    clearPhotoBlock();
                } else {
                    clearLicensePhoto();
                }
            }
            break;


            //go back to the main screen
            case d_infoAlert: {
                goToMainScreen();
            }
            break;

            //open "my postings" and close this screen on connectivity error
            case d_loggedOutAlert: {
                Intent intent = new Intent(PostAnAd_cPro.this, MyPostings_cPro.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing postings screen instance and
                // finishes the activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityForResult(intent, 9023);

                this.finish();
            }
            break;

            default:
                break;
        }

    }
}
