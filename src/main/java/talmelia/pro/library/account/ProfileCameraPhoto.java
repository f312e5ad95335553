/*
 * Runs a full-screen camera screen that guides the user to frame a single face inside an on-screen
 * oval, then takes a photo or, after a purchase check and a server content check, picks one from
 * the gallery. Camera frames go through ML Kit face detection into checkFaceAlignment, which
 * updates the hint text, draws the detected face box and fades the take-photo button in or out.
 * Captured and picked bitmaps both pass through detectFace, which rejects dark images and images
 * without exactly one face before showing a result pane. Accepting the photo returns it through
 * the static AppUtils.profilePhoto and finishes with RESULT_OK. Shared flags (processing,
 * animating, outlineVisible, cancelled) keep UI callbacks and async tasks from applying stale
 * updates.
 */
package talmelia.pro.library.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.HttpFetcher;
import talmelia.pro.library.commons.SettingsManager;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.ViewIds;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Activity that hosts the camera preview and the result pane, and receives dialog outcomes through
 * onDialogResult, matched by the "alert:"+type tags that the show*Dialog helpers assign.
 */
public class ProfileCameraPhoto extends FragmentActivity implements View.OnClickListener, DialogResultListener {
    PreviewView previewView;
    RelativeLayout resultLayout;
    ImageView previewImage;
    TextView statusText;

    ImageCapture imageCapture;
    FaceDetector faceDetector;
    /**
     * Whether take_photo_layout currently shows as aligned; set only when a fade animation ends,
     * so it lags the latest detection result by up to 250 ms.
     */
    boolean outlineVisible=false;
    boolean cancelled=false;
    /**
     * True while a fade runs; setAlignedIndicator ignores every request until the fade's end
     * callback clears it.
     */
    boolean animating=false;
    /**
     * Bounds of face_outline_frame, copied by the layout listener in onCreate and compared with
     * scaled face boxes in checkFaceAlignment; stays all zero until the first layout pass.
     */
    Rect faceOval = new Rect(0,0,0,0);
    /**
     * Set while a capture or picked photo is being checked; it stops alignment animations and
     * outline drawing so they don't run behind the processing view.
     */
    boolean processing=false;
    /**
     * Time the last fade-in toward the aligned state began; setAlignedIndicator uses it to hold
     * the button for at least 750 ms.
     */
    long lastAlignTime=0;
    String defaultHint = "Please align your head with the oval outline and a green 'take photo' button will appear.";

    boolean aligned=false;
    RelativeLayout progressLayout=null;
    /**
     * Photo decoded from the gallery; NsfwCheckTask reads it on a pool thread and onNsfwResult
     * passes it to detectFace.
     */
    Bitmap selectedPhoto=null;

    /**
     * One thread runs both frame analysis and capture callbacks, so a capture callback never runs
     * at the same time as a frame analysis; onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Fades the result pane in over 200 ms and, once the fade ends, resets the camera views hidden
     * underneath so they are ready if the user retakes. The bitmap is stored right away, so
     * confirmPhoto can return it even before the fade finishes.
     */
    private void showCapturedPhoto(Bitmap photo) {
        previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        previewImage.setImageBitmap(photo);
        resultLayout.setAlpha(0.0f);
        resultLayout.setVisibility(View.VISIBLE);
        resultLayout.animate()
                .alpha(1.0f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        restoreCameraUi();
                    }
                });
        AppUtils.profilePhoto = photo;
    }
    /**
     * Sizes the oval frame at 45% of screen width with a 2:3 width-to-height ratio, capped at 45%
     * of screen height. Example 1080x1920: width 486, height 729, cap 864 not reached. Example
     * 1920x1080: width 864 gives height 1296, which exceeds 486, so height becomes 486 and width
     * 324.
     */
    private void layoutOval() {
        RelativeLayout oval = findViewById(ViewIds.face_outline_frame);
        float screenWidth = (float) (getResources().getDisplayMetrics().widthPixels);
        float screenHeight = (float) (getResources().getDisplayMetrics().heightPixels);

        float ovalWidth = (float) (screenWidth * 0.45f);
        float ovalHeight = (float) (ovalWidth * 1.5f);
        if (ovalHeight > screenHeight * 0.45f) {
            ovalHeight = screenHeight * 0.45f;
            ovalWidth = ovalHeight / 1.5f;
        }

        // Puts 40% of the leftover height above the oval, so it sits a little above center; for
        // 1920 high and a 729 oval this is (1920-729)*0.4 = 476 px.
        float topMargin = (screenHeight - ovalHeight ) * 0.4f;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ovalWidth, (int) ovalHeight);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(0, (int)topMargin, 0, 0);
        oval.setLayoutParams(params);
        oval.requestLayout();
    }
    /**
     * Display size in pixels, filled in onCreate; used to scale detector coordinates and to size
     * the outline bitmap.
     */
    int screenWidth=1;
    int screenHeight=1;
    /**
     * Runs on the analysis executor. The ML Kit task listeners are registered without an executor,
     * so they run on the main thread and may touch views directly. The frame is closed only in
     * onComplete, after success or failure, so the analyzer gets no new frame until detection on
     * this one finishes.
     */
    private void analyzeFrame(ImageProxy imageProxy) {
        Image mediaImage = imageProxy.getImage();

        if (mediaImage != null) {
            final int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();

            final InputImage image = InputImage.fromMediaImage(mediaImage, rotationDegrees);
            // For rotations near 90 or 270 degrees, width and height are swapped so the size
            // describes the upright frame in which face boxes are reported; a 640x480 buffer
            // rotated 90 becomes 480x640.
            final Size imageSize = rotationDegrees > 45 && rotationDegrees < 135 || rotationDegrees > 225 && rotationDegrees < 315 ? new Size(image.getHeight(), image.getWidth())
                    : new Size(image.getWidth(), image.getHeight());

            faceDetector.process(image)
                    .addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                        @Override
                        public void onSuccess(List<Face> faces) {
                            // Only exactly one face is measured; zero or several faces clear the
                            // drawn outline and ask for the unaligned state.
                            if (faces.size() == 1) checkFaceAlignment(faces.get(0), imageSize, rotationDegrees);
                            else {
                                drawOvalOutline(null);
                                setAlignedIndicator(false);
                            }
                        }
                    })
                     .addOnFailureListener(new OnFailureListener() {
                         @Override
                         public void onFailure(Exception e) {
                             drawOvalOutline(null);
                             setAlignedIndicator(false);
                         }
                     })
                     .addOnCompleteListener(new OnCompleteListener<List<Face>> () {
                         @Override
                         public void onComplete(Task<List<Face>> task) {imageProxy.close(); mediaImage.close();}
                     });
        } else imageProxy.close();
    }
    /**
     * Each helper tags the dialog "alert:"+type so onDialogResult can route the answer.
     * commitAllowingStateLoss lets the dialog be added after state is saved, and any exception is
     * swallowed, so a dialog that can't be added is simply not shown.
     */
    private void showMessageDialog(int type, String message, int mode, boolean cancelable, boolean dismissable) {
        DialogFragment appMsg = AlertDialogFragment.newViewAlert(message, mode, cancelable, dismissable);

        try {
            getSupportFragmentManager().beginTransaction().add(appMsg, "alert:" + type).commitAllowingStateLoss();
        }
        catch (Exception e1) {}
    }
    private void showChoiceDialog(int type, String title, String message, String buttonLabelOne, String buttonLabelTwo) {
        try {
            DialogFragment appMsg = AlertDialogFragment.newTextAlert(title, message, buttonLabelOne, buttonLabelTwo);
            getSupportFragmentManager().beginTransaction().add(appMsg, "alert:" + type).commitAllowingStateLoss();
        }
        catch (Exception e1) {}
    }
    private void showAlertDialog(int type, String title, String message, boolean cancelable, boolean dismissable) {

        try {
            DialogFragment appMsg = AlertDialogFragment.newAlertWithFlags(title, message, cancelable, dismissable);
            getSupportFragmentManager().beginTransaction().add(appMsg, "alert:" + type).commitAllowingStateLoss();
        }
        catch (Exception e1) {}
    }

    /**
     * Reads the whole first plane and decodes it as a compressed image. This relies on the plane
     * holding encoded data such as the JPEG that ImageCapture delivers in memory; decodeByteArray
     * returns null for data it can't decode.
     */
    private Bitmap imageToBitmap(Image image) {
        ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
        ((Buffer) byteBuffer).rewind();
        byte[] bytes = new byte[byteBuffer.capacity()];
        byteBuffer.get(bytes);
        byte[] clonedBytes = bytes.clone();
        Bitmap bitmapImage = BitmapFactory.decodeByteArray(clonedBytes, 0, clonedBytes.length);
        return bitmapImage;
    }

    /**
     * Only a flagged response shows the error; otherwise the picked photo goes through the same
     * processing view and face checks as a camera capture.
     */
    private void onNsfwResult(boolean hasNsfw) {
        if (hasNsfw)showErrorMessage("Inappropriate content detected. Please use a different photo.");
        else {
            hideProgress();
            showProcessingState();
            detectFace(selectedPhoto);
        }
    }
    /**
     * Downscales the picked photo, sends it as a base64 JPEG data URL to the content-check
     * endpoint with the user and session ids, and returns the raw response text.
     */
    private class NsfwCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {}
        @Override
        public String doInBackground(Void... voids) {
            // With no photo, the task reports the flagged prefix, so onNsfwResult shows the error
            // instead of continuing.
            if (selectedPhoto == null) return "nsfw:1";
            // The scale is the smaller of 800/width and 800/height, so the longer side becomes at
            // most 800 px; 1024x768 gives min(0.781, 1.042) = 0.781, which yields 800x600.
            float scale = 800f / selectedPhoto.getWidth();
            final float heightScale = 800f / selectedPhoto.getHeight();

            if (!(scale < heightScale)) scale = heightScale;
            // Scales only when the photo would shrink by more than 5%; a 600x400 photo gets scale
            // 1.33 and is sent as it is.
            Bitmap displayImage = scale < 0.95f ? Bitmap.createScaledBitmap(selectedPhoto, (int) (selectedPhoto.getWidth() * scale), (int) (selectedPhoto.getHeight() * scale), false) : selectedPhoto;
            String jpegData = "";
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                displayImage.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                jpegData = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            } catch (Exception e) {
            }
            // If JPEG encoding failed, no request is made.
            if (jpegData.length() < 1) return "";
            String nsfwUrl = "https://" + AppUtils.apiHost + "/a/check_nsfw.x";
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("u", AppUtils.account.userId);
            params.put("s", AppUtils.account.sessionId);
            params.put("image", "data:image/jpeg;base64," + jpegData);

            String rsp = HttpHelper.sendRequest("POST", nsfwUrl, params, false);
            return rsp;
        }

        @Override
        public void onPostExecute(String result) {
            // Skips the result if the user closed the screen while the request was running.
            if (cancelled)return;
            onNsfwResult(result.startsWith("nsfw:1"));
        }
    }
    /**
     * Called on the main thread, either through runOnUiThread after a capture or from
     * onNsfwResult. A null photo means capture failed, so the camera views are simply restored.
     */
    private void detectFace(Bitmap photo) {
        if (photo == null) {
            restoreCameraUi();
            return;
        }
        InputImage image;
        // Samples every 4th pixel; average luminance below 0.15 rejects the photo before face
        // detection runs.
        if (averageBrightness(photo, 4) < darkThreshold) {
            restoreCameraUi();
            showAlertDialog(1,"", "This photo is too dark. Please turn the lights on.", true, false);
            return;
        }
        // Rotation 0 because captured bitmaps are already rotated upright in captureImage.
        image = InputImage.fromBitmap(photo, 0);
        faceDetector.process(image)
             .addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                @Override
                public void onSuccess(List<Face> faces) {
                    // Exactly one face shows the result pane; zero or several faces restore the
                    // camera and explain why, and a detector failure is reported as no face found.
                    if (faces.size() == 1) {
                        showCapturedPhoto(photo);

                    } else {
                        restoreCameraUi();
                        if (faces.size() == 0)
                        showAlertDialog(1,"", "No faces detected on this photo. Please try a different selfie.", true, false);
                        else showAlertDialog(1,"", "Multiple faces appear on this photo, but there should be only one. Please try a different selfie.", true, false);
                    }
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    restoreCameraUi();
                    showAlertDialog(1, "", "No faces detected on this photo. Please try a different selfie.", true, false);
                }
            }).addOnCompleteListener(new OnCompleteListener<List<Face>> () {
                 @Override
                 public void onComplete(Task<List<Face>> task) {}
             });
    }
    /**
     * Swaps the alignment views for the processing view; the processing flag then blocks
     * setAlignedIndicator and hides the outline drawn by checkFaceAlignment.
     */
    private void showProcessingState() {
        findViewById(ViewIds.take_photo_layout).setVisibility(View.GONE);
        findViewById(ViewIds.align_hint_layout).setVisibility(View.GONE);
        findViewById(ViewIds.face_outline_frame).setVisibility(View.GONE);
        findViewById(ViewIds.processing_layout).setVisibility(View.VISIBLE);
        processing=true;
    }
    /**
     * Maps the detected face box from image pixels to screen pixels and tests it against faceOval.
     * The face counts as aligned when its center lies in the middle half of the oval on both axes
     * and the ratio of oval area to face area is between 0.5 and 2.
     */
    private void checkFaceAlignment(Face face, Size originalImageSize, int rotation) {
        aligned=false;
        int originalWidth = originalImageSize.getWidth();
        int originalHeight = originalImageSize.getHeight();

        Rect rc = face.getBoundingBox();
        float headY = (float) face.getHeadEulerAngleY();
        float rotationY = face.getHeadEulerAngleZ();

        // mirror horizontally for the front camera
        int swap = rc.left;
        rc.left = originalWidth - rc.right;
        rc.right = originalWidth - swap;

        // Each axis is scaled only when its ratio differs from 1 by more than 2%, which leaves
        // boxes untouched when image and screen sizes almost match.
        float sx = screenWidth * 1f / (originalWidth * 1f);
        float sy = screenHeight * 1f / (originalHeight * 1f);
        if (sx < 0.98f || sx > 1.02f) {
            rc.left = (int)(rc.left * sx);
            rc.right = (int)(rc.right * sx);
        }
        if (sy < 0.98f || sy > 1.02f) {
            rc.top = (int)(rc.top * sy);
            rc.bottom = (int)(rc.bottom * sy);
        }

        // the face center has to lie in the middle half of the oval outline
        boolean centeredX = (int)(rc.left * 0.5f + rc.right * 0.5f) >= (int)(faceOval.left * 0.75f + faceOval.right*0.25f) &&
                (int)(rc.left * 0.5f + rc.right * 0.5f) <= (int)(faceOval.left * 0.25f + faceOval.right*0.75f);
        boolean centeredY = (int)(rc.top * 0.5f + rc.bottom * 0.5f) >= (int)(faceOval.top * 0.75f + faceOval.bottom*0.25f) &&
                (int)(rc.top * 0.5f + rc.bottom * 0.5f) <= (int)(faceOval.top * 0.25f + faceOval.bottom*0.75f);
        float faceArea = rc.width() * rc.height();
        float ovalArea = faceOval.width()*faceOval.height();
        // Example: a 400x600 oval (area 240000) and a 200x300 face (area 60000) give a ratio of 4,
        // which is not in range, and the hint says the face is too far.
        boolean rightFaceSizeInFrame = ovalArea *1f/ (faceArea*1f) >= 0.5f && ovalArea *1f/ (faceArea*1f) <= 2.0f;
        boolean centered = centeredX && centeredY;
        aligned = centered && rightFaceSizeInFrame;
        // A specific hint appears only when exactly one test fails; if both pass or both fail, the
        // default hint is shown.
        if (centered && !rightFaceSizeInFrame) {
            if (ovalArea *1f/ (faceArea*1f) >= 2.0f) statusText.setText("TOO FAR. Please move the camera closer to your face.");
            else statusText.setText("TOO CLOSE. Please move the camera away from your face.");
        }
        else if (rightFaceSizeInFrame && !centered)
            statusText.setText("OFF-CENTER. Please center your face with the dotted outline.");
        else statusText.setText(defaultHint);
        drawOvalOutline(processing ? null : rc);
        setAlignedIndicator(aligned);
    }
    /**
     * Asks the server whether Photo Upload was bought; a response starting with "p:1" sets the
     * flag and saves it. Otherwise a purchase dialog with a custom layout is shown as type 4001,
     * and its buttons come back through onDialogResult.
     */
    private class PurchaseStatusTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            showProgress("checking Photo Upload...");
        }
        @Override
        public Void doInBackground(Void... voids) {
            String rsp = "";
            String url = "https://" + AppUtils.apiHost + "/a/upph_r1.x?u=" + AppUtils.account.userId + "&k=" + AppUtils.account.key;
            rsp = HttpFetcher.downloadFlat(url);
            if (rsp.startsWith("p:1")) {
                AppUtils.photoUploadPurchased = true;
                SettingsManager.savePhotoUploadPurchase(ProfileCameraPhoto.this);
            }
            return null;
        }
        @Override
        public void onPostExecute(Void nix) {
            if (cancelled)return;
            hideProgress();
            if (AppUtils.photoUploadPurchased) openGallery();
            else {
                showMessageDialog(4001, "", LayoutIds.photo_upload_purchase_dialog, false, false);
            }
        }
    }
    /**
     * Sends an AES/CBC-encrypted "userId~key~900" payload to the coins server and parses the
     * answer into either a missing-coin amount or a new balance plus a purchase marker.
     */
    private class PhotoUploadPurchaseTask extends AsyncTask<Void, Void, String> {
        private int additionalCost=0;
        private int balance=0;
        @Override
        public void onPreExecute() {}
        @Override
        public String doInBackground(Void... voids) {
            String rsp = "";

            additionalCost=0;
            balance=0;
            // The key is the first 16 characters of a string returned by AppUtils.decodeString,
            // and its UTF-8 bytes give a 128-bit AES key.
            String key = AppUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false).substring(0, 16);
            String data = AppUtils.account.userId + "~" + AppUtils.account.key + "~900";
            String encryptedData = "";
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec ivSpec = new IvParameterSpec(AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8"));
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF8"), "AES"), ivSpec);
                byte[] dt = cipher.doFinal(data.getBytes("UTF8"));
                encryptedData = AppUtils.encodeField(android.util.Base64.encodeToString(dt, android.util.Base64.DEFAULT));
                HashMap<String, String> params = new HashMap<String, String>();
                String url = "https://" + AppUtils.coinsServerHost + "/c/photoupload.php";
                params.put("e", encryptedData);
                rsp = HttpHelper.sendRequest("POST", url, params, false).trim();
                // A "delta_b:N" response means coins are missing; N is clamped to 0..100000 and
                // shown in the insufficient-funds choice dialog.
                if (rsp.startsWith("delta_b:")) additionalCost = AppUtils.parseIntInRange(rsp.replaceFirst("^delta_b:", ""), 0, 0, 100000);
                else if (rsp.startsWith("b:") && rsp.split(" ").length == 2) {
                    balance = AppUtils.parseIntInRange(rsp.split(" ")[0].replaceFirst("^b:", ""), 0, 0, 100000000);
                    if (AppUtils.parseLongInRange(rsp.split(" ")[1].replaceFirst("^t:", ""), 0L, 0L, Long.MAX_VALUE) > 1)
                    {   AppUtils.photoUploadPurchased = true;
                        SettingsManager.savePhotoUploadPurchase(ProfileCameraPhoto.this);
                    }
                } else rsp = "error:Server is not responding. Please try again in 10-15 minutes.";
            } catch (Exception e1) {}
            try {Thread.sleep(500);}catch(Exception e)
            {}
            return rsp;
        }
        @Override
        public void onPostExecute(String rsp) {
            if (cancelled) return;
            hideProgress();
            // Checked in order: server error text, missing coins (type 2, opens the wallet),
            // success (type 3, opens the gallery when dismissed), and otherwise the generic
            // failure.
            if (rsp.startsWith("error:")) {
                String msg = rsp.replace("error:", "");
                showAlertDialog(1,"", msg, true, false);
            }
            else if (additionalCost > 0) showChoiceDialog(2,"Insufficient funds", "You need " + additionalCost + " additional cPro Coins to purchase Photo Upload.", "Open Wallet", "");
            else if (AppUtils.photoUploadPurchased) showAlertDialog(3,"", "Thank you for purchasing Photo Upload. Your new balance is " + balance + " cPro Coins.", true, false);
            else showAlertDialog(1,"", "Server is not responding. Please try again in 10-15 minutes.", true, false);
        }
    }
    private void purchasePhotoUpload() {
        showProgress("purchasing Photo Upload...");
        PhotoUploadPurchaseTask task = new PhotoUploadPurchaseTask();
        // Runs on the shared thread pool instead of the serial default executor, so it does not
        // wait behind other AsyncTasks.
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showErrorMessage(String msg) {
        hideProgress();
        showAlertDialog(1,"", msg, true, false);
    }
    private void hideProgress() {
        if (progressLayout != null) progressLayout.setVisibility(View.GONE);
    }
    /**
     * Reverses showProcessingState; clearing processing lets alignment animations and outline
     * drawing resume.
     */
    private void restoreCameraUi() {
        findViewById(ViewIds.take_photo_layout).setVisibility(View.VISIBLE);
        findViewById(ViewIds.align_hint_layout).setVisibility(View.VISIBLE);
        findViewById(ViewIds.face_outline_frame).setVisibility(View.VISIBLE);
        findViewById(ViewIds.processing_layout).setVisibility(View.GONE);
        processing=false;
    }
    /**
     * Retake: hides the result pane and brings back the live camera views.
     */
    private void cancelCapture() {
        resultLayout.setVisibility(View.GONE);
        restoreCameraUi();
    }
    /**
     * The bitmap goes back through the static AppUtils.profilePhoto, not through the Intent; null
     * yields RESULT_CANCELED, and any other value yields RESULT_OK.
     */
    private void returnResult(Bitmap selectedPhoto) {
        AppUtils.profilePhoto = selectedPhoto;
        Intent result;
        if (selectedPhoto == null) {
            result = new Intent();
            setResult(RESULT_CANCELED, result);
        } else {
            result = new Intent();
            setResult(RESULT_OK, result);
        }
        finish();
    }
    /**
     * Fades take_photo_layout in or out to match the alignment state. Requests are dropped while a
     * fade runs, while processing, or when the state already matches. An unaligned request within
     * 750 ms of the last fade-in is dropped, so brief detection misses don't make the button
     * flicker. Example: a fade-in starts at t=1000; an unaligned frame at 1500 is ignored, and one
     * at 1800 starts the fade-out.
     */
    private void setAlignedIndicator(final boolean aligned) {
        if (outlineVisible == aligned || animating || processing) return;

        long now = System.currentTimeMillis();
        if (aligned) {
            // Reached only when the button is not already shown, so this records when the fade-in
            // started, not the latest aligned frame.
            lastAlignTime=now;
        } else if (now-lastAlignTime < 750) return;
        animating = true;

        final RelativeLayout ovalLayout = findViewById(ViewIds.take_photo_layout);
        final RelativeLayout hintLayout = findViewById(ViewIds.align_hint_layout);
        float from = aligned ? 0 : 1;
        float to = aligned ? 1 : 0;
        ovalLayout.setAlpha(from);
        ovalLayout.setVisibility(View.VISIBLE);
        hintLayout.setVisibility(View.GONE);
        ovalLayout.clearAnimation();
        AlphaAnimation anim = new AlphaAnimation(from, to);
        anim.setDuration(250);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // The state flags are committed only when the fade ends, which is what lets the
                // next request through.
                if (cancelled) return;
                if (!aligned)hintLayout.setVisibility(View.VISIBLE);
                ovalLayout.setVisibility(aligned ? View.VISIBLE : View.GONE);
                ovalLayout.setAlpha(1);
                animating = false;
                outlineVisible = aligned;
            }
        });

        ovalLayout.startAnimation(anim);
    }
    /**
     * Draws the scaled face box as a grey stroked oval on a transparent bitmap the size of the
     * screen and puts it in face_outline_image; a null box clears the image. A new bitmap is
     * allocated for each analysed frame that has a face.
     */
    private void drawOvalOutline(Rect rc) {
        Bitmap bm = null;
        if (rc != null) {
            bm = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            Canvas drawCanvas = new Canvas(bm);

            Paint drawPaint = new Paint();
            drawPaint.setStyle(Paint.Style.STROKE);
            drawPaint.setColor(Color.parseColor("#aaaaaa"));
            drawCanvas.drawArc(rc.left, rc.top, rc.right, rc.bottom, 0, 360, false, drawPaint);
        }
        ImageView ovalCanvas = findViewById(ViewIds.face_outline_image);
        ovalCanvas.setImageBitmap(bm);
    }
    /**
     * Has no effect until onCreate has looked up progressLayout.
     */
    private void showProgress(String msg) {
        if (progressLayout != null) {
            TextView text =  progressLayout.findViewById(ViewIds.progress_text);
            progressLayout.setVisibility(View.VISIBLE);
            text.setText(msg);
        }
    }
    /**
     * Resizes the oval for the new display dimensions; the layout listener then updates faceOval.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutOval();
    }
    /**
     * The face detector must exist before startCamera, because the analyzer calls it as soon as
     * frames arrive. The screen size is read before any frame is analysed, since
     * checkFaceAlignment scales boxes by it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(LayoutIds.profile_camera_photo);
        previewView = findViewById(ViewIds.camera_preview);
        resultLayout = findViewById(ViewIds.photo_result_layout);
        previewImage = findViewById(ViewIds.photo_result_image);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        FaceDetectorOptions.Builder cameraOptionsBuilder = new FaceDetectorOptions.Builder();
        cameraOptionsBuilder.setPerformanceMode(2);
        faceDetector = FaceDetection.getClient(cameraOptionsBuilder.build());
        startCamera();
        Button cancelCaptureButton = findViewById(ViewIds.close_button);
        cancelCaptureButton.setOnClickListener(this);
        cancelCaptureButton.setTypeface(AppUtils.regularTypeface);
        Button captureButton = findViewById(ViewIds.take_photo_button);
        captureButton.setOnClickListener(this);
        captureButton.setTypeface(AppUtils.regularTypeface);
        findViewById(ViewIds.gallery_button).setOnClickListener(this);
        ((TextView)findViewById(ViewIds.progress_title)).setTypeface(AppUtils.regularTypeface);

        progressLayout = findViewById(ViewIds.progress_layout);
        final View ovalLayout = findViewById(ViewIds.face_outline_frame);
        // Keeps faceOval in step with the oval frame each time layoutOval or a layout pass moves
        // it.
        ovalLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                faceOval.left = left;
                faceOval.top = top;
                faceOval.right = right;
                faceOval.bottom = bottom;
            }
        });

        statusText = findViewById(ViewIds.status_text);
        statusText.setText(defaultHint);

        Button cancelButton = findViewById(ViewIds.retake_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelCapture();
            }
        });
        Button acceptButton = findViewById(ViewIds.use_photo_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPhoto();
            }
        });
        layoutOval();
        // With outlineVisible still false this returns at once, so the initial visibility of
        // take_photo_layout comes from the layout file.
        setAlignedIndicator(false);
    }
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Stops the analysis and capture thread and releases the detector.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
        if (faceDetector != null) faceDetector.close();
    }
    /**
     * Binds preview, frame analysis and still capture together to this activity's lifecycle, so
     * CameraX starts and stops the camera with it. Frames reach analyzeFrame on the single
     * executor.
     */
    void bindCamera(ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        CameraSelector.Builder builder;

        // Set camera lens
        CameraSelector cameraSelector;
        builder = new CameraSelector.Builder();
        builder.requireLensFacing(0);

        cameraSelector = builder.build();

        // Image analysis use case
        ImageAnalysis.Builder imageAnalysisConfigBuilder = new ImageAnalysis.Builder();
        imageAnalysisConfigBuilder.setTargetAspectRatio(0);
        ImageAnalysis imageAnalysis = imageAnalysisConfigBuilder.build();

        imageAnalysis.setAnalyzer(executor, new ImageAnalysis.Analyzer() {
            @Override
            public void analyze( ImageProxy image) {
                analyzeFrame(image);
            }
        });

        ImageCapture.Builder imageCaptureBuilder = new ImageCapture.Builder();
        imageCaptureBuilder.setTargetAspectRatio(0);
        // Capture rotation follows the display rotation at bind time, and onCaptureSuccess reads
        // the resulting rotation degrees to turn the bitmap upright.
        imageCaptureBuilder.setTargetRotation(getWindowManager().getDefaultDisplay().getRotation());
        imageCapture = imageCaptureBuilder.build();
        // Bind all use cases
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                preview,
                imageAnalysis,
                imageCapture);
    }
    /**
     * The listener runs on the main executor, so bindCamera and the error dialog run on the UI
     * thread; a failure in either getting the provider or binding shows the camera error.
     */
    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                // Camera provider is now guaranteed to be available
                ProcessCameraProvider cameraProvider = null;
                try {
                    cameraProvider = cameraProviderFuture.get();
                    bindCamera(cameraProvider);
                } catch (Exception e) {
                    showAlertDialog(1, "", "Unable to start the camera.", true, false);
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }
    private void takePhoto() {
        showProcessingState();
        captureImage();
    }
    /**
     * The callback runs on the executor thread: the bitmap is decoded and rotated there, the
     * ImageProxy is closed, and only face detection moves to the UI thread. On error,
     * detectFace(null) restores the camera views.
     */
    private void captureImage() {
        imageCapture.takePicture(executor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                int rotation = image.getImageInfo().getRotationDegrees();
                final Bitmap bitmap = AppUtils.rotateBitmap(imageToBitmap(image.getImage()) , rotation);
                super.onCaptureSuccess(image);
                image.close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {detectFace(bitmap);
                    }
                });
            }

            @Override
            public void onError(ImageCaptureException exception) {
                super.onError(exception);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {detectFace(null);}
                });
            }
        });
    }
    /**
     * A purchase already known locally opens the gallery at once; otherwise the server is asked
     * first.
     */
    private void pickPhoto() {
        if (AppUtils.photoUploadPurchased)openGallery();
        else {
            PurchaseStatusTask task = new PurchaseStatusTask();
            task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Request code 8118 links this picker to the branch in onActivityResult; the progress overlay
     * stays up until that result arrives.
     */
    private void openGallery() {
        showProgress("");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            Intent chooseFile = Intent.createChooser(intent, "Select Profile Photo");
            startActivityForResult(chooseFile, 8118);
        } catch (Exception ex) {
            showErrorMessage("Unable to open the Photo Albums.");
        }
    }
    private void confirmPhoto() {
        returnResult(AppUtils.profilePhoto);
    }
    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.close_button)  {
            cancelled = true;
            returnResult(null);
        }
        else if (view.getId() == ViewIds.take_photo_button) takePhoto();
        else if (view.getId() == ViewIds.gallery_button) pickPhoto();
    }
    /**
     * Decodes the picked image, bounded by 1024 for both dimensions, then runs the content check
     * before face detection. Cancelling the picker hides the overlay and restores the camera
     * views.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 8118) {
            if (resultCode == RESULT_OK) {
                showProgress("processing photo...");
                if (intent != null && intent.getData() != null) {
                    selectedPhoto = null;
                    try {
                        selectedPhoto = AppUtils.decodeBitmap(getContentResolver().openInputStream(intent.getData()), 1024, 1024);
                    } catch (Exception e) {}

                    if (selectedPhoto != null) {
                        new NsfwCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else showErrorMessage("The selected photo file is unreadable. Please try another one.");
                } else showErrorMessage("Empty file selected...");
            }
            else {
                hideProgress();
                restoreCameraUi();
            }
        }
    }
    /**
     * Adds up the RGB values of every pixelStep-th pixel in row-major order, weights them with the
     * Rec. 709 luminance coefficients, and divides by count*255, giving a value from 0 to 1.
     * Example: a uniform grey of 38 gives 38/255 = 0.149, which is below darkThreshold, so the
     * photo is rejected as too dark.
     */
    public float averageBrightness(Bitmap bitmap, int pixelStep) {
        long r = 0, g = 0, b = 0;
        int count = 0;

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int totalPixels = width * height;

        // Copies the whole bitmap into one int array (width*height entries) before sampling.
        int[] pixels = new int[totalPixels];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < totalPixels; i += pixelStep) {
            int p = pixels[i];
            r += Color.red(p);
            g += Color.green(p);
            b += Color.blue(p);
            count++;
        }

        // Using Rec. 709 coefficients
        double brightness = (0.2126 * r + 0.7152 * g + 0.0722 * b) / (count * 255f);
        return (float) (brightness);
    }
    float darkThreshold = 0.15f;
    /**
     * The dialog type is parsed from the "alert:"+type tag. Type 1 needs no action. Type 2
     * broadcasts "OpenWalletView" with coin packs preselected. Type 3 opens the gallery after a
     * purchase. Type 4001 reports buttons of the purchase layout as "embeddedButton:<id>", and
     * only the purchase button starts purchasePhotoUpload.
     */
    @Override
    public void onDialogResult(String callbackTag, boolean cancelled, CharSequence result) {
        if (cancelled) return;
        if (callbackTag.startsWith("alert:")) {
            int type = -1;
            try {type = Integer.parseInt(callbackTag.split(":")[1]);}catch(Exception e) {}
            if (type < 0) return;
            if (type == 1) {
            }
            else if (type == 2) {
                Intent intent = new Intent("OpenWalletView");
                intent.putExtra("startWithCoinPacks", "1");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);}
            else if (type == 3) openGallery();
            else if (type == 4001) {
                if (result.toString().startsWith("embeddedButton:")) {
                    int id = -1;
                    try {id = Integer.parseInt(result.toString().replace("embeddedButton:",""));}catch(Exception e) {}
                    if (id == ViewIds.purchase_cancel_button)return;
                    else if (id == ViewIds.purchase_button) purchasePhotoUpload();
                }
            }
        }
    }
}
