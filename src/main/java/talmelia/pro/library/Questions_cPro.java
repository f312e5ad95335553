/*
 * Shows the questions asked about one listing, lets a signed-in user ask a new one, and lets the
 * listing's poster answer them in place. onCreate reads the listing and poster from the intent
 * extras, slides the panel in, and starts background tasks that fetch the question records and the
 * poster's photo. Each record is one "::"-separated line kept in the questions list, and
 * renderQuestions rebuilds every row from that list. Asking and answering each post to the same
 * server endpoint, chosen by centerId, and on success the list is updated locally instead of
 * reloaded. The closing flag is shared with every async callback so that work finishing after
 * close() leaves the views alone.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import imagecache.ImageCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class Questions_cPro extends FragmentActivity implements View.OnClickListener, DialogResultListener {
    /**
     * Slide-in and slide-out time for the panel, in milliseconds.
     */
    private static int animationDuration = 250;

    /**
     * Filled from the intent extras in onCreate; posterId is also compared with the signed-in
     * user's id to decide whether rows offer a reply button.
     */
    String posterPhotoUrl = "", posterFirstName = "", posterId = "";
    TextView charCountView;
    /**
     * Character count at which both counters turn red; it is only compared against, not enforced
     * here.
     */
    int maxLength = 200;
    private TextWatcher charCountWatcher;
    EditText questionInput;

    /**
     * Raw question records, one "::"-separated line each, kept sorted newest first by
     * renderQuestions; row indexes used by the click handlers and SubmitAnswerTask index into this
     * list.
     */
    ArrayList<String> questions = new ArrayList<>();

    /**
     * centerId selects which numbered server receives requests; -1, or an empty postingId, makes
     * onCreate close the screen.
     */
    int centerId = -1;
    String postingId = "", listingTitle = "", listingUrl = "";
    /**
     * Maps a row's index in questions to the view id generated for that row, rebuilt on every
     * render so handlers can find the live row view.
     */
    HashMap<Integer, Integer> questionRowIds = new HashMap<>();

    /**
     * Set by showLoading and cancelled by hideOverlay, so hideOverlay must only run after
     * showLoading.
     */
    TranslateAnimation textAnimation = null;
    /**
     * Set once by close(); async callbacks and delayed hides check it and do nothing once the
     * screen is leaving.
     */
    boolean closing = false;


    /**
     * Loads the poster's photo off the main thread; loadPosterPhoto posts the view update itself,
     * so onPostExecute has nothing to do.
     */
    private class PreloadPosterImageTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... params) {
            if (closing) {
                return "";
            }

            loadPosterPhoto();
            return "";
        }

        @Override
        public void onPostExecute(final String asyncResults) {
            if (closing) {
            }
        }
    }

    private enum AnimationDirection {
        SHOW,
        HIDE
    }

    /**
     * SHOW moves the panel down from half a screen height above its place to its resting position;
     * HIDE moves it up one full screen height and finishes the activity when the motion ends.
     * setFillAfter keeps the panel at the end position so it does not jump back before finish()
     * takes effect.
     */
    private void animateSlide(final AnimationDirection animationDirection) {
        RelativeLayout rl = (RelativeLayout) findViewById(ViewIds.questionsPanel);
        TranslateAnimation ta;

        if (animationDirection == AnimationDirection.SHOW) {
            ta = new TranslateAnimation(0, 0, -AppUtils.screenHeightPx / 2, 0);
        } else {
            ta = new TranslateAnimation(0, 0, 0, -AppUtils.screenHeightPx);
            ta.setAnimationListener(new TranslateAnimation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    finish();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

        ta.setDuration(animationDuration);
        ta.setFillAfter(true);

        rl.startAnimation(ta);
    }


    /**
     * Setting closing first lets any pending task or delayed hide see it before the exit slide
     * starts; the activity ends only when the HIDE animation completes.
     */
    private void close() {
        closing = true;
        AppUtils.releaseActivity(this);
        animateSlide(AnimationDirection.HIDE);
    }


    /**
     * The fragment tag "alert:" plus requestId is how onDialogResult later tells which alert was
     * confirmed; commitAllowingStateLoss and the catch keep a late alert from throwing after the
     * activity state is saved.
     */
    private void showAlert(final int requestId, final String title, final String message, final boolean goYn, final boolean goBack) {
        final DialogFragment alertDialogFragment = AlertDialogFragment.newAlertWithFlags(title, message, goYn, goBack);
        try {
            this.getSupportFragmentManager().beginTransaction().add(alertDialogFragment, "alert:" + requestId).commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }


    /**
     * Fades the status line in over 250 ms and schedules hideStatus 8 seconds after the fade-in
     * ends; null or empty text is ignored.
     */
    private void showStatus(String status) {
        if (status == null || status.length() == 0) {
            return;
        }

        TextView statusView = (TextView) findViewById(ViewIds.statusText);
        statusView.setText(status);
        statusView.setAlpha(0.0f);
        statusView.setVisibility(View.VISIBLE);
        statusView.animate().alpha(1.0f).setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Questions_cPro.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideStatus();
                                    }
                                });
                            }
                        }, 8000L);
                    }
                });
    }

    /**
     * Resets alpha to 1 and clears the text after fading out, so the next showStatus starts from a
     * known state; skipped once closing.
     */
    private void hideStatus() {
        if (closing) {
            return;
        }

        final TextView statusView = (TextView) findViewById(ViewIds.statusText);
        statusView.animate().alpha(0.0f).setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        statusView.setVisibility(View.GONE);
                        statusView.setAlpha(1.0f);
                        statusView.setText("");
                    }
                });
    }


    /**
     * Sorts first so that every row index stored in questionRowIds and captured by the click
     * handlers matches the sorted questions list. Each row is placed BELOW the previous one
     * because the container is a RelativeLayout.
     */
    private void renderQuestions() {
        RelativeLayout questionsList = (RelativeLayout) findViewById(ViewIds.questionsList);

        sortQuestions();
        questionsList.removeAllViews();
        questionRowIds.clear();
        RelativeLayout previousRowLayout = null;

        for (int i = 0; i < questions.size(); i++) {
            String x = questions.get(i);
            // Field layout used here: 1 encoded name, 2 encoded question, 4 question time in
            // seconds, 7 encoded answer, 8 answer time.
            String[] questionInfo = x.split("::");
            RelativeLayout questionRowLayout = (RelativeLayout) getLayoutInflater().inflate(LayoutIds.questionRow, null, false);
            int rowId = AppUtils.generateViewId();
            questionRowIds.put(i, rowId);
            questionRowLayout.setId(rowId);

            if (previousRowLayout != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, previousRowLayout.getId());
                questionRowLayout.setLayoutParams(params);
            }

            questionsList.addView(questionRowLayout);

            // Records with fewer than six fields still get a row, but its name, date and text are
            // left as inflated.
            if (questionInfo.length >= 6) {
                TextView questionerName = (TextView) questionRowLayout.findViewById(ViewIds.questionerName);
                questionerName.setText(displayName(questionInfo[1]));

                TextView questionDate = (TextView) questionRowLayout.findViewById(ViewIds.questionDate);
                questionDate.setText(formatDate(questionInfo[4]));

                TextView questionContent = (TextView) questionRowLayout.findViewById(ViewIds.questionContent);
                questionContent.setText(AppUtils.decodeField(questionInfo[2]));
            }

            // Java split drops trailing empty fields, so a new local record ending in "::::::"
            // splits into 7 parts and shows no answer; an answered record has at least 9 parts
            // with a non-empty field 7.
            if ((questionInfo.length >= 9) && (questionInfo[7].length() > 0)) {
                // question answered
                RelativeLayout answerRowLayout = (RelativeLayout) questionRowLayout.findViewById(ViewIds.answerRow);
                answerRowLayout.setVisibility(View.VISIBLE);

                // date
                TextView answerDate = (TextView) questionRowLayout.findViewById(ViewIds.answerDate);
                answerDate.setText(formatDate(questionInfo[8]));

                // answer
                TextView questionAnswer = (TextView) questionRowLayout.findViewById(ViewIds.answerText);
                questionAnswer.setText(AppUtils.decodeField(questionInfo[7]));

                // answer edit
                EditText answerInput = (EditText) questionRowLayout.findViewById(ViewIds.answerInput);
                // Pre-fills the edit box with the current answer so the poster edits rather than
                // retypes it.
                answerInput.setText(AppUtils.decodeField(questionInfo[7]));
            } else {
                // no answer
                RelativeLayout answerRowLayout = (RelativeLayout) questionRowLayout.findViewById(ViewIds.answerRow);
                answerRowLayout.setVisibility(View.GONE);
            }

            // Only the listing's poster gets state 1 (reply button shown); everyone else gets
            // state 0 with the reply and edit controls hidden.
            if (posterId.equals(AppUtils.account.userId)) {
                setRowState(questionRowLayout, 1);
            } else {
                setRowState(questionRowLayout, 0);
            }

            // Copied to a final local so each row's listeners report their own index, not the
            // loop's last value.
            final int rowIndex = i;
            Button replyButton = (Button) questionRowLayout.findViewById(ViewIds.replyButton);
            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReplyClicked(rowIndex);
                }
            });


            Button submitButton = (Button) questionRowLayout.findViewById(ViewIds.submitAnswerButton);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitAnswer(rowIndex);
                }
            });


            RelativeLayout secondaryButton = (RelativeLayout) questionRowLayout.findViewById(ViewIds.secondaryButton);
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSecondaryClick(rowIndex);
                }
            });


            EditText answerInput = (EditText) questionRowLayout.findViewById(ViewIds.answerInput);
            final TextView charCount = (TextView) questionRowLayout.findViewById(ViewIds.answerCharCount);
            answerInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Counter turns red only when the length equals maxLength exactly, e.g. 200 of
                    // 200; 199 stays grey.
                    int l = s.length();
                    charCount.setText(l + " / " + maxLength);
                    if (l == maxLength) {
                        charCount.setTextColor(Color.parseColor("#ff0000"));
                    } else {
                        charCount.setTextColor(Color.parseColor("#888888"));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            answerInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Adds 300 dp of bottom margin so the list can scroll far enough to lift this
                    // answer box above the keyboard, and removes it again when focus leaves.
                    if (hasFocus) {
                        RelativeLayout.LayoutParams qrlp = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(ViewIds.questionsList)).getLayoutParams();
                        qrlp.setMargins(0, 0, 0, AppUtils.dpToPx(300));
                        ((RelativeLayout) findViewById(ViewIds.questionsList)).setLayoutParams(qrlp);

                        ScrollView scroller = (ScrollView) findViewById(ViewIds.questionsScroll);
                        Rect rect = new Rect();
                        // With an empty rect this yields the answer box's top-left in the
                        // ScrollView's coordinates. Subtracting 40 dp leaves some of the question
                        // visible above it: at a density of 2, a box at 500 px scrolls to 420,
                        // while one at 60 px stays at 60.
                        scroller.offsetDescendantRectToMyCoords(answerInput, rect);
                        int yPos = rect.top;
                        if (yPos > AppUtils.dpToPx(40)) {
                            yPos = yPos - AppUtils.dpToPx(40);
                        }

                        scrollTo(yPos);
                    } else {
                        RelativeLayout.LayoutParams qrlp = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(ViewIds.questionsList)).getLayoutParams();
                        qrlp.setMargins(0, 0, 0, 0);
                        ((RelativeLayout) findViewById(ViewIds.questionsList)).setLayoutParams(qrlp);
                    }
                }
            });


            previousRowLayout = questionRowLayout;
        }
    }


    /**
     * Keeps titles at most 40 characters: a 50-character title becomes its first 37 characters
     * plus "...".
     */
    private String truncatedTitle() {
        String ret = listingTitle;
        if (ret.length() > 37) {
            ret = listingTitle.substring(0, 37) + "...";
        }
        return ret;
    }


    /**
     * Fetches all question records for the posting; with no posterId it skips the request and
     * returns an empty string, which still reveals the empty list.
     */
    private class LoadQuestionsTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... params) {
            if ("".equals(posterId)) {
                return "";
            }

            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("p", "" + postingId);
            // The "a" parameter carries the action: "r:1" here, "q:" plus the encoded question
            // when asking, and "a:" plus the encoded answer when answering.
            postParams.put("a", "r:1");
            return HttpHelper.sendRequest("POST", "https://s" + centerId + ".listings.example/l/q.x", postParams, false);
        }

        @Override
        public void onPostExecute(final String results) {
            if (closing) {
                return;
            }

            loadQuestions(results);
        }
    }


    /**
     * Field values are Unix seconds and are multiplied by 1000 for Date; a value that parses to 0
     * gives an empty string. Only the date part is formatted, in the default locale and time zone.
     */
    private String formatDate(String timestamp) {
        String ret = "";
        long l = 0;
        l = AppUtils.parseLongInRange(timestamp, 0, 0, Long.MAX_VALUE);
        if (l == 0) {
            return ret;
        }

        Date dateObjectUtc = new Date(l * 1000L);
        SimpleDateFormat sdfDate = new SimpleDateFormat("MMM d, yyyy");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");

        ret += sdfDate.format(dateObjectUtc);
        return ret;
    }


    /**
     * Returns the first space-separated word of the decoded name. An empty decoded name, or one
     * starting with a space (which splits to a leading empty token), falls back to the default.
     */
    private String displayName(String name) {
        String ret = "Listly User";
        name = AppUtils.decodeField(name);
        String[] nameA = name.split(" ");
        if ((nameA.length > 0) && (nameA[0].length() > 0)) {
            ret = nameA[0];
        }
        return ret;
    }


    /**
     * Reveals the list even when nothing loaded. It keeps only lines with at least six "::"
     * fields, and appends to questions rather than replacing them.
     */
    private void loadQuestions(String results) {
        showQuestions();

        if (!"".equals(results)) {
            // Commons Lang split skips empty tokens, so blank lines between records produce no
            // entries.
            String[] resultsA = StringUtils.split(results, "\n");
            if (resultsA.length > 0) {
                for (int i = 0; i < resultsA.length; i++) {
                    String x = resultsA[i];
                    String[] xA = x.split("::");
                    if (xA.length >= 6) {
                        questions.add(x);
                    }
                }
            }
        }

        if (questions.size() > 0) {
            renderQuestions();
        }
    }


    /**
     * Orders newest first by the seconds in field 4; records with fewer than six fields count as
     * time 0 and sink to the end.
     */
    private void sortQuestions() {
        if (questions.size() == 0) {
            return;
        }

        // newest first
        Collections.sort(questions, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                int i1 = 0, i2 = 0, tsPos = 4;

                {
                    String[] parts = s1.split("::");
                    if (parts.length >= 6) {
                        i1 = AppUtils.parseIntInRange(parts[tsPos], 0, 0, Integer.MAX_VALUE);
                    }
                }

                {
                    String[] parts = s2.split("::");
                    if (parts.length >= 6) {
                        i2 = AppUtils.parseIntInRange(parts[tsPos], 0, 0, Integer.MAX_VALUE);
                    }
                }

                // Both values are non-negative ints, so the subtraction cannot overflow. For s1 at
                // 1700 and s2 at 1600 it gives -1, placing s1 first. Equal times return 0 and keep
                // their order, since Collections.sort is stable.
                return Integer.signum(i2 - i1);
            }
        });
    }

    /**
     * Cancels the moving indicator started by showLoading, then fades the overlay out over 500 ms
     * and removes it from layout when the fade ends.
     */
    public void hideOverlay() {
        textAnimation.cancel();
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500);
        anim.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((RelativeLayout) (Questions_cPro.this).findViewById(ViewIds.loadingOverlay)).setVisibility(View.GONE);
            }
        });
        ((RelativeLayout) (Questions_cPro.this).findViewById(ViewIds.loadingOverlay)).startAnimation(anim);
    }

    /**
     * Dims the background and sweeps the indicator from 20 dp to one screen width past that, every
     * 2 seconds, until cancelled. At a density of 2 on a 1080 px screen it moves from 40 to 1120
     * px.
     */
    public void showLoading() {
        ((RelativeLayout) (Questions_cPro.this).findViewById(ViewIds.loadingBackground)).setVisibility(View.VISIBLE);
        ((RelativeLayout) (Questions_cPro.this).findViewById(ViewIds.loadingBackground)).setBackgroundColor(Color.argb(85, 0, 0, 0));

        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        int fromX = (int) (((AppUtils.density * 20) + 0.5));
        int toX = screenWidth + (int) (((AppUtils.density * 20) + 0.5));

        this.textAnimation = new TranslateAnimation(fromX, toX, 0, 0);
        this.textAnimation.setDuration(2000);
        this.textAnimation.setFillAfter(true);
        this.textAnimation.setRepeatCount(Animation.INFINITE);
        this.textAnimation.setRepeatMode(Animation.INFINITE);
        ((RelativeLayout) (Questions_cPro.this).findViewById(ViewIds.loadingIndicator)).startAnimation(textAnimation);
    }


    /**
     * Posts a new question and, on success, appends a locally built record so the list updates
     * without reloading.
     */
    private class SubmitQuestionTask extends AsyncTask<String, Void, String> {
        String questionLine = "";

        @Override
        public void onPreExecute() {
            AppUtils.hideKeyboard(Questions_cPro.this);
        }

        @Override
        public String doInBackground(String... params) {
            String myQuestion = params[0];

            // The name and question are encoded with encodeField so they fit inside the
            // "::"-separated record and match what renderQuestions decodes.
            String myDisplayName = AppUtils.account.getFirstName();
            myDisplayName = AppUtils.encodeField(myDisplayName);
            String myQuestionBase64 = AppUtils.encodeField(myQuestion);
            int unixtime = (int) (System.currentTimeMillis() / 1000L);

            // Builds a record in the server's field order: asker id, name, question, a fixed field
            // 3, time, question id "0", poster id, then empty answer fields.
            questionLine = AppUtils.account.userId + "::" + myDisplayName + "::" + myQuestionBase64 + "::1.1.1.1::" + unixtime + "::0::" + posterId + "::::::";

            String titleTruncated = truncatedTitle();
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("u", "" + AppUtils.account.userId);
            postParams.put("k", "" + AppUtils.account.key);
            postParams.put("n", "" + myDisplayName);
            postParams.put("o", "" + posterId);
            postParams.put("p", "" + postingId);
            postParams.put("t", titleTruncated);
            postParams.put("r", listingUrl);
            postParams.put("a", "q:" + myQuestionBase64);
            return HttpHelper.sendRequest("POST", "https://s" + centerId + ".listings.example/l/q.x", postParams, false);
        }

        @Override
        public void onPostExecute(final String results) {
            // Every non-closing path calls setSubmitting(true) to bring back the submit button
            // hidden by submitQuestion.
            if (closing) {
                return;
            } else if (results.startsWith("error:")) {
                setSubmitting(true);
                // Removes every "error:" from the reply and trims it, so "error: Too short" shows
                // "Too short".
                String friendlyError = results.replace("error:", "").trim();
                showStatus(friendlyError);
                return;
            }

            addQuestion(questionLine);
            setSubmitting(true);
            showPostedMessage();
            // Reports event type "5" through a local broadcast for any receiver registered in the
            // app.
            Intent intent = new Intent("recordEvent");
            intent.putExtra("eventType", "5");
            LocalBroadcastManager.getInstance(Questions_cPro.this).sendBroadcast(intent);
            // Alert id 2 is the one onDialogResult answers by closing the screen once the user
            // confirms.
            showAlert(2, "", "Your question has been forwarded to the poster.", true, false);
        }
    }

    /**
     * Scrolls to the top so the confirmation is in view, fades it in, and hides it 8 seconds after
     * the fade-in ends.
     */
    private void showPostedMessage() {
        final TextView message = (TextView) findViewById(ViewIds.postedMessage);

        scrollTo(0);

        message.setAlpha(0.0f);
        message.setVisibility(View.VISIBLE);
        message.animate().alpha(1.0f).setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Questions_cPro.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideConfirmation();
                                    }
                                });
                            }
                        }, 8000L);
                    }
                });
    }

    private void hideConfirmation() {
        if (closing) {
            return;
        }

        final TextView message = (TextView) findViewById(ViewIds.postedMessage);
        message.animate().alpha(0.0f).setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        message.setVisibility(View.GONE);
                        message.setAlpha(1.0f);
                    }
                });
    }

    /**
     * true shows the submit button and hides the spinner; false does the reverse while a question
     * is being sent.
     */
    private void setSubmitting(boolean enabled) {
        final Button submitButton = (Button) findViewById(ViewIds.submitQuestionButton);
        submitButton.setVisibility((enabled ? View.VISIBLE : View.INVISIBLE));

        final ProgressBar progressBar = (ProgressBar) findViewById(ViewIds.sendingProgress);
        progressBar.setVisibility((enabled ? View.INVISIBLE : View.VISIBLE));
    }

    /**
     * Appends, then re-renders, which sorts the list; the new record's time places it among the
     * newest.
     */
    private void addQuestion(String item) {
        questions.add(item);
        renderQuestions();
    }

    /**
     * Runs its checks in order (signed in, email validated, at least 10 characters) and returns at
     * the first one that fails. A 9-character question only shows a status message.
     */
    private void submitQuestion() {
        // hide keyboard
        AppUtils.hideKeyboard(this);

        // confirm logged first
        if (!AppUtils.requireSignIn(this, 1712, 1713, "Sign in to your Listly account to ask questions.")) {
            // not logged in
            return;
        }

        // check active
        if (AppUtils.account.emailValidated != 1) {
            // 1703, like 1712 and 1713 above, comes back as return_code in onActivityResult and
            // resubmits the question.
            AppUtils.promptAccountSetup(this, "Asking Questions", 1703);
            return;
        }

        final String myQuestion = ((EditText) findViewById(ViewIds.questionInput)).getText().toString();

        if (myQuestion.length() < 10) {
            showStatus("Please type a longer question.");
            return;
        }

        // Hides the submit button and shows the spinner; SubmitQuestionTask restores them in
        // onPostExecute.
        setSubmitting(false);
        new SubmitQuestionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myQuestion);
    }


    /**
     * Only alerts added by showAlert are handled: tag "alert:2" splits into "alert" and "2" and
     * closes the screen, while ids 1 and 3 just dismiss. A tag that fails to parse leaves id at -1
     * and is ignored.
     */
    @Override
    public void onDialogResult(String tag, boolean canceled, CharSequence input) {
        // check if dialog is canceled
        if (canceled) {
            return;
        }

        // Is this for us?
        if (!tag.startsWith("alert:")) {
            return;
        }

        // Get ID of request
        int id = -1;

        try {
            id = Integer.parseInt(tag.split(":")[1]);
        } catch (Exception e) {
        }

        // Is it valid?
        if (id < 0) {
            return;
        }

        switch (id) {
            case 2:
                close();
                break;
        }
    }


    /**
     * Only request code 9022 with RESULT_OK and extras is handled. A return code matching the
     * numbers submitQuestion passes to requireSignIn or promptAccountSetup retries the submission,
     * and 1704 or 1706 shows a welcome alert.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != 9022) {
            return;
        } else if (resultCode != RESULT_OK) {
            return;
        } else if (data == null) {
            return;
        }

        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }

        String code = bundle.getString("return_code");

        if (code.equals("1712") || code.equals("1713") || code.equals("1703")) {
            submitQuestion();
        } else if (code.equals("1704") || code.equals("1706")) {
            String error = "Welcome back to Listly, " + AppUtils.account.getFirstName() + ".";
            showAlert(1, "", error, true, false);

        }
    }


    /**
     * Registered as the listener for the close and submit-question buttons in onCreate.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.closeButton) {
            close();
        } else if (v.getId() == ViewIds.submitQuestionButton) {
            submitQuestion();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityQuestions);

        {
            // Missing string extras keep their empty defaults; center_id defaults to -1.
            Bundle x = getIntent().getExtras();
            if (x != null) {
                if (x.getString("posters_photo_url") != null) {
                    posterPhotoUrl = x.getString("posters_photo_url");
                }

                if (x.getString("posters_first_name") != null) {
                    posterFirstName = x.getString("posters_first_name");
                }

                if (x.getString("poster_id") != null) {
                    posterId = x.getString("poster_id");
                }

                if (x.getString("posting_id") != null) {
                    postingId = x.getString("posting_id");
                }

                if (x.getString("listing_title") != null) {
                    listingTitle = x.getString("listing_title");
                }

                if (x.getString("listing_url") != null) {
                    listingUrl = x.getString("listing_url");
                }

                centerId = x.getInt("center_id", -1);
            }
        }

        // close() starts the exit slide but does not return from onCreate, so the rest of setup
        // still runs. The callbacks of the tasks started below check closing.
        if ((centerId < 0) || "".equals(postingId)) {
            // major error
            close();
        }

        // Starts the loading animation that LoadQuestionsTask's result later cancels through
        // hideOverlay.
        showLoading();

        ((Button) findViewById(ViewIds.closeButton)).setOnClickListener(this);
        ((Button) findViewById(ViewIds.submitQuestionButton)).setOnClickListener(this);

        questionInput = ((EditText) findViewById(ViewIds.questionInput));
        questionInput.setText("");

        charCountView = ((TextView) findViewById(ViewIds.questionCharCount));

        ((TextView) findViewById(ViewIds.askTitle)).setText("Ask " + posterFirstName + " a question about this listing.");


        // Same counter rule as the answer boxes: red only at exactly maxLength characters.
        charCountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int l = s.length();
                charCountView.setText(l + " / " + maxLength);
                if (l == maxLength) {
                    charCountView.setTextColor(Color.parseColor("#ff0000"));
                } else {
                    charCountView.setTextColor(Color.parseColor("#888888"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        questionInput.addTextChangedListener(charCountWatcher);

        questionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The 300 dp bottom margin gives the scroller room to lift the question box above
                // the keyboard. getHitRect gives the box's position in its parent, used as the
                // scroll target.
                if (hasFocus) {
                    RelativeLayout.LayoutParams qrlp = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(ViewIds.questionsList)).getLayoutParams();
                    qrlp.setMargins(0, 0, 0, AppUtils.dpToPx(300));
                    ((RelativeLayout) findViewById(ViewIds.questionsList)).setLayoutParams(qrlp);

                    Rect rect = new Rect();
                    ((RelativeLayout) findViewById(ViewIds.questionInputRow)).getHitRect(rect);
                    scrollTo(rect.top);
                } else {
                    RelativeLayout.LayoutParams qrlp = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(ViewIds.questionsList)).getLayoutParams();
                    qrlp.setMargins(0, 0, 0, 0);
                    ((RelativeLayout) findViewById(ViewIds.questionsList)).setLayoutParams(qrlp);
                }
            }
        });

        animateSlide(AnimationDirection.SHOW);


        AppUtils.hideKeyboard(this);

        // Both tasks use the thread pool so the photo download does not wait behind the questions
        // request.
        new LoadQuestionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        new PreloadPosterImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Sends the poster's answer for one row. The row index travels as a string in params[0] and is
     * checked against the list on both threads.
     */
    private class SubmitAnswerTask extends AsyncTask<String, Void, String> {
        int rowIndex = -1;
        String answerLine = "";

        @Override
        public void onPreExecute() {
            AppUtils.hideKeyboard(Questions_cPro.this);
        }

        @Override
        public String doInBackground(String... params) {
            rowIndex = AppUtils.parseIntInRange(params[0], -1, -1, Integer.MAX_VALUE);
            String myAnswer = params[1];

            // An out-of-range index returns an empty result; onPostExecute checks the same range
            // first and drops it.
            if (rowIndex < 0 || rowIndex >= questions.size()) {
                // shouldn't reach here
                return "";
            }

            String x = questions.get(rowIndex);
            String[] parts = x.split("::");

            String myDisplayName = AppUtils.account.getFirstName();
            myDisplayName = AppUtils.encodeField(myDisplayName);
            String mtAnswerBase64 = AppUtils.encodeField(myAnswer);
            int unixtime = (int) (System.currentTimeMillis() / 1000L);

            // Rebuilds the record with the original question fields, the answerer's id in field 6,
            // the encoded answer in field 7 and the answer time in field 8. This gives 9 fields,
            // so renderQuestions shows it as answered.
            answerLine = parts[0] + "::" + parts[1] + "::" + parts[2] + "::1.1.1.1::" + parts[4] + "::" + parts[5] + "::" + AppUtils.account.userId + "::" + AppUtils.encodeField(myAnswer) + "::" + unixtime + "::";

            String titleTruncated = truncatedTitle();
            // Field 5 of a loaded record is the question id that the server is told to attach the
            // answer to.
            String questionId = parts[5];
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("u", "" + AppUtils.account.userId);
            postParams.put("k", "" + AppUtils.account.key);
            postParams.put("p", "" + postingId);
            postParams.put("t", titleTruncated);
            postParams.put("r", listingUrl);
            postParams.put("q", questionId);
            postParams.put("a", "a:" + mtAnswerBase64);
            return HttpHelper.sendRequest("POST", "https://s" + centerId + ".listings.example/l/q.x", postParams, false);
        }

        @Override
        public void onPostExecute(final String results) {
            if (rowIndex < 0 || rowIndex >= questions.size()) {
                // shouldn't reach here
                return;
            } else if (closing) {
                return;
            } else if (results.startsWith("error:")) {
                // show alert
                {
                    RelativeLayout questionsList = (RelativeLayout) findViewById(ViewIds.questionsList);

                    // On a server error the row goes back to state 2 so the typed answer stays
                    // editable for another try. Alert id 3 only dismisses.
                    if (questionRowIds.containsKey(rowIndex)) {
                        int rowId = questionRowIds.get(rowIndex);
                        RelativeLayout questionRowLayout = (RelativeLayout) questionsList.findViewById(rowId);
                        setRowState(questionRowLayout, 2);
                    }
                }

                String friendlyError = results.replace("error:", "").trim();
                showAlert(3, "Server error", friendlyError, true, false);
                return;
            }

            // Replaces the record in place and re-renders, which shows the answer row and resets
            // the row to state 1.
            questions.set(rowIndex, answerLine);
            renderQuestions();
            showAlert(3, "", "Thank you for answering this question.", true, false);
        }
    }


    /**
     * Opens the answer editor for the row, looked up through questionRowIds because row views are
     * recreated on every render.
     */
    private void onReplyClicked(int rowIndex) {
        RelativeLayout questionsList = (RelativeLayout) findViewById(ViewIds.questionsList);

        if (questionRowIds.containsKey(rowIndex)) {
            int rowId = questionRowIds.get(rowIndex);
            RelativeLayout questionRowLayout = (RelativeLayout) questionsList.findViewById(rowId);

            if (questionRowLayout != null) {
                setRowState(questionRowLayout, 2);
            }
        }
    }

    private void submitAnswer(int rowIndex) {
        RelativeLayout questionsList = (RelativeLayout) findViewById(ViewIds.questionsList);

        if (questionRowIds.containsKey(rowIndex)) {
            int rowId = questionRowIds.get(rowIndex);
            RelativeLayout questionRowLayout = (RelativeLayout) questionsList.findViewById(rowId);

            if (questionRowLayout != null) {
                EditText answerInput = (EditText) questionRowLayout.findViewById(ViewIds.answerInput);
                String newAnswer = answerInput.getText().toString();

                // Answers shorter than 5 characters are refused with an alert. Otherwise the row
                // switches to state 3, showing the spinner instead of the submit button, until the
                // task returns.
                if (newAnswer.length() >= 5) {
                    setRowState(questionRowLayout, 3);

                    new SubmitAnswerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rowIndex + "", newAnswer);
                } else {
                    showAlert(3, "", "Please type a longer response.", true, false);
                }
            }
        }
    }

    /**
     * States: 0 hides the reply button and editor; 1 shows only the reply button; 2 shows the
     * editor with its submit button; 3 shows the editor with the spinner in place of submit.
     * States 0 and 1 leave the submit button and spinner as they were, and other values change
     * nothing.
     */
    private void setRowState(RelativeLayout questionRowLayout, int stateId) {
        if (stateId == 0) {
            // not yours
            {
                Button replyButton = (Button) questionRowLayout.findViewById(ViewIds.replyButton);
                replyButton.setVisibility(View.GONE);
            }

            {
                RelativeLayout answerEditRow = (RelativeLayout) questionRowLayout.findViewById(ViewIds.answerEditRow);
                answerEditRow.setVisibility(View.GONE);
            }

            return;
        } else if (stateId == 1) {
            // yours - no interaction
            {
                Button replyButton = (Button) questionRowLayout.findViewById(ViewIds.replyButton);
                replyButton.setVisibility(View.VISIBLE);
            }

            {
                RelativeLayout answerEditRow = (RelativeLayout) questionRowLayout.findViewById(ViewIds.answerEditRow);
                answerEditRow.setVisibility(View.GONE);
            }

            return;
        } else if (stateId == 2) {
            // yours - answering
            {
                Button replyButton = (Button) questionRowLayout.findViewById(ViewIds.replyButton);
                replyButton.setVisibility(View.GONE);
            }

            {
                RelativeLayout answerEditRow = (RelativeLayout) questionRowLayout.findViewById(ViewIds.answerEditRow);
                answerEditRow.setVisibility(View.VISIBLE);
            }

            {
                Button submitButton = (Button) questionRowLayout.findViewById(ViewIds.submitAnswerButton);
                submitButton.setVisibility(View.VISIBLE);
            }

            {
                ProgressBar progressB = (ProgressBar) questionRowLayout.findViewById(ViewIds.sendingProgress);
                progressB.setVisibility(View.INVISIBLE);
            }

            return;
        } else if (stateId == 3) {
            // yours - sending
            {
                Button replyButton = (Button) questionRowLayout.findViewById(ViewIds.replyButton);
                replyButton.setVisibility(View.GONE);
            }

            {
                RelativeLayout answerEditRow = (RelativeLayout) questionRowLayout.findViewById(ViewIds.answerEditRow);
                answerEditRow.setVisibility(View.VISIBLE);
            }

            {
                Button submitButton = (Button) questionRowLayout.findViewById(ViewIds.submitAnswerButton);
                submitButton.setVisibility(View.INVISIBLE);
            }

            {
                ProgressBar progressB = (ProgressBar) questionRowLayout.findViewById(ViewIds.sendingProgress);
                progressB.setVisibility(View.VISIBLE);
            }

            return;
        }
    }


    private void onSecondaryClick(int rowIndex) {
        // not implemented yet
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Back is handled on key-up so the panel slides out before finishing; returning true stops the
     * default back handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }


    /**
     * Makes the scroll view visible when the 500 ms fade starts and sets its alpha to 1 when it
     * ends.
     */
    private void fadeInQuestions() {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        anim.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ((ScrollView) (Questions_cPro.this).findViewById(ViewIds.questionsScroll)).setAlpha(0.0f);
                ((ScrollView) (Questions_cPro.this).findViewById(ViewIds.questionsScroll)).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((ScrollView) (Questions_cPro.this).findViewById(ViewIds.questionsScroll)).setAlpha(1.0f);
            }
        });

        ((ScrollView) (Questions_cPro.this).findViewById(ViewIds.questionsScroll)).startAnimation(anim);
    }

    /**
     * Called from loadQuestions once the request returns, so the loading overlay and the list
     * cross-fade.
     */
    private void showQuestions() {
        hideOverlay();
        fadeInQuestions();
    }

    /**
     * Posting the scroll lets pending layout changes, such as the added bottom margin or
     * re-rendered rows, apply before the scroll position is computed.
     */
    private void scrollTo(final int yPos) {
        final ScrollView scroller = (ScrollView) findViewById(ViewIds.questionsScroll);

        scroller.post(new Runnable() {
            public void run() {
                scroller.smoothScrollTo(0, yPos);
            }
        });
    }


    /**
     * Runs on the background thread from PreloadPosterImageTask; it returns early when there is no
     * photo URL.
     */
    public void loadPosterPhoto() {
        if ("".equals(posterPhotoUrl)) {
            return;
        }

        ImageCache imageCache = null;
        int w = 360, h = 360;
        Bitmap bmp = (imageCache).loadBitmap(posterPhotoUrl, this, w, h);

        // A missing bitmap, or one under 2 px wide, leaves the placeholder in place.
        if (bmp == null) {
            return;
        } else if (bmp.getWidth() < 2) {
            return;
        }

        final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bmp);
        // The circular drawable is built on the background thread, and only the view swap is
        // posted to the main thread, where it is skipped once closing.
        drawable.setCircular(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (closing) {
                    return;
                }
                ((ImageView) findViewById(ViewIds.posterPhoto)).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(ViewIds.posterPhoto)).setImageDrawable(drawable);
                findViewById(ViewIds.posterPhotoPlaceholder).setVisibility(View.GONE);
            }
        });
    }


}
