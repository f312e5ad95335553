/*
 * Runs a full-screen composer where the user writes a short text story, can attach one picture,
 * and posts both to the server. A picked picture flows from onActivityResult through saveBitmap
 * into showImage, which records imagePath and shows a square thumbnail. Posting starts at
 * submitStory, which stores the checked text in storyContent and starts PostStoryTask on the
 * thread pool. That task reads storyContent and imagePath, sets storyId and hasImage, uploads the
 * image, and sends the encrypted story. When the session has expired, onPostExecute runs
 * RefreshSessionTask once and then posts again. A pull-down gesture on the card drags it and dims
 * the backdrop, and a long enough drag closes the screen.
 */
package talmelia.pro.library;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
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
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.PathUtils;
import talmelia.pro.library.commons.PullDownScrollView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves as the click listener for the close button, as the receiver of AlertDialogFragment
 * results, whose tags carry a numeric flag, and as the listener for pull updates from
 * PullDownScrollView.
 */
public class StoryEntry extends androidx.fragment.app.FragmentActivity implements View.OnClickListener, DialogResultListener, PullDownScrollView.PullChangedListener
    {
      /**
       * Set on the background thread by PostStoryTask to 24 lowercase hex digits, and replaced
       * with a new id on every post attempt.
       */
      String storyId = "";
      /**
       * Chosen once in onCreate, so the image upload, the photo_id in the local record and the
       * delete request after a failure all address the same host.
       */
      String imageServer = "";
      android.widget.RelativeLayout loadingOverlay;
      Button closeButton;

      PullDownScrollView pullDownScrollView = null;
      CardView card = null;
      RelativeLayout backgroundLayout = null;
      EditText storyEditText = null;
      private boolean keyboardShown = false;
      private boolean paused = false;
      private boolean needsKeyboardRefocus = false;
      /**
       * An empty string means no image is attached; only showImage sets it, after a thumbnail is
       * built, and clearImage empties it.
       */
      private String imagePath = "";
      ImageView photoView = null;
      /**
       * Fewest non-empty words submitStory accepts.
       */
      private int minWords = 3;
      /**
       * Longest story text kept; longer text is cut and marked with "...".
       */
      private int maxChars = 2000;
      /**
       * Set in onDestroy so that PostStoryTask.onPostExecute skips all UI work once the activity
       * is gone.
       */
      boolean destroyed = false;
      /**
       * Set to true only when the image server answers "result:ok"; PostStoryTask resets it at the
       * start of every attempt.
       */
      boolean hasImage = false;
      /**
       * Limits the session refresh and re-post to once for each activity instance.
       */
      int retryCount = 0;
      /**
       * Snapshot of the checked text, written on the UI thread before the task starts and read by
       * PostStoryTask.
       */
      String storyContent = "";
      /**
       * Pull distance in pixels that closes the screen: 20% of the larger screen side, e.g. 0.2 *
       * 1920 = 384 px on a 1080x1920 screen.
       */
      int dismissDistance = (int) (0.2F * (AppUtils.screenWidthPx > AppUtils.screenHeightPx ? AppUtils.screenWidthPx : AppUtils.screenHeightPx));
      /**
       * Side in pixels of the square thumbnail, and the bound used when scaling the image for
       * upload.
       */
      int thumbSize = 900;
      /**
       * Substrings searched for in server responses; either one sends a delete request for the
       * image and shows a specific alert.
       */
      String blockedMessage = "account has been blocked";
      String expiredMessage = "Session expired";

      /**
       * Tells AppUtils the activity is released before finishing it; the pull-to-dismiss, close
       * button and alert flag 2 paths all end here.
       */
      private void closeScreen()
        {
          AppUtils.releaseActivity(this);
          this.finish();
        }


      /**
       * The tag "alert:" + flag is how onDialogResult knows which alert was answered.
       * commitAllowingStateLoss lets the alert be added even after state is saved. Any exception
       * is swallowed, so the alert simply does not appear.
       */
      private void showAlert(int flag, String title, String message, boolean show_yes_button, boolean show_no_button)
        {
          try
            {
              this.getSupportFragmentManager().beginTransaction().add(AlertDialogFragment.newAlertWithFlags(title, message, show_yes_button, show_no_button), "alert:" + flag).commitAllowingStateLoss();
            }
          catch(Exception e)
            {
            }
        }


      /**
       * Clamps alpha to 0..1 and maps it linearly onto the alpha of a black overlay between 100
       * and 204. For example, 1 gives 204, 0.5 gives 204 - 52 = 152, and 0 gives 100.
       */
      private int overlayColor(float alpha)
        {
          if(alpha > 1F)
            alpha = 1F;
          else if(alpha < 0F)
            alpha = 0F;
          return Color.argb(204 - (int) ((1F - alpha) * 104F), 0, 0, 0);
        }


      /**
       * AppUtils.imageServers holds colon-separated entries, and one entry is picked with equal
       * chance; with three entries, each has a one-in-three chance.
       */
      private String pickRandomServer()
        {
          String[] servers = AppUtils.imageServers.split(":");
          return servers[new Random().nextInt(servers.length)];
        }


      /**
       * The new Rect has top 0, so the visible height is just the height of backgroundLayout. If
       * the root view is more than 100 dp taller than that, the soft keyboard is taken to be open.
       */
      private boolean isKeyboardVisible()
        {
          Rect r = new Rect();
          int visible_height, keyboard_height;
          r.bottom = backgroundLayout.getHeight();
          visible_height = r.bottom - r.top;
          keyboard_height = backgroundLayout.getRootView().getHeight() - visible_height;
          return keyboard_height > AppUtils.dpToPx(100F);
        }


      /**
       * Makes a blocking network call, so it must run off the UI thread. Only a reply starting
       * with "unique:0" counts as taken; any other reply, including an error text, is treated as
       * unique.
       */
      private boolean isStoryIdUnique(String story_id)
        {
          HashMap<String, String> post_map = new HashMap<>();
          post_map.put("story_id", story_id);
          String result = HttpHelper.sendRequest("POST", "https://" + AppUtils.serverHost + "/st/uq.x", post_map, false);
          return !result.startsWith("unique:0");
        }


      /**
       * Builds 24 random hex digits, or 96 random bits, from a single non-secure Random.
       */
      private String generateStoryId()
        {
          Random r = new Random();
          String new_id = "";
          for(int i = 0; i < 24; i++)
            new_id += Integer.toHexString(r.nextInt(16));
          return new_id.toLowerCase();
        }


      /**
       * An image from outside the app directory is first copied to a new app image path and
       * rotated by its reported orientation, so the rest of the code works on the app's own copy.
       * extractThumbnail center-crops to a square of thumbSize and recycles the full bitmap. The
       * photo view height is the card's measured height minus 75 dp. If decoding fails, the
       * thumbnail is null and the image is cleared.
       */
      private void showImage(String source_path)
        {
          String path = source_path;
          if(!path.contains(AppUtils.appDirectory))
            {
              String extStorageDir = AppUtils.newImagePath(this);
              AppUtils.copyFile(path, extStorageDir);
              path = extStorageDir;
              AppUtils.rotateImage(path, AppUtils.imageRotation(this, path));
            }
          Bitmap bitmap =  BitmapFactory.decodeFile(path);
          Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, thumbSize, thumbSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
          if(null != thumb)
            {
              imagePath = path;
              findViewById(R.id.story_image_placeholder).setVisibility(View.INVISIBLE);
              int photo_height = card.getMeasuredHeight() - AppUtils.dpToPx(15F) - AppUtils.dpToPx(60F);
              photoView.getLayoutParams().height = photo_height;
              photoView.setImageBitmap(thumb);
              photoView.setVisibility(View.VISIBLE);
            }
          else
            clearImage();
        }


      /**
       * Writes the bitmap as a JPEG at quality 100 to a new app image path, then passes it to
       * rotateImage with 0 degrees. It shows the file through showImage and returns true only when
       * the written file is non-empty. A null bitmap returns false before any file is created.
       */
      private boolean saveBitmap(Bitmap bitmap)
        {
          boolean result = false;
          if(bitmap == null)
            return false;
          String extStorageDir = AppUtils.newImagePath(this);
          try
            {
              FileOutputStream fStream = new FileOutputStream(new File(extStorageDir));
              BufferedOutputStream bos = new BufferedOutputStream(fStream);
              if(bitmap != null)
                {
                  try
                    {
                      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    }
                  catch(Exception e)
                    {
                    }
                  finally
                    {
                      // the buffered stream is flushed before the file stream under it is closed
                      bos.flush();
                      bos.close();
                      fStream.flush();
                      fStream.close();
                    }
                }
            }
          catch(Exception e)
            {
            }
          AppUtils.rotateImage(extStorageDir, 0);
          if(new File(extStorageDir).length() != 0)
            {
              showImage(extStorageDir);
              result = true;
            }
          return result;
        }


      /**
       * The placeholder and the empty imagePath take effect at once. The fade-out takes 250 ms,
       * and when it ends the view is hidden, alpha is reset to 1 so a later showImage appears
       * fully opaque, and the bitmap reference is dropped.
       */
      private void clearImage()
        {
          findViewById(R.id.story_image_placeholder).setVisibility(View.VISIBLE);
          imagePath = "";
          photoView.animate().alpha(0F).setDuration(250).setListener(new AnimatorListenerAdapter()
              {
                public void onAnimationEnd(Animator animator)
                  {
                    super.onAnimationEnd(animator);
                    photoView.setVisibility(View.GONE);
                    photoView.setAlpha(1F);
                    photoView.setImageBitmap(null);
                  }
              });
        }


      /**
       * Newlines become spaces before splitting on single spaces, and the empty pieces left by
       * repeated spaces are not counted. For example, "a  b\nc" splits into "a", "", "b", "c",
       * which is 3 words and passes. Tabs do not separate words. Text over maxChars keeps its
       * first 1996 characters plus "...", which is 1999 in all.
       */
      private void submitStory()
        {
          String[] words;
          int n_words = 0;
          String story_text = storyEditText.getText().toString();
          words = story_text.replace("\n", " ").split(" ");
          for(String s : words)
            if(s.length() > 0)
              n_words++;
          if(n_words < minWords)
            {
              showAlert(5, "", "Your story is too short. Please write at least " + minWords + " words", true, false);
              return;
            }
          if(story_text.length() > maxChars)
            storyContent = story_text.substring(0, maxChars - 4) + "...";
          else
            storyContent = story_text;
          new PostStoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


      /**
       * Runs on PostStoryTask's background thread. The image is scaled within thumbSize by
       * thumbSize, encoded as a JPEG at quality 100, and Base64-encoded with DEFAULT flags, which
       * insert line breaks. It is sent as a data URI tied to the current storyId. If encoding
       * fails, b64 stays empty and no request is sent.
       */
      private void uploadImage(String source_path)
        {
          Bitmap image = AppUtils.loadScaledBitmap(source_path, thumbSize, thumbSize);
          String b64 = "";
          if(null != image)
            {
              ByteArrayOutputStream baos;
              byte[] data;
              try
                {
                  baos = new ByteArrayOutputStream();
                  image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                  data = baos.toByteArray();
                  b64 = Base64.encodeToString(data, Base64.DEFAULT);
                }
              catch (Exception e)
                {
                }
            }
          if(b64.length() > 0)
            {
              // upload
              HashMap<String, String> post_map = new HashMap<>();
              post_map.put("story_id", String.valueOf(storyId));
              post_map.put("image", "data:image/jpeg;base64," + b64);
              String url = "http://" + imageServer + "/st/si.x";
              String result = HttpHelper.sendRequest("POST", url, post_map, false);
              if(result.startsWith("result:ok"))
                hasImage = true;
            }
        }


      /**
       * When AppUtils.checkPermission with code 7 returns false, nothing is opened;
       * onRequestPermissionsResult calls this method again once the permission is granted. On API
       * 18 and later, a single-selection GET_CONTENT chooser is tried first. ACTION_PICK is used
       * on older versions or when that throws. Both use request code 999, which onActivityResult
       * checks.
       */
      public void pickImage()
        {
          if (!AppUtils.checkPermission(this, 7))
            return;
          boolean picked = false;
          if(Build.VERSION.SDK_INT >= 18)
            {
              try
                {
                  Intent intent = new Intent(Intent.ACTION_GET_CONTENT, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                  intent.setType("image/*");
                  intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                  startActivityForResult(Intent.createChooser(intent, "Select a Photo"), 999);
                  picked = true;
                }
              catch(Exception e)
                {
                }
            }
          if(!picked)
            {
              Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
              photoPickerIntent.setType("image/*");
              startActivityForResult(photoPickerIntent, 999);
            }
        }


      /**
       * When y is positive, the content is scrolled rather than pulled, so the card is reset and
       * the backdrop is made fully dark. Releasing the pull, or pulling back up, animates the card
       * from its current offset back to 0 over 300 ms with overshoot while the backdrop returns to
       * full darkness. A downward pull moves the card by damp_dy and dims the backdrop in
       * proportion.
       */
      @Override
      public void onPullChanged(PullDownScrollView scrollView, int y, float damp_dy, boolean end_scroll)
        {
          final int border1 = AppUtils.dpToPx(30F);
          final int border2 = AppUtils.dpToPx(15F);
          if(y > 0)
            {
              card.setTranslationY(0);
              backgroundLayout.setBackgroundColor(overlayColor(1F));
            }
          else if(end_scroll || damp_dy < 0)
            {
              final float startY = card.getTranslationY();
              // For example, a card released at 192 px with dismissDistance 384 starts at alpha
              // 0.5 and animates back to 1.
              final float startAlpha = 1F - (startY / (float) dismissDistance);
              Animation a = new Animation()
                {
                  @Override
                  protected void applyTransformation(float interpolatedTime, Transformation t)
                    {
                      card.setTranslationY(startY * (1F - interpolatedTime));
                      backgroundLayout.setBackgroundColor(overlayColor(startAlpha + (1F - startAlpha) * interpolatedTime));
                    }
                };
              a.setDuration(300);
              a.setInterpolator(new OvershootInterpolator());
              scrollView.startAnimation(a);
            }
          else if(damp_dy > 0)
            {
              card.setTranslationY(damp_dy);
              // For example, a pull of 192 against 384 gives 0.5, which overlayColor turns into an
              // overlay alpha of 152; at 384 or more the screen closes.
              float a = 1F - ((float) damp_dy / (float) dismissDistance);
              backgroundLayout.setBackgroundColor(overlayColor(a));
              if(damp_dy >= dismissDistance)
                closeScreen();
            }
        }


      /**
       * The flag after "alert:" decides what happens. A confirmed 1 removes the image, a confirmed
       * 2 closes the screen, and a confirmed 6 submits the story. A canceled 6 opens the image
       * picker instead. Other flags, such as 5, and tags that cannot be parsed leave n at -1 or
       * fall through the switch without any action.
       */
      @Override
      public void onDialogResult(String tag, boolean canceled, CharSequence input)
        {
          int n = -1;
          if(!canceled && tag.startsWith("alert:"))
            {
              try
                {
                  n = Integer.parseInt(tag.split(":")[1]);
                }
              catch(Exception e)
                {
                }
              if(n >= 0)
                switch(n)
                  {
                    case 1: // remove image
                      clearImage();
                      break;

                    case 2: // close screen
                      closeScreen();
                      break;

                    case 6: // post story
                      submitStory();
                      break;
                  }
            }
          else if(canceled && tag.startsWith("alert:"))
            {
              try
                {
                  n = Integer.parseInt(tag.split(":")[1]);
                }
              catch(Exception e)
                {
                }
              if(n >= 0)
                switch(n)
                  {
                    case 6: // pick image
                      pickImage();
                      break;
                  }
            }
        }


      /**
       * A resultCode of 0 is RESULT_CANCELED, which returns at once. Each image is first decoded
       * through MediaStore. If that yields null, the file path is resolved and decoded with
       * ImageDecoder on API 28 and later. Every bitmap then goes through saveBitmap. The toast
       * appears only when no image was saved.
       */
      @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
          boolean image = false;
          super.onActivityResult(requestCode, resultCode, data);
          if(resultCode == 0)
            return;
          if(requestCode == 999 && resultCode == RESULT_OK)
            {
              // A null getData with a result present means the picker returned its selection
              // through ClipData.
              if(Build.VERSION.SDK_INT >= 18 && data.getData() == null) //multiselection
                {
                  ClipData clipData = data.getClipData();
                  for(int i = 0; i < clipData.getItemCount(); i++)
                    {
                      try
                        {
                          Uri uri = clipData.getItemAt(i).getUri();
                          Bitmap bitmap = null;
                          bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                          if(null == bitmap)
                            {
                              String path = PathUtils.getPathFromUri(this, uri);
                              if(!path.isEmpty())
                                {
                                  File imgFile = new File(path);
                                  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                    {
                                      ImageDecoder.Source source;
                                      source = ImageDecoder.createSource(imgFile);
                                      try
                                        {
                                          bitmap = ImageDecoder.decodeBitmap(source);
                                        }
                                      catch(Exception e)
                                        {
                                        }
                                    }
                                }
                            }
                          // Every successful save goes through showImage, so with several items
                          // the last one saved becomes the shown image and imagePath.
                          if(saveBitmap(bitmap))
                            image = true;
                        }
                      catch(Exception e)
                        {
                        }
                    }
                }
              else
                {
                  try
                    {
                      Uri selectedImg = data.getData();
                      Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImg);
                      if(null == bitmap)
                        {
                          String path = PathUtils.getPathFromUri(this, selectedImg);
                          if(!path.isEmpty())
                            {
                              File imgFile = new File(path);
                              if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                {
                                  ImageDecoder.Source source;
                                  source = ImageDecoder.createSource(imgFile);
                                  try
                                    {
                                      bitmap = ImageDecoder.decodeBitmap(source);
                                    }
                                  catch (Exception e)
                                    {
                                    }
                                }
                            }
                        }
                      if(saveBitmap(bitmap))
                        image = true;
                    }
                  catch (Exception e)
                    {
                    }
                }
              if(!image)
                Toast.makeText(this, "Unsupported image format", Toast.LENGTH_LONG).show();
            }
        }


      /**
       * Only the close button uses this listener; the other buttons have their own anonymous
       * listeners.
       */
      @Override
      public void onClick(View view)
        {
          if(view.getId() == R.id.close_button)
            closeScreen();
        }


      @Override
      public void onConfigurationChanged(Configuration newConfig)
        {
          super.onConfigurationChanged(newConfig);
        }


      /**
       * Wires the buttons, the image holder, the pull listener, the hint toggle and keyboard
       * tracking. The editor is focused and the keyboard requested right away.
       */
      @Override
      public void onCreate(Bundle savedInstanceState)
        {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.story_entry);
          DisplayMetrics metrics = this.getResources().getDisplayMetrics();
          float dp = metrics.density;
          // Picked before any posting, so every request in this session uses the same image host.
          imageServer = pickRandomServer();
          backgroundLayout = findViewById(R.id.background_layout);
          TextView storyTitleTextView = findViewById(R.id.story_title);
          closeButton = findViewById(R.id.close_button);
          closeButton.setOnClickListener(this);
          closeButton.setTypeface(AppUtils.regularTypeface);
          ((Button) findViewById(R.id.pick_image_button)).setTypeface(AppUtils.regularTypeface);
          ((Button) findViewById(R.id.pick_image_button)).setOnClickListener(new View.OnClickListener()
              {
                public void onClick(View view)
                  {
                    pickImage();
                  }
              });
          ((Button) findViewById(R.id.post_story_button)).setTypeface(AppUtils.regularTypeface);
          ((Button) findViewById(R.id.post_story_button)).setOnClickListener(new View.OnClickListener()
              {
                public void onClick(View view)
                  {
                    submitStory();
                  }
              });
          photoView = findViewById(R.id.story_image);
          ((RelativeLayout) findViewById(R.id.story_image_holder)).setOnClickListener(new View.OnClickListener()
              {
                public void onClick(View view)
                  {
                    // A tap asks for confirmation only when an image is attached; a "yes" comes
                    // back to onDialogResult as flag 1.
                    if(!"".equals(imagePath))
                      showAlert(1, "", "Remove this story image?", true, true);
                  }
              });
          RelativeLayout scroll_holder = findViewById(R.id.scroll_holder);
          ScrollView scrollView = findViewById(R.id.scroll_view);
          loadingOverlay = findViewById(R.id.loading_overlay);
          loadingOverlay.setVisibility(View.VISIBLE);
          TextView loadingText = findViewById(R.id.loading_text);
          // The random int lies between Integer.MAX_VALUE / 2 - 10 and Integer.MAX_VALUE - 10, so
          // the sum cannot overflow. The current time in milliseconds is appended as text.
          AppUtils.requestNonce = "" + ((int) (Math.random() * (Integer.MAX_VALUE / 2)) + (Integer.MAX_VALUE / 2 - 10)) + System.currentTimeMillis();
          loadingOverlay.setVisibility(View.INVISIBLE);
          card = (CardView) findViewById(R.id.story_card);
          pullDownScrollView = findViewById(R.id.pull_down_scroll_view);
          pullDownScrollView.setPullChangedListener(this);
          storyEditText = (EditText) findViewById(R.id.story_text);
          storyEditText.requestFocus();
          showSoftKeyboard(storyEditText);
          storyEditText.addTextChangedListener(new TextWatcher()
              {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}


                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                  {
                    // The hint is visible only while the editor is empty.
                    int len = charSequence.length();
                    ((TextView) findViewById(R.id.story_hint)).setVisibility(len > 0 ? View.GONE : View.VISIBLE);
                  }


                @Override
                public void afterTextChanged(Editable editable) {}
              });
          backgroundLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
              {
                @Override
                public void onGlobalLayout()
                  {
                    // Records that the keyboard has been seen open; onPause resets this flag.
                    boolean new_state = isKeyboardVisible();
                    if(new_state) // up
                      keyboardShown = true;
                    else       // down
                      if(keyboardShown)
                        {
                          if(!paused)
                            {
                            }
                        }
                  }
              });
        }


      /**
       * Sets the flag before the framework teardown so that a task still running sees it in
       * onPostExecute.
       */
      @Override
      protected void onDestroy()
        {
          destroyed = true;
          super.onDestroy();
        }


      /**
       * Focus is cleared and needsKeyboardRefocus is set so that onWindowFocusChanged brings the
       * keyboard back when the window is focused again.
       */
      @Override
      protected void onPause()
        {
          paused = true;
          keyboardShown = false;
          needsKeyboardRefocus = true;
          storyEditText.clearFocus();
          super.onPause();
        }


      /**
       * Calls pickImage once for each granted CAMERA or WRITE_EXTERNAL_STORAGE entry, whatever the
       * request code.
       */
      @Override
      public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          for(int i = 0; i < permissions.length; i++)
            {
              String permission = permissions[i];
              int grantResult = grantResults[i];
              if(permission.equals(Manifest.permission.CAMERA) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                if(grantResult == PackageManager.PERMISSION_GRANTED)
                  pickImage();
            }
        }


      @Override
      protected void onResume()
        {
          super.onResume();
          paused = false;
        }


      /**
       * Clearing focus first lets the requestFocus in showSoftKeyboard succeed again, so the
       * keyboard is shown after a pause. The flag keeps this to the first focus gain after
       * onPause.
       */
      @Override
      public void onWindowFocusChanged(boolean hasFocus)
        {
          super.onWindowFocusChanged(hasFocus);
          if(hasFocus && needsKeyboardRefocus)
            {
              needsKeyboardRefocus = false;
              storyEditText.clearFocus();
              showSoftKeyboard(storyEditText);
            }
        }

      /**
       * Shows the keyboard only if the view actually takes focus; SHOW_IMPLICIT asks for it
       * without forcing it.
       */
      public void showSoftKeyboard(View view)
        {
          if(view.requestFocus())
            {
              InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }


      /**
       * Informs AppUtils when the activity resumes, after its fragments are resumed.
       */
      @Override
      protected void onResumeFragments()
        {
          super.onResumeFragments();
          AppUtils.onActivityResumed(this);
        }


      // ------------------------------------------- Async task ----------------------------------------------
      private class PostStoryTask extends AsyncTask<String, Void, String>
        {
          /**
           * The local story record, made of "name=::=value" fields joined with
           * AppUtils.ENTRY_SEPARATOR. It is built in the background and broadcast from
           * onPostExecute only after a successful post.
           */
          private String response = "";

          /**
           * The steps run in order: find a free story id, upload the image under that id, build
           * the local record, encrypt the request fields, post them, and on failure ask the image
           * server to delete the image. Every network call here blocks, which is why it runs on
           * the pool thread.
           */
          @Override
          protected String doInBackground(String... notUsedParam)
            {
              HashMap<String, String> post_map = new HashMap<>();
              boolean unique = false;
              // Repeats until the server stops answering "unique:0" for a fresh id.
              while(!unique)
                {
                  storyId = generateStoryId();
                  unique = isStoryIdUnique(storyId);
                }
              // Reset so that a re-post after a session refresh uploads the image again under the
              // new storyId.
              hasImage = false;
              if(!"".equals(imagePath))
                uploadImage(imagePath);
              String photo_id = "";
              // photo_id stays empty unless the upload succeeded; otherwise it names the image
              // host after a "1:" prefix.
              if(hasImage)
                photo_id = "1:" + imageServer;
              ArrayList<String> fields = new ArrayList<>();
              fields.add("story_text=::=" + AppUtils.encodeField(storyContent));
              fields.add("user_id=::=" + AppUtils.account.userId);
              fields.add("story_id=::=" + storyId);
              fields.add("photo_id=::=" + photo_id);
              fields.add("timestamp=::=" + AppUtils.currentTimestamp());
              fields.add("in_dating" + "=::=" + 1);
              fields.add("full_name" + "=::=" + AppUtils.encodeField("Myself"));
              fields.add("n_likes" + "=::=" + 0);
              fields.add("n_views" + "=::=" + 0);
              fields.add("n_followers" + "=::=" + 0);
              fields.add("n_comments" + "=::=" + 0);
              fields.add("combined_comments" + "=::=" + "");
              fields.add("comments_allowed" + "=::=" + 1);
              fields.add("public" + "=::=" + 1);
              response = org.apache.commons.lang3.StringUtils.join(fields, AppUtils.ENTRY_SEPARATOR);
              fields.clear();
              fields.add("session_id=" + AppUtils.account.sessionId);
              fields.add("user_id=" + AppUtils.account.userId);
              fields.add("story_id=" + storyId);
              fields.add("story_text=" + AppUtils.encodeField(storyContent));
              fields.add("img_server=" + imageServer);
              fields.add("has_image=" + (hasImage ? 1 : 0));
              fields.add("in_dating" + "=" + 1);
              // The request fields are joined with "~=#:~" and sent only in encrypted form.
              String post_data = org.apache.commons.lang3.StringUtils.join(fields, "~=#:~");
              // The first 16 characters of the decoded string form a 128-bit AES key.
              String key = AppUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false).substring(0, 16); // 16 len
              // This default is returned when anything in the encrypt-and-send block throws.
              // Because it starts with "error:", it also triggers the image delete below.
              String result = "error:Server is not responding. Please try again in about 10 minutes.";
              try
                {
                  String init_vector = AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false);
                  // AES in CBC mode needs a 16-byte IV, so the decoded string must give 16 bytes
                  // in UTF-8.
                  IvParameterSpec ivSpec = new IvParameterSpec(init_vector.getBytes("UTF8"));
                  Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                  SecretKeySpec newKey = new SecretKeySpec(key.getBytes("UTF8"), "AES");
                  cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);
                  // The ciphertext is Base64-encoded and passed through AppUtils.encodeField, then
                  // sent as the single parameter "e".
                  String encrypted_post_data = AppUtils.encodeField(Base64.encodeToString(cipher.doFinal(post_data.getBytes("UTF8")), Base64.DEFAULT));
                  post_map.clear();
                  post_map.put("e", encrypted_post_data);
                  result = HttpHelper.sendRequest("POST", "https://" + AppUtils.serverHost + "/st/us.x", post_map, false);
                }
              catch(Exception e)
                {
                }
              // An error, a blocked account or an expired session all ask the image server to drop
              // any image uploaded under this storyId.
              if(result.startsWith("error:") || result.contains(blockedMessage) || result.contains(expiredMessage))
                {
                  post_map.clear();
                  post_map.put("story_id", storyId);
                  HttpHelper.sendRequest("POST", "http://" + imageServer + "/st/di.x", post_map, false);
                }
              return result;
            }


          /**
           * Does nothing once the activity is destroyed. An expired session triggers one silent
           * refresh and re-post; a second expiry shows a failure alert. A blocked account gets its
           * own alert. Otherwise a success broadcasts the record and confirms, and an error shows
           * the server's text without its "error:" prefix. Every alert uses flag 2, so dismissing
           * it with "yes" closes the screen.
           */
          @Override
          protected void onPostExecute(String result)
            {
              if(destroyed)
                return;
              String message = "Your story has been posted. You can check likes and comments by going to Account > My stories.";
              if(result.startsWith("error:"))
                message = result.replace("error:", "");
              if(result.contains(expiredMessage))
                {
                  // retryCount is never reset, so only the first expiry in this activity is
                  // retried.
                  if(retryCount == 0)
                    {
                      retryCount++;
                      new RefreshSessionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                      return;
                    }
                  showAlert(2, "", "Server is not responding. Please try again in about 10 minutes.", true, false);
                }
              else if(result.contains(blockedMessage))
                showAlert(2, "", "This account has been blocked.", true, false);
              else
                {
                  // On success, the "newStory" local broadcast carries the record built in
                  // doInBackground under "story_record".
                  if(!result.startsWith("error:"))
                    {
                      findViewById(R.id.loading_overlay).setVisibility(View.INVISIBLE);
                      Intent newStoryIntent = new Intent("newStory");
                      newStoryIntent.putExtra("story_record", response);
                      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(StoryEntry.this).sendBroadcast(newStoryIntent);
                    }

                  // show confirmation message
                  showAlert(2, "", message, true, false);
                }
            }


          /**
           * Shows the loading overlay before any network work starts.
           */
          @Override
          protected void onPreExecute()
            {
              findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
            }
        }


      /**
       * Resets the session and logs in again with the stored account credentials on a pool thread,
       * then starts a new PostStoryTask. PostStoryTask picks a new story id and uploads the image
       * again.
       */
      private class RefreshSessionTask extends AsyncTask<Void, Void, String>
        {
          @Override
          protected String doInBackground(Void... unused)
            {
              AppUtils.resetSession(StoryEntry.this, true);
              AppUtils.performLogin(StoryEntry.this, AppUtils.account.username, AppUtils.account.password);
              return "";
            }


          @Override
          protected void onPostExecute(String unused)
            {
              new PostStoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }


          @Override
          protected void onPreExecute()
            {
            }
        }
    }
