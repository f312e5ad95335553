/*
 * Runs a one-to-one chat screen: it reads the conversation and the other user from the launch
 * extras, fetches pages of messages in background tasks, and builds every bubble in code as a
 * RelativeLayout chained to the one before it by BELOW rules and id counters. New messages arrive
 * through a local broadcast, and typed text, photos and coin gifts are shown at once and then sent
 * by their own tasks. A photo goes from camera or gallery through a local compressed copy and an
 * inline bubble to an upload, and ends as a "#mms:" message that loadMmsImage parses back. Gifts
 * and blocking go through confirmation dialogs whose results come back to onDialogResult by
 * numeric tag. Every task's onPostExecute checks the shared closed flag, so results that arrive
 * late leave the views alone once the chat is closing.
 */
package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.PathUtils;
import talmelia.pro.library.commons.FullSizePhotoView;
import talmelia.pro.library.commons.ScrollViewListener;
import talmelia.pro.library.commons.ScrollViewOverscroll;

import imagecache.ImageCache;
import org.apache.commons.lang3.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Acts as the click listener for every button wired in onCreate and animateTopBarIn, and as the
 * DialogResultListener for the alert dialogs it opens. Those dialogs are tagged "alert:<id>" so
 * that onDialogResult can route the answer.
 */
public class MessagingInterface extends androidx.fragment.app.FragmentActivity implements View.OnClickListener,
        DialogResultListener {

    /**
     * Set by finishChat before finish(). The receiver, hideErrorToast, loadAvatar and each task's
     * onPostExecute return early once it is true.
     */
    private boolean closed = false;

    private RelativeLayout messageContainer = null;
    /**
     * Two separate id chains: viewIdCounter and lastLayoutId serve rows appended at the bottom,
     * and avatarIdCounter and lastLeftLayoutId serve rows from older pages inserted at the top.
     * Each bubble takes two ids (layout, then tail), and its children use the layout id plus
     * 100000 or 200000. A new row is placed BELOW the last id of its chain.
     */
    private int viewIdCounter = 367001, lastLayoutId = 0, avatarIdCounter = 867001, lastLeftLayoutId = 0;
    /**
     * imageStatus tracks the header avatar: 0 not started, 1 loading, 2 failed, 3 loaded.
     * pendingMessageId is the id of the row that sits directly under the loading row.
     * loadMessagePage re-anchors that row when an older page is inserted.
     */
    private int imageStatus = 0, pendingMessageId = 0, loadingRowId = 0;
    /**
     * Unix seconds of the last timestamp row in the top chain and in the bottom chain, with -1
     * meaning none yet. lastBackPressTime debounces the back key.
     */
    private long lastLeftTime = -1, lastRightTime = -1, lastBackPressTime=0;

    // camera capture
    private String photoFileName = "temp_messaging_photo.jpg";
    /**
     * File Uri of the camera output. onActivityResult reads its path back for request 4337.
     */
    private Uri photoUri;
    /**
     * Maps a local image file name to the string id of the placeholder message layout waiting for
     * that download. LoadImageTask uses it to find where to put the bitmap.
     */
    private HashMap<String, String> messageIdToImage = new HashMap<String, String>();
    /**
     * At most maxImageLoads LoadImageTasks run at once. loadAvatar increments the counter and
     * re-posts itself while the limit is reached, and LoadImageTask.onPostExecute decrements it.
     */
    private int activeImageLoads = 0, maxImageLoads = 2;
    private CardView inputCard;
    /**
     * ImageView id as a string, mapped to the local file path that openFullSizePhoto opens. A
     * placeholder stores "" here until its download finishes.
     */
    private HashMap<String, String> imageFilePaths = new HashMap<String, String>();
    private ScrollViewOverscroll scrollView = null;
    /**
     * True only after a page reports fewer loaded messages than the total. It is cleared before
     * each request, so scrolling cannot start a second request while one is running.
     */
    private boolean hasMoreMessages = false;
    /**
     * Running count of messages fetched so far. It is sent as the skip offset, and 0 marks the
     * first page.
     */
    private int loadedMessageCount = 0;
    RelativeLayout loadingRow = null;
    private boolean keyboardVisible = false;

    /**
     * Filled from the intent extras in onCreate. Each keeps "" when its extra is missing.
     */
    public String conversationId = "", otherUserId = "", otherName = "",
            otherLocation = "", postingTitle = "", postingId = "", firstName = "";
    /**
     * Longest-side bound in pixels used for downloads, for compression before upload, and for
     * reloading local copies.
     */
    private int maxImageSize = 800;
    /**
     * pendingScrollToBottom defers scrolling for an incoming photo until its bitmap has loaded.
     * overlayVisible is the gift panel's state and flips only when its fade finishes.
     */
    private boolean pendingScrollToBottom = false, overlayVisible = false;
    /**
     * Amount chosen on a gift button. It waits here through the confirm dialog until GiftSender
     * takes it, and is reset to 0 on cancel.
     */
    private int pendingGiftAmount = 0;
    /**
     * Any message content containing giftSuffix renders as a gift bubble. sendTextMessage swaps it
     * for presentSuffix in typed text, so only GiftSender can produce one.
     */
    private String giftSuffix = " cPro Coins as a gift.", presentSuffix = " cPro Coins as a present.";
    /**
     * Records whether the camera or the gallery was asked for last, so a permission grant
     * relaunches the same picker.
     */
    boolean cameraRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging_interface);

        /**
         *  CHECKING THE EXTRAS WHICH SHOULD GIVE THE OTHER USER, CONV. ID, AND POSTING ID
         */
        final Bundle extras = getIntent().getExtras();
        // Each field takes its extra only when that extra is present, and otherwise keeps its ""
        // default.
        if( extras != null ){
            if( extras.getString("conversation_id") != null ){
                conversationId = extras.getString("conversation_id");
            }
            if( extras.getString("posting_title") != null ){
                postingTitle = extras.getString("posting_title");
            }
            if( extras.getString("posting_id") != null ){
                postingId = extras.getString("posting_id");
            }
            if( extras.getString("other_user_id") != null ){
                otherUserId = extras.getString("other_user_id");
            }
            if( extras.getString("other_name") != null ){
                otherName = extras.getString("other_name");
            }

            // firstName is the first space-separated word, capitalised: "jane doe" gives "Jane".
            // StringUtils.split drops empty tokens, so a name made only of spaces gives no parts
            // and falls back to "Anonymous". An empty otherName leaves firstName as "".
            if( otherName.length() > 0 ){
                String spaceChar = " ";
                String [] fromParts = StringUtils.split(otherName,spaceChar);
                firstName = "Anonymous";
                if( fromParts.length > 0 ){
                    if( fromParts[0].length() > 0 ){
                        firstName = StringUtils.capitalize(fromParts[0]);
                    }
                }
            }

            if( extras.getString("other_location") != null ){
                otherLocation = extras.getString("other_location");
            }

            if( extras.getString("other_gps_on") != null ){
                boolean is_gps_on = "1".equals( extras.getString("other_gps_on"));
            }
        }
        // Without both ids the conversation cannot be fetched or matched against incoming
        // broadcasts, so the activity is asked to close.
        if( otherUserId.length() == 0 || conversationId.length() == 0 ){
            finish();
        }

        // if the user's here, batch-mark the conversation read
        markConversationRead( false );

        // Without a posting id both the listing button and the title are hidden. With one, the
        // title shows only when it is non-empty.
        if( "".equals( postingId ) ){
            findViewById(R.id.btnViewFullListingMessaging).setVisibility(View.INVISIBLE );
            findViewById(R.id.txtChatTitle).setVisibility(View.GONE );
            ((TextView)findViewById(R.id.txtChatTitle) ).setText("");

        }else{
            findViewById(R.id.btnViewFullListingMessaging).setVisibility(View.VISIBLE );
            ((TextView)findViewById(R.id.txtChatTitle) ).setText(postingTitle);

            if( "".equals( postingTitle ) ){
                findViewById(R.id.txtChatTitle).setVisibility(View.GONE );
            }else{
                findViewById(R.id.txtChatTitle).setVisibility(View.VISIBLE );
            }
        }

        // standard stuff
        setLoading( true );
        // Must run before the keyboard listener and the click wiring, because it installs the send
        // action on the input field.
        setupInputListeners();
        inputCard = (CardView)findViewById(R.id.input_card);

        // watching for the keyboard appearing
        final RelativeLayout content = (RelativeLayout) findViewById(R.id.layout_messaging_root);
        // Treats a gap of more than 100dp between the root view height and the content height as
        // an open keyboard. It acts only when that state changes: the input card's bottom margin
        // switches between 5dp and 20dp, system UI is hidden again when the keyboard closes, and
        // the thread scrolls to the end.
        content.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int heightDiff = content.getRootView().getHeight() - content.getHeight();
                boolean nowShown =  heightDiff > AppUtils.dpToPx( 100f ) ;
                if( nowShown != keyboardVisible ) {
                    keyboardVisible = nowShown;
                    if( keyboardVisible ){
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)inputCard.getLayoutParams();
                        // Set new margins
                        layoutParams.setMargins( AppUtils.dpToPx(5f), AppUtils.dpToPx(30f), AppUtils.dpToPx(5f), AppUtils.dpToPx(5f));
                        // Apply the updated layout parameters to your CardView
                        inputCard.setLayoutParams( layoutParams );
                    }else{
                        AppUtils.hideSystemUi( MessagingInterface.this );
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)inputCard.getLayoutParams();
                        // Set new margins
                        layoutParams.setMargins( AppUtils.dpToPx(5f), AppUtils.dpToPx(30f), AppUtils.dpToPx(5f), AppUtils.dpToPx(20f));
                        // Apply the updated layout parameters to your CardView
                        inputCard.setLayoutParams( layoutParams );
                    }
                    scrollToBottom();
                }
            }
        });

        // Every button below routes through onClick, which branches on the view id.
        final ImageButton sendBtn = (ImageButton)findViewById(R.id.sendButton);

        sendBtn.setOnClickListener( this );
        findViewById(R.id.clearInputText).setOnClickListener( this );
        findViewById(R.id.btnFinishChat).setOnClickListener( this );
        findViewById(R.id.btnPlaceholder).setOnClickListener( this );
        findViewById(R.id.btnViewFullListingMessaging).setOnClickListener( this );
        findViewById(R.id.btnBlockMessaging).setOnClickListener( this );
        findViewById(R.id.layout_top_bar_profile_container).setOnClickListener( this );
        findViewById(R.id.openGiftPanelButton).setOnClickListener( this );
        findViewById(R.id.openGiftPanelButton2).setOnClickListener( this );
        findViewById(R.id.presentAmountButton1).setOnClickListener( this );
        findViewById(R.id.presentAmountButton2).setOnClickListener( this );
        findViewById(R.id.presentAmountButton3).setOnClickListener( this );
        findViewById(R.id.presentAmountButton4).setOnClickListener( this );

        // top buttons
        ((TextView)findViewById(R.id.txtTopCoins)).setTypeface( AppUtils.lightTypeface);
        ((Button)findViewById(R.id.btnFinishChat)).setTypeface( AppUtils.lightTypeface);
        ((Button)findViewById(R.id.btnPlaceholder)).setTypeface( AppUtils.lightTypeface);
        ((Button)findViewById(R.id.btnViewFullListingMessaging)).setTypeface( AppUtils.lightTypeface);
        ((Button)findViewById(R.id.btnBlockMessaging)).setTypeface( AppUtils.lightTypeface);

        // present buttons
        ((Button)findViewById(R.id.openGiftPanelButton)).setTypeface( AppUtils.lightTypeface);
        ((Button)findViewById(R.id.openGiftPanelButton2)).setTypeface( AppUtils.lightTypeface);

        // for scrolling up
        scrollView = (ScrollViewOverscroll)findViewById(R.id.scrollView);
        // Forwards scroll events to the activity's own onScrollChanged, which starts loading an
        // older page near the top.
        scrollView.setScrollViewListener( new ScrollViewListener(){
            @Override
            public void onScrollChanged(ScrollViewOverscroll scrollView2, int x, int y, int oldx, int oldy ) {
                MessagingInterface.this.onScrollChanged(scrollView2,x,y,oldx,oldy  );
            }
        });

        // for showing up messages
        messageContainer = findViewById(R.id.newMessagesContainer);

        // failing without the message container
        if( messageContainer == null ){
            // Without the container no bubble can be added, so no receiver is registered and
            // nothing is fetched.
            return;
        }

        // listener container
        final IntentFilter mIntentFilter = new IntentFilter();
        // The receiver is registered only on this path and unregistered in onDestroy. It handles
        // only "MessageReceived".
        mIntentFilter.addAction("MessageReceived");
        // registering our local listener
        LocalBroadcastManager.getInstance(this).
                registerReceiver( messageReceiver, mIntentFilter);
        // Shared counter in AppUtils, bumped once for each chat screen that gets this far.
        AppUtils.openChatCount++;

        // grabbing the messages
        new LoadMessagesTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, loadedMessageCount );

        // and the avatar images
        loadHeader();
        // The header text is filled right away, while the avatar image loads in the background and
        // updateLoadingIndicators settles the header afterwards.
        new LoadAvatarTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver( messageReceiver );
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A second back press within 250 ms is swallowed. Otherwise the first press closes the
        // photo options overlay if it is showing, and the chat closes only when no overlay is
        // showing. Back is always consumed.
        if ( keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            if (currentTime > (lastBackPressTime + 250)) {
                lastBackPressTime = currentTime;
                // first checking to see if there's an overlay
                RelativeLayout optionsOverlay = (RelativeLayout) findViewById(R.id.gifts_overlay);
                if (optionsOverlay != null && optionsOverlay.getVisibility() == View.VISIBLE) {
                    optionsOverlay.setVisibility(View.GONE);
                    return true;
                }
                // closing out the conversation
                finishChat();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives locally broadcast incoming messages and shows the ones for this conversation
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // if the screens is closed or dead, bail
            if( closed ){
                return;
            }

            // works for: MessageReceived
            final String action = intent.getAction();
            if (action == null){
                return;
            }
            if ( action.equals("MessageReceived")) {
                String msgComponents = intent.getStringExtra("msg_components");
                handleIncomingMessage( msgComponents );
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores immersive mode and opens the keyboard on the input every time the screen
        // returns to the front.
        AppUtils.hideSystemUi(this);
        EditText inputText = (EditText)findViewById(R.id.messageInput);
        if( inputText != null ){
            AppUtils.showKeyboard( inputText, this );
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.hideSystemUi(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A result of 0 is PERMISSION_GRANTED. A granted camera or storage permission relaunches
        // whichever picker cameraRequested records.
        for( int t=0; t < permissions.length; t++ ){
            String perm = permissions[t];
            int result = grantResults[t];

            if( (perm.equals("android.permission.CAMERA") ||
                    perm.equals("android.permission.WRITE_EXTERNAL_STORAGE") ) && result == 0){
                // relaunching the photo request
                if( cameraRequested ) {
                    openCamera();
                }else{
                    openGallery();
                }
            }

        }
    }

    /**
     * Both views are required. If either is missing, no send action or clear-button toggle is
     * installed.
     */
    private void setupInputListeners() {
        final EditText input = findViewById( R.id.messageInput );
        final ImageButton clearButton = findViewById( R.id.clearInputText );

        if ( input != null && clearButton != null ) {
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // The IME send key sends only non-empty text and is consumed either way. Other
                    // editor actions fall through to default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        // sending the text event
                        if (!input.getText().toString().equals("")) {
                            sendTextMessage( input.getText().toString(), false );
                        }
                        return true;
                    }
                    return false;
                }
            } );
            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // The clear button is shown only while the field has text.
                    boolean isEmpty = input.getText().toString().equals("");

                    // show/hide the clear button depending on if there's any text typed
                    clearButton.setVisibility(isEmpty ? View.GONE :
                            View.VISIBLE );
                }
            });
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });
        }
    }

    /**
     * Sends optimistically: the task is started, the field is cleared and the bubble is added at
     * once, without waiting for the server. SendMessageTask reports a refusal only as an error
     * toast.
     */
    private void sendTextMessage( String textMessage, boolean isGift ){

        // typed text can't pass for a gift message
        if( !isGift ){
            // Typed text containing the gift phrase would otherwise render as a gift bubble on
            // both sides.
            textMessage = textMessage.replace( giftSuffix, presentSuffix );
        }

        // sending the message in an async task
        new SendMessageTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, textMessage );

        // clearing the EditText
        final EditText inputText = (EditText)findViewById( R.id.messageInput);
        if( inputText != null ){
            inputText.setText("");
        }

        // adding the message
        long incomingTime = (System.currentTimeMillis()/1000);
        // Builds the same sender, receiver, seconds, content line that addMessageLine parses. With
        // the own user id as sender, the bubble goes on the right.
        String addLine = StringUtils.join( new String [] { AppUtils.account.userId,
                otherUserId,
                ("" + incomingTime ), textMessage}, AppUtils.fieldSeparator );

        // showing the message in the thread
        addMessageLine( addLine, false);
    }

    /**
     * Sets cameraRequested before the permission check, so that onRequestPermissionsResult can
     * relaunch the camera after a later grant.
     */
    public void openCamera() {

        // closing the overlay, if applicable
        hideImageOverlay();

        // bailing if we don't have permission
        cameraRequested = true;
        // When the check fails nothing is launched now. Any relaunch comes from
        // onRequestPermissionsResult.
        if(!AppUtils.checkPermission( this , 6 ) ){
            return;
        }

        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File albumF = AppUtils.getImageDir( MessagingInterface.this );
        // Every capture goes to the same file name in the image folder, so each photo overwrites
        // the one before.
        File newPhotoFile = new File(albumF, photoFileName );

        // assigning a handle to the file
        photoUri = Uri.fromFile( newPhotoFile );

        // newer androids need a file provider uri
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile( getApplicationContext(),
                    getApplicationContext().getPackageName() + ".provider",
                    newPhotoFile ) );
        }else{
            cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, photoUri );
        }
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 4337 marks camera results in onActivityResult. The read grant lets the camera app use
        // the provider Uri.
        startActivityForResult(cameraIntent, 4337);
    }

    public void openGallery(){

        // closing the overlay, if applicable
        hideImageOverlay();

        cameraRequested = false;
        // As with the camera, a failed check returns here and the gallery is relaunched from
        // onRequestPermissionsResult.
        if(!AppUtils.checkPermission( this , 7 ) ){
            return;
        }
        boolean started = false;
        // Tries ACTION_GET_CONTENT through a chooser first. If that throws, or the platform is
        // older than JELLY_BEAN_MR2, it falls back to ACTION_PICK. Both use request code 4999.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            try {
                Intent intent = new Intent( Intent.ACTION_GET_CONTENT,  MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                startActivityForResult(Intent.createChooser(intent, "Select a Photo"), 4999);
                started = true;
            }catch (Exception ex ){
            }
        }
        if( !started ) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 4999);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        String filePath = "";

        /*
        * UPLOADING ATTACHMENTS
        * */
        if( requestCode == 4999 && resultCode == Activity.RESULT_OK ) {

            try {
                // Decoding goes in two steps: MediaStore first, then, if that yields nothing, the
                // file path resolved by PathUtils decoded with ImageDecoder on Android P and
                // later. inputBitmap can still be null after both.
                Uri selectedImage = data.getData();
                Bitmap inputBitmap = null;
                try {
                    inputBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage );
                } catch (Exception ex) {
                }
                if( inputBitmap == null ){
                    String path = PathUtils.getPathFromUri(this, selectedImage);
                    if( !path.isEmpty() ) {
                        File imgFile = new File(path);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
                            ImageDecoder.Source source = ImageDecoder.createSource(imgFile);
                            try {
                                inputBitmap = ImageDecoder.decodeBitmap(source);
                            } catch (Exception ex ){
                            }
                        }
                    }
                }

                // storing local version of the file
                filePath = AppUtils.newImagePath( this );
                try {
                    OutputStream outputStream = new FileOutputStream(new File( filePath ));
                    BufferedOutputStream bufOutputStream = new BufferedOutputStream(outputStream);
                    try {
                        if( inputBitmap != null ){
                            inputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufOutputStream);
                        }
                    } catch (Exception ex) {
                    } finally {
                        bufOutputStream.flush();
                        bufOutputStream.close();
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (Exception ex) {
                }
                // Called with the new path and 0 after the copy is written.
                AppUtils.rotateImage( filePath, 0 );
            } catch (Exception ex) {
                // Failures outside the inner catches, such as a null result intent, end here with
                // a toast.
                showErrorToast( "The photo could not be loaded." );
            }
        }
        // the camera stored its photo behind photoUri
        if( requestCode == 4337 && resultCode == Activity.RESULT_OK) {
            if( photoUri != null ){
                // The camera wrote into the file that openCamera chose, so its path comes straight
                // from photoUri.
                filePath = photoUri.getPath();
            }
        }

        // for both photo retrievals compressing, storing and uploading the file
        if( (requestCode == 4999 || requestCode == 4337) && filePath != null && filePath.length() > 0 ) {
            // Both pickers end the same way: the local path is compressed, shown and uploaded by
            // UploadImageTask, and nothing happens when no path was obtained.
            new UploadImageTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, filePath );
        }
    }

    private void finishChat(){

        // Set first, so that background tasks finishing after this point skip their view updates.
        closed = true;

        // hiding the keyboard
        EditText inputText = (EditText)findViewById(R.id.messageInput);
        if (inputText != null) {
            AppUtils.hideKeyboard( MessagingInterface.this );
        }

        // asking the lists to refresh
        Intent intent = new Intent("refreshFavoritesFansAndContacts");
        // Listeners elsewhere refresh their lists on this action. It is a local broadcast, so it
        // stays inside the app process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // asking for the conversation to be marked read
        markConversationRead(true);

        // closing out the chat, for now without Activity Navigation references
        finish();
    }

    private void openWallet(){

        // OPEN WALLET
        Intent intent = new Intent("OpenWalletView");
        // Opening the wallet is left to whoever handles "OpenWalletView". This screen stays open.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onPlaceholderAction(){

    }

    /**
     * Creates one row in a chain and returns the layout that bubbles are added to. programMessage
     * rows (timestamps) are transparent, centred and have no tail, while chat rows are grey on the
     * left, blue on the right, or gold when highlighted. The boolean passed in as
     * isListeningForContacting receives isTop from every caller and picks the top or the bottom
     * chain. Example for the first row: addLoadingRow takes 367002, the row gets 367003 BELOW
     * 367002 and becomes pendingMessageId, the tail gets 367004, and lastLayoutId becomes 367004.
     */
    private RelativeLayout createMessageLayout(boolean programMessage,
                                               boolean addToRight,
                                               int topMarginSize,
                                               int tailHeight, int tailWidth,
                                               boolean isListeningForContacting,
                                               boolean isHighlighted) {


        // lastLayoutId is 0 only before any row exists, so the loading row is created once and
        // always sits above the first bottom-chain row.
        if( lastLayoutId == 0 ){
            // this should only happen for the first message added
            addLoadingRow();
        }

        int lastId = 0, newId = 0;
        if( !isListeningForContacting ){
            newId = viewIdCounter+1;
            viewIdCounter = newId;
            lastId = lastLayoutId;
        }else{
            newId = avatarIdCounter+1;
            avatarIdCounter = newId;
            lastId = lastLeftLayoutId;
        }

        // INTERCEPTING THE LAST MESSAGE - MIXING THE LAYOUTS
        if( lastId==loadingRowId ){
            pendingMessageId = newId;
        }

        // settings
        int tailHeightPx = AppUtils.dpToPx(tailHeight);
        int topMarginPx = AppUtils.dpToPx(topMarginSize);

        final RelativeLayout newMessageLayout = new RelativeLayout(this);
        newMessageLayout.setId( newId);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );

        // assigning a positioning
        layoutParams.addRule(RelativeLayout.BELOW, lastId );
        // rounded rectangle
        newMessageLayout.setBackgroundResource( R.drawable.rounded_rectangle );
        // setting the color, matching the tail
        GradientDrawable shape =  (GradientDrawable)newMessageLayout.getBackground();
        String newColor = "";
        if( programMessage ){
            newColor = "#00FFFFFF";
            // centering the layout
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, lastId);
        }else{
            if( addToRight ){
                newColor = "#077DFF";// BLUE
                // lining up with the tail
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, lastId);
            }else{
                newColor = "#E6E5EB";

                // lining up with the tail
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, lastId);
            }
            if( isHighlighted ){
                newColor = "#FFD700";
            }
        }
        int newColorValue = Color.parseColor(newColor);
        shape.setColor(newColorValue);

        // adding extra margin so the messages can trail off a little bit
        if( programMessage ){
            // Timestamp rows get their spacing from this bottom margin, since they have no tail to
            // add spacing.
            layoutParams.bottomMargin = tailHeightPx;
        }
        layoutParams.topMargin = topMarginPx;

        // setting the params for the layer
        newMessageLayout.setLayoutParams( layoutParams );

        // adding some padding around the subviews
        int topBottomPadding = AppUtils.dpToPx( 5f );
        int sideMarginPx = AppUtils.dpToPx( tailWidth );
        // Horizontal padding comes from the tailWidth argument in dp, and vertical padding is a
        // fixed 5dp.
        newMessageLayout.setPadding( sideMarginPx, topBottomPadding, sideMarginPx, topBottomPadding);

        // adding the subview
        messageContainer.addView( newMessageLayout );


        if( !programMessage ){

            // adding another layer at the bottom to fake the speech balloon thing
            MessageTailView tailView = new MessageTailView(MessagingInterface.this, null, newColorValue, 42, 13, addToRight  );

            // The tail always takes the layout id + 1 from the same chain, and
            // hidePhotoPlaceholder relies on that to find it.
            if( !isListeningForContacting ){
                // assigning an id and updating the global id counter
                tailView.setId( viewIdCounter + 1 );
                viewIdCounter++;
            }else{
                // assigning an id and updating the global id counter
                tailView.setId( avatarIdCounter + 1 );
                avatarIdCounter++;
            }

            RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(42,13);

            // assigning a positioning
            newParams.addRule(RelativeLayout.BELOW, newMessageLayout.getId() );

            if( addToRight ) { // Trail at the right
                newParams.addRule(RelativeLayout.ALIGN_RIGHT, newMessageLayout.getId() );
            }else{ // Trail at the left
                newParams.addRule(RelativeLayout.ALIGN_LEFT, newMessageLayout.getId() );
            }
            // The tail's bottom margin carries the row spacing. The next row anchors BELOW the
            // tail, so this margin separates the rows.
            newParams.setMargins(4, 0, 4, tailHeightPx);

            // assigning the layout params
            tailView.setLayoutParams( newParams );
            messageContainer.addView( tailView );
        }

        // the next message goes below this one
        if( isListeningForContacting ){
            // The chain's next row goes below the last id taken: the tail for chat rows, or the
            // layout itself for timestamp rows.
            lastLeftLayoutId = avatarIdCounter;
        }else{
            lastLayoutId = viewIdCounter;
        }

        return newMessageLayout;
    }

    private void openUserStories(){

        // closing the keyboard
        final EditText inputText = (EditText)findViewById( R.id.messageInput);
        if( inputText != null ){
            AppUtils.hideKeyboard( MessagingInterface.this );
        }

        // A missing id, or one that parseIntInRange maps below 0, opens nothing.
        if( otherUserId.equals("") ){
            return;
        }
        int userId = AppUtils.parseIntInRange( otherUserId, -1, -1, Integer.MAX_VALUE);
        if( userId < 0 ){
            return;
        }

        // opening the user's stories and listings
        final Intent storiesAndListingsIntent = new Intent( this , UsersStoriesAndListings.class );
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the stories screen instead of
        // stacking another one. The profile header is the shared element of the transition, and
        // 9040 is its request code.
        storiesAndListingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        storiesAndListingsIntent.putExtra( "user_id", userId );
        storiesAndListingsIntent.putExtra( "first_name", firstName );
        startActivityForResult( storiesAndListingsIntent, 9040,
                ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        findViewById(R.id.layout_top_bar_profile_container), "userStoriesListingsTransition" ).toBundle() );
    }

    private void openListings(){

        // opening the listing modal
        AppUtils.listingIds = new ArrayList<String>( Arrays.asList( new String[]{ postingId } ));
        final Intent intent = new Intent( this , CProListingDisplay.class );
        intent.putExtra("iListing", 0 );

        // setting the object and launching the view
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivityForResult( intent, 9011 );
    }

    private void showBlockDialog(){
        String titleStr = "User blocking";
        String bodyStr = "Would you like to block this user from contacting you?";
        // Alert id 17 comes back through onDialogResult, where the positive button starts
        // BlockUserTask.
        int newAlertId = 17;
        String cancelStr = "Cancel";
        String okStr = "Block";
        showConfirmDialog( newAlertId, titleStr, bodyStr, okStr, cancelStr);
    }

    /**
     * Builds a gift bubble: a 60dp animated gift image at layout id + 200000, with HTML text below
     * it at layout id + 100000.
     */
    private void addGiftBubble( RelativeLayout containerLayout, String incomingMessage, boolean isRight  ){

        // setting up the image view
        final int imageViewId = (containerLayout.getId()+200000);
        final int textViewId = (containerLayout.getId()+100000);

        // adding the animated image view to the new layout
        ImageView imageView = new ImageView( this );
        imageView.setId( imageViewId );

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( AppUtils.dpToPx(60f), AppUtils.dpToPx(60f) );
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // setting the new layout params
        imageView.setLayoutParams( layoutParams );
        // the gift image
        imageView.setImageDrawable (ResourcesCompat.
                getDrawable(getResources(), R.drawable.animated_gift, null) );
        containerLayout.addView( imageView );

        // Pulls the amount out of the message: "Ann sent you 1,250" followed by giftSuffix
        // captures "1,250", which is shown bold with the coin label. With no match, only the label
        // is shown.
        String parseFormat = " ([0-9,]+?)" + giftSuffix;
        Pattern pattern = Pattern.compile(parseFormat);
        Matcher m = pattern.matcher( incomingMessage );
        String numberStr = "cPro Coins";
        if (m.find()) {
            numberStr = m.group(1) +" cPro Coins";
        }

        String logoStr = "gift received";
        // The bubble side decides the caption: gift sent on the right, gift received on the left.
        if( isRight ) {
            logoStr = "gift sent";
        }
        String messageTxt = "<b>" + numberStr + "</b><br>" +
                "<small>"+logoStr+"</small>";

        // adding the text view below the gift image
        TextView chatMessage = new TextView(this);
        chatMessage.setId(textViewId);
        RelativeLayout.LayoutParams testMessParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
        testMessParams.addRule(RelativeLayout.BELOW, imageViewId);
        int colorValue = Color.parseColor("#000000");

        // adding the text
        chatMessage.setLayoutParams(testMessParams);
        chatMessage.setGravity(Gravity.CENTER);
        chatMessage.setTextColor(colorValue);
        chatMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        chatMessage.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        chatMessage.setText( AppUtils.fromHtml(messageTxt));
        containerLayout.addView(chatMessage);
    }

    /**
     * Program text (timestamps) is rendered as HTML at 14dp in black. Chat text is set as plain
     * text at 16dp, white on right bubbles and black on left ones, so user input is never read as
     * markup. The TextView takes layout id + 100000.
     */
    private void addTextBubble( RelativeLayout containerLayout, String incomingMessage, boolean isProgramMessage, boolean addToRight  ){

        // right things
        final int textViewId = (containerLayout.getId()+100000);

        // adding the text view below the image
        TextView chatMessage = new TextView(this);
        chatMessage.setId( textViewId );
        RelativeLayout.LayoutParams testMessParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        chatMessage.setGravity(Gravity.CENTER);
        chatMessage.setLayoutParams( testMessParams );
        // adding the text
        int colorValue = Color.parseColor("#000000");
        // lower timestamp text
        if( isProgramMessage ){
            chatMessage.setTextColor(colorValue);
            chatMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            chatMessage.setTypeface( Typeface.create("sans-serif-light", Typeface.NORMAL) );
            chatMessage.setText(AppUtils.fromHtml( incomingMessage ));
        }else { // regular chat bubble text
            if( addToRight ) {
                colorValue = Color.parseColor("#FFFFFF");
            }

            chatMessage.setTextColor(colorValue);
            chatMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            chatMessage.setTypeface( Typeface.create("sans-serif-light", Typeface.NORMAL) );
            chatMessage.setText( incomingMessage);
        }
        // adding it all
        containerLayout.addView( chatMessage );

    }

    /**
     * The image view gets layout id + 100000 and the progress bar layout id + 200000, offsets that
     * updateImageBubble and setImageProgressVisible look up. With a null bitmap the image is a
     * 1px-tall strip of the full computed width, a placeholder that updateImageBubble resizes
     * later.
     */
    private void addImageBubble( RelativeLayout containerLayout, Bitmap inputBitmap, boolean showProgressBar, String imagePath ){

        // setting up the image view
        final int imageViewId = (containerLayout.getId()+100000);
        final int progressBarId = (containerLayout.getId()+200000);

        // getting the height and width
        int[] dimensions = computeImageSize( (inputBitmap == null ? 1f : inputBitmap.getWidth()),
                ( inputBitmap == null ? 1f : inputBitmap.getHeight()) );
        int width = dimensions[0];
        int height = dimensions[1];
        if( inputBitmap == null ){
            height = 1;
        }

        // adding the animated image view to the new layout
        ImageView imageView = new ImageView( this );
        imageView.setId( imageViewId );
        imageView.setLayoutParams( new RelativeLayout.LayoutParams( width, height ) );
        imageView.setImageBitmap( inputBitmap );
        containerLayout.setPadding( 0,0,0,1);
        containerLayout.addView( imageView );
        // A placeholder stores "" here, so tapping it does nothing until updateImageBubble records
        // the real path.
        imageFilePaths.put("" + imageViewId, imagePath);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { openFullSizePhoto( v.getId() ); }
        });

        // adding the progress bar
        ProgressBar pb = (ProgressBar)getLayoutInflater().inflate( R.layout.view_indeterminate_progress_horizontal, null);
        pb.setId( progressBarId );
        int topMargin = 0;
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams( width , AppUtils.dpToPx( 2f ));
        imageParams.addRule(RelativeLayout.BELOW, imageViewId);
        if( inputBitmap != null ){
            // The 5dp gap between the image and the bar appears only when a real bitmap is shown,
            // so a placeholder stays almost flat.
            topMargin = AppUtils.dpToPx( 5f );
        }
        imageParams.setMargins(0,topMargin,0,0);
        pb.setLayoutParams( imageParams );
        pb.setVisibility( showProgressBar ? View.VISIBLE : View.GONE );
        containerLayout.addView( pb );
    }

    /**
     * Closes the photo options overlay (gifts_overlay). Calls from openCamera and openGallery are
     * harmless when the overlay is already hidden.
     */
    private void hideImageOverlay(){

        final RelativeLayout optionsOverlay = (RelativeLayout)findViewById(R.id.gifts_overlay);
        if( optionsOverlay != null ){
            if( optionsOverlay.getVisibility() == View.VISIBLE ){
                optionsOverlay.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Shows the photo options overlay. Tapping the backdrop hides it, closePopupBtn opens the
     * camera and the gallery button opens the gallery, all through onClick. Listeners are set
     * again on each show, which just replaces them.
     */
    private void animateTopBarIn(){

        final RelativeLayout optionsOverlay = (RelativeLayout)findViewById(R.id.gifts_overlay);
        if( optionsOverlay != null ){
            optionsOverlay.setVisibility( View.VISIBLE );
            optionsOverlay.setOnClickListener(this );
            final Button closePopupBtn = (Button)findViewById( R.id.closePopupBtn );
            final Button btnGalleryMessaging = (Button)findViewById( R.id.btnGalleryMessaging );
            if( closePopupBtn != null && btnGalleryMessaging != null ) {
                closePopupBtn.setOnClickListener( this );
                btnGalleryMessaging.setOnClickListener( this );
            }

            // getting the two options
            final RelativeLayout topGiftImageLayout = (RelativeLayout)findViewById( R.id.gifts_overlay_top_gifts_layout);
            final RelativeLayout buttonHolder = (RelativeLayout)findViewById( R.id.gifts_overlay_button_holder);
            if( topGiftImageLayout != null && buttonHolder != null ) {

                // Each fade sets alpha 0 and VISIBLE in onAnimationStart, so the inner layouts
                // never flash at full opacity before the fade begins. Both run together for
                // AppUtils.animationDuration.
                final ObjectAnimator giftLayoutFadeIn = ObjectAnimator.ofFloat(topGiftImageLayout, View.ALPHA, 0f, 1f);
                giftLayoutFadeIn.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator a) {
                        topGiftImageLayout.setAlpha(0f);
                        topGiftImageLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator a) {
                    }

                    @Override
                    public void onAnimationCancel(Animator a) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator a) {
                    }
                });
                final ObjectAnimator buttonLayoutFadeIn = ObjectAnimator.ofFloat(buttonHolder, View.ALPHA, 0f, 1f);
                buttonLayoutFadeIn.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator a) {
                        buttonHolder.setAlpha(0f);
                        buttonHolder.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator a) {
                    }

                    @Override
                    public void onAnimationCancel(Animator a) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator a) {
                    }
                });

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether( giftLayoutFadeIn, buttonLayoutFadeIn );
                animatorSet.setDuration( AppUtils.animationDuration );
                animatorSet.start();
            }
        }
    }

    /**
     * Fades the gift panel (relativeLayoutPresents) to the opposite of overlayVisible over 250 ms.
     * The state flips only in onAnimationEnd, so a toggle started mid-fade works from the old
     * state.
     */
    private void toggleGiftPanel(){

        final float initialAlphaValue = ( overlayVisible ? 1f : 0f );
        final float finalAlphaValue = ( overlayVisible ? 0f : 1f );
        final boolean initialVisibility = overlayVisible;

        // grabbing the layout
        final RelativeLayout optionsOverlay = (RelativeLayout)findViewById(R.id.relativeLayoutPresents);
        final AlphaAnimation fadeInFadeOut = new AlphaAnimation( initialAlphaValue, finalAlphaValue);
        fadeInFadeOut.setDuration( 250 );
        fadeInFadeOut.setFillEnabled( true );
        fadeInFadeOut.setFillAfter( true );
        fadeInFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end the real visibility is set and view alpha goes back to 1. The
                // animation's fill had only held the faded look, and a hidden panel is INVISIBLE,
                // not GONE.
                overlayVisible = !initialVisibility;
                optionsOverlay.setVisibility( (overlayVisible ? View.VISIBLE : View.INVISIBLE ));
                optionsOverlay.setAlpha( 1f );
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
                optionsOverlay.setAlpha( initialAlphaValue );
                optionsOverlay.setVisibility( View.VISIBLE );
            }

        });
        optionsOverlay.startAnimation(fadeInFadeOut);
    }

    /**
     * The progress bar and the message area are always opposite: true shows the spinner and hides
     * the messages.
     */
    private void setLoading( boolean show ){

        ProgressBar pb = (ProgressBar)findViewById(R.id.messages_progress_bar);
        final RelativeLayout messagingContainer = (RelativeLayout)findViewById(R.id.layout_messaging_container);

        if( pb != null ){
            pb.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if( messagingContainer != null ){
            messagingContainer.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void predefinedPresent( View v ){
        int amountSelected = -1;

        // Button captions like "500 coins" give "500" once " coins" is removed, and
        // parseIntInRange turns that into the amount, with 0 as its fallback and 100000 as its
        // upper bound.
        final Button currentButton = (Button) v;
        final String buttonTxt = currentButton.getText().toString().replace(" coins","");
        amountSelected = AppUtils.parseIntInRange( buttonTxt, 0, 0, 100000 );

        // set pendingGiftAmount
        pendingGiftAmount = amountSelected;

        // closing the gift panel
        toggleGiftPanel();

        // hiding the keyboard
        EditText inputText = (EditText)findViewById(R.id.messageInput);
        if (inputText != null ) {
            AppUtils.hideKeyboard( MessagingInterface.this );
        }

        String message = "Would you like to gift " + pendingGiftAmount +
                " cPro Coins to "+firstName+"?" ;

        // activating the gift dialog
        showAlertDialog( 27, "", message, true, true );
    }

    /**
     * The sending overlay stays up until GiftSender.onPostExecute hides it, so no other action can
     * be taken meanwhile.
     */
    private void showGiftSpinner(){

        // showing the animation
        findViewById(R.id.giftSendingOverlay).setVisibility( View.VISIBLE );

        // hitting the server
        new GiftSender().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    private void showErrorToast( String errorText ){

        // Null or empty text shows nothing, which covers error responses whose text after "error:"
        // is empty.
        if( errorText == null || errorText.length() == 0 ){
            return;
        }

        final TextView errorView = (TextView)findViewById(R.id.errorToastText);
        errorView.setText( errorText );
        errorView.setAlpha( 0f );
        errorView.setVisibility( View.VISIBLE );
        // Fades in over 250 ms, then starts an 8-second timer that fades the toast out. A newer
        // toast does not cancel an older timer.
        errorView.animate().alpha( 1f ).setDuration( 250 ).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // fading the message out after a while
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideErrorToast();
                            }
                        });
                    }
                }, 8000 );
            }
        });
    }

    private void hideErrorToast(){

        // The timer may fire after the chat is closing, and then the view is left alone.
        if( closed ){
            return;
        }

        final TextView errorView = (TextView)findViewById(R.id.errorToastText);
        // After fading out, the view is reset to GONE, full alpha and empty text, ready for the
        // next showErrorToast.
        errorView.animate().alpha( 0f ).setDuration( 250 ).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                errorView.setVisibility( View.GONE );
                errorView.setAlpha( 1f );
                errorView.setText( "" );
            }
        });
    }

    /**
     * Sends the confirmed gift to the coins server and, on success, posts the gift message in the
     * chat.
     */
    private class GiftSender extends AsyncTask<Void,Void,String> {

        int giftAmount = 0;

        @Override
        public void onPreExecute() {

            // Runs on the UI thread: the amount is copied into the task and the shared field is
            // cleared, so it can only be used once.
            giftAmount = pendingGiftAmount ;

            // clearing the selected global coin amount
            pendingGiftAmount = 0;
        }
        @Override
        public String doInBackground( Void... paygateBtn) {

            // Key material for the cipher below is the first 16 characters of the string
            // AppUtils.decodeString returns.
            String key = AppUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false).substring(0,16);
            String giftRef = "gift:" + giftAmount + ":" + AppUtils.account.userId + ":" + otherUserId;

            // Plain text of the request: sender id, account key, recipient id, amount, a
            // "gift:amount:from:to" reference, posting id and a trailing 1, joined by "~". Example
            // for 50 coins from user 7 to 9: the reference is "gift:50:7:9".
            String transferParams = AppUtils.account.userId + "~" + AppUtils.account.key + "~" + otherUserId
                    + "~" + giftAmount + "~" + giftRef + "~" + postingId + "~1";

            String postResult = "";
            try {
                // AES in CBC mode with PKCS5 padding, keyed by the UTF-8 bytes of the 16-character
                // key and an IV from another decoded string. The Base64 output is field-encoded
                // and posted as "e".
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec SecIntVec = new IvParameterSpec( AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8"));
                SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF8"), "AES");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, SecIntVec);
                byte[] encrypted = cipher.doFinal( transferParams.getBytes("UTF8") );
                String encryptedBase64 = Base64.encodeToString( encrypted, Base64.DEFAULT );

                // key and value pairs for posting coins
                String encodedUrl = AppUtils.encodeField( encryptedBase64 );
                HashMap<String,String> postValues = new HashMap<String, String>();
                String postURL = "https://" + AppUtils.coinsServerHost + "/c/transfer.php";
                postValues.put("e", encodedUrl );

                // posting for the content and trimming
                postResult = HttpHelper.sendRequest( "POST", postURL, postValues, false ).trim();
            } catch (Exception ex) { }

            // sleeping for half a second, for good measure
            try{ Thread.sleep( 500 ); }catch( Exception ex ){};

            return postResult;
        }
        @Override
        public void onPostExecute(String result) {

            // A closing chat skips everything, including the overlay and the gift message.
            if( closed ){
                return;
            }

            // killing the gift spinner
            findViewById(R.id.giftSendingOverlay).setVisibility( View.GONE );

            // if there is not enough money, offering to add some
            if( result.contains("Insufficient balance") ){

                String headerText = "Insufficient funds";
                String bodyText = "You need a few more cPro Coins to send this gift.";
                int dialogId = 28;
                String okBtn = "Open Wallet";
                String cancel = "Cancel";
                showConfirmDialog(  dialogId, headerText, bodyText, okBtn, cancel);
                return;
            }
            // if there was some other other error
            if( result.startsWith("error:") ){
                String errorText = result.replace("error:", "");
                showErrorToast(errorText);
                return;
            }

            // adding the new permanent message
            String mmsEntry = AppUtils.account.getFirstName() + " sent you " + giftAmount + giftSuffix;
            sendTextMessage( mmsEntry, true );
        }
    }

    /**
     * Loads the other user's photo into the header, then updates the header indicators.
     */
    private class LoadAvatarTask extends AsyncTask<Integer,Void,String> {

        private Bitmap bitmap = null;

        @Override
        public void onPreExecute() {

            // Only moves 0 to 1. Returning here does not cancel doInBackground, which still runs.
            if( imageStatus > 0 ){
                return;
            }
            imageStatus = 1;
        }
        @Override
        public String doInBackground( Integer... params) {

            // The last four digits of the current timestamp, zero-padded (…123456 gives "3456"),
            // form the final path segment of the avatar URL.
            final String rndStr = String.format("%04d", Long.valueOf( AppUtils.currentTimestamp() % 10000 ) );

            final String url = "https://"+AppUtils.photoHost( otherUserId )+
                    "/fx/" + otherUserId + "/"+rndStr;

            // grabbing the bitmap, or creating it from the URL
            bitmap = ImageCache.loadBitmap( url, MessagingInterface.this, 360,360 );
            boolean loadSuccess = (bitmap == null ? false : true);
            // Written on the background thread, then read by updateLoadingIndicators on the UI
            // thread after onPostExecute.
            imageStatus = (loadSuccess ? 3 : 2);

            return "";
        }

        @Override
        public void onPostExecute( String result ) {

            if( closed ){
                return;
            }

            // assigning the bitmap to the image view
            if( bitmap != null ){
                final ImageView userImageView = (ImageView)findViewById(R.id.profileHeaderImage);
                userImageView.setImageBitmap( bitmap );
            }
            bitmap = null;

            // hiding the view or showing well-formed error text, if needed
            updateLoadingIndicators();
        }
    }

    /**
     * Acts only once the avatar load has finished (status 2 or 3): the header spinner is hidden,
     * and on failure (2) the error container and txtTopCoins are shown, while on success (3) both
     * stay hidden.
     */
    private void updateLoadingIndicators(){

        // grabbing the progress bar
        if( imageStatus > 1  ) {
            ProgressBar pb = (ProgressBar)findViewById(R.id.header_progress_bar);
            FrameLayout errorTextContainer = (CardView)findViewById(R.id.errorTextProfileTopBar);
            ((TextView)findViewById(R.id.txtTopCoins)).setVisibility( imageStatus == 2 ?
                    View.VISIBLE : View.INVISIBLE);

            pb.setVisibility( View.INVISIBLE );
            errorTextContainer.setVisibility( imageStatus == 2 ?
                    View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Downloads one message photo, saves it locally and swaps it into the placeholder that
     * loadMmsImage created. params[0] is the local file name (also the key in messageIdToImage)
     * and params[1] the download URL.
     */
    private class LoadImageTask extends AsyncTask<String,Void,String> {

        private Bitmap bitmap = null;
        String loadUrl = "", fileName = "";

        @Override
        public void onPreExecute() {
        }
        @Override
        public String doInBackground( String... params) {

            loadUrl = params[0];
            String photoAddress = params[1];

            // The bitmap is saved under the same local name that loadMmsImage checks first, so the
            // image is read from disk next time instead of downloaded.
            fileName = AppUtils.localImagePath( MessagingInterface.this , loadUrl );
            bitmap = AppUtils.downloadBitmap( photoAddress, maxImageSize, maxImageSize);

            // storing the downloaded file locally
            if( bitmap != null ) {
                AppUtils.saveBitmap(bitmap, fileName);
            }
            return "";
        }

        @Override
        public void onPostExecute( String result ) {

            if( closed ){
                return;
            }

            // one less occurrence, allowing us to continue once it gets cleard
            activeImageLoads--;

            // grabbing the progress bar, if it still exists
            if( messageIdToImage.containsKey(loadUrl)) {

                String viewId = messageIdToImage.get(loadUrl);
                int intViewId = 0;
                // The stored id is a string, and an unparsable value leaves 0, so the bitmap is
                // not placed.
                try {
                    intViewId = Integer.parseInt(viewId);
                }catch (Exception ex ){}

                final RelativeLayout progressLayout = ( intViewId > 0 ? (RelativeLayout)findViewById( intViewId ) : null );
                if( progressLayout != null ){

                    if( bitmap != null ) {

                        updateImageBubble(progressLayout, bitmap, fileName );
                        setImageProgressVisible( "" + intViewId, false);
                        // scrolling to the bottom after the image comes in
                        if( pendingScrollToBottom ) {
                            pendingScrollToBottom = false;
                            scrollToBottom();
                        }
                    }else{
                        // collapsing the empty placeholder
                        hidePhotoPlaceholder( progressLayout );
                    }
                }
            }
        }
    }

    // hiding the empty frame image view from before
    private void hidePhotoPlaceholder( RelativeLayout progressLayout ){

        // Zeroes size, margins and padding rather than removing the view, because the next row's
        // BELOW rule still points at this chain's ids.
        RelativeLayout.LayoutParams topLayoutParams = ( RelativeLayout.LayoutParams )progressLayout.getLayoutParams();
        topLayoutParams.bottomMargin = topLayoutParams.topMargin =
                topLayoutParams.height = topLayoutParams.width = 0;
        progressLayout.setLayoutParams( topLayoutParams );
        progressLayout.setPadding( 0,0,0,0);
        progressLayout.setVisibility( View.INVISIBLE);

        // hiding the tail
        MessageTailView imageBeak = (MessageTailView)messageContainer.findViewById( (progressLayout.getId()+1) );
        RelativeLayout.LayoutParams beakLayoutParams = ( RelativeLayout.LayoutParams )imageBeak.getLayoutParams();
        beakLayoutParams.bottomMargin = beakLayoutParams.topMargin = beakLayoutParams.height = beakLayoutParams.width = 0;
        imageBeak.setLayoutParams( beakLayoutParams );
        imageBeak.setPadding( 0,0,0,0);
        imageBeak.setVisibility( View.INVISIBLE );
    }

    /**
     * Resizes the placeholder ImageView (layout id + 100000) to the computeImageSize result and
     * sets the bitmap. A missing image view leaves everything unchanged.
     */
    private void updateImageBubble( RelativeLayout progressLayout, Bitmap bitmap, String imagePath  ){

        // getting the bitmap
        final int imageViewId = (progressLayout.getId()+100000);

        // getting the height and width
        int[] dimensions = computeImageSize( (bitmap == null ? 1f : bitmap.getWidth() ), ( bitmap == null ? 1f : bitmap.getHeight()) );
        int width = dimensions[0];
        int height = dimensions[1];
        if( bitmap == null ){
            width = 1;
            height = 1;
        }

        // creating the new view
        final ImageView imageViewReplacement = (ImageView)progressLayout.findViewById( imageViewId );
        if( imageViewReplacement != null ){
            RelativeLayout.LayoutParams imageLayoutParams = ( RelativeLayout.LayoutParams )imageViewReplacement.getLayoutParams();
            imageLayoutParams.width = width;
            imageLayoutParams.height = height;
            imageViewReplacement.setLayoutParams( imageLayoutParams );
            imageViewReplacement.setImageBitmap( bitmap );

            // storing the image file path, for later
            imageFilePaths.put("" + imageViewId, imagePath );
        }
    }

    /**
     * Fetches one page of the conversation. The Integer parameter is the number of messages to
     * skip, 0 for the newest page.
     */
    private class LoadMessagesTask extends AsyncTask<Integer,Void,String> {

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the request, so scrolling cannot trigger another page
            // while this one is loading.
            hasMoreMessages = false;
        }
        @Override
        public String doInBackground( Integer... params) {

            int skip = params[0];

            String postURL = "https://" + AppUtils.messagingHost + "/msg/cnv.x";
            HashMap<String,String> postValues = new HashMap<String, String>();
            postValues.put("u", AppUtils.account.userId);
            postValues.put("k", AppUtils.account.key );
            postValues.put("o", otherUserId);
            postValues.put("c", conversationId);
            // "a" r and "s" skip select which page is read. The user id and key authenticate the
            // request, and the conversation and the other user select the thread.
            postValues.put("a", "r");
            postValues.put("s", "" + skip );
            String postResult = HttpHelper.sendRequest("POST", postURL, postValues, false );

            // returning the result, whatever it was
            return postResult;
        }

        @Override
        public void onPostExecute(String result) {

            if( closed ){
                return;
            }

            // Only a reply containing ":done:" is parsed. Anything else hides the loading row and
            // the main spinner and leaves hasMoreMessages false, so no more pages are requested.
            if( result.contains(":done:") ) {

                // loading the page
                loadMessagePage( result );
            }else{
                setLoadingRowVisible( false );
                setLoading( false );
            }
        }
    }

    /**
     * Disabled grey (128,128,128) during an upload and enabled blue afterwards. The button opens
     * the photo options, so a second photo cannot be started mid-upload.
     */
    private void setSendButtonEnabled( boolean enabled ){

        // grabbing the image adding button
        ImageButton addPhotoBtn = (ImageButton)findViewById( R.id.sendButton );
        if( addPhotoBtn != null ){
            addPhotoBtn.setEnabled( enabled );
            addPhotoBtn.setColorFilter( enabled ? Color.parseColor( "#4081FF" ) :
                    Color.argb(255, 128, 128, 128) );
        }
    }

    // adds a page of messages and, for older pages, moves the loading row above them
    private void loadMessagePage( String result ) {

        // hiding the pro load progress bar
        setLoadingRowVisible( false );

        // figuring out if this is the first page of messages or the subsequent pages
        boolean isFirstPage = ( loadedMessageCount == 0 ? true : false );
        int oldMessageId = 0;
        if( !isFirstPage ){
            // pending message
            oldMessageId = pendingMessageId;

            // storing the original
            lastLeftLayoutId = loadingRowId;
            lastLeftTime = -1;
        }

        // splitting the message by line
        String [] parseMessages = result.split( AppUtils.lineSeparator );

        // for each new message for this conversation, hidden or not
        int totalMessages = 0;
        // Lines are walked from last to first, and each is placed below the one added before it,
        // in whichever chain isTop selects.
        for (int t= (parseMessages.length - 1 ); t >= 0; t--) {
            String messageLine = parseMessages[t];

            // if this is our loading_messages line 0
            if( messageLine.startsWith("N_MESSAGES") ) {

                // bailing on formatting issued
                final String [] oldSecondParts = messageLine.split("::");
                if( oldSecondParts.length >= 2) {
                    int nMessages = AppUtils.parseIntInRange( oldSecondParts[0].replace("N_MESSAGES:",""),0,0,Integer.MAX_VALUE);
                    totalMessages = AppUtils.parseIntInRange( oldSecondParts[1].replace("TOTAL_MESSAGES:",""),0,0,Integer.MAX_VALUE);
                    // incrementing the number of messages loaded so far
                    loadedMessageCount += nMessages;

                    // requesting additional messages to load, if applicable
                    if( loadedMessageCount < totalMessages ) {
                        hasMoreMessages = true;
                    }
                }
            }else if( messageLine.contains( AppUtils.fieldSeparator ) ) {
                /**
                 * ACTUALLY DOING STUFF WITH THE RETURNED CONTENT
                 */
                addMessageLine( messageLine, !isFirstPage );
            }
        }

        // moving the loading-row
        if( !isFirstPage ) {
            // finding the former last-row
            final RelativeLayout firstNewRow = (RelativeLayout)messageContainer.findViewById( oldMessageId );
            if( firstNewRow != null ){
                // updating the rule which shows the top-LHS elements
                RelativeLayout.LayoutParams firstNewRowParams = (RelativeLayout.LayoutParams)firstNewRow.getLayoutParams();
                // Re-anchors the previous top row below the last row of the new page, so the older
                // page sits between the loading row and the existing messages.
                firstNewRowParams.addRule(RelativeLayout.BELOW, lastLeftLayoutId );

                // and then setting the scroll position so the new content is visible
                scrollView.post(new Runnable() {
                    public void run() {

                        // Posted so it runs after layout. The view scrolls to 75px above the old
                        // first row, clamped at 0, which keeps the reader's place instead of
                        // jumping to the top.
                        int scrollOffset = 75;
                        int wiseNumber = firstNewRow.getTop() - scrollOffset;
                        int finalWiseNumber = (wiseNumber < 0 ? 0 : wiseNumber );
                        scrollView.scrollTo(0, finalWiseNumber );
                    }
                });
            }
        }
        // done with the location
        setLoading( false );
    }

    /**
     * The argument is a message layout id written as a string. A non-numeric or non-positive value
     * is ignored, and the bar is looked up at that id + 200000.
     */
    private void setImageProgressVisible( String uploadedFileName, boolean isEnabled ){

        int outputViewId = 0;
        try {
            outputViewId = Integer.parseInt(uploadedFileName);
        }catch (Exception ex ){}

        // hiding the main thing
        if( outputViewId <= 0 ){
            return;
        }

        // get the main thing
        final RelativeLayout progressLayout = (RelativeLayout)findViewById( outputViewId );
        if( progressLayout != null ){
            final ProgressBar pb = (ProgressBar)progressLayout.findViewById( (outputViewId+200000) );
            if( pb != null ) {
                pb.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void setLoadingRowVisible( boolean isVisible ){

        // hiding the pro load progress bar
        if( loadingRow == null ){
            return;
        }
        // Hidden means INVISIBLE with a height of 1, so the row stays in layout and stays the
        // anchor for the rows below it.
        loadingRow.setVisibility( ( isVisible ? View.VISIBLE : View.INVISIBLE ) );
        loadingRow.getLayoutParams().height = ( isVisible ? ViewGroup.LayoutParams.WRAP_CONTENT : 1 );
    }

    private void scrollToBottom(){
        if( scrollView == null ){ return; }
        // Posted, so it runs after pending layout passes and reaches bubbles that were just added.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll( ScrollView.FOCUS_DOWN );
            }
        });
    }

    private void loadOlderMessages(){

        // bailing if we have no more messages to load
        if( !hasMoreMessages ){
            return;
        }
        // Cleared right away, so several scroll callbacks arriving before the task's onPreExecute
        // start only one request.
        hasMoreMessages = false;

        // showing the progress bar row
        setLoadingRowVisible( true );

        // requesting for more messages, perhaps
        int skipOffset = loadedMessageCount;
        new LoadMessagesTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, skipOffset );
    }

    private void onScrollChanged( ScrollViewOverscroll scrollView, int x, int y, int oldx, int oldy  ) {

        // A ScrollView holds one child, so this is the message content. Loading starts when the
        // scroll position is within 5px of that child's top.
        View lastChild = scrollView.getChildAt(scrollView.getChildCount() - 1);
        // determining if we should load extra messages, or stop loading them
        if( hasMoreMessages && ( scrollView.getScrollY() - lastChild.getTop() ) <= 5 ){
            loadOlderMessages();
        }
    }

    /**
     * Created once, by the first createMessageLayout call. It takes the next bottom-chain id and
     * becomes lastLayoutId, so every message stacks below it. It stays hidden at 1px until an
     * older page is requested.
     */
    private void addLoadingRow(){

        // bailing, if we've already done this
        if( loadingRow != null ){
            return;
        }

        // adding the loading row
        viewIdCounter += 1;
        loadingRowId = viewIdCounter;
        // should only happen for the first message added
        lastLayoutId = viewIdCounter;
        loadingRow = new RelativeLayout( this );
        loadingRow.setId( loadingRowId );
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT );
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, loadingRowId );
        layoutParams.bottomMargin = layoutParams.topMargin = 5;
        // setting the layout params and adding the subview
        loadingRow.setLayoutParams( layoutParams );
        messageContainer.addView( loadingRow );
        setLoadingRowVisible( false );

        // adding the new subviews
        TextView chatMessage = new TextView( this );
        final int textViewId = ( R.id.txtMessgingLoading );
        chatMessage.setId( textViewId );
        RelativeLayout.LayoutParams testMessParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        testMessParams.setMargins(0, 20, 0, 0);
        chatMessage.setGravity(Gravity.CENTER);
        chatMessage.setLayoutParams( testMessParams );
        chatMessage.setTextColor( Color.parseColor("#3F51B5") );
        chatMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        chatMessage.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        chatMessage.setText("loading more messages...");
        loadingRow.addView(chatMessage);

        // adding the progress bar
        ProgressBar pb = (ProgressBar)getLayoutInflater().inflate( R.layout.view_indeterminate_progress_horizontal, null);
        RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT , AppUtils.dpToPx( 2f ));
        newParams.setMargins( 50,20,50,10);
        // positioning the progress bar below the text
        newParams.addRule(RelativeLayout.BELOW, textViewId );
        pb.setLayoutParams( newParams );
        loadingRow.addView( pb );
    }

    /**
     * Posts one message, whether text, a gift line or a "#mms:" photo reference, to the messaging
     * server. The bubble is already on screen, so only a refusal is reported.
     */
    private class SendMessageTask extends AsyncTask<String,Void,String> {

        String sendError = "";

        @Override
        public void onPreExecute() {
        }
        @Override
        public String doInBackground( String... params) {

            String textMessage = params[0];

            // Every send uses type 99, with the p, r, y, i and e fields sent empty.
            int messageType = 99;
            String programTxt = "", imageTxt = "";

            // get name, remove chars
            String baseStr = AppUtils.account.getFirstName();
            String remoteName = AppUtils.encodeField( baseStr );

            // main body
            String postURL = "https://" + AppUtils.messagingHost + "/m.x";
            ArrayList<String> nameValuePairs = new ArrayList<String>();

            nameValuePairs.add("c:" + conversationId);
            nameValuePairs.add("u:" + AppUtils.account.userId );
            nameValuePairs.add("k:" + AppUtils.account.key );
            nameValuePairs.add("o:" + otherUserId );
            nameValuePairs.add("t:" + messageType );
            nameValuePairs.add("p:" );
            nameValuePairs.add("r:" );
            nameValuePairs.add("y:" );
            nameValuePairs.add("m:" + AppUtils.encodeField( textMessage ));
            nameValuePairs.add("i:" + imageTxt );
            nameValuePairs.add("e:" + programTxt );
            nameValuePairs.add("n:" + remoteName );

            // Fields are "key:value" pairs joined by "#_=#". The whole string is field-encoded
            // again and posted as the single value "p", while the message text and the sender's
            // first name are also encoded on their own.
            String urlParams = StringUtils.join(nameValuePairs, "#_=#" );

            HashMap<String,String> postValues = new HashMap<String, String>();
            postValues.put("p", AppUtils.encodeField( urlParams ) );

            String result = HttpHelper.sendRequest( "POST", postURL, postValues, false );
            // a refused message is reported, as the gift sender reports its errors
            if( result.trim().startsWith("error:") ){
                sendError = result.trim().replace("error:", "");
            }
            return result;
        }

        @Override
        public void onPostExecute( String result ) {

            if( closed ){
                return;
            }

            // reporting any errors, if applicable
            if( sendError.length() > 0 ){
                showErrorToast( sendError );
            }
        }
    }

    /**
     * Turns a local photo into a chat message: compressImage writes a scaled copy and adds the
     * bubble, uploadImage posts it, and a successful upload is sent as a "#mms:" message.
     */
    private class UploadImageTask extends AsyncTask<String,Void,String> {

        String uploadStatus = "";
        String uploadViewId = "";

        @Override
        public void onPreExecute() {

        }
        @Override
        public String doInBackground( String... params) {

            String photoAddress = params[0];
            if( "".equals( photoAddress ) ) {
                return "";
            }

            // The 20-character random name is the local file name, the upload "id" and the part
            // before the first dot in the message, so loadMmsImage finds the sender's own copy on
            // disk later.
            String randStr = AppUtils.randomString(20);
            // compressing the image or abandoning
            // we get [a] path to our local image and [b] the name of the ImageView resource
            String [] imageViewAndPath = compressImage( photoAddress, randStr );
            String remoteFilePath = imageViewAndPath[0];
            String imageViewId = imageViewAndPath[1];

            // only if we have local paths set
            if( remoteFilePath.length() <= 0 || imageViewId.length() <= 0 ){
                return "";
            }

            // adding the imageViewId so we can disable the progress bar on upload failure
            uploadViewId = imageViewId;

            // showing the upload progress and disabling the upload button
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setImageProgressVisible( imageViewId, true );
                    setSendButtonEnabled( false );
                }
            });

            // picking one of the upload hosts at random
            final String pickedFileServerName = pickHost();
            final String remoteFileName = uploadImage( remoteFilePath, pickedFileServerName, randStr );

            // adding the mms file name to the code in a way that can be supported well
            if( remoteFileName.contains("-") ){
                uploadStatus = "#mms:" + pickedFileServerName + "::" + randStr + "." + remoteFileName;
            }
            return "";
        }
        @Override
        public void onPostExecute( String result ) {

            if( closed ){
                return;
            }

            // sending the message with the uploaded image
            if( !"".equals( uploadStatus ) ){
                new SendMessageTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, uploadStatus );
            }

            // removing the spinner
            setImageProgressVisible( uploadViewId, false );

            // enabling the upload button
            setSendButtonEnabled( true );

        }
    }

    /**
     * Fills the header with firstName and otherLocation and shows the top bar. The avatar is set
     * separately by LoadAvatarTask.
     */
    private void loadHeader(){

        final RelativeLayout topLayoutContainer = (RelativeLayout)findViewById(R.id.layout_top_bar_container);

        // showing the top bar
        if( topLayoutContainer != null ){
            topLayoutContainer.setVisibility(View.VISIBLE);
        }

        final TextView nameTextField = (TextView)findViewById(R.id.nameTextHeader);
        if( nameTextField != null ){
            nameTextField.setText( firstName );
        }
        final TextView locationTextField = (TextView)findViewById(R.id.locationTextHeader);
        if( locationTextField != null ){
            locationTextField.setText( otherLocation );
        }
    }

    /**
     * Parses "sender, receiver, unix seconds, content" joined by fieldSeparator and adds the row
     * to the top chain (isTop) or the bottom chain. Lines with fewer than four parts add nothing
     * but still scroll when added at the bottom.
     */
    private void addMessageLine( String messageLine, boolean isTop ){

        final String [] messageParts = messageLine.split( AppUtils.fieldSeparator );
        boolean isRight = false;
        boolean isTimestamp = false;

        if( messageParts.length >= 4 ) {

            // message part
            long messageDate = 0;
            String dateStr = messageParts[2];

            try{
                // An unparsable date leaves 0, which never triggers a timestamp row.
                messageDate = Long.parseLong( dateStr );
            }catch(Exception ex){}

            // managing user IDs
            isRight = (messageParts[0].equals( AppUtils.account.userId ));
            String mainMessageContent = messageParts[3];

            // adding a vertical date thing if we have to
            long measuredTime = ( isTop ? lastLeftTime : lastRightTime );
            // Each chain keeps its own last timestamp, since older pages are added out of order
            // relative to the bottom. The first row in a chain gets a 5dp top margin and later
            // ones 15dp.
            int marginTop = (measuredTime < 0 ? 5 : 15);
            // waiting at least an hour for one
            if( messageDate > 0 && ( messageDate - measuredTime ) > 3600 ) {
                // triggering the timestamp to be added
                isTimestamp = true;

                // storing the new date
                if( isTop ) {
                    lastLeftTime = messageDate;
                }else{
                    lastRightTime = messageDate;
                }
            }

            // creating a timestamp string, if we have to
            if( isTimestamp ){
                // setting the timestamp
                messageLine = dateStr;

                // adding the timestap, type 0
                final RelativeLayout timeStampRow = createMessageLayout( true, false, marginTop, 0, 10, isTop, false );
                addTextBubble( timeStampRow, formatTimestamp( messageLine ), true, false );
            }

            // activating the gift graphic, if necessary
            if(!( mainMessageContent.contains( giftSuffix ))) {

                // adding the message bubble, if it does not start with #mms - and add it to top or bottom
                if (!mainMessageContent.startsWith("#mms:")) {
                    final RelativeLayout messageRow = createMessageLayout(false, isRight, 10, 0, 10, isTop, false);
                    addTextBubble(messageRow, mainMessageContent, false, isRight);
                } else {
                    loadMmsImage(mainMessageContent, isRight, isTop);
                }
            }else {
                final RelativeLayout messageRow = createMessageLayout( false, isRight, 10, 0, 10, isTop, true);
                addGiftBubble(messageRow,mainMessageContent,isRight );
            }
        }
        // watching the bottom of the thread
        if(!isTop) {
            scrollToBottom();
        }
    }

    /**
     * Turns unix seconds into "<strong>date,</strong> time" using the medium date and short time
     * formats of the resource locale. A ", <current year>" suffix is removed, so dates from this
     * year omit the year. Bad input returns "".
     */
    private String formatTimestamp( String inputDate ){

        String output = "";
        try {
            long unixtime = Long.parseLong( inputDate );
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(unixtime*1000);
            final Locale locale = getResources().getConfiguration().locale;
            // get the string
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale );
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale );

            // creating the actual string
            String dateStr = dateFormat.format(cal.getTime());
            String timeStr = timeFormat.format(cal.getTime());

            String currentYear = "" + Calendar.getInstance().get(Calendar.YEAR);
            // getting rid of the current year
            dateStr = dateStr.replaceAll(", " + currentYear, "");

            if( dateStr.length() > 0 ){
                dateStr += ",";
            }
            output = "<strong>" + dateStr + "</strong> " + timeStr;
        }catch( Exception ex ){}

        return output;
    }

    /**
     * Expects "#mms:<host>::<name>.<suffix>". Anything not split into exactly two parts by "::" is
     * ignored. The parameter isLeftOnly receives isTop and picks the chain.
     */
    private void loadMmsImage( String mmsMessage, boolean isRight, boolean isLeftOnly ){

        // format: #mms:host::file.id
        if( !mmsMessage.startsWith("#mms:") ) {
            return;
        }
        mmsMessage = mmsMessage.replace("#mms:","");

        String[] urlParts = mmsMessage.split("::");
        if (urlParts.length != 2) {
            return;
        }
        String baseUrl = urlParts[0];
        String file = urlParts[1];

        // the part before the first dot names the local file
        String fileParts [] = file.split("\\.");
        // The text before the first dot is used as a local file name. It is rejected when empty,
        // when File.getName() shows it contains a path separator, or when it contains a backslash,
        // so it can only name a file directly in the image folder.
        String fileNameWithoutExtension = fileParts[0];
        if( fileNameWithoutExtension.length() == 0 ||
                !fileNameWithoutExtension.equals( new File( fileNameWithoutExtension ).getName() ) ||
                fileNameWithoutExtension.contains("\\") ){
            return;
        }

        // Download address: the host, "/mp/", the full file part and ".jpg".
        String linkUrl = "https://" + baseUrl + "/mp/" + file + ".jpg" ;

        // if it is appears to be locally available, then we load from that path
        final String imagePath = AppUtils.localImagePath( this, fileNameWithoutExtension );
        final File fi = new File( imagePath );
        // A local copy, the sender's own upload or an earlier download, is shown at once, and its
        // progress bar is hidden through the returned row id. If decoding fails nothing is shown.
        if( fi.exists() ) {

            // loading the bitmap from the image file
            int imageSize = maxImageSize;
            Bitmap bitmap = AppUtils.loadScaledBitmap( imagePath, imageSize, imageSize);
            if( bitmap != null ){
                String errorPart = addPhotoBubble( isRight, bitmap, imagePath, isLeftOnly );
                if( errorPart.length() > 0) {
                    setImageProgressVisible( errorPart, false );
                }
            }
        }else{

            // or adding the dynamic content
            final RelativeLayout messageRow = createMessageLayout(false, isRight, 10, 0, 5, isLeftOnly,false);
            addImageBubble( messageRow, null, true, "");

            messageIdToImage.put( fileNameWithoutExtension, "" + messageRow.getId() );
            loadAvatar( fileNameWithoutExtension, linkUrl);
        }
    }

    /**
     * Starts a LoadImageTask for a message photo. While maxImageLoads downloads are active, it
     * retries on the main looper every 100 ms until LoadImageTask.onPostExecute frees a slot. The
     * retry loop ends when the chat closes.
     */
    private void loadAvatar( String imgParamString, String imgUrl) {
        if (closed){
            return;
        }

        // if we've reached our image opening capacity
        if( activeImageLoads >= maxImageLoads  ){

            final String theImgParamString = imgParamString, theImageUrl = imgUrl;
            new Handler(Looper.getMainLooper()).postDelayed( new Runnable() {
                @Override
                public void run() {
                    // starting the next image to load
                    loadAvatar(theImgParamString, theImageUrl );
                }
            }, 100 );
            return;
        }

        // incrementing the active load counter
        activeImageLoads++;

        new LoadImageTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, imgParamString, imgUrl );

    }

    /**
     * Used for the user's own uploads, always on the right at the bottom. It adds a timestamp row
     * by the same one-hour rule as addMessageLine, using the current time, then the photo bubble.
     */
    private String addPhotoWithTimestamp( Bitmap bitmap, String fileName ){

        long incomingTime = (System.currentTimeMillis()/1000);
        int marginTop = ( lastRightTime < 0 ? 5 : 15 );
        // waiting at least an hour for one
        if( incomingTime > 0 && ( incomingTime - lastRightTime ) > 3600 ) {
            // storing the last time exactly, or updating it
            lastRightTime = incomingTime;
            final RelativeLayout timeStampRow = createMessageLayout(true, false, marginTop, 0, 10, false, false);
            addTextBubble(timeStampRow, formatTimestamp("" + incomingTime ), true, false);
        }

        return addPhotoBubble( true, bitmap, fileName, false);
    }

    /**
     * Adds a right- or left-side photo row with its bar visible and returns the row id as a
     * string, which setImageProgressVisible uses to hide that bar.
     */
    private String addPhotoBubble( boolean isRight, Bitmap bitmap, String fileName, boolean isTop ) {
        boolean isCtc = false, isChat = false;
        final RelativeLayout messageRow = createMessageLayout( isCtc, isRight, 10, 0, 5, isTop, isChat );
        addImageBubble( messageRow, bitmap, true, fileName );

        if(!isTop) {
            scrollToBottom();
        }

        // returning the messageContent ID
        return "" + messageRow.getId();
    }

    /**
     * Broadcast payload fields separated by fieldSeparator: part 0 is the encoded content, part 1
     * the conversation id, and part 4 must equal the current user id. Payloads with fewer than
     * five parts are dropped.
     */
    private void handleIncomingMessage( String unescapedMessageStr ){

        // message pair
        String [] messagePair = unescapedMessageStr.split( AppUtils.fieldSeparator );
        if( messagePair.length < 5 ){
            return;
        }

        String multipartMessageStr = AppUtils.decodeField( messagePair[0] );
        String conversationStr = messagePair[1];
        String userImagePath = messagePair[4];

        // bailing if it's not for this conversation
        if( !conversationStr.equals( conversationId ) ||
                !userImagePath.equals( AppUtils.account.userId ) ){
            return;
        }

        // images scroll into view once loaded
        if( multipartMessageStr.contains("#mms:") ) {
            // Incoming photos start as 1px placeholders, so the scroll to the bottom waits until
            // LoadImageTask places the bitmap.
            pendingScrollToBottom = true;
        }

        // The arrival time on this device is used as the message time, not a time from the
        // payload.
        long dateProcessed = (System.currentTimeMillis()/1000);

        // Rebuilt with the other user as sender, so the bubble shows on the left at the bottom.
        String addLine = StringUtils.join( new String[]{ otherUserId,
                AppUtils.account.userId,
                "" + dateProcessed,
                multipartMessageStr }, AppUtils.fieldSeparator);
        addMessageLine( addLine, false);
    }

    /**
     * Always removes the conversation from the local unread set and broadcasts the change. Only
     * with true is another broadcast sent asking for the read state to reach the server.
     */
    private void markConversationRead( boolean notifyRemoteServer ){

        // returning, if it doesn't make sense
        if( "".equals( conversationId) ){
            return;
        }
        // removing it in the local unread conversations
        AppUtils.unreadConversations.remove( conversationId );

        // notifying that the unread numbers need an update
        Intent intent = new Intent("unreadConversationsUpdated");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if( notifyRemoteServer ){

            // asking for the conversation to be marked read
            Intent intentLi = new Intent("markConversationRead");
            intentLi.putExtra("conversationId", conversationId );
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentLi);
        }
    }

    /**
     * The tapped view id is the ImageView id used as the key in imageFilePaths. Views without a
     * stored path, or with "" (a placeholder not yet loaded), open nothing.
     */
    private void openFullSizePhoto( int viewId ) {

        // getting the layout and the image view
        ImageView imageView = (ImageView)messageContainer.findViewById( viewId );
        if( imageView == null  ){
            return;
        }

        String viewIdStr = "" + imageView.getId();
        if( imageFilePaths.containsKey( viewIdStr ) ){

            // grabbing the local file for the message
            String imageFileName = imageFilePaths.get( viewIdStr );
            if( imageFileName.length() > 0 ) {
                // showing the full-size image view
                Intent intent = new Intent(this, FullSizePhotoView.class);
                intent.putExtra("imageFileName", imageFileName );
                startActivity(intent);
            }
        }
    }

    /**
     * The fragment tag "alert:<id>" is what onDialogResult parses. commitAllowingStateLoss lets
     * the dialog be added even after state has been saved, and any other exception is swallowed.
     */
    private void showConfirmDialog( int newAlertId, String headerStr, String bodyStr, String okBtnText, String cancelBtnText ){

        // showing the new dialog
        androidx.fragment.app.DialogFragment f = AlertDialogFragment.newTextAlert( headerStr, bodyStr, okBtnText, cancelBtnText );
        try {
            getSupportFragmentManager().beginTransaction().add(f, "alert:" + newAlertId).commitAllowingStateLoss();
        }catch(Exception ex ){
        }
    }

    private void showAlertDialog( int newAlertId, String headerStr, String bodyStr, boolean okBtn, boolean cancelBtn ){

        // showing the new dialog
        androidx.fragment.app.DialogFragment f = AlertDialogFragment.newAlertWithFlags( headerStr, bodyStr, okBtn, cancelBtn );
        try {
            getSupportFragmentManager().beginTransaction().add(f, "alert:" + newAlertId).commitAllowingStateLoss();
        }catch(Exception ex ){
        }
    }

    /**
     * Tags look like "alert:27", giving 27. Ids: 17 blocks the user, 27 sends the pending gift and
     * 28 opens the wallet. Cancelling 27 clears the pending amount so it cannot be sent later.
     */
    @Override
    public void onDialogResult( String tag, boolean isCancel, CharSequence editText){

        // only interested in events with alert dialogs
        if( tag.startsWith("alert:") ){

            // can only proceed if we have a valid numeric code
            int lookupVal = -1;
            try {
                lookupVal = Integer.parseInt( tag.split(":")[1] );
            }catch( Exception ex ){}

            if( lookupVal >= 0 ) {

                if( !isCancel ){
                    // branching in response to the outcome
                    if( lookupVal == 17 ){
                        new BlockUserTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                    }
                    // after the gift confirmation window, run the gift handler
                    if( lookupVal == 27 ){
                        // spinner
                        showGiftSpinner();
                    }
                    // opening the wallet if the user is out of the cash
                    if( lookupVal == 28 ){
                        openWallet();
                    }
                }else{
                    if( lookupVal == 27 ) {
                        // erasing the pendingGiftAmount
                        pendingGiftAmount = 0;
                    }
                }
            }
        }
    }

    /**
     * Branches on the view id. sendButton opens the photo options overlay, closePopupBtn in that
     * overlay opens the camera, and a tap on the overlay backdrop hides it.
     */
    @Override
    public void onClick(View v) {

        // erasing the input text
        if( v.getId() == R.id.clearInputText ){

            final EditText inputText = (EditText)findViewById(R.id.messageInput);
            if( inputText != null ){
                inputText.setText("");
            }
        }
        // showing the photo options
        else if( v.getId() == R.id.sendButton ){
            animateTopBarIn();
        }
        // back button
        else if( v.getId() == R.id.btnFinishChat ){
            finishChat();
        }
        // handle placeholder visits
        else if( v.getId() == R.id.btnPlaceholder) {
            onPlaceholderAction();
        }
        // opening the listing
        else if( v.getId() == R.id.btnViewFullListingMessaging) {
            openListings();
        }
        // handle the block button
        else if( v.getId() == R.id.btnBlockMessaging) {
            showBlockDialog();
        }
        // opening the user's stories and listings
        else if( v.getId() == R.id.layout_top_bar_profile_container ){
            openUserStories();
        }else if( v.getId() == R.id.gifts_overlay ){
            hideImageOverlay();
        }else if( v.getId() == R.id.closePopupBtn ){
            openCamera();
        }
        // picking from the gallery
        else if( v.getId() == R.id.btnGalleryMessaging) {
            openGallery();
        }
        // showing or hiding the gift panel
        else if( v.getId() == R.id.openGiftPanelButton2 ||  v.getId() == R.id.openGiftPanelButton ){
            toggleGiftPanel();
        }
        // a gift amount was picked
        else if( v.getId() == R.id.presentAmountButton1 || v.getId() == R.id.presentAmountButton2||
                v.getId() == R.id.presentAmountButton3 || v.getId() == R.id.presentAmountButton4 ){
            predefinedPresent( v );
        }
    }

    /**
     * Shows the closing overlay, posts the block request, then broadcasts "BlockingNewUser" and
     * closes the chat. The server's reply is not checked.
     */
    private class BlockUserTask extends AsyncTask<Void,Void,String> {

        @Override
        public void onPreExecute() {

            findViewById(R.id.layout_closing).setVisibility( View.VISIBLE );
        }

        @Override
        public String doInBackground( Void... voids ) {

            String postURL = "https://" + AppUtils.accountServerHost + "/a/b.x";
            HashMap <String,String> postValues = new HashMap<String, String>();
            postValues.put("u", AppUtils.account.userId );
            postValues.put("k", AppUtils.account.key );
            // "a" b with "o" names the user to block. The user id and key authenticate the
            // request.
            postValues.put("a", "b" );
            postValues.put("o",""+otherUserId);
            HttpHelper.sendRequest("POST", postURL, postValues, false );

            return "";
        }

        @Override
        public void onPostExecute( String result ) {

            if( closed ){
                return;
            }
            // broadcasting the blocking event
            Intent manageBlockIntent = new Intent("BlockingNewUser");
            manageBlockIntent.putExtra("blockingUserId", otherUserId );
            LocalBroadcastManager.getInstance(MessagingInterface.this).sendBroadcast(manageBlockIntent);

            // closing out the chat, for now without Activity Navigation references
            finishChat();
        }
    }

    /**
     * Draws the curved tail under a chat bubble in the bubble's colour. The last constructor
     * argument receives addToRight from createMessageLayout and is stored as tailPointsLeft.
     */
    public class MessageTailView extends View {

        private Paint tailPaint;
        float tailWidth, tailHeight;
        boolean tailPointsLeft = false;

        public MessageTailView(Context context, AttributeSet attrs, int fillColor, int desiredWidth, int desiredHeight, boolean isListeningForContacting  ) {
            super(context, attrs);
            setFocusable(false);
            setFocusableInTouchMode(false);

            // setting up the paint object
            setupPaint( fillColor );
            tailWidth = desiredWidth;
            tailHeight = desiredHeight;
            tailPointsLeft = isListeningForContacting;
        }

        private void setupPaint( int fillColor ){

            // Fill-and-stroke with antialiasing and round joins gives the curved edge a smooth
            // outline.
            tailPaint = new Paint();
            tailPaint.setColor( fillColor );
            tailPaint.setAntiAlias(true);
            tailPaint.setStrokeWidth(1);
            tailPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            tailPaint.setStrokeJoin( Paint.Join.ROUND);
            tailPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw( Canvas canvas) {
            // getting the paint object
            Paint paint = tailPaint;

            // the tail starts at one edge and curves down to the opposite corner
            float topLeftWidth = ( tailPointsLeft ? 0f : tailWidth );
            // Worked for 42 by 13 with tailPointsLeft false: the path starts at (42,0), runs along
            // the top to (8.4,0), curves through control (21.84,6.5) to the corner (0,13), and
            // returns through (31.5,11.7) to (42,0), so the point sits at the bottom left. With it
            // true, the shape is mirrored and points to the bottom right.
            float topRightWidth = ( tailPointsLeft ? 0.8f*tailWidth : tailWidth - 0.8f*tailWidth );
            float botRightWidth = ( tailPointsLeft ? tailWidth : 0f );
            float topLeftHeight = 0f;
            float botRightHeight = tailHeight;
            float heightSpan = ( botRightHeight - topLeftHeight );

            // mids
            float midRightWidth = ( topRightWidth - topLeftWidth )*0.60f + topLeftWidth;
            float midRightHeight = heightSpan*0.5f + topLeftHeight;
            float cp2Width = ( botRightWidth - topLeftWidth )*0.25f + topLeftWidth;
            float cp2Height = heightSpan*( 0.90f ) + topLeftHeight;

            Path filledPath = new Path();

            filledPath.moveTo( topLeftWidth , topLeftHeight );
            filledPath.lineTo( topRightWidth, topLeftHeight );
            filledPath.quadTo( midRightWidth, midRightHeight, botRightWidth, botRightHeight );
            filledPath.quadTo( cp2Width, cp2Height, topLeftWidth, 0f );

            canvas.drawPath(filledPath, paint);
        }
    }

    /**
     * AppUtils.imageServers is a ":"-separated host list, and one entry is chosen uniformly at
     * random. An empty list string yields "".
     */
    private String pickHost(  ) {

        String [] arrayOfIps = AppUtils.imageServers.split(":");
        int itemIndex = new Random().nextInt( arrayOfIps.length );
        return arrayOfIps[ itemIndex ];
    }

    /**
     * Fits an image inside 67% of the screen width and 33% of the screen height while keeping its
     * aspect ratio. On a 1080x1920 screen, 800x600 gives 724x543, and 600x800 is height-capped to
     * 634, giving 475x634. Inputs below 1 count as 1, and results are at least 1.
     */
    private int[] computeImageSize(float incomingImageWidth, float incomingImageHeight ) {

        // must never be zero, as that would just err
        if( incomingImageWidth < 1 ){
            incomingImageWidth = 1f;
        }
        if( incomingImageHeight < 1 ){
            incomingImageHeight = 1f;
        }

        // getting the parent width
        float maxWidth = AppUtils.screenWidthPx * 0.67f;
        // getting the new height
        float newHeight = maxWidth*1f*incomingImageHeight/(incomingImageWidth*1f);
        //  if the new height is higher than 33% of the overall screen real-estate, then we pick the height instead
        if( newHeight > ( 0.33f*AppUtils.screenHeightPx ) ){
            newHeight = ( 0.33f*AppUtils.screenHeightPx );
            maxWidth = newHeight*1f*incomingImageWidth/(incomingImageHeight*1f);
        }

        // final number
        int newImageWidth = Math.round( maxWidth ), newImageHeight = Math.round( newHeight );

        // always
        newImageWidth = ( newImageWidth < 1 ? 1 : newImageWidth );
        newImageHeight = ( newImageHeight < 1 ? 1 : newImageHeight );

        return new int [] { newImageWidth , newImageHeight };
    }

    /**
     * Makes the upload copy of a picked photo. It returns {local path, bubble row id}, and either
     * is "" on failure. Runs on a background thread and blocks while the bubble is added on the UI
     * thread.
     */
    private String[] compressImage( String intentPath, String imageName ) {

        BufferedInputStream bufferedInputStream = null;
        OutputStream output = null;

        String remoteFilePath = "";
        final String [] creatingTag = { "" };
        try {

            // old filepath
            final String oldFilePath = intentPath ;
            bufferedInputStream = new BufferedInputStream( new FileInputStream( oldFilePath ), 4096);

            // getting the exif info for the rotation
            ExifInterface exif = new ExifInterface( oldFilePath );
            // The EXIF orientation is read from the original file, since BitmapFactory does not
            // apply it.
            int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            // reading the input stream
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            output = new BufferedOutputStream(bos, 4096 );
            AppUtils.copyStream( bufferedInputStream, output );
            output.flush();
            byte[] bytedata = bos.toByteArray();

            // determining image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds-only decode. Only the larger of the two dimensions is used below, so the
            // order of width and height does not matter.
            BitmapFactory.decodeByteArray(bytedata, 0, bytedata.length, options);

            // reading the original image size
            int orig_height = options.outWidth, orig_width = options.outHeight;
            int maxDimension = ( orig_height > orig_width ? orig_height : orig_width );

            // size after preliminary smoothing
            int divisor = 1;
            // Power-of-two sample size that keeps the decoded image at least 800px on its longest
            // side. Example: 4000px gives divisor 4 (1000px), while 1500px gives 1 because 1600 >
            // 1500.
            while( ( maxImageSize * (2*divisor) ) <= maxDimension ){
                divisor = divisor*2;
            }

            // decoding the image with our required size specs
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = divisor;
            options2.inPurgeable = true;
            Bitmap bm1 = BitmapFactory.decodeByteArray(bytedata, 0, bytedata.length, options2);

            // finalizing the orientation fix
            switch(orientation) {
                case 6:
                    bm1 = AppUtils.rotateBitmap( bm1, 90f );
                    break;
                case 3:
                    bm1 = AppUtils.rotateBitmap( bm1, 180f );
                    break;
                case 8:
                    bm1 = AppUtils.rotateBitmap( bm1, 270f );
                    break;
            }

            // image size
            int width = bm1.getWidth(), height = bm1.getHeight();
            maxDimension = ( width > height ? width : height );
            float scaledBitmapSize = 1f;
            if( width <= 0 || height <= 0 ){
                return new String [] { "", "" };
            }
            // Scales so that the longest side is at most maxImageSize: 1000px gives a factor of
            // 0.8, i.e. 800px. Smaller images keep a factor of 1.
            if( maxDimension > maxImageSize ){
                scaledBitmapSize = 1f*maxImageSize/(1f*maxDimension);
            }

            // resizing the image before returning it
            String randomFileName = AppUtils.localImagePath(this, imageName );
            // matrix object
            Matrix matrix = new Matrix();
            matrix.postScale( scaledBitmapSize, scaledBitmapSize);
            Bitmap scaledBitmap = Bitmap.createBitmap( bm1, 0, 0, width, height, matrix, true );

            // saving the bitmap to the new image file
            AppUtils.saveBitmap(scaledBitmap, randomFileName );

            if( bm1 == null ){
                return new String [] { "", "" };
            }

            // the local copy is what gets uploaded
            remoteFilePath = randomFileName;

            // adding the photo bubble on the UI thread and waiting for its id
            final Bitmap insertBitmap = scaledBitmap;
            final String insertFilePath = randomFileName;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    creatingTag[0] = addPhotoWithTimestamp( insertBitmap, insertFilePath );
                }
            };
            // The bubble must be created on the UI thread, and its id is needed for the upload's
            // progress bar, so the runnable is wrapped in a FutureTask and get() waits until it
            // has run.
            RunnableFuture<Void> future = new FutureTask<Void>( r, null );
            runOnUiThread(future );
            try {
                future.get();
            } catch (Exception ex) {
            }

            return new String [] { remoteFilePath, creatingTag[0] };
        } catch (Exception ex ) {
            System.gc();
        } finally {
            AppUtils.closeQuietly( bufferedInputStream );
            AppUtils.closeQuietly( output );
        }

        // Reached only through the catch block. UploadImageTask stops on the empty id.
        return new String [] { remoteFilePath, "" };
    }

    /**
     * Re-reads the saved copy within maxImageSize and posts it as a quality-100 JPEG data URI in
     * "image", with the random name in "id". A reply "result:<name>" returns the first line after
     * the prefix. Anything else, or a failed load or encode, returns "".
     */
    private String uploadImage( String filePath, String remoteIp, String imageName ) {

        // getting the bitmap object
        Bitmap scaledBitmap = AppUtils.loadScaledBitmap( filePath, maxImageSize, maxImageSize);
        String base64Str = "";

        // compressing the image, just to be nice
        if( scaledBitmap != null ){
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int jpegCompression = 100;
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, jpegCompression, baos);
                byte[] b = baos.toByteArray();
                base64Str = Base64.encodeToString(b, Base64.DEFAULT);
            }catch( Exception ex ){
                base64Str = "";
            }
        }

        // if we have a b64 version of the image, then we upload it
        String remoteFileName = "";
        if( base64Str.length() > 0 ){
            HashMap<String,String> postValues = new HashMap<String, String>();
            postValues.put("image", "data:image/jpeg;base64," + base64Str);
            postValues.put("id", "" + imageName);

            String postURL = "https://" + remoteIp + "/i/msg_pu.x";
            String remoteServerResult = HttpHelper.sendRequest("POST", postURL, postValues, false );
            if( remoteServerResult.startsWith("result:")){
                remoteFileName = remoteServerResult.replace("result:","").split("\n")[0];
            }
        }
        // if the image upload returned a filepath
        return remoteFileName;
    }
}
