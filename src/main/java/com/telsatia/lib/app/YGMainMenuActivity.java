/*
 * Shows a carousel of featured apps fetched from a web service, with an icon indicator strip,
 * buttons for go, profile, friends, feedback and join, and an optional feed overlay. onCreate
 * calls init to wire up the views, then starts the load: loadGalleryContents submits one app-list
 * request, and receivedResponse hands the result to onAppListLoadedFromServer, which builds the
 * gallery and indicator adapters over the shared mItems list. Each gallery getView calls
 * fetchImage, which serves a cached bitmap or starts a download tracked by URL in mRequestObjects.
 * Finished downloads are stored in the bitmap cache by CacheOnlyCallback, and onImageReceived
 * refreshes the gallery once no downloads remain and the user is not touching it. sendMessage
 * calls the matching UI method directly on the caller's thread.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.YGGalleryAdapter;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.AppProfile;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.utils.BitmapCacheUtil;
import com.telsatia.lib.utils.BitmapCacheUtil.ImageFetchCallback;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.YGGallery;
import com.telsatia.lib.widget.YGGalleryIndicator;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppProfileArray;
import com.telsatia.lib.ws.model.AppProfileObject;
import com.telsatia.lib.ws.request.WSRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Both the app-list request and every image request report back through the same two callbacks.
 * receivedResponse and receivedError tell them apart by comparing identity with mRequestAppList.
 */
public class YGMainMenuActivity extends Activity implements WSRequest.IWSRequestCallback{
    public static final String LOG_TAG_PREFIX = "main_menu";
    /**
     * Passed as the count, together with the "featured" list name, to createRequestGetAppList.
     */
    private static final int FEATURED_APP_NUM = 5;
    private static final int VIEWPORT_NUM = 5;
    /**
     * Command ids for sendMessage, which runs the matching method at once; ids outside the switch
     * are ignored.
     */
    private static final int MSG_SHOW_FEED_OVERLAY = 1;
    private static final int MSG_LOAD_GALLERY_CONTENTS = 2;
    private static final int MSG_SHOW_LOADING = 3;
    private static final int MSG_HIDE_LOADING = 4;
    private static final int MSG_ENABLE_GO_BTN = 5;
    private static final int MSG_DISABLE_GO_BTN = 6;
    private static final int MSG_SHOW_ERROR = 7;
    private static final int MSG_HIDE_ERROR = 8;
    private static final int MSG_HIDE_FEED_OVERLAY = 9;
    private static final int MSG_SHOW_JOIN_BTN = 10;
    private static final int MSG_HIDE_JOIN_BTN = 11;
    private static final int MSG_DISABLE_PROFILE_BTN = 12;
    private static final int MSG_ENABLE_PROFILE_BTN = 13;
    private static final int MSG_DISABLE_FRIEND_BTN = 14;
    private static final int MSG_ENABLE_FRIEND_BTN = 15;

    /**
     * Pairs an in-flight image request with the callback that consumes its result; stored in
     * mRequestObjects under the image URL.
     */
    private class ImageRequest{
        public WSRequest mRequest;
        public ImageFetchCallback mCallback;

        public ImageRequest(WSRequest request, ImageFetchCallback callback)
        {
            mRequest = request;
            mCallback = callback;
        }
    }

    YGApplication mApp = null;
    /**
     * Stays non-null while the app-list request is outstanding. loadGalleryContents submits only
     * when it is null, so repeated loads never run two list requests; it is cleared on response,
     * on error and in onDestroy.
     */
    private WSRequest mRequestAppList = null;
    /**
     * Guards hideLoadingScreen so the loading group is hidden only after showLoadingScreen has set
     * it.
     */
    private boolean isLoading = false;
    /**
     * Set by showErrorScreen and cleared by hideErrorScreen; onStart retries the load while it is
     * true.
     */
    private boolean mHasNetworkError = false;
    
    /**
     * Layout ids handed to FeedOverlay in showFeedOverlay. They are protected and non-final, so a
     * subclass can replace them before an overlay is created.
     */
    protected int mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;
    protected int mID_LAYOUT_FEED_ITEM = R.layout.feed_item_in_slide;
    protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;

    /**
     * fillAfter keeps the zoomed scale after the animation ends, until clearAnimation is called on
     * that view.
     */
    private Animation mAnimZoomIn = null;

    private YGGallery mGallery = null;
    private YGGalleryIndicator mIndicator = null;
    private ImageButton mCloseBtn = null;
    /**
     * Null whenever no overlay is showing; mlistenerOnDismiss resets it on dismiss, so
     * showFeedOverlay can build a new one later.
     */
    private FeedOverlay mFeedOverlay = null;
    
    private BitmapCacheUtil mBitmapCache = null;
    /**
     * Keyed by image URL. A key being present means a download is in flight, and fetchImage starts
     * nothing for such a URL. Entries are removed in receivedResponse and receivedError, and
     * onImageReceived refreshes the gallery only when the map is empty.
     */
    private HashMap<String, ImageRequest> mRequestObjects = new HashMap<String, ImageRequest>(); 
    
    DialogInterface.OnDismissListener mlistenerOnDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            mFeedOverlay = null;
        }
    };

    /**
     * Shared by the gallery and indicator adapters; each successful list response appends to it
     * without clearing.
     */
    private ArrayList<AppProfile> mItems = new ArrayList<AppProfile>();
    /**
     * Set when onImageReceived had to defer a refresh. It is replayed on the gallery's ACTION_UP,
     * or when an image error arrives.
     */
    protected boolean mPendingOnDataReceivedCallback = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which happens later in init.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mApp = (YGApplication) getApplication();
        // Created before init, so fetchImage has a cache to read once the gallery adapter starts
        // asking for views.
        mBitmapCache = new BitmapCacheUtil(this);
        init();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the list request keeps onAppListLoadedFromServer from running against a
        // destroyed activity.
        if(mRequestAppList != null) {
            mRequestAppList.cancel();
            mRequestAppList = null;
        }

        // Iterates a shallow copy, so entries removed from mRequestObjects during cancellation do
        // not disturb the loop. Each cancel is wrapped in try/catch, so one failure does not stop
        // the rest.
        @SuppressWarnings("unchecked")
        HashMap<String, ImageRequest> tempMap = (HashMap<String, ImageRequest>)mRequestObjects.clone();
        for(String key : tempMap.keySet()){
            try{
                ImageRequest imageRequest = tempMap.get(key);
                imageRequest.mRequest.cancel();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // The cached bitmaps and any overlay belong to this screen, so both are released before
        // the activity goes away.
        mBitmapCache.clearCache();
        hideFeedOverlay();

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // isRegisteredPlayer returns an int, and a positive value counts as registered. For a
        // registered player the overlay is requested on every resume; showFeedOverlay does nothing
        // if one is already showing.
        if(mApp.isRegisteredPlayer() > 0)
        {
            sendMessage(MSG_ENABLE_PROFILE_BTN);
            sendMessage(MSG_ENABLE_FRIEND_BTN);
            sendMessage(MSG_SHOW_FEED_OVERLAY);
            sendMessage(MSG_HIDE_JOIN_BTN);
        }
        else
        {
            sendMessage(MSG_DISABLE_PROFILE_BTN);
            sendMessage(MSG_DISABLE_FRIEND_BTN);
            sendMessage(MSG_SHOW_JOIN_BTN);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Retries the app-list load after a network error when the screen returns to the
        // foreground.
        if( mHasNetworkError )
            sendMessage(MSG_LOAD_GALLERY_CONTENTS);

        YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "", System.currentTimeMillis());
    }

    @Override
    protected void onPause()
    {
        // The end event is logged and the logs are posted only when the activity is finishing, not
        // on ordinary pauses.
        if(isFinishing()) {
            YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "", System.currentTimeMillis());
            YGLogManager.getInstance().postLogs();
        }

        super.onPause();
    }

    private void init()
    {
        setContentView(R.layout.main_menu_screen);

        mAnimZoomIn = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        mAnimZoomIn.setFillAfter(true);

        // The go button stays disabled until onAppListLoadedFromServer has an item to act on.
        sendMessage(MSG_DISABLE_GO_BTN);

        mCloseBtn = (ImageButton) findViewById(R.id.btn_close_button);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanupAndFinish();
            }
        });

        mIndicator = (YGGalleryIndicator) findViewById(R.id.gal_indicator);
        mIndicator.setViewNumber(VIEWPORT_NUM);

        mGallery = (YGGallery)findViewById(R.id.gal_game_gallery);

        // On ACTION_UP, replays a refresh that was deferred while the finger was down. Returning
        // false lets the gallery still handle the touch itself.
        mGallery.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_UP:
             
                        if(mPendingOnDataReceivedCallback)
                            onImageReceived();

                        break;
                }

                return false;
            }});

        mGallery.setCallbackDuringFling(false);
        mGallery.setOnItemSelectedListener(new YGGallery.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id, int origin) {
                YGGalleryAdapter ga = (YGGalleryAdapter)parent.getAdapter();                
                int len = ga.getCount();
                // In endless mode the first and last adapter positions act as wrap-around padding.
                // For example, with len 7 the real items are 1 to 5, so selecting 0 jumps to 5 and
                // selecting 6 jumps to 1.
                if (mGallery.isEndless()) {
                    if (position < 1) {
                        position = len - 2;
                        parent.setSelection(position);
                    }
                    else if (position > len - 2) {
                        position = 1;
                        parent.setSelection(position);
                    }
                }
                // The adapter's current position is what getTrackingTag and the go button read as
                // the selected app.
                ga.setCurrentPosition(position);

                //Logging: origin 0 is an item click, 1 a scroll selection
                if(origin == YGGallery.ORIGIN_CLICK)
                    YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".gallery.icon.click." + getTrackingTag(), "", System.currentTimeMillis());
                else if(origin == YGGallery.ORIGIN_SELECT)
                    YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".gallery.select." + getTrackingTag(), "", System.currentTimeMillis());
            }});

        // Starts the first app-list load; the loading screen stays up until the response or an
        // error.
        sendMessage(MSG_LOAD_GALLERY_CONTENTS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Copies the registration flag and the token from a successful user flow into this
        // activity's own result, so whatever started the main menu receives them. Each extra is
        // copied only if it is present and set: true for the flag, non-empty for the token.
        switch(requestCode)
        {
            case YGBaseActivity.REQUEST_USER_FLOW:
                if(resultCode == Activity.RESULT_OK)
                {
                    Uri uri = Uri.parse("content://dummy");
                    Intent resultIntent = new Intent(null, uri);

                    boolean registered = data.getBooleanExtra("UserRegistered", false);
                    if(registered)
                        resultIntent.putExtra("UserRegistered", true);

                    String token = data.getStringExtra("YoinkToken");
                    if(token != null && token.length() > 0)
                        resultIntent.putExtra("YoinkToken", token);

                    setResult(RESULT_OK, resultIntent);
                }
            break;
        }
    }

    /**
     * Returns the lowercased name of the current gallery item. A null name yields null, which
     * string concatenation at the call sites turns into "null" inside the log key.
     */
    public String getTrackingTag()
    {
        AppProfile currentObj = (AppProfile)((YGGalleryAdapter)mGallery.getAdapter()).getCurrentItem();
        String tag = currentObj.getName();
        return tag != null ? tag.toLowerCase() : null;
    }

    /**
     * Hides any error first, so hideErrorScreen clears mHasNetworkError before the retry. The
     * loading screen is shown on every call, but a new request is submitted only when none is
     * outstanding.
     */
    private void loadGalleryContents()
    {
        if(mHasNetworkError)
            sendMessage(MSG_HIDE_ERROR);

        sendMessage(MSG_SHOW_LOADING);

        if(mRequestAppList == null) {
            mRequestAppList = mApp.getRequestFactory().createRequestGetAppList(this, "featured", FEATURED_APP_NUM);
            mRequestAppList.submit();
        }
    }
    
    public void sendMessage(int msgId)
    {
        switch(msgId)
        {
        case MSG_ENABLE_GO_BTN:
            enableGoButton();
            break;
        case MSG_DISABLE_GO_BTN:
            disableGoButton();
            break;
        case MSG_SHOW_FEED_OVERLAY:
            showFeedOverlay();
            break;
        case MSG_HIDE_FEED_OVERLAY:
            hideFeedOverlay();
            break;
        case MSG_LOAD_GALLERY_CONTENTS:
            loadGalleryContents();
            break;
        case MSG_HIDE_LOADING:
            hideLoadingScreen();
            break;
        case MSG_SHOW_LOADING:
            showLoadingScreen();
            break;
        case MSG_SHOW_ERROR:
            showErrorScreen();
            break;
        case MSG_HIDE_ERROR:
            hideErrorScreen();
            break;
        case MSG_SHOW_JOIN_BTN:
            showJoinButton();
            break;
        case MSG_HIDE_JOIN_BTN:
            hideJoinButton();
            break;
        case MSG_DISABLE_PROFILE_BTN:
            disableProfileButton();
            break;
        case MSG_ENABLE_PROFILE_BTN:
            enableProfileButton();
            break;
        case MSG_DISABLE_FRIEND_BTN:
            disableFriendButton();
            break;
        case MSG_ENABLE_FRIEND_BTN:
            enableFriendButton();
            break;
        default:
            break;
        }
    }
    
    /**
     * A disabled go button is also tinted with the unselected indicator colour; enableGoButton
     * clears the tint.
     */
    private void disableGoButton()
    {
        ((ImageButton) findViewById(R.id.btn_go_button)).setEnabled(false);
        ((ImageButton) findViewById(R.id.btn_go_button)).setColorFilter(getResources().getColor(R.color.mm_indicator_unselected));
    }
    
    private void enableGoButton()
    {
        ((ImageButton) findViewById(R.id.btn_go_button)).setEnabled(true);
        ((ImageButton) findViewById(R.id.btn_go_button)).clearColorFilter();
    }

    /**
     * The profile and friend buttons swap to dedicated disabled drawables instead of a tint;
     * onResume picks the state from player registration.
     */
    private void disableProfileButton()
    {
        ((ImageButton) findViewById(R.id.btn_profile)).setEnabled(false);
        ((ImageButton) findViewById(R.id.btn_profile)).setImageResource(R.drawable.mainmenu_btn_profile_disabled);
    }

    private void enableProfileButton()
    {
        ((ImageButton) findViewById(R.id.btn_profile)).setEnabled(true);
        ((ImageButton) findViewById(R.id.btn_profile)).setImageResource(R.drawable.mainmenu_btn_profile);
    }

    private void disableFriendButton()
    {
        ((ImageButton) findViewById(R.id.btn_friend_list)).setEnabled(false);
        ((ImageButton) findViewById(R.id.btn_friend_list)).setImageResource(R.drawable.mainmenu_btn_friends_disabled);
    }

    private void enableFriendButton()
    {
        ((ImageButton) findViewById(R.id.btn_friend_list)).setEnabled(true);
        ((ImageButton) findViewById(R.id.btn_friend_list)).setImageResource(R.drawable.mainmenu_btn_friends);
    }

    /**
     * Clearing mHasNetworkError here also stops onStart from retrying the load.
     */
    private void hideErrorScreen()
    {
        mHasNetworkError = false;
        ((ImageView) findViewById(R.id.iv_network_error)).setVisibility(View.INVISIBLE);
    }

    private void showErrorScreen()
    {
        mHasNetworkError = true;
        ((ImageView) findViewById(R.id.iv_network_error)).setVisibility(View.VISIBLE);
    }

    private void showJoinButton()
    {
        ((ImageButton) findViewById(R.id.btn_join)).setVisibility(View.VISIBLE);
        ((RelativeLayout) findViewById(R.id.grp_join_wrapper)).setVisibility(View.VISIBLE);
    }

    private void hideJoinButton()
    {
        ((ImageButton) findViewById(R.id.btn_join)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) findViewById(R.id.grp_join_wrapper)).setVisibility(View.INVISIBLE);
    }

    private void showLoadingScreen()
    {
        isLoading = true;
        ((RelativeLayout) findViewById(R.id.grp_loading)).setVisibility(View.VISIBLE);
    }
    
    private void hideLoadingScreen()
    {
        // Does nothing unless showLoadingScreen ran first, so repeated hide calls are harmless.
        if(isLoading) {
            ((RelativeLayout) findViewById(R.id.grp_loading)).setVisibility(View.INVISIBLE);
            isLoading = false;
        }
    }

    /**
     * Keeps at most one overlay at a time. The three layout ids are registered and the dismiss
     * listener attached before show, so the field is reset however the overlay closes.
     */
    protected void showFeedOverlay()
    {
        if(mFeedOverlay == null)
        {
            mFeedOverlay = new FeedOverlay(this, false);
            // 1: feed screen, 2: feed item, 3: leaderboard screen
            mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_SCREEN, mID_LAYOUT_FEED_SCREEN);
            mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_ITEM, mID_LAYOUT_FEED_ITEM);
            mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_LEADERBOARD_SCREEN, mID_LAYOUT_LEADERBOARD_SCREEN);
            mFeedOverlay.setOnDismissListener(mlistenerOnDismiss);
            mFeedOverlay.show();
        }
    }

    protected void hideFeedOverlay()
    {
        // Dismissing fires mlistenerOnDismiss, which sets mFeedOverlay back to null.
        if(mFeedOverlay != null)
            mFeedOverlay.dismiss();
    }

    /**
     * A null result changes nothing, so the loading screen and the disabled go button stay as they
     * were. Otherwise the JSON array is turned into AppProfile items appended to mItems, and two
     * adapters are built over that same list.
     */
    private void onAppListLoadedFromServer(WSRequest request)
    {
        Object result = request.getResult();
        if(result != null)
        {
            AppProfileArray profileListResult = new AppProfileArray((JSONArray) result);

            int len = profileListResult.length();
            for(int i = 0; i < len; i++)
            {
                AppProfileObject appObject = profileListResult.get(i);
                mItems.add(new AppProfile(appObject));
            }

            // fetchImage returns a drawable only on a cache hit; otherwise it may start a download
            // and this view shows the placeholder background. A later notifyDataSetChanged calls
            // getView again, and by then the bitmap is cached.
            YGGalleryAdapter adapter = new YGGalleryAdapter(this, mItems, R.layout.main_menu_gallery_item) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View view = convertView;
                    if (view == null) {
                        view = getInflater().inflate(R.layout.main_menu_gallery_item, null);
                    }
                    
                    AppProfile dataItem = (AppProfile) getItem(position);
                    String url = dataItem.getTitleScreenshotUrl();
                    Drawable drawable = fetchImage(url);
                    if(drawable==null) {
                        drawable= YGMainMenuActivity.this.getResources().getDrawable(R.drawable.mainmenu_gallery_item_bg);
                    }
                    
                    ImageView screenshot = (ImageView) view.findViewById(R.id.iv_screenshot);

                    screenshot.setImageDrawable( drawable);
                    screenshot.setScaleType(ScaleType.FIT_XY);
                    
                    return view;
                }
            };
            mGallery.setAdapter(adapter);

            // The indicator icons load themselves through AsyncImageView.fetch, so they are not
            // tracked in mRequestObjects and do not delay gallery refreshes.
            YGGalleryAdapter indicatorAdapter = new YGGalleryAdapter(this, mItems, R.layout.main_menu_indicator_item) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View view = convertView;
                    if (view == null) {
                        view = getInflater().inflate(R.layout.main_menu_indicator_item, null);
                    }

                    AppProfile item = (AppProfile) getItem(position);

                    AsyncImageView imageView = (AsyncImageView)view.findViewById(R.id.imgView);

                    String url = item.getAppIconUrl();
                    imageView.fetch(url, YGMainMenuActivity.this.mApp);
                    imageView.setScaleType(ScaleType.FIT_CENTER);

                    return view;
                }
            };

            mIndicator.setAdapter(indicatorAdapter);
            // The previously selected icon loses its zoom and gets the unselected tint, and the
            // new icon is untinted and zoomed in.
            mIndicator.setOnIndicatorItemSelectedListener(new YGGalleryIndicator.OnIndicatorItemSelected(){
                @Override
                public void onIndicatorItemSelected(View currentView, View lastView) {
                    if (lastView != null) {
                        lastView.clearAnimation();
                        setColorFilter(lastView);
                    }
                    clearColorFilter(currentView);
                    currentView.startAnimation(mAnimZoomIn);
                }});

            // Removes itself first, so it runs only after the first layout, once the indicator has
            // children. It tints every icon, then selects the gallery's endless offset so the
            // indicator starts in line with the gallery.
            ViewTreeObserver.OnGlobalLayoutListener listener =
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mIndicator.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            int childLen = mIndicator.getChildCount();
                            for (int i = 0; i < childLen; i++) {
                                setColorFilter(mIndicator.getChildAt(i));
                            }
                            if (childLen > 0) {
                                mIndicator.setSelection(mGallery.getEndlessOffset());
                            }

                        }};

            mIndicator.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            // Links the indicator to the gallery so the two stay in step.
            mGallery.setIndicator(mIndicator);

            // Runs only after a non-null result, so the go button is enabled only once the
            // adapters are in place.
            sendMessage(MSG_HIDE_LOADING);
            sendMessage(MSG_ENABLE_GO_BTN);
        }
    }

    /**
     * Looks up the icon by R.id.imgView inside an indicator item; a null view or a missing child
     * is skipped.
     */
    private void setColorFilter(View view) {
        if (view != null) {
            ImageView iv = (ImageView) view.findViewById(R.id.imgView);
            if (iv != null) {
                iv.setColorFilter(getResources().getColor(R.color.mm_indicator_unselected));
            }
        }
    }

    private void clearColorFilter(View view) {
        if (view != null) {
            ImageView iv = (ImageView) view.findViewById(R.id.imgView);
            if (iv != null) {
                iv.clearColorFilter();
            }
        }
    }

    /**
     * Batches refreshes: notifyDataSetChanged runs only when the gallery is not touched and no
     * image downloads remain. For example, with three downloads outstanding, the first two
     * responses leave sizes 2 and 1 and only set the flag; the third leaves 0 and refreshes. The
     * refresh is posted to the gallery's queue instead of run inline.
     */
    private void onImageReceived()
    {
        if(!mGallery.isTouched() && mRequestObjects.size() == 0)
        {
            final BaseAdapter adapter = (BaseAdapter)mGallery.getAdapter();
            mGallery.post(new Runnable(){
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }});
            mPendingOnDataReceivedCallback = false;
        }
        else
            mPendingOnDataReceivedCallback = true;
    }

    /**
     * The list response is handled before mRequestAppList is cleared, so a later
     * loadGalleryContents can submit again. Image responses are matched by the request URI string,
     * which must equal the URL used as the key in fetchImage.
     */
    @Override
    public void receivedResponse(WSRequest request)
    {
        if(request == mRequestAppList) {
            onAppListLoadedFromServer(request);
            mRequestAppList = null;
        }
        else {
            URI uri = request.getURI();
            if(uri != null) {
                String url = uri.toString();
                ImageRequest iRequest = mRequestObjects.remove(url);
                ImageFetchCallback callback = iRequest.mCallback;
                Object result = request.getResult();
                // The callback caches the bytes before onImageReceived runs, so the refreshed
                // getView finds the bitmap in the cache.
                if( callback != null)
                    callback.onImageFetchSuccess(result);
                iRequest.mRequest = null;
    
                onImageReceived();
            }
        }
    }

    @Override
    public void receivedError(WSRequest request)
    {
        // List failure: the loading screen is hidden and the error image shown, which sets
        // mHasNetworkError so onStart retries later.
        if(request == mRequestAppList) {
            request.getResult();

            sendMessage(MSG_HIDE_LOADING);
            sendMessage(MSG_SHOW_ERROR);
            mRequestAppList = null;
        }
        else {
            URI uri = request.getURI();
            if(uri != null) {
                String url = uri.toString();
    
                // A failed image leaves no entry behind, so the next getView for that URL submits
                // a fresh request. A refresh is triggered here only for images received meanwhile.
                ImageRequest iRequest = mRequestObjects.remove(url);
                iRequest.mRequest = null;

                if(mPendingOnDataReceivedCallback)
                    onImageReceived();
            }
        }
    }
    
    /**
     * Dispatches by the clicked view's id. The go button performs the current gallery item's
     * ActionObject through the application. Feedback opens a mailto intent whose subject includes
     * the player's nickname and whose body includes the app name and version, device manufacturer
     * and model, and SDK level.
     */
    public void mainMenuAction(View view)
    {
        if(view.getId() == R.id.btn_go_button) {
            AppProfile currentObj = (AppProfile)((YGGalleryAdapter)mGallery.getAdapter()).getCurrentItem();
            ActionObject action = currentObj.getActionObject();
            YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".go.click." + getTrackingTag(), "", System.currentTimeMillis());
            mApp.doAction(this, action);
        }
        else if(view.getId() == R.id.btn_profile) {
            YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".my_profile.click", "", System.currentTimeMillis());
            Intent intent = new Intent(this, UserProfileActivity.class);
            startActivity(intent);
        }
        else if(view.getId() == R.id.btn_friend_list) {
            YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".friends.click", "", System.currentTimeMillis());
            Intent intent = new Intent(this, FriendsManagerActivity.class);
            intent.putExtra("DefaultListType", "suggested");
            startActivity(intent);
        }
        else if(view.getId() == R.id.btn_feedback) {
            YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".feedback.click", "", System.currentTimeMillis());
            Player me = mApp.getPlayer();
            Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.feedback_to_address));
            Intent intent = new Intent(Intent.ACTION_SENDTO,uri);

            String templateSubject = mApp.getString(R.string.feedback_subject);
            String subject = String.format(templateSubject, me.getNickname());
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

            String templateBody = mApp.getString(R.string.feedback_body_app_info);
            String strBody = String.format(templateBody, mApp.getAppName(), mApp.getAppVersion(),
                    Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK);
            intent.putExtra(Intent.EXTRA_TEXT, strBody);

            try {
                startActivity(intent);
            }
            catch(ActivityNotFoundException e) {
                String errorMessage = getResources().getString(R.string.error_no_activity);
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
        else if(view.getId() == R.id.btn_join) {
            YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".join.click", "", System.currentTimeMillis());
            mApp.openUserFlow(this);
        }
    }

    /**
     * Used by both the close button and the back key: logs the close, dismisses the overlay and
     * finishes.
     */
    private void cleanupAndFinish()
    {
        YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".close.click", "", System.currentTimeMillis());
        sendMessage(YGMainMenuActivity.MSG_HIDE_FEED_OVERLAY);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                cleanupAndFinish();
                // After cleanupAndFinish the key is still passed to the superclass, which handles
                // back as usual.
                return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns null when a download for the URL is already in flight, on a cache miss (it starts a
     * download and records it), or when the factory returns no request. So repeated getView calls
     * during one download start nothing new, and only a cache hit returns a drawable.
     */
    private Drawable fetchImage(String url) {
        Drawable drawable = null;
        if(!mRequestObjects.containsKey(url)) {

            Bitmap bitmap = mBitmapCache.getCacheImage(url);
            if (bitmap != null) {
                drawable = new BitmapDrawable(bitmap);
            } else {
                WSRequest request = mApp.getRequestFactory().createRequestGetImage(this, url);
                if (request != null) {
                    ImageFetchCallback callback = new CacheOnlyCallback(url);
                    request.submit();
                    ImageRequest iRequest = new ImageRequest(request, callback);
                    mRequestObjects.put(url, iRequest);
                }
            }
        }

        return drawable;
    }

    /**
     * Only stores the downloaded bytes in the bitmap cache under the URL; no view is updated here.
     * The image appears when onImageReceived triggers a refresh and getView reads the cache. The
     * result is cast to byte[].
     */
    private class CacheOnlyCallback implements ImageFetchCallback {
        private String mUrl = null;

        public CacheOnlyCallback(String url)
        {
            mUrl = url;
        }

        @Override
        public void onImageFetchSuccess(Object result) {
            byte[] bmData = (byte[])result;
            mBitmapCache.setCacheImage(mUrl, bmData);
        }

        @Override
        public void onImageFetchError(Object result) {
            //do nothing
        }
        
    };

}
