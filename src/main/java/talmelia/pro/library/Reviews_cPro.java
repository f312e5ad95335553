/*
 * Android screen where a signed-in user reads and writes star-rated reviews of a poster. onCreate
 * reads the poster and posting ids from the intent extras, builds five star buttons, slides the
 * review box in and starts three parallel background tasks: one loads review rows, one fetches the
 * poster's level and one loads the poster photo. Submitting checks sign-in, email validation and
 * rating, posts the review, swaps the user's own row into the list, then posts the average score
 * and review count for the posting. Reviews are held as strings of six "::"-separated fields, read
 * alike by parsing, sorting and averaging. The finished flag, set by close, makes late task
 * results and timers skip their UI work.
 */
package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.commons.lang3.StringUtils;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.HttpFetcher;
import imagecache.ImageCache;

public class Reviews_cPro extends FragmentActivity implements View.OnClickListener,
        DialogResultListener {
    /**
     * Empty strings mean "not supplied"; onCreate and the tasks test them with "".equals rather
     * than null checks.
     */
    String photoUrl = "", posterName = "", posterId = "";
    /**
     * Used only by the character counter text; reaching exactly this length turns the counter red.
     */
    int maxLength = 200;
    /**
     * Maps star position 0 to 4 to the generated view id of that star's ImageView, filled by
     * addStarButtons and read by setRating.
     */
    HashMap<Integer, Integer> starImageIds = new HashMap<Integer, Integer>();
    /**
     * Zero-based: score sent to the server is rating + 1, so -1 means no star has been chosen and
     * blocks submitReview.
     */
    int rating = -1; // 0 <= rating <= 4
    /**
     * Each entry is one raw review row; rows are appended by loadReviews and replaceOwnReview,
     * reordered by sortReviews and read on a background thread by ReviewSubmitTask.
     */
    ArrayList<String> reviews = new ArrayList<String>();
    private static int animationDuration = 250; // time in ms to animate
    /**
     * -1 stays when the extra is absent, and onCreate then closes the screen since a valid id is
     * needed to build the upload host in ReviewSubmitTask.
     */
    int centerId = -1;
    String postingId = "";
    private TextWatcher textWatcher;
    EditText reviewInput;
    TextView charCounter;
    /**
     * Kept so hideOverlay can cancel the endless shimmer started in startShimmer; hideOverlay
     * needs startShimmer to have run first.
     */
    TranslateAnimation shimmerAnimation = null;
    /**
     * Set by close before the exit animation; every task callback, delayed hide and the photo
     * runnable returns early once it is true.
     */
    boolean finished = false;

    private enum SlideDirection {SHOW, HIDE}

    /**
     * SHOW drops the box in from half a screen height above its place; HIDE lifts it a full screen
     * height up and finishes the activity when that ends. setFillAfter keeps the box at its end
     * position so it does not snap back before finish runs.
     */
    private void animateSlide(SlideDirection direction) {
        RelativeLayout box = (RelativeLayout) findViewById(ViewIds.reviewBox);
        TranslateAnimation transAnim;
        if (direction == SlideDirection.SHOW) {
            transAnim = new TranslateAnimation(0, 0, -AppUtils.screenHeightPx / 2, 0);
        } else {
            transAnim = new TranslateAnimation(0, 0, 0, -AppUtils.screenHeightPx);
            transAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    finish();
                }
            });
        }
        transAnim.setDuration(animationDuration);
        transAnim.setFillAfter(true);
        box.startAnimation(transAnim);
    }

    /**
     * Null or empty messages are ignored, which also covers an "error:" reply with no text after
     * the prefix.
     */
    private void showErrorMessage(String message) {
        if (message == null) {
            return;
        }
        if (message.length() == 0) {
            return;
        }
        TextView noticeText = (TextView) findViewById(ViewIds.errorNotice);
        noticeText.setText(message);
        // animate
        noticeText.setAlpha(0.0f);
        noticeText.setVisibility(View.VISIBLE);
        noticeText.animate().alpha(1.0f).setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // wait 8 seconds and fade out
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideErrorMessage();
                                    }
                                }); // runOnUiThread
                            } // run (runnable)
                        }, 8000); // handler.postDelayed
                    } // onAnimationEnd
                }); // setListener
    }

    /**
     * Scrolls the content to the top first so the notice is in view, then fades it in and hides it
     * after the same 8 second wait as error messages.
     */
    private void showStatusNotice() {
        TextView statusNotice = (TextView) findViewById(ViewIds.statusNotice);
        scrollTo(0);
        statusNotice.setAlpha(0.0f);
        statusNotice.setVisibility(View.VISIBLE);
        statusNotice.animate().alpha(1.0f).setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // wait 8 seconds and fade out
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideStatusNotice();
                                    }
                                }); // runOnUiThread
                            } // run (runnable)
                        }, 8000); // handler.postDelayed
                    } // onAnimationEnd
                }); // setListener
    }

    /**
     * Rebuilds the row of five rating buttons from scratch; removeAllViews keeps repeated calls
     * from stacking duplicates, and map entries for keys 0 to 4 are simply overwritten.
     */
    private void addStarButtons() {
        RelativeLayout rateMain = (RelativeLayout) findViewById(ViewIds.ratingStars);
        rateMain.removeAllViews();

        // Holds the id of the previous button; -1 marks the first one, which gets a 5 dp left
        // margin instead of a RIGHT_OF rule.
        int left = -1;
        for (int i = 0; i < 5; i++) {
            RelativeLayout.LayoutParams rl;
            // Copied to a final local so each click listener captures its own position; tapping
            // the third button calls setRating(2).
            final int index = i;

            // The 32 dp white container is the touch target and the 24 dp star image is centred
            // inside it.
            RelativeLayout buttonRL = new RelativeLayout(this);
            buttonRL.setBackgroundColor(Color.parseColor("#ffffff"));
            rl = new RelativeLayout.LayoutParams(AppUtils.dpToPx(32.0f), AppUtils.dpToPx(32.0f));
            if (left != -1) {
                rl.addRule(RelativeLayout.RIGHT_OF, left);
            } else {
                rl.setMargins(AppUtils.dpToPx(5.0f), 0, 0, 0);
            }
            buttonRL.setLayoutParams(rl);
            // The id is generated after the layout rule is set, so the next button anchors to this
            // one.
            left = AppUtils.generateViewId();
            buttonRL.setId(left);
            buttonRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    setRating(index);
                }
            });
            rateMain.addView(buttonRL);

            ImageView star = new ImageView(this);
            rl = new RelativeLayout.LayoutParams(AppUtils.dpToPx(24.0f), AppUtils.dpToPx(24.0f));
            rl.addRule(RelativeLayout.CENTER_IN_PARENT);
            star.setLayoutParams(rl);
            int starId = AppUtils.generateViewId();
            star.setId(starId);
            Drawable drawable = ResourcesCompat.getDrawable(this.getResources(),
                    DrawableIds.starEmpty, null);
            star.setImageDrawable(drawable);
            buttonRL.addView(star);

            // Recorded so setRating can later find this star by position and swap its drawable.
            starImageIds.put(Integer.valueOf(i), Integer.valueOf(starId));
        } // for i
    } // addStarButtons

    /**
     * Marks the screen finished first, so pending tasks and timers stop touching views, then
     * notifies AppUtils and slides the box out; finish happens when that animation ends.
     */
    private void close() {
        finished = true;
        AppUtils.releaseActivity(this);
        animateSlide(SlideDirection.HIDE);
    }

    /**
     * The fragment tag "alert:" + alertId is what onDialogResult later parses to decide what to
     * do; alert 2 closes the screen.
     */
    private void showAlert(int alertId, String title, String content, boolean addOkButton,
                           boolean showAsCancellable) {
        DialogFragment alertDialog = AlertDialogFragment.newAlertWithFlags(
                title, content, addOkButton, showAsCancellable);
        try {
            String tag = "alert:" + alertId;
            // commitAllowingStateLoss lets the dialog be added from an async callback even after
            // state was saved; any exception here is dropped and no dialog appears.
            getSupportFragmentManager().beginTransaction().add(alertDialog, tag).commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    /**
     * Sorts newest first, then inflates one row per review and stacks each below the previous by
     * id; the first row keeps default layout params and sits at the top.
     */
    private void showReviews() {
        RelativeLayout reviewsList = (RelativeLayout) findViewById(ViewIds.reviewsList);
        sortReviews();
        reviewsList.removeAllViews();
        RelativeLayout previousRow = null;
        for (int i = 0; i < reviews.size(); i++) {
            String[] parts = reviews.get(i).split("::");
            RelativeLayout row = (RelativeLayout) getLayoutInflater().inflate(
                    LayoutIds.reviewItem, null, false);
            row.setId(AppUtils.generateViewId());
            if (previousRow != null) {
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rl.addRule(RelativeLayout.BELOW, previousRow.getId());
                row.setLayoutParams(rl);
            }
            reviewsList.addView(row);
            // Rows with fewer than six fields still get a row view, but its stars, name, time and
            // text are left as inflated.
            if (parts.length >= 6) {
                // Fills the first score stars; a score of 3 gives full stars at positions 0, 1 and
                // 2 and empty ones at 3 and 4, with 1 and 5 passed as the parse bounds.
                int score = AppUtils.parseIntInRange(parts[2], 1, 1, 5);
                int[] starIds = {ViewIds.reviewStar1, ViewIds.reviewStar2, ViewIds.reviewStar3,
                        ViewIds.reviewStar4, ViewIds.reviewStar5};
                for (int j = 0; j < 5; j++) {
                    ImageView star = (ImageView) row.findViewById(starIds[j]);
                    Drawable drawable = ResourcesCompat.getDrawable(getResources(),
                            j < score ? DrawableIds.starFull : DrawableIds.starEmpty, null);
                    star.setImageDrawable(drawable);
                }
                ((TextView) row.findViewById(ViewIds.reviewerName)).setText(firstNameOf(parts[1]));
                ((TextView) row.findViewById(ViewIds.reviewTime)).setText(formatDate(parts[5]));
                ((TextView) row.findViewById(ViewIds.reviewContent)).setText(AppUtils.decodeField(parts[3]));
            }
            // The index refers to the sorted order, since sortReviews ran before this loop.
            final int index = i;
            ((RelativeLayout) row.findViewById(ViewIds.reviewRow)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onReviewClick(index);
                        }
                    });
            previousRow = row;
        } // for i
    } // showReviews

    /**
     * Decodes the stored name and returns its first space-separated word; a blank name or one
     * starting with a space gives an empty first token, so the fixed default name is returned.
     */
    private String firstNameOf(String fullName) {
        String name = "cPro User";
        fullName = AppUtils.decodeField(fullName);
        String names[] = fullName.split(" ");
        if (names.length > 0) {
            if (names[0].length() > 0) {
                name = names[0];
            }
        }
        return name;
    }

    /**
     * After the fade, alpha is reset to 1 and the text cleared, so the next showErrorMessage
     * starts from a known state.
     */
    private void hideErrorMessage() {
        if (finished) {
            return;
        }
        // animate
        final TextView noticeText = (TextView) findViewById(ViewIds.errorNotice);
        noticeText.animate().alpha(0.0f).setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        noticeText.setVisibility(View.GONE);
                        noticeText.setAlpha(1.0f);
                        noticeText.setText("");
                    }
                });
    }

    /**
     * Removes the loading overlay and fades in the content; loadReviews calls this first so
     * content appears even when the reply is empty.
     */
    private void showContent() {
        hideOverlay();
        fadeInContent();
    }

    private void hideStatusNotice() {
        if (finished) {
            return;
        }
        // animate
        final TextView statusNotice = (TextView) findViewById(ViewIds.statusNotice);
        statusNotice.animate().alpha(0.0f).setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        statusNotice.setVisibility(View.GONE);
                        statusNotice.setAlpha(1.0f);
                    }
                });
    }

    /**
     * The loop keeps the last row whose first field equals the signed-in user id; only that one is
     * removed before the new row is added and the list redrawn, which also re-sorts it.
     */
    private void replaceOwnReview(String review) {
        int ownIndex = -1;
        int size = reviews.size();
        String[] parts;
        for (int i = 0; i < size; i++) {
            parts = reviews.get(i).split("::");
            // A row made only of separators such as "::" splits to an empty array, so parts[0]
            // would not exist.
            if (parts.length < 1) {
                continue;
            }
            if (parts[0].equals(AppUtils.account.userId)) {
                ownIndex = i;
            }
        }
        if (ownIndex != -1) {
            reviews.remove(ownIndex);
        }
        reviews.add(review);
        showReviews();
    }

    /**
     * Converts a stored 1 to 5 score to the zero-based index setRating uses, so a saved 4 lights
     * stars 0 to 3, and puts the saved text back in the input.
     */
    private void applyOwnRating(int rating, String content) {
        EditText reviewInput = (EditText) findViewById(ViewIds.reviewInput);
        reviewInput.setText(content);
        this.setRating(rating - 1);
    }

    /**
     * Checks run in order: sign-in, validated email, then a chosen rating; each failure returns
     * before any request. The codes given to the sign-in and setup prompts come back through
     * onActivityResult, which calls this method again.
     */
    private void submitReview() {
        AppUtils.onActivityResumed(this);
        if (!AppUtils.requireSignIn(this, 1710, 1711,
                "Sign in to your cPro account to review posters.")) {
            return;
        }
        if (AppUtils.account.emailValidated != 1) {
            AppUtils.promptAccountSetup(this, "Poster Reviewing", 1703);
            return;
        }
        if (rating < 0) {
            showErrorMessage("Please rate your communations with this poster from 1 star (terrible) to 5 stars (outstanding).");
            return;
        }
        // Passing false hides the submit button and shows the progress bar; the invisible button
        // receives no taps while the request is in flight.
        setSubmitting(false);
        String reviewContent = ((EditText) findViewById(ViewIds.reviewInput)).getText().toString();
        new PostReviewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reviewContent);
    }

    /**
     * The field holds seconds since the epoch, multiplied by 1000 for Date; a value that parses to
     * 0 gives an empty string. Month names follow the device's default locale.
     */
    private String formatDate(String dateEpoch) {
        long date = AppUtils.parseLongInRange(dateEpoch, 0, 0, Long.MAX_VALUE);
        if (date == 0) {
            return "";
        }
        Date cal = new Date(date * 1000);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy");
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(cal) + "";
    }

    /**
     * Splits the reply into lines, skipping empty ones, keeps rows with at least six fields and
     * appends them to reviews; the list is redrawn only if it ends up non-empty.
     */
    private void loadReviews(String reviewsData) {
        showContent();
        if (!"".equals(reviewsData)) {
            String rows[] = StringUtils.split(reviewsData, "\n");
            final int MINIMUM_PARTS_COUNT = 6;
            if (rows.length > 0) {
                int size = rows.length;
                String parts[];
                for (int i = 0; i < size; i++) {
                    parts = rows[i].split("::");
                    if (parts.length < MINIMUM_PARTS_COUNT) {
                        continue;
                    }
                    reviews.add(rows[i]);
                    // A row written by the signed-in user prefills the form with that user's score
                    // and text, so resubmitting edits the earlier review.
                    if (parts[0].length() > 0) {
                        if (AppUtils.account != null) {
                            if (parts[0].equals(AppUtils.account.userId)) {
                                // This local shadows the rating field; applyOwnRating sets the
                                // field through setRating.
                                int rating = AppUtils.parseIntInRange(parts[2], 1, 1, 5);
                                String content = AppUtils.decodeField(parts[3]);
                                applyOwnRating(rating, content);
                            }
                        } // AppUtils.account != null
                    } // parts[0].length() > 0
                } // for i
            } // rows.length > 0
        } // reviewsData != ""
        if (reviews.size() > 0) {
            showReviews();
        }
    }

    /**
     * true shows the submit button and hides the progress bar; false does the reverse.
     */
    private void setSubmitting(boolean startSubmitting) {
        Button submitButton = (Button) findViewById(ViewIds.submitButton);
        submitButton.setVisibility(startSubmitting ? View.VISIBLE : View.INVISIBLE);
        ProgressBar submittingProgress = (ProgressBar) findViewById(ViewIds.submitProgress);
        submittingProgress.setVisibility(startSubmitting ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The scroll view is made visible at alpha 0 when the 500 ms fade starts, and its alpha is set
     * to 1 when the fade ends.
     */
    private void fadeInContent() {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                View scroller = findViewById(ViewIds.contentScroll);
                scroller.setAlpha(0.0f);
                scroller.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                View scroller = findViewById(ViewIds.contentScroll);
                scroller.setAlpha(1.0f);
            }
        });
        View scroller = findViewById(ViewIds.contentScroll);
        scroller.startAnimation(fadeIn);
    }

    private void onReviewClick(int index) {

    }

    /**
     * Shared listener for the close and submit buttons, routed by view id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.closeButton) {
            close();
        } else if (v.getId() == ViewIds.submitButton) {
            submitReview();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityReviews);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("posters_photo_url") != null) {
                photoUrl = extras.getString("posters_photo_url");
            }
            if (extras.getString("posters_first_name") != null) {
                posterName = extras.getString("posters_first_name");
            }
            if (extras.getString("poster_id") != null) {
                posterId = extras.getString("poster_id");
            }
            if (extras.getString("posting_id") != null) {
                postingId = extras.getString("posting_id");
            }
            centerId = extras.getInt("center_id", -1);
        }
        // Without a center id or posting id the screen closes, but the rest of setup still runs;
        // finished is already true, so the tasks' results are ignored.
        if (centerId < 0 || "".equals(postingId)) {
            close();
        }
        startShimmer();
        findViewById(ViewIds.closeButton).setOnClickListener(this);
        findViewById(ViewIds.submitButton).setOnClickListener(this);
        reviewInput = ((EditText) findViewById(ViewIds.reviewInput));
        reviewInput.setText("");
        charCounter = (TextView) findViewById(ViewIds.charCounter);

        TextView titleTV = (TextView) findViewById(ViewIds.posterName);
        titleTV.setText(posterName);

        textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
            }

            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
                // Updates the counter on each edit; 200 characters shows "200 / 200" in red,
                // anything else in grey.
                int currentLength = s.length();
                charCounter.setText(currentLength + " / " + maxLength);
                charCounter.setTextColor(Color.parseColor(currentLength == maxLength ?
                        "#ff0000" : "#888888"));
            }
        };
        reviewInput.addTextChangedListener(textWatcher);
        reviewInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus a 300 dp bottom margin is added under the reviews list so there is room
                // to scroll the input area to the top; losing focus removes it.
                if (hasFocus) {
                    RelativeLayout smileyPadding = (RelativeLayout) findViewById(ViewIds.reviewsList);
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) smileyPadding.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, AppUtils.dpToPx(300));
                    smileyPadding.setLayoutParams(layoutParams);
                    Rect mainSpot = new Rect();
                    RelativeLayout md = (RelativeLayout) findViewById(ViewIds.reviewInputArea);
                    md.getHitRect(mainSpot);
                    scrollTo(mainSpot.top);
                } else {
                    RelativeLayout smileyPadding = (RelativeLayout) findViewById(ViewIds.reviewsList);
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) smileyPadding.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, 0);
                    smileyPadding.setLayoutParams(layoutParams);
                }
            }
        });
        addStarButtons();
        // The three tasks run on the thread pool in parallel, so their results can arrive in any
        // order.
        animateSlide(SlideDirection.SHOW);
        AppUtils.onActivityResumed(this);
        new ReviewsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new PosterPhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new ReviewerLevelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                close();
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * Orders reviews by the sixth field, newest first; rows with fewer fields count as time 0 and
     * sink to the end. Times 100 and 200 give signum(200 - 100) = 1, placing 200 first; both
     * values are non-negative, so the subtraction cannot overflow.
     */
    private void sortReviews() {
        if (reviews.size() == 0) {
            return;
        }
        Collections.sort(reviews, new Comparator<String>() {
            public int compare(String s1, String s2) {
                // userId::screenName::score::content::ip::time, newest first
                String parts[], parts2[];
                parts = s1.split("::");
                int value1 = parts.length >= 6 ? AppUtils.parseIntInRange(parts[5], 0, 0, Integer.MAX_VALUE) : 0;
                parts2 = s2.split("::");
                int value2 = parts2.length >= 6 ? AppUtils.parseIntInRange(parts2[5], 0, 0, Integer.MAX_VALUE) : 0;
                return Integer.signum(value2 - value1);
            }
        });
    }

    /**
     * Posted to the scroll view so the scroll runs after any pending layout, such as the margin
     * change in the focus listener.
     */
    private void scrollTo(final int position) {
        final ScrollView scroller = (ScrollView) findViewById(ViewIds.contentScroll);
        scroller.post(new Runnable() {
            @Override
            public void run() {
                scroller.smoothScrollTo(0, position);
            }
        });
    }

    /**
     * Fills every star at or below the given index and empties the rest; an index of -1 empties
     * all. The loop reaches 5, but only keys 0 to 4 exist, so that step is skipped by the
     * containsKey check.
     */
    private void setRating(int rate) {
        rating = rate;
        RelativeLayout rateMain = (RelativeLayout) findViewById(ViewIds.ratingStars);
        for (int i = 0; i <= 5; i++) {
            if (!starImageIds.containsKey(Integer.valueOf(i))) {
                continue;
            }
            int starViewId = starImageIds.get(Integer.valueOf(i)).intValue();
            ImageView star = (ImageView) rateMain.findViewById(starViewId);
            int main = DrawableIds.starEmpty;
            if (i <= rate) {
                main = DrawableIds.starFull;
            }
            Drawable drawable = ResourcesCompat.getDrawable(
                    this.getResources(), main, null);
            star.setImageDrawable(drawable);
        }
    }

    /**
     * Sends the user's rating and text to the server, then on success inserts a local copy of the
     * row and starts ReviewSubmitTask.
     */
    private class PostReviewTask extends AsyncTask<String, Void, String> {
        /**
         * Built on the background thread and read in onPostExecute, so the list gets the same row
         * that was sent.
         */
        String review = "";

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String ... params) {
            String reviewContent = params[0];

            String screenName = AppUtils.encodeField(AppUtils.account.getFirstName());
            String content = AppUtils.encodeField(reviewContent);
            // Seconds since the epoch, the same unit formatDate and sortReviews expect in the
            // sixth field.
            int time = (int) (System.currentTimeMillis() / 1000);

            int score = rating + 1;
            review = AppUtils.account.userId + // review id is the user id
                    "::" + screenName +
                    "::" + score +
                    "::" + content +
                    "::" + "1.1.1.1" +
                    "::" + time;
            // The score and encoded text are packed into one parameter value, sent under "a" with
            // an "x:" prefix.
            String ratingString = "s:" + score + "=_" +
                    "#t:" + content;

            HashMap<String, String> params2 = new HashMap<String, String>();
            params2.put("u", AppUtils.account.userId + "");
            params2.put("k", AppUtils.account.key + "");
            params2.put("n", screenName + "");
            params2.put("o", posterId + "");
            params2.put("a", "x:" + ratingString);

            String url = "https://" +
                    AppUtils.secureServerHost + "/a/r.x";
            return HttpHelper.sendRequest("POST", url, params2, false);
        }

        @Override
        public void onPostExecute(String result) {
            if (finished) {
                return;
            }
            // An "error:" reply restores the submit button and shows the rest of the reply as the
            // message; any other reply counts as success.
            if (result.startsWith("error:")) {
                setSubmitting(true);
                String message = result.replace("error:", "").trim();
                showErrorMessage(message);
                return;
            }
            replaceOwnReview(review);
            new ReviewSubmitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    /**
     * Averages the scores in the reviews list, which now includes the user's own row, and posts
     * the average and row count for this posting to the host named by centerId.
     */
    private class ReviewSubmitTask extends AsyncTask<String, Void, String> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String ... params) {
            // Reads the list on a background thread; the UI thread changed it just before this
            // task started.
            int size = reviews.size();
            int score = 0, sum = 0;
            String parts[] = null;
            for (int i = 0; i < size; i++) {
                parts = reviews.get(i).split("::");
                // Rows with fewer than five fields add nothing to the sum, but size still counts
                // every row.
                if (parts.length < 5) {
                    continue;
                }
                score = AppUtils.parseIntInRange(parts[2], 1, 1, 5);
                sum += score;
            }
            String averageScore = "";
            // With no rows no request is sent and "" is returned; onPostExecute still runs its
            // steps.
            if (size < 1) {
                return averageScore;
            }
            // Worked example: scores 5, 4 and 3 give sum 12 over size 3, sent as "4.00", with a
            // point whatever the device's locale.
            averageScore = String.format(Locale.US, "%.2f", sum * 1.0f / size);
            String url = "https://" + "s" + centerId + "." +
                    "shop.example" + "/l/ul.x";
            HashMap<String, String> params2 = new HashMap<String, String>();
            params2.put("u", AppUtils.account.userId + "");
            params2.put("k", AppUtils.account.key + "");
            params2.put("p", postingId);
            params2.put("s", averageScore);
            params2.put("r", size + "");
            return HttpHelper.sendRequest("POST", url, params2, false);
        }

        @Override
        public void onPostExecute(String result) {
            if (finished) {
                return;
            }
            setSubmitting(true);
            showStatusNotice();
            LocalBroadcastManager.getInstance(
                    Reviews_cPro.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "20"));
            LocalBroadcastManager.getInstance(
                    Reviews_cPro.this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "rev"));
            showAlert(2, "",
                    "Thank you for your feedback!",
                    true, false
            );
        }
    } // ReviewSubmitTask

    /**
     * Fetches the poster's level and shows the matching icon and label.
     */
    private class ReviewerLevelTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... params) {
            String result = "";
            if ("".equals(posterId)) {
                return result;
            }
            String url = "http://" + AppUtils.serverHost +
                    "/s/r.x?u=" + posterId;
            return HttpFetcher.downloadFlat(url);
        }

        @Override
        public void onPostExecute(String result) {
            if (finished) {
                return;
            }
            HashMap<String, String> results = AppUtils.parseResponse(result);
            // A missing "s" key leaves 0, and any value above 5 is also reset to 0, so only 0 to 5
            // reach the switch; "s" of 3 shows the fourth icon and "level 4".
            int rl = 0;
            if (results.containsKey("s")) {
                rl = AppUtils.parseIntInRange(results.get("s"), 0, 0, 1000);
            }
            if (rl > 5) {
                rl = 0;
            }
            switch (rl) {
                case 0:
                    ((ImageView) findViewById(ViewIds.levelIcon)).setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(),
                            DrawableIds.levelNovice, null));
                    ((TextView) findViewById(ViewIds.levelText)).setText("level 1\nnovice");
                    break;
                case 1:
                    ((ImageView) findViewById(ViewIds.levelIcon)).setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(),
                            DrawableIds.levelMaster, null));
                    ((TextView) findViewById(ViewIds.levelText)).setText("level 2\nmaster");
                    break;
                case 2:
                    ((ImageView) findViewById(ViewIds.levelIcon)).setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(),
                            DrawableIds.levelExpert, null));
                    ((TextView) findViewById(ViewIds.levelText)).setText("level 3\nexpert");
                    break;
                case 3:
                    ((ImageView) findViewById(ViewIds.levelIcon)).setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(),
                            DrawableIds.levelWizard, null));
                    ((TextView) findViewById(ViewIds.levelText)).setText("level 4\nwizard");
                    break;
                case 4:
                    ((ImageView) findViewById(ViewIds.levelIcon)).setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(),
                            DrawableIds.levelKnight, null));
                    ((TextView) findViewById(ViewIds.levelText)).setText("level 5\nknight");
                    break;
                case 5:
                    ((ImageView) findViewById(ViewIds.levelIcon)).setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(),
                            DrawableIds.levelRoyalty, null));
                    ((TextView) findViewById(ViewIds.levelText)).setText("level 6\nroyalty");
                    break;
            }
            // Shown after the switch in every case, since rl is always 0 to 5.
            findViewById(ViewIds.levelIcon).setVisibility(View.VISIBLE);
            findViewById(ViewIds.levelText).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests all reviews of the poster; an empty posterId skips the request and loadReviews("")
     * just reveals the content.
     */
    private class ReviewsLoadTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... params) {
            String result = "";
            if ("".equals(posterId)) {
                return result;
            }
            String url = "https://" +
                    AppUtils.secureServerHost + "/a/r.x";
            HashMap<String, String> params2 = new HashMap<String, String>();
            params2.put("o", posterId + "");
            params2.put("a", "r:" + 1);

            return HttpHelper.sendRequest("POST", url, params2, false);
        }

        @Override
        public void onPostExecute(String result) {
            if (finished) {
                return;
            }
            loadReviews(result);
        }
    }

    /**
     * Runs loadPosterPhoto on a background thread; the image is handed to the UI thread inside
     * that method, so onPostExecute has nothing to do.
     */
    private class PosterPhotoTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... params) {
            if (finished) {
                return "";
            }
            loadPosterPhoto();
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            if (finished) {
                return;
            }
        }
    }

    /**
     * Dims the shimmer overlay with black at alpha 85 of 255 and slides the shimmer strip across
     * the screen every 2000 ms without end. With density 3 the strip width is (int)(60.5) = 60, so
     * on a 1080 px screen it moves from 60 to 1140.
     */
    public void startShimmer() {
        int shimmerOverlayId = ViewIds.shimmerOverlay;
        int shimmerId = ViewIds.shimmer;
        findViewById(shimmerOverlayId).setVisibility(View.VISIBLE);
        findViewById(shimmerOverlayId).setBackgroundColor(
                Color.argb(85, 0, 0, 0));

        int containerWidth = getResources().getDisplayMetrics().widthPixels;
        int shimmerWidth = (int) (AppUtils.density * 20 + 0.5);
        int startX = shimmerWidth;
        int endX = containerWidth + shimmerWidth;
        shimmerAnimation = new TranslateAnimation(startX, endX, 0, 0);
        shimmerAnimation.setDuration(2000);
        shimmerAnimation.setFillAfter(true);
        shimmerAnimation.setRepeatCount(Animation.INFINITE);
        shimmerAnimation.setRepeatMode(Animation.INFINITE);
        findViewById(shimmerId).startAnimation(shimmerAnimation);
    }

    /**
     * Stops the shimmer, then fades the loading overlay out over 500 ms and sets it GONE when the
     * fade ends so it no longer blocks touches.
     */
    public void hideOverlay() {
        int shimmerOverlayId = ViewIds.loadingOverlay;
        shimmerAnimation.cancel();
        AlphaAnimation disappearAnimation = new AlphaAnimation(1.0f, 0.0f);
        disappearAnimation.setDuration(500);
        disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(ViewIds.loadingOverlay).setVisibility(View.GONE);
            }
        });
        findViewById(shimmerOverlayId).startAnimation(disappearAnimation);
    }

    /**
     * Called off the UI thread: fetches the photo at 360 by 360, gives up on an empty URL, a null
     * bitmap or one under 2 px wide, builds a circular drawable, then swaps the placeholder for it
     * on the UI thread unless the screen has finished.
     */
    public void loadPosterPhoto() {
        if ("".equals(photoUrl)) {
            return;
        }
        ImageCache cache = null;
        Bitmap bitmap = cache.loadBitmap(photoUrl, this, 360, 360);
        if (bitmap == null) {
            return;
        }
        if (bitmap.getWidth() < 2) {
            return;
        }
        final RoundedBitmapDrawable roundedBitmapDrawable =
                RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        roundedBitmapDrawable.setCircular(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (finished) {
                    return;
                }
                int imageId = ViewIds.posterPhoto;
                ImageView imageView = (ImageView) findViewById(imageId);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(roundedBitmapDrawable);
                findViewById(ViewIds.photoPlaceholder).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    /**
     * Respond to a dialog result.
     */
    public void onDialogResult(String returnTag, boolean cancelled,
                               CharSequence enteredText) {
        // Only non-cancelled results with an "alert:" tag are handled; the number after the colon
        // picks the action. "alert:2" closes the screen, and a tag with no valid number parses to
        // -1 and is ignored.
        if (cancelled) {
            return;
        }
        if (!returnTag.startsWith("alert:")) {
            return;
        }
        int alertId = -1;
        try {
            alertId = Integer.parseInt(returnTag.split(":")[1]);
        } catch (Exception e) {
        }
        if (alertId < 0) {
            return;
        }
        switch (alertId) {
            case 2:
                close();
                break;
            default:
                break;
        }
    }

    /**
     * Listen for results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 9022 with RESULT_OK is handled. Return codes 1710, 1711 and 1703 match the
        // codes submitReview passed to its sign-in and setup prompts, so the submission is
        // retried; 1704 and 1706 show a welcome alert with the user's first name.
        if (requestCode != 9022) {
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        String returnValue = "";
        if (data == null) {
            return;
        }
        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }
        returnValue = extras.getString("return_code");
        if (returnValue.equals("1710") ||
                returnValue.equals("1711") ||
                returnValue.equals("1703")) {
            submitReview();
        } else if (returnValue.equals("1704") ||
                returnValue.equals("1706")) {
            showAlert(1, "",
                    "Welcome back to cPro, " + AppUtils.account.getFirstName() + ".",
                    true, false
            );
        }
    }
}
