/*
 * Shows one story with its comments in a single scrolling list: position 0 is the story header
 * with its image and counts, the next positions are comments, and a last footer row appears while
 * more pages may follow. CommentsLoadTask pages colon-separated comment strings from the API into
 * the shared comments list, and binding the footer starts the next page. ImageDownloadTask fetches
 * the story image off the main thread and moves imageState forward, then bindVisibleItems rebinds
 * the rows on screen, retrying through ReloadTask while the activity is paused. A reply posted
 * through ReplyToStoryEntry comes back in onActivityResult and is appended in the same string
 * format. The title header fades in as the first comment scrolls up under it.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.ListDividerDecoration;
import imagecache.ImageCache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the click listener for the close button and the empty-state message, and as a dialog
 * result listener.
 */
public class AllStoryComments extends FragmentActivity
    implements View.OnClickListener, DialogResultListener {

    private RecyclerView recyclerView;
    private CommentsAdapter adapter;
    /**
     * Kept as a field because the scroll listener and bindVisibleItems ask it which adapter
     * positions are on screen.
     */
    LinearLayoutManager layoutManager;

    Button closeButton, commentButton;
    ProgressBar progressBar;
    TextView signInText, titleText;
    RelativeLayout emptyState, headerLayout;

    /**
     * Set on stop or on a back key release; once set, a finished image download drops its bitmap.
     */
    boolean isExiting = false;
    /**
     * Starts true and only turns false in onResumeFragments, so any rebind asked for before the
     * first resume waits through ReloadTask.
     */
    boolean isPaused = true;

    /**
     * Bounds passed to ImageCache when decoding the story image.
     */
    int maxImageWidth = 900,
        maxImageHeight = 900;

    /**
     * Each entry has the form comment_id:user_id:time:first_name:body, with the name and body
     * encoded through AppUtils.encodeField. Entry i is shown at adapter position i + 1.
     */
    ArrayList<String> comments = new ArrayList<>();

    /**
     * Moves IMG_NEEDED to IMG_DOWNLOADING on the first header bind, then to DOWNLOAD_COMPLETE when
     * the task ends, even if no bitmap was produced. IMG_FAILED is never assigned here.
     */
    enum ImageState {IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE, IMG_FAILED};
    Bitmap storyImage = null;
    public ImageState imageState = ImageState.IMG_NEEDED;

    /**
     * loading starts true so that a footer bound before the first load's onPreExecute cannot start
     * a second request.
     */
    boolean hasMore = false,
            loading = true;
    /**
     * Number of comments asked for in each page request.
     */
    int pageSize = 100;

    /**
     * Filled from the launching intent's extras in onCreate. storyId and photoId feed the image
     * URL and the comment request.
     */
    String posterFirstName = "",
           storyText = "",
           storyId = "";
    int userId = 0;
    String photoId = "";
    int likeCount = 0,
        viewCount = 0,
        followerCount = 0;

    /**
     * Height of the title header in pixels; the fade runs over this distance.
     */
    int headerHeight = AppUtils.dpToPx(48.0f);

    /**
     * Result of parseImageInfo. An imageId of 0 means the story has no usable image.
     */
    private class ImageInfo {

        public int imageId = 0;
        public String imageUrl = "";

        public ImageInfo(int _id, String _url) {
            imageId = _id;
            imageUrl = _url;
        }
    };

    /**
     * Lets AppUtils release its hold on this activity before it finishes.
     */
    private void goBack( ) {

        AppUtils.releaseActivity(this);

        finish( );
    }

    /**
     * pos is an adapter position. Because the header takes position 0, comment pos - 1 is opened.
     * For example, a tap on position 1 reads comments.get(0).
     */
    private void openUserStories(int pos, View sharedView) {

        if(pos >= 1 && pos <= comments.size()) {

            String[] fields = comments.get(pos - 1).split(":");

            // Needs all five fields; a shorter entry is ignored, so the tap does nothing.
            if(fields.length >= 5) {

                // Field 1 is the commenter's user id and field 3 their encoded first name.
                int user_id = AppUtils.parseIntInRange(fields[1], 0, 0, Integer.MAX_VALUE);
                String first_name = AppUtils.decodeField(fields[3]);

                Intent storyIntent = new Intent(this, UsersStoriesAndListings.class);

                storyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                storyIntent.putExtra("user_id", user_id);
                storyIntent.putExtra("first_name", first_name);

                int requestCode = 9040;

                // The tapped row is the shared element of the transition into the user's stories
                // screen.
                ActivityOptionsCompat appOptions = ActivityOptionsCompat.makeSceneTransitionAnimation
                        (this, sharedView, "userStoriesListingsTransition");

                startActivityForResult(storyIntent, requestCode, appOptions.toBundle( ));
            }
        }
    }

    /**
     * Unlike showEmptyState, this also refreshes the adapter and reveals the list, which is hidden
     * at creation.
     */
    private void showComments( ) {

        emptyState.setVisibility(View.GONE);

        adapter.notifyDataSetChanged( );
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showEmptyState( ) {

        emptyState.setVisibility(View.VISIBLE);
        signInText.setText(AppUtils.fromHtml("<center><br>No comments yet.<br><br><b>Post</b> a new comment.</center>"));
    }

    /**
     * Expects exactly "id:url". For example, "3:host" gives id 3 and url "host". "0:host", "3:" or
     * "3:a:b" all give id 0 with an empty url.
     */
    private ImageInfo parseImageInfo(String ImageString) {

        ImageInfo result = new ImageInfo(0, "");

        String[] imageArray = ImageString.split(":");
        if(imageArray.length == 2) {

            int _id = AppUtils.parseIntInRange(imageArray[0], 0, 0, 100);
            String _url = imageArray[1];

            if(_id > 0 && !("".equals(_url))) {

                result.imageId = _id;
                result.imageUrl = _url;
            }
        }

        return result;
    }

    /**
     * Runs downloadStoryImage on a pool thread. onPostExecute runs back on the main thread, where
     * the state change and the rebind happen.
     */
    private class ImageDownloadTask extends AsyncTask<Void,Void,Void> {

        @Override public void onPreExecute( ) { }

        @Override
        public Void doInBackground(Void... args) {

            ImageInfo imageInfo = parseImageInfo(photoId);

            // With no valid image id nothing is fetched, but onPostExecute still marks the
            // download complete.
            if(imageInfo.imageId > 0)
                downloadStoryImage(imageInfo.imageUrl);

            return null;
        }

        @Override public void onPostExecute(Void arg) {

            imageState = ImageState.DOWNLOAD_COMPLETE;
            bindVisibleItems( );
        }
    }

    /**
     * One layout holds the story, comment and footer sections. bindComment shows exactly one of
     * them for each position.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set in bindComment for comment rows only. Taps read getAdapterPosition instead.
         */
        int position;

        RelativeLayout storyLayout, footerLayout;
        ImageView imageView;
        ProgressBar imageProgress;

        TextView storyText;
        TextView viewsText, likesText, followersText;

        TextView posterNameText;

        RelativeLayout commentLayout;
        TextView commentName, commentTime, commentBody;

        Button replyButton;

        public CommentViewHolder(View _view) {

            super(_view);

            storyLayout = (RelativeLayout) _view.findViewById(R.id.story_layout);

            imageView = (ImageView) _view.findViewById(R.id.story_image);
            storyText = (TextView) _view.findViewById(R.id.story_text);

            likesText = (TextView) _view.findViewById(R.id.likes_text);
            viewsText = (TextView) _view.findViewById(R.id.views_text);
            followersText = (TextView) _view.findViewById(R.id.followers_text);

            imageProgress = (ProgressBar) _view.findViewById(R.id.image_progress);

            posterNameText = (TextView) _view.findViewById(R.id.poster_name);

            footerLayout = (RelativeLayout) _view.findViewById(R.id.footer_layout);
            footerLayout.setVisibility(View.GONE);

            commentLayout = (RelativeLayout) _view.findViewById(R.id.comment_layout);

            commentName = (TextView) _view.findViewById(R.id.comment_name);
            commentTime = (TextView) _view.findViewById(R.id.comment_time);

            replyButton = (Button)_view.findViewById(R.id.reply_button);
            replyButton.setTypeface(AppUtils.regularTypeface);

            // Reply opens the reply screen only when requireSignIn returns true.
            replyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View _view) {

                        if(AppUtils.requireSignIn(AllStoryComments.this,
                                1726, 1725,
                                "Sign in to your cPro account to comment on stories.")) {

                            openReplyEntry( );
                        }
                    }
                });

            commentBody = (TextView) _view.findViewById(R.id.comment_body);
        }

        /**
         * Sizes the image view to the full list width at the bitmap's aspect ratio, clamping tall
         * images to 0.67. For example, 600x1200 gives 0.5, which is clamped to 0.67, so in a 1080
         * px wide list the height is 1080 / 0.67 = 1611. A 1200x600 image gives ratio 2, so the
         * height is 540.
         */
        public void bindImage( ) {

            int imageWidth = 0, adjustedHeight = 0;
            float targetAspectRatio;

            if(storyImage != null) {

                imageWidth = storyImage.getWidth( );
                int imageHeight = storyImage.getHeight( );

                // A bitmap with a zero side keeps adjustedHeight at 0, which collapses the view.
                if(imageHeight > 0 && imageWidth > 0) {
                    targetAspectRatio = (imageWidth * 1.0f) / (imageHeight * 1.0f);
                    if (targetAspectRatio < 0.67f)
                        targetAspectRatio = 0.67f;
                    adjustedHeight = (int) (recyclerView.getMeasuredWidth() / targetAspectRatio);
                }

                imageView.getLayoutParams().height = adjustedHeight;
                imageView.setImageBitmap(storyImage);
            }

            else {

                imageView.getLayoutParams().height = adjustedHeight;
                imageView.setImageBitmap(storyImage);
            }
        }
    }

    /**
     * Every row uses the same view type. bindComment decides which section to show from the
     * position alone.
     */
    public class CommentsAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        @Override
        public void onBindViewHolder(CommentViewHolder viewHolder, int position) { bindComment(position, viewHolder); }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {

            View _view = getLayoutInflater( )
                               .inflate(R.layout.story_comment_item, parentView, false);

            CommentViewHolder viewHolder = new CommentViewHolder(_view);
            // The holder is stored as the view's tag so that the click listener, and
            // bindVisibleItems through getChildAt, can get back to it.
            _view.setTag(viewHolder);

            _view.setOnClickListener(new View.OnClickListener( ) {

                @Override
                public void onClick(View view) {

                    // The adapter position is read when the tap happens, because the view is
                    // recycled across positions.
                    int position = ((CommentViewHolder) _view.getTag( )).getAdapterPosition( );
                    openUserStories(position, _view);
                }
            });

            return viewHolder;
        }

        // story header, one row per comment, and a load-more footer while more may follow
        @Override
        public int getItemCount( ) { return comments.size( ) + 1 + (hasMore ? 1 : 0); }
    }

    /**
     * Called for every adapter position. Position 0 binds the story header; positions 1 to
     * comments.size() bind comment position - 1; any higher position is the load-more footer.
     */
    private void bindComment(int position, CommentViewHolder viewHolder) {

        if(position == 0) {

            viewHolder.storyLayout.setVisibility(View.VISIBLE);
            viewHolder.footerLayout.setVisibility(View.GONE);
            viewHolder.commentLayout.setVisibility(View.GONE);

            // A photoId without a valid id means there is no image, so the state jumps straight to
            // complete and the image view collapses to zero height.
            ImageInfo imageInfo = parseImageInfo(photoId);
            if(imageInfo.imageId == 0) {
                imageState = ImageState.DOWNLOAD_COMPLETE;
                storyImage = null;
                viewHolder.imageView.setImageBitmap(null);
                viewHolder.imageView.getLayoutParams().height = 0;
            }

            // Until a bitmap exists, the view is kept at zero height. Only the first header bind
            // in the IMG_NEEDED state starts a download; later binds while downloading only show
            // the spinner.
            if(imageState == ImageState.DOWNLOAD_COMPLETE && storyImage != null) {
                viewHolder.bindImage( );
            }

            else {
                viewHolder.imageView.setImageBitmap(null);
                viewHolder.imageView.getLayoutParams().height = 0;
                if(imageState == ImageState.IMG_NEEDED) {
                    imageState = ImageState.IMG_DOWNLOADING;
                    new ImageDownloadTask( ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            // The spinner stays visible while the state is IMG_NEEDED or IMG_DOWNLOADING.
            viewHolder.imageProgress.setVisibility(imageState == ImageState.DOWNLOAD_COMPLETE ? View.GONE : View.VISIBLE);

            // Only a count of exactly 1 uses the singular. For example, 0 gives "0 views".
            viewHolder.viewsText.setText(viewCount == 1 ? "1 view" : viewCount + " views");
            viewHolder.likesText.setText(likeCount == 1 ? "1 like" : likeCount + " likes");
            viewHolder.followersText.setText(followerCount == 1 ? "1 follower" : followerCount + " followers");

            String posterNameString = posterFirstName;
            // Names over 20 characters are cut to 19 characters plus "...". A 25-character name
            // becomes 22 characters, while a 20-character name is kept whole.
            if(posterNameString.length( ) > 20)
                posterNameString = posterNameString.substring(0, 19) + "...";
            viewHolder.posterNameText.setText(posterNameString);

            viewHolder.storyText.setText(storyText);
        }

        else if(position <= comments.size( )) {

            viewHolder.commentLayout.setVisibility(View.VISIBLE);
            viewHolder.storyLayout.setVisibility(View.GONE);
            viewHolder.footerLayout.setVisibility(View.GONE);

            // Position 0 is the header, so comment rows are offset by one.
            String commentString = comments.get(position - 1);
            viewHolder.position = position;

            // comment_id:user_id:time:first_name:body
            long uTime = 0L;
            // Each field is read only if it is present, and a missing field keeps its default.
            // AppUtils.parseIntInRange and parseLongInRange receive 0 as their second argument,
            // and decodeField reverses the encoding used when replies are appended.
            String[] fields = commentString.split(":");

            int comment_id = 0,
                user_id = 0;
            String first_name = "",
                   body = "",
                   ageString = "";

            if(fields.length > 0)
                comment_id = AppUtils.parseIntInRange(fields[0], 0, 0, Integer.MAX_VALUE);

            if(fields.length > 1)
                user_id = AppUtils.parseIntInRange(fields[1], 0, 0, Integer.MAX_VALUE);

            if(fields.length > 2)
                uTime = AppUtils.parseLongInRange(fields[2], 0L, 0L, Long.MAX_VALUE);

            if(fields.length > 3)
                first_name = AppUtils.decodeField(fields[3]);

            if(fields.length > 4)
                body = AppUtils.decodeField(fields[4]);

            viewHolder.commentName.setText(first_name);

            viewHolder.commentBody.setText(body.trim( ));

            // The stored time is narrowed to int before AppUtils.formatAge builds the age text.
            ageString = AppUtils.formatAge((int) uTime);
            viewHolder.commentTime.setText(ageString + " " + "ago");

        } else {

            // Binding this footer row is what requests the next page. The loading flag stops a
            // second request while one is in flight.
            viewHolder.footerLayout.setVisibility(View.VISIBLE);
            viewHolder.storyLayout.setVisibility(View.GONE);
            viewHolder.commentLayout.setVisibility(View.GONE);

            if( ! loading)
                new CommentsLoadTask( ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Rebinds the rows currently on screen after the story image arrives or a reply is added.
     * While paused, it waits 50 ms through ReloadTask and tries again until the activity resumes.
     */
    private void bindVisibleItems( ) {

        if(isPaused) {

            new ReloadTask( ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        else {

            int firstVisibleListItemPosition = layoutManager.findFirstVisibleItemPosition( ),
                    lastVisibleListItemPosition = layoutManager.findLastVisibleItemPosition( );

            // Both positions are -1 when nothing is laid out, and then nothing is rebound.
            if(firstVisibleListItemPosition >= 0 && lastVisibleListItemPosition >= 0) {

                int steps = lastVisibleListItemPosition - firstVisibleListItemPosition;

                // Child index i of the RecyclerView is matched with adapter position first + i.
                // This relies on the children being in the same order as the visible positions.
                for(int i = 0; i <= steps; i++) {

                    int _pos = firstVisibleListItemPosition + i;
                    if(_pos < comments.size( )) {
                        CommentViewHolder _holder = (CommentViewHolder) recyclerView.getChildAt(i).getTag( );
                        bindComment(_pos, _holder);
                    }
                }
            }
        }
    }

    /**
     * Delays for 50 ms on a pool thread, then calls bindVisibleItems again on the main thread,
     * making a polling loop while isPaused stays true.
     */
    private class ReloadTask extends AsyncTask<Void,Void,Void> {

        @Override public Void doInBackground(Void... args) {

            try { Thread.sleep(50L); }
            catch(Exception ignored) { }

            return null;
        }

        @Override public void onPostExecute(Void arg) { bindVisibleItems( ); }
    }

    /**
     * Shows the title header fully once the story header has scrolled off, and hides it while no
     * comment row is visible. In between, its alpha follows how far comment 1's top has moved into
     * the header band.
     */
    public class ScrollFadeListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition( );
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition( );

            if(firstVisibleItem > 0) {
                headerLayout.setVisibility(View.VISIBLE);
                headerLayout.setAlpha(1.0f);
            }

            else if(lastVisibleItem < 1) {
                headerLayout.setVisibility(View.GONE);
                headerLayout.setAlpha(0.0f);
            }

            else {

                // fade the header in as the first comment scrolls up under it
                int top = layoutManager.findViewByPosition(1).getTop();
                // A top below headerHeight means the first comment has not reached the header yet.
                if (top > headerHeight) {

                    headerLayout.setVisibility(View.GONE);
                    headerLayout.setAlpha(0.0f);
                }

                else {

                    headerLayout.setVisibility(View.VISIBLE);
                    // Alpha goes from 0.25 at top == headerHeight to 1.0 at top == 0. For example,
                    // top = headerHeight / 2 gives 0.25 + 0.75 * 0.5 = 0.625.
                    headerLayout.setAlpha(0.25f + (0.75f * (1.0f * (headerHeight - top)) / headerHeight));
                }
            }
        }
    }

    /**
     * Runs on the ImageDownloadTask pool thread and only stores the result in storyImage. The UI
     * is updated later in onPostExecute.
     */
    public void downloadStoryImage(String imageServer) {

        String imageURLString = "http://" + imageServer + "/si/" + storyId + "/f/1";

        Bitmap decodedBitmap = ImageCache.loadCachedBitmap(imageURLString,
                AllStoryComments.this, maxImageWidth, maxImageHeight, false);

        // Checked after the blocking load so that a bitmap arriving after the screen has stopped
        // is not kept.
        if(isExiting) return;

        // Images smaller than 10 px on either side are treated as missing.
        if(decodedBitmap != null &&
                decodedBitmap.getWidth( ) >= 10 && decodedBitmap.getHeight( ) >= 10) {

            storyImage = decodedBitmap;

            if(decodedBitmap != storyImage && decodedBitmap != null)
                decodedBitmap.recycle( );
        }

        else
            storyImage = null;
    }

    /**
     * Request code 9041 is the one onActivityResult checks for the posted reply.
     */
    public void openReplyEntry( ) {

        Intent _intent = new Intent(this, ReplyToStoryEntry.class);
        // The story's poster name, text and id travel with the intent, and the whole list is the
        // shared element of the transition.
        _intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        _intent.putExtra("poster_first_name", posterFirstName);
        _intent.putExtra("story_text", storyText);
        _intent.putExtra("story_id", storyId);

        int requestCode = 9041;

        ActivityOptionsCompat appOptions = ActivityOptionsCompat.makeSceneTransitionAnimation
                (this, recyclerView, "storyReplyTransition");

        startActivityForResult(_intent, requestCode, appOptions.toBundle( ));
    }

    @Override
    public void onDialogResult(String result, boolean cancelled, CharSequence entered) {

        if( ! cancelled && result.startsWith("alert:")) {

            String fileIdString;

            try {

                String[] resultParts = result.split(":");
                fileIdString = resultParts[1];
                int fileId = Integer.parseInt(fileIdString);

            } catch(Exception e) { }
        }

        else if(cancelled && result.startsWith("alert:")) {

            String fileIdString;

            try {

                String[] resultParts = result.split(":");
                fileIdString = resultParts[1];
                int fileId = Integer.parseInt(fileIdString);

            } catch(Exception e) { }
        }
    }

    /**
     * Handles only a successful 9041 reply result that carries extras. Any other result has no
     * effect here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent _intent) {

        super.onActivityResult(requestCode, resultCode, _intent);

        // Needs a positive comment_id and non-empty response_text. The local storyId shadows the
        // field and is only read from the extras.
        if(requestCode == 9041 && resultCode == Activity.RESULT_OK &&
               _intent != null) {

            Bundle returnData = _intent.getExtras( );
            if(returnData != null) {

                String responseString = "", storyId = "";
                int comment_id = 0;

                if(returnData.containsKey("comment_id"))
                    comment_id = returnData.getInt("comment_id", 0);

                if(returnData.containsKey("story_id"))
                    storyId = returnData.getString("story_id", "");

                if(returnData.containsKey("response_text"))
                    responseString = returnData.getString("response_text", "");

                if(comment_id > 0 && ! ("".equals(comment_id)) &&
                        ! ("".equals(responseString))) {

                    long uTime = AppUtils.currentTimestamp( );
                    // Builds the entry in the same five-field format the server returns, using the
                    // signed-in user's id and first name and the current timestamp, so that
                    // bindComment and openUserStories read it like any loaded comment.
                    String commentString = comment_id + ":" + AppUtils.account.userId + ":" + uTime + ":" + AppUtils.encodeField(AppUtils.account.getFirstName( )) + ":" + AppUtils.encodeField(responseString);

                    // The new comment goes to the end of the list, after any comments loaded from
                    // the server.
                    comments.add(commentString);
                    adapter.notifyItemInserted(comments.size( ) - 1);

                    showComments( );
                    bindVisibleItems( );

                    // Scrolls so the user sees the comment just posted.
                    scrollToBottom( );
                }
            }
        }
    }

    /**
     * The last comment sits at adapter position comments.size() because of the header row. The
     * scroll is posted so it runs after the inserted row has been laid out.
     */
    private void scrollToBottom( ) {

        if(comments.size( ) > 0) {

            recyclerView.post(new Runnable( ) {
                @Override
                public void run( ) { recyclerView.smoothScrollToPosition(comments.size( )); }
            });
        }
    }

    /**
     * The empty-state message acts as a prompt to post the first comment, behind the same sign-in
     * check as the comment buttons.
     */
    @Override
    public void onClick(View _view) {

        if(_view.getId( ) == R.id.close_button)
            goBack( );

        else if(_view.getId( ) == R.id.empty_message) {
            if (AppUtils.requireSignIn(this,
                    1726, 1725,
                    "Sign in to your cPro account to comment on stories.")) {

                openReplyEntry( );
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reads the story details from the launching intent, wires up the views with the list hidden
     * and the spinner showing, then starts the first page load.
     */
    @Override
    public void onCreate(Bundle savedInstanceSate) {

        super.onCreate(savedInstanceSate);
        setContentView(R.layout.activity_all_story_comments);

        Bundle extras = getIntent().getExtras( );
        if(extras != null) {

            if(extras.getString("poster_first_name") != null)
                posterFirstName = extras.getString("poster_first_name");

            if(extras.getString("story_text") != null)
                storyText = extras.getString("story_text");

            if(extras.getString("story_id") != null)
                storyId = extras.getString("story_id");

            if(extras.getString("photo_id") != null)
                photoId = extras.getString("photo_id");

            if(extras.containsKey("user_id"))
                userId = extras.getInt("user_id", 0);

            if(extras.containsKey("n_likes"))
                likeCount = extras.getInt("n_likes", 0);

            if(extras.containsKey("n_views"))
                viewCount = extras.getInt("n_views", 0);

            if(extras.containsKey("n_followers"))
                followerCount = extras.getInt("n_followers", 0);
        }

        // A story without an id or a poster with no positive user id closes the screen. finish()
        // only schedules closing, so the rest of onCreate still runs.
        if("".equals(storyId) || userId < 1)
            goBack( );

        comments = new ArrayList<>( );

        closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // The scroll listener is attached before the layout manager is set. It only runs on scroll
        // events, by which time layoutManager has been assigned.
        recyclerView = (RecyclerView) findViewById(R.id.comments_list);
        recyclerView.addOnScrollListener(new ScrollFadeListener( ));

        recyclerView = (RecyclerView) findViewById(R.id.comments_list);

        adapter = new CommentsAdapter( );

        layoutManager = new LinearLayoutManager(getApplicationContext( ));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(this, false));
        recyclerView.setAdapter(adapter);

        adapter.notifyDataSetChanged( );

        signInText = (TextView) findViewById(R.id.empty_message);
        signInText.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setTypeface(AppUtils.regularTypeface);

        emptyState = (RelativeLayout) findViewById(R.id.empty_layout);

        // The spinner shows until the first CommentsLoadTask finishes. Its onPostExecute then
        // reveals either the list or the empty state.
        progressBar.setVisibility(View.VISIBLE);

        recyclerView.setVisibility(View.GONE);
        emptyState.setVisibility(View.GONE);

        headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
        headerLayout.setVisibility(View.GONE);
        headerLayout.setAlpha(0.0f);

        commentButton = (Button) findViewById(R.id.comment_button);
        commentButton.setTypeface(AppUtils.regularTypeface);
        commentButton.setOnClickListener(
            new View.OnClickListener( ) {
                @Override
                public void onClick(View _view) {

                    if(AppUtils.requireSignIn(AllStoryComments.this,
                            1726, 1725,
                            "Sign in to your cPro account to comment on stories.")) {

                        openReplyEntry( );
                    }
                }
            });

        // The first request starts with comments empty, so it asks from offset 0.
        new CommentsLoadTask( ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * isExiting is set before the superclass call and is never cleared here, so a screen that was
     * stopped and then comes back will not keep a newly downloaded image.
     */
    @Override
    protected void onStop() {

        isExiting = true;

        super.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * A back key release marks the screen as exiting before the default handling closes it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent _event) {

        if(keyCode == KeyEvent.KEYCODE_BACK)
            isExiting = true;

        return super.onKeyUp(keyCode, _event);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Pausing makes bindVisibleItems fall back to the ReloadTask polling until onResumeFragments
     * clears the flag.
     */
    @Override
    public void onPause() {

        isPaused = true;

        super.onPause();
    }

    @Override
    protected void onResumeFragments() {

        super.onResumeFragments();

        // Cleared here rather than in onResume, so rebinding waits until the fragments have
        // resumed as well.
        isPaused = false;

        AppUtils.onActivityResumed(AllStoryComments.this);
    }

    /**
     * Fetches one page of comments starting at the current list size and appends the entries on
     * the main thread. It then hides the spinner and shows the list, or the empty state if nothing
     * has been loaded.
     */
    private class CommentsLoadTask extends AsyncTask<Void,Void,String> {

        @Override
        public void onPreExecute() {

            loading = true;
        }

        @Override
        public String doInBackground(Void... args) {

            // The number of comments already held is the offset of the next page. For example,
            // after one page of 100, f is "100" and n is "100".
            int first = comments.size( );

            HashMap <String,String> params = new HashMap<>( );
            // The user id "u" is sent only when the account has one.
            if( ! ("".equals(AppUtils.account.userId)))
                params.put("u", AppUtils.account.userId);
            params.put("s", storyId);
            params.put("f", "" + first);
            params.put("n", ""+pageSize);

            String REQUEST_URL = "https://" + AppUtils.apiHost + "/st/lc.x";

            String responseString = HttpHelper.sendRequest
                    ("POST", REQUEST_URL, params, false);

            return responseString;
        }

        @Override
        public void onPostExecute(String responseString) {

            progressBar.setVisibility(View.GONE);

            // The footer stays only if this page added at least one entry. An empty or
            // unrecognised response ends paging.
            hasMore = false;

            // response is "comments:" followed by entries separated by "##"
            if (responseString.startsWith("comments:")) {

                responseString = responseString.trim().replaceFirst("^comments:", "");
                // The text is trimmed before splitting. For example,
                // "comments:1:5:t:a:b##2:6:t:c:d" gives two entries.
                String[] comments_array = responseString.split("##");

                for(String comment : comments_array) {

                    // Pieces without a colon, such as an empty trailing piece, are skipped.
                    if(comment.contains(":")) {
                        comments.add(comment);
                        adapter.notifyItemInserted(comments.size( ) - 1);
                        hasMore = true;
                    }
                }
            }

            // A full refresh follows the per-item inserts so that the footer's presence matches
            // the new hasMore value.
            adapter.notifyDataSetChanged( );

            // Cleared only after the list has been updated, so a footer bound during the refresh
            // cannot request the same offset again.
            loading = false;

            // The empty state appears only if nothing at all has been loaded; a later page that
            // brings nothing new still shows the list.
            if(comments.size( ) == 0)
                showEmptyState( );

            else
                showComments( );
        }
    }
};
