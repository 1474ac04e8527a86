/*
 * Shows a sliding dialog over the parent activity with a rotating strip of feed items, which can
 * expand into a full list, or an ad panel in place of the strip when the player is not registered.
 * The constructor that takes a flag first shows feeds cached in the SQLite table "feeds", then
 * asks the web service for newer ones. Server results are turned into Feed objects and handed to
 * FeedCacheUpdateService; a handler message with what 0 then reloads the cache into the shared
 * mFeeds list. That list feeds both the flipper and the list adapter. Tapping an item starts
 * another activity chosen by the item's action code, and unhandled touch and key events go on to
 * the parent activity.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.telsatia.lib.R;
import com.telsatia.lib.adapter.FeedArrayAdapter;
import com.telsatia.lib.database.FeedCacheUpdateService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.ws.model.FeedArray;
import com.telsatia.lib.ws.model.FeedObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedOverlay extends Dialog implements WSRequest.IWSRequestCallback {
	public static final int LAYOUT_FEED_SCREEN = 1;
	public static final int LAYOUT_FEED_ITEM   = 2;
	public static final int LAYOUT_LEADERBOARD_SCREEN = 3;
	public static final String LOG_TAG_PREFIX = "feed";
	
	/**
	 * Layout ids that setLayoutResource can override; the screen layout is applied in init, which
	 * runs inside the constructor.
	 */
	protected int mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;
	protected int mID_LAYOUT_FEED_ITEM = R.layout.feed_item_in_slide;
	protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;
	
	private RelativeLayout     mrlFeedRotator = null;
	private ViewFlipper        mflipperFeed = null;
	private RelativeLayout     mrlFeedList = null;
	private ListView           mlvFeeds = null;
	/**
	 * Shared by the list adapter and the rotator; loadCachedFeeds refills this same instance so
	 * the adapter sees the new rows.
	 */
	ArrayList<Feed> 		   mFeeds;
	FeedArrayAdapter   mlvAdapter = null;
	private LinearLayout       mbtnMainMenu = null;
	private RelativeLayout     mrlAds = null;
	private ImageButton        mbtnCloseAds = null;
	private AdView             madmobView = null;
	private AdRequest          madmobRequest = null;
	private TextView 		   mtvAdsMsg = null;
	private ImageView          mivPaidAds = null;
	
	
	Activity mParent = null;
	private int mAppId = 0;
	/**
	 * Rotator shows at most this many feeds, while the server request asks for NUM_IN_FEED_LIST.
	 */
	private static final int NUM_FEEDS_IN_ROTATOR = 5;
	private static final int NUM_IN_FEED_LIST = 20;
	/**
	 * When false, the main menu group stays hidden and openMainMenu does nothing.
	 */
	private boolean mWithNom = true;
	
	/**
	 * Non-null while a feed request is pending; loadFeedsFromServer submits only when it is null,
	 * so at most one request is outstanding.
	 */
	private WSRequest mrequestFeeds = null;
	
	AdListener mlistenerAds = new AdListener() {
		@Override
		public void onDismissScreen(Ad arg0) {
		}

		@Override
		public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode errorCode) {
			// Shows the failure code in the ad message view in place of a banner.
			mtvAdsMsg.setText(errorCode.toString());
		}

		@Override
		public void onLeaveApplication(Ad arg0) {
		}

		@Override
		public void onPresentScreen(Ad arg0) {
		}

		@Override
		public void onReceiveAd(Ad arg0) {
			// The close button stays hidden until a banner has actually arrived; clearing the text
			// removes any earlier error message.
			mbtnCloseAds.setVisibility(View.VISIBLE);
			mtvAdsMsg.setText(null);
		}
	};
	
	private Handler mhandlerUpdateCache = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent back by the cache update task after it has been given new feeds, so the UI
			// reloads from the cache.
			case 0:
				refreshFeeds();
				break;
				
			default:
				break;
			}
		}	
	};
	
	AdapterView.OnItemClickListener mlistenerOnFeedItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Feed feed = (Feed)parent.getItemAtPosition(position);
			if (feed != null) {
				// Codes used here: 1 opens a leaderboard, 2 the friends manager, 3 another app's
				// profile; other codes do nothing.
				int feedAction = feed.getFeedAction();
				if (feedAction == 1) {
					int lbid = 0;
					int appid = 0;
					JSONObject params = feed.getFeedActionParamsInJSON();
					if (params != null) {
						JSONObject jPicture = params.optJSONObject("pic");
						if (jPicture != null) {
							lbid = jPicture.optInt("lbid");	
							appid = jPicture.optInt("appid");
						}
					}
					// Leaderboards open only for this app; an item whose pic.appid differs, or is
					// missing and so read as 0, is ignored.
					if (appid == mAppId) {
						openLeaderboard(lbid);
					}
				}
				else if(feedAction == 3){
					int appid = 0;
					JSONObject params = feed.getFeedActionParamsInJSON();
					if (params != null) {
						JSONObject jPicture = params.optJSONObject("pic");
						if (jPicture != null) {
							appid = jPicture.optInt("appid");
						}
					}
					// Profiles open only for a different, positive app id, so the current app
					// never opens its own profile.
					if (appid > 0 && appid != mAppId) {
						openAppProfile(appid);
					}
				}
				else if (feedAction == 2) {
					String fmType = null;
					JSONObject params = feed.getFeedActionParamsInJSON();
					if (params != null) {
						JSONObject jPicture = params.optJSONObject("pic");
						if (jPicture != null) {
							fmType = jPicture.optString("fm_type");	
						}
					}
					// fmType stays null when params or pic is absent, and openFriendsManager then
					// adds no list-type extra.
					openFriendsManager(fmType);
				}
			}
		}
		
	};
	
	/**
	 * Uses the given list as is, with no cache load or server request, and keeps the main menu
	 * visible.
	 */
	public FeedOverlay(Activity context, ArrayList<Feed> feeds) {
		super(context, R.style.Theme_SlideInDialog);
		mParent = context;
		mFeeds = feeds;
		init();
	}
	
	public FeedOverlay(Activity context, boolean withNom) {
		super(context, R.style.Theme_SlideInDialog);
		mParent = context;
		mFeeds = new ArrayList<Feed>();
		// Set before init because init reads it to show or hide the main menu.
		mWithNom = withNom;

		init();
		// Fills the view from the cache first so something shows while the server request is
		// pending.
		refreshFeeds();
		loadFeedsFromServer();
	}

	public FeedOverlay(Activity context) {
		this(context, true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if (mParent != null) {
			YGApplication app = (YGApplication)(mParent.getApplication());
			YGPlatformEventManager mgr = app.getPFEventManager();
			if (mgr != null) {
				// Event 1 marks the overlay becoming visible; onStop raises 2 for the matching
				// end.
				mgr.raisePlatformEvent(FeedOverlay.this, 1, null );	
			}
		}
		
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "", System.currentTimeMillis());
	}
	
	@Override
	protected void onStop() {
		if (mParent != null) {
			YGApplication app = (YGApplication)(mParent.getApplication());
			YGPlatformEventManager mgr = app.getPFEventManager();
			if (mgr != null) {
				mgr.raisePlatformEvent(FeedOverlay.this, 2, null );	
			}
		}
		
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "", System.currentTimeMillis());
		// The base onStop runs after the event and log entry, mirroring onStart, which calls it
		// first.
		super.onStop();
	}
	
	@Override
	public void dismiss() {
		if (mrequestFeeds != null) {
			// Cancelling stops the pending request from calling back into a closed dialog.
			mrequestFeeds.cancel();
		}
		madmobView.stopLoading();
		super.dismiss();
	}
	
	/**
	 * Order matters: mAppId must be set before clicks are handled, mflipperFeed before
	 * hideFeedList, and madmobView before switchFeedRotator, which uses it.
	 */
	private void init() {
		setContentView(mID_LAYOUT_FEED_SCREEN);
		
		YGApplication app = (YGApplication)mParent.getApplication();
		
		mAppId = app.getAppId();
		
		// Consume touches so they don't fall through the overlay panels
		mrlFeedRotator = (RelativeLayout)findViewById(R.id.grp_feed_rotator);
		mrlFeedRotator.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mrlFeedList = (RelativeLayout)findViewById(R.id.grp_feed_list);
		mrlFeedList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mlvFeeds = (ListView)findViewById(R.id.lv_feeds);
		
		mlvAdapter = new FeedArrayAdapter(mParent.getApplication(), mFeeds, mID_LAYOUT_FEED_ITEM);
		mlvFeeds.setAdapter(mlvAdapter);
		mlvFeeds.setOnItemClickListener(mlistenerOnFeedItemClick);
		
		mbtnMainMenu = (LinearLayout)findViewById(R.id.grp_main_menu);
		if (mWithNom) {
			mbtnMainMenu.setVisibility(View.VISIBLE);
		}
		else {
			mbtnMainMenu.setVisibility(View.GONE);
		}
		
		ImageButton btn = (ImageButton)findViewById(R.id.iv_main_menu_logo);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMainMenu();
			}
		});
		
		mflipperFeed = (ViewFlipper)findViewById(R.id.flipper_feeds);
		// Starts in the collapsed state: rotator visible and flipping, list hidden.
		hideFeedList();
		
		btn = (ImageButton)findViewById(R.id.btn_expand_feeds);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each expand asks the server again; if a request is already pending, no second
				// one is sent.
				loadFeedsFromServer();
				showFeedList();
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".feed.click.show", "", System.currentTimeMillis());
			}
		});
		
		btn = (ImageButton)findViewById(R.id.btn_hide_feeds);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideFeedList();
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".feed.click.hide", "", System.currentTimeMillis());
			}
		});

		mivPaidAds = (ImageView)findViewById(R.id.iv_paid_ads);
		mivPaidAds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMainMenu();
			}
		});
		
		mrlAds = (RelativeLayout)findViewById(R.id.grp_ads_rotator);
		mbtnCloseAds = (ImageButton)findViewById(R.id.btn_close_ads);
		
		mbtnCloseAds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".noads.click", "", System.currentTimeMillis());
				openMainMenu();
			}
		});
		
		
		RelativeLayout rlAds = (RelativeLayout)findViewById(R.id.admob_ads);
		mtvAdsMsg = (TextView)findViewById(R.id.tv_ads_message);
		
		// Built in code with the app's AdMob id and placed into the admob_ads group to fill its
		// width.
		madmobView = new AdView(mParent, AdSize.BANNER, app.getAdMobId());
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		madmobView.setLayoutParams(lparams);
		madmobRequest = new AdRequest();
		madmobView.setAdListener(mlistenerAds);
		
		rlAds.addView(madmobView);
		
		switchFeedRotator();
	}
	
	/**
	 * Unknown values of which are ignored. Changing the screen layout after construction has no
	 * effect since init has already run; the leaderboard id is read at each click.
	 */
	public void setLayoutResource(int which, int layoutId) {
		switch (which) {
		// feed overlay
		case LAYOUT_FEED_SCREEN:
			mID_LAYOUT_FEED_SCREEN = layoutId;
			break;
		// feed item
		case LAYOUT_FEED_ITEM:
			mID_LAYOUT_FEED_ITEM = layoutId;
			break;
		case LAYOUT_LEADERBOARD_SCREEN:
			mID_LAYOUT_LEADERBOARD_SCREEN = layoutId;
			break;
		}
	}
	
	/**
	 * A registered player (isRegisteredPlayer() > 0) sees the feed rotator and no ads. Otherwise
	 * the ad panel replaces the rotator and shows either a banner request or, when ads are not
	 * allowed, the paid-ads image.
	 */
	public void switchFeedRotator() {
		YGApplication app = (YGApplication)mParent.getApplication();
        if (app.isRegisteredPlayer() > 0) {
        	mrlFeedRotator.setVisibility(View.VISIBLE);
        	madmobView.stopLoading();
        	mrlAds.setVisibility(View.GONE);
        }
        else {
        	if (app.canShowAds()) {
        		madmobView.loadAd(madmobRequest);
        		madmobView.setVisibility(View.VISIBLE);
        	}
        	else {
        		mivPaidAds.setVisibility(View.VISIBLE);
        		madmobView.stopLoading();
        		madmobView.setVisibility(View.GONE);
        	}
        	mrlAds.setVisibility(View.VISIBLE);
        	mrlFeedRotator.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Replaces the reference only; nothing is redrawn here.
	 */
	public void setFeeds(ArrayList<Feed> feeds) {
		mFeeds = feeds;
	}
	
	/**
	 * Reads every row of the cache table with no ordering, so rows come in the database's own
	 * order.
	 */
	private void loadCachedFeeds() {
		SQLiteDatabase db = ((YGApplication)(mParent.getApplication())).getReadableDatabase();
		Cursor cur = db.query("feeds",
				null,
				null,
				null,
				null,
				null,
				null);
		
		if (cur != null) {
			if (cur.moveToFirst()) {
				// Cleared only once a first row exists, so an empty table leaves the current list
				// as it was.
				mFeeds.clear();
				
				// The first row is read before the loop because moveToFirst already placed the
				// cursor on it; moveToNext then walks the rest.
				int feed_id                = cur.getInt(cur.getColumnIndex("feed_id"));
				int feed_type              = cur.getInt(cur.getColumnIndex("type"));
				String feed_params         = cur.getString(cur.getColumnIndex("params"));
				String feed_msg            = cur.getString(cur.getColumnIndex("message"));
				String feed_picurl         = cur.getString(cur.getColumnIndex("photo_url"));
				long   feed_create_time    = cur.getLong(cur.getColumnIndex("created_time"));
				long   feed_modified_time  = cur.getLong(cur.getColumnIndex("modifieded_time"));
				long   feed_server_time    = cur.getLong(cur.getColumnIndex("server_time"));
	
				Feed feed = new Feed();
				feed.setId(feed_id);
				feed.setFeedAction(feed_type);
				feed.setFeedActionParams(feed_params);
				feed.setMessage(feed_msg);
				feed.setPhotoUrl(feed_picurl);
				feed.setCreatedTime(feed_create_time);
				feed.setModifiedTime(feed_modified_time);
				feed.setFeededTime(feed_server_time);
				
				mFeeds.add(feed);
				
				while (cur.moveToNext()) {
					feed_id                = cur.getInt(cur.getColumnIndex("feed_id"));
					feed_type              = cur.getInt(cur.getColumnIndex("type"));
					feed_params            = cur.getString(cur.getColumnIndex("params"));
					feed_msg               = cur.getString(cur.getColumnIndex("message"));
					feed_picurl            = cur.getString(cur.getColumnIndex("photo_url"));
					feed_create_time       = cur.getLong(cur.getColumnIndex("created_time"));
					feed_modified_time     = cur.getLong(cur.getColumnIndex("modifieded_time"));
					feed_server_time       = cur.getLong(cur.getColumnIndex("server_time"));
	
					feed = new Feed();
					feed.setId(feed_id);
					feed.setFeedAction(feed_type);
					feed.setFeedActionParams(feed_params);
					feed.setMessage(feed_msg);
					feed.setPhotoUrl(feed_picurl);
					feed.setCreatedTime(feed_create_time);
					feed.setModifiedTime(feed_modified_time);
					feed.setFeededTime(feed_server_time);
					
					mFeeds.add(feed);
				}
			}
			cur.close();
		}
	}
	
	private void loadFeedsFromServer() {
		if (mrequestFeeds == null) {
			YGApplication app = (YGApplication)mParent.getApplication();
			WSRequestFactory factory = app.getRequestFactory();
			// Asks for NUM_IN_FEED_LIST (20) feeds for this app; the response arrives in
			// receivedResponse or receivedError.
			mrequestFeeds = factory.createRequestGetFeeds(this, app.getAppId(), NUM_IN_FEED_LIST);
			if (mrequestFeeds != null) {
				mrequestFeeds.submit();
			}
		}
	}
	
	/**
	 * Builds Feed objects from the server JSON and hands them to the cache task; the list on
	 * screen is only updated when the task's handler message arrives.
	 */
	private void onFeedsLoadedFromServer(WSRequest request) {
		Object result = request.getResult();
		if (result != null) {
			FeedArray array = new FeedArray((JSONArray)result);
			int length = array.length();
			long now = System.currentTimeMillis();
			ArrayList<Feed> feeds = new ArrayList<Feed>();
			for (int i = 0; i < length; i++) {
				FeedObject feedObject = array.get(i);
				if (feedObject != null) {
					String msg = feedObject.getMessage();
					// Entries without a message are dropped, so 20 server items with 2 lacking
					// messages give 18 feeds.
					if (msg != null) {
						Feed feed = new Feed();
						feed.setMessage(msg);
						feed.setId(feedObject.getId());
						feed.setFeedAction(feedObject.getFeedAction());
						JSONObject params = feedObject.getActionParams();
						if (params != null) {
							feed.setFeedActionParams(params.toString());
						}
						feed.setPhotoUrl(feedObject.getPhotoUrl());
						// The server's creation time becomes the feeded time, while created and
						// modified times are the local time of receipt.
						feed.setFeededTime(feedObject.getTimeCreated());
						feed.setCreatedTime(now);
						feed.setModifiedTime(now);
						feeds.add(feed);
					}
				}
			}
			
			FeedCacheUpdateService task = new FeedCacheUpdateService((YGApplication)mParent.getApplication(), mhandlerUpdateCache, feeds);
			task.start();
		}
	}
	
	/**
	 * Order matters: the cache must be loaded into mFeeds before the rotator is rebuilt and the
	 * adapter told to redraw.
	 */
	private void refreshFeeds() {
		loadCachedFeeds();
		fillFeedRotator();
		mlvAdapter.notifyDataSetChanged();
	}
	
	private void fillFeedRotator() {
		// Capped at NUM_FEEDS_IN_ROTATOR: 12 feeds give 5 flipper pages, 3 feeds give 3.
		int len = mFeeds.size();
		if (len > NUM_FEEDS_IN_ROTATOR) {
			len = NUM_FEEDS_IN_ROTATOR;
		}
		LayoutInflater inflater = (LayoutInflater)mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Flipping stops and old pages are removed before new ones are added, so pages from an
		// earlier fill do not pile up.
		mflipperFeed.stopFlipping();
		mflipperFeed.removeAllViews();
		for (int i = 0; i < len; i++) {
			Feed feed = mFeeds.get(i);	
			if (feed != null) {
				RelativeLayout feedView = (RelativeLayout)inflater.inflate(mID_LAYOUT_FEED_ITEM, null);
				TextView tv = (TextView)feedView.findViewById(R.id.tv_feed_message);
				// Keeps each rotator page to two lines, cutting longer messages with an ellipsis
				// at the end.
				tv.setLines(2);
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setText(feed.getMessage());
				AsyncImageView iv = (AsyncImageView)feedView.findViewById(R.id.iv_photo);
				iv.fetch(feed.getPhotoUrl(), (YGApplication)mParent.getApplication());
				mflipperFeed.addView(feedView);
			}
		}
		mflipperFeed.startFlipping();
	}
	
	/**
	 * Flipping stops while the list covers the rotator; hideFeedList starts it again.
	 */
	private void showFeedList() {
		if (mWithNom) {
			mbtnMainMenu.setVisibility(View.GONE);
		}
		Animation animIn = AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in);
		animIn.setDuration(500);
		mrlFeedList.setAnimation(animIn);
		mrlFeedList.setVisibility(View.VISIBLE);
		mrlFeedRotator.setVisibility(View.GONE);
		mflipperFeed.stopFlipping();
	}
	
	private void hideFeedList() {
		// Flipper animations are set here; the first call from init is what sets them up.
		mflipperFeed.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in));
		mflipperFeed.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_up_out));
		mrlFeedRotator.setVisibility(View.VISIBLE);
		mflipperFeed.startFlipping();
		if (mWithNom) {
			mbtnMainMenu.setVisibility(View.VISIBLE);
		}
		Animation animOut = AnimationUtils.loadAnimation(getContext(), R.anim.push_down_out);
		animOut.setDuration(500);
		mrlFeedList.setAnimation(animOut);
		mrlFeedList.setVisibility(View.GONE);
	}
	
	private void openMainMenu() {
		if (mWithNom) {
			if (mParent == null) {
				Log.e("YG Platform", "Parent of Feed overlay is null.");
			}
			else {
				Intent intent =  new Intent(mParent, YGMainMenuActivity.class);
				// Request code 104 comes back in the parent's onActivityResult; openLeaderboard
				// uses 103.
				mParent.startActivityForResult(intent, 104);
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".menu.click", "registered", System.currentTimeMillis());
			}
		}
	}
	
	private void openLeaderboard(int lbid) {
		Intent intent = new Intent(mParent, LeaderboardActivity.class);
		intent.putExtra("LayoutId", mID_LAYOUT_LEADERBOARD_SCREEN);
		// Only a positive lbid is passed, so a 0 read from missing params opens the leaderboard
		// without a type.
		if (lbid > 0) {
			intent.putExtra("LeaderboardType", lbid);
		}
		mParent.startActivityForResult(intent, 103);
	}
	
	private void openFriendsManager(String fm_type) {
		Intent intent = new Intent(mParent, FriendsManagerActivity.class);
		if (fm_type != null) {
			intent.putExtra("DefaultListType", fm_type);
		}
		mParent.startActivity(intent);
	}
	
	private void openAppProfile(int appId) {
		Intent intent = new Intent(mParent, AppProfileActivity.class);
		if (appId > 0) {
			intent.putExtra("AppId", appId);
		}
		mParent.startActivity(intent);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean consumed = super.dispatchTouchEvent(ev);
		if (!consumed) {
			consumed = mParent.dispatchTouchEvent(ev);
		}
		return consumed;
	}
	
	@Override
    public boolean dispatchKeyEvent(KeyEvent e) {
		// Defaults to consumed: a back key release and any search key stop here and never reach
		// the parent.
		boolean consumed = true;
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	        if (e.getAction() == KeyEvent.ACTION_DOWN) {
	        	// Back while the list is expanded collapses it, and only back on the collapsed
	        	// overlay reaches the parent.
	        	if (mrlFeedList.getVisibility() == View.VISIBLE) {
	        		hideFeedList();
	        	}
	        	else {
	        		consumed = mParent.dispatchKeyEvent(e);
	        	}
	        }
	    } else if (e.getKeyCode() != KeyEvent.KEYCODE_SEARCH) {
	    	consumed = mParent.dispatchKeyEvent(e);
	    }
		return consumed;
    }

	@Override
	public void receivedResponse(WSRequest request) {
		// The identity check ignores responses to any other request; clearing the field afterwards
		// lets the next expand submit a new one.
		if (request == mrequestFeeds) {
			onFeedsLoadedFromServer(request);
			mrequestFeeds = null;
		}
	}

	@Override
	public void receivedError(WSRequest request) {
		// Clearing the pending request on error lets the next expand retry.
		if (request == mrequestFeeds) {
			request.getResult();
			mrequestFeeds = null;
		}
		
	}
	
}
