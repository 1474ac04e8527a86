/*
 * Shows a full-screen leaderboard with a rotating feed of each score type's global rank-one
 * player, a pulldown for picking the score type, friends/global/top10 tabs, and a list filled from
 * local SQLite tables. init builds the screen from the application's leaderboard metadata and the
 * intent extras, then calls switchLeaderboard. switchLeaderboard starts a background cache update,
 * loads the cached rows at once, and lets mhandlerCacheUpdated reload them when the update reports
 * back. mLeaders is one list shared with every list adapter, and it is cleared and refilled in
 * place. A single web request fetches the rank-one data, updates the application's rank-one
 * players and redraws the feed.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.LeaderboardArrayAdapter;
import com.telsatia.lib.adapter.YGPulldownAdapter;
import com.telsatia.lib.animation.FeedBounceInterpolator;
import com.telsatia.lib.database.LeaderboardCacheUpdateService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.YGNicknameDialog;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Acts as the callback for the global-top request it submits itself, so both callbacks check the
 * request's identity.
 */
public class LeaderboardActivity extends Activity implements WSRequest.IWSRequestCallback {


	/**
	 * Values for the EXIT_TYPE result extra; the close button always sends CLICK_NEXT.
	 */
	public static final int CLICK_BACK = 1;
	public static final int CLICK_NEXT = 2;
	
	
	/**
	 * Keys of the intent extras read in init; EXIT_TYPE is written into the result intent instead.
	 */
	public static final String LEADERBOARD_TYPE = "LeaderboardType";
	public static final String EXIT_TYPE = "ExitType";
	public static final String LAYOUT_ID = "LayoutId";
	public static final String BG_NONE = "NoBackground";
	
	public static final String LOG_TAG_PREFIX = "leaderboard";
	public static final String LOG_TAG_SUB_FRIENDS = "friends";
	public static final String LOG_TAG_SUB_GLOBAL = "global";
	public static final String LOG_TAG_SUB_TOP10 = "top10";
	/**
	 * Prefix of the start, end and tab-click log names.
	 */
	private String mLogPrefix = LOG_TAG_PREFIX;

	/**
	 * The tab constants are the radio buttons' view ids, so the checkedId passed by the RadioGroup
	 * compares with them directly.
	 */
	public static final int LB_FRIENDS = R.id.tab_friends;
	public static final int LB_GLOBAL = R.id.tab_global;
	public static final int LB_TOP10 = R.id.tab_top10;
	
	/**
	 * Default layouts; the two item layouts are chosen by tab.
	 */
	protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;
	protected int mID_LAYOUT_LEADERBOARD_ITEM_FRIEND = R.layout.leaderboard_item_friend;
	protected int mID_LAYOUT_LEADERBOARD_ITEM_GLOBAL = R.layout.leaderboard_item_global;
	
	/**
	 * Friends uses the friend item layout, while global and top10 share the global one.
	 */
	private int mItemLayoutId = mID_LAYOUT_LEADERBOARD_ITEM_FRIEND;
	private int mLeaderboardType = LB_FRIENDS;
	/**
	 * Table read by loadCachedLeaderboard and handed to the cache update service; it changes
	 * together with the tab.
	 */
	private String mLeaderboardTableName = "leaderboard_scores";
	/**
	 * Score type id, taken from column 0 of a metadata row; it is also the leaderboard_type value
	 * used in the query filter.
	 */
	private int mLeaderboardScoreType = 0;
	
	
	private ImageButton mbtnClose;
	private RadioGroup mLeaderboardTypeSelector;
	private ListView mlvLeaderboard;
	private ViewFlipper mflpFeed;
	/**
	 * An ExpandableListView used as the score type pulldown; it may be absent from the layout.
	 */
	private ExpandableListView mrgScoreTypeSelector;
	private int mLayoutId = mID_LAYOUT_LEADERBOARD_SCREEN;
	
	
	/**
	 * Maps a score type id to its name from metadata column 1; the name is used only in log tags.
	 */
	protected HashMap<Integer, String> mlbTypeNames = new HashMap<Integer, String>();
	
	/**
	 * One map per score type with "id" (the type id) and "text" (a string resource id from
	 * metadata column 7); backs the pulldown adapter.
	 */
	ArrayList<HashMap<String, Object>> mScoreTypes = new ArrayList<HashMap<String,Object>>();
	
	/**
	 * Non-null only while the request is outstanding; both callbacks clear it.
	 */
	private WSRequest mrequestGlobalRankTops;
	
	private LeaderboardArrayAdapter mlvAdapter;
	
	YGPulldownAdapter madapterScoreType = null;
	/**
	 * Last child id picked in the pulldown.
	 */
	private long mCurScoreType;

	// In-memory cache of the rows loaded from the local database.
	private ArrayList<Player> mLeaders = new ArrayList<Player>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which init calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// init must run first because the nickname confirm callback uses mLeaders and mlvAdapter.
		init();
		checkNickname();
		

	}
	
	@Override
	protected void onDestroy() {
		// Cancels the outstanding global-top request, if one is still pending.
		if(mrequestGlobalRankTops != null)
			mrequestGlobalRankTops.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// raise platform event
		YGApplication app = (YGApplication)getApplication();
		YGPlatformEventManager manager = app.getPFEventManager();
		if(manager != null){
			// Event 3 is raised on every start; the matching event 4 is raised in onPause only
			// while finishing.
			manager.raisePlatformEvent(this, 3, null);
		}
		
		// log
		YGLogManager logger = YGLogManager.getInstance();
		logger.addLog(mLogPrefix + ".start", "type:"+mLeaderboardScoreType, System.currentTimeMillis());
		
	}
	
	@Override
	protected void onPause() {
		// isFinishing separates leaving the screen from a temporary pause, so the end log and the
		// post happen only when the activity is closing.
		if(isFinishing()){
			// raise platform event
			YGApplication app = (YGApplication)getApplication();
			YGPlatformEventManager manager = app.getPFEventManager();
			if(manager != null){
				manager.raisePlatformEvent(this, 4, null);
			}
			
			// log
			YGLogManager logger = YGLogManager.getInstance();
			logger.addLog(mLogPrefix + ".end", "type:"+mLeaderboardScoreType, System.currentTimeMillis());
			
			// The end entry is added before the logs are posted.
			logger.postLogs();
			
		}

		super.onPause();
	}
	
	
	/**
	 * Builds the screen. The initial score type is the last played type unless the intent gives
	 * LEADERBOARD_TYPE. The order matters: setContentView, then the views, then the adapter, then
	 * switchLeaderboard.
	 */
	private void init(){
		YGApplication app = (YGApplication)getApplication();
		int numLeaderboardTypes = app.getNumLeaderboardType();
		
		int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
		
		boolean noBackground = false;
		
		int typeLeaderboard = app.getLastPlayedLeaderboardType();

		Intent intent = getIntent();
		if(intent != null){
			typeLeaderboard = intent.getIntExtra(LEADERBOARD_TYPE, typeLeaderboard);
			mLayoutId = intent.getIntExtra(LAYOUT_ID, mID_LAYOUT_LEADERBOARD_SCREEN);
			noBackground = intent.getBooleanExtra(BG_NONE, false);
		}
		
		// Every findViewById below depends on this layout being set first.
		setContentView(mLayoutId);
		
		if(noBackground){
			RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.main_bg);
			if(mainLayout != null){
				mainLayout.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
		mrgScoreTypeSelector = (ExpandableListView)findViewById(R.id.spn_score_type);
		// The null check lets layouts without the pulldown skip all score-type setup.
		if(mrgScoreTypeSelector != null){
			int curIndex = 0;

			mScoreTypes.clear();
			Resources resources = this.getResources();
			
			for(int i=0; i<numLeaderboardTypes; ++i){
				HashMap<String, Object> item = new HashMap<String, Object>();
				// In each metadata row, column 0 is the type id, column 1 a string resource for
				// its name and column 7 a string resource for its display text.
				item.put("id", leaderboardTypes[i][0]);
				item.put("text", leaderboardTypes[i][7]);
				
				mScoreTypes.add(item);
				mlbTypeNames.put(leaderboardTypes[i][0], resources.getString(leaderboardTypes[i][1])); 
				
				// curIndex stays 0 when no row matches, so the first item is marked.
				if(typeLeaderboard == leaderboardTypes[i][0])
					curIndex = i;
			}
			
			madapterScoreType = new YGPulldownAdapter(getApplication(), mScoreTypes);
			
			mrgScoreTypeSelector.setAdapter(madapterScoreType);
			mrgScoreTypeSelector.setOnChildClickListener(mlistenerChangeScoreType);
			// With a single score type there is nothing to choose, so the pulldown is hidden.
			if (numLeaderboardTypes > 1) {
				madapterScoreType.setSelectedType(curIndex);
				mrgScoreTypeSelector.setVisibility(View.VISIBLE);
				
			} else {
				mrgScoreTypeSelector.setVisibility(View.GONE);
			}
		}
		
		
		mbtnClose = (ImageButton)findViewById(R.id.btn_navi_close);
		mbtnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				YGLogManager.getInstance().addLog("leaderboard.close.click", "", System.currentTimeMillis());
				
				// The result carries a fixed content URI and EXIT_TYPE=CLICK_NEXT and is returned
				// as RESULT_OK.
				Uri data = Uri.parse("content://dummy");
				Intent intent = new Intent(null, data);
				intent.putExtra(EXIT_TYPE, CLICK_NEXT);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		// 1) Prepare for feed view
		mflpFeed = (ViewFlipper)findViewById(R.id.flipper_feeds);
		Animation animIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		// The push-in lasts 400 ms with the bounce interpolator, while the push-out keeps the
		// duration from its resource.
		animIn.setDuration(400);
		animIn.setInterpolator(new FeedBounceInterpolator());
		mflpFeed.setInAnimation(animIn);
		mflpFeed.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		
		// Fills the feed from the current rank-one data; it runs again once the server response
		// arrives.
		refreshFeeds();
		
		// 1) Prepare for leaderboard
		// 2) Select adapter (constructor param)
		mLeaderboardTypeSelector = (RadioGroup)findViewById(R.id.grp_leaderboard_types);
		// When the tab changes, the listener picks the table and item layout, rebuilds the adapter
		// over the same mLeaders list, and reloads with the current score type.
		mLeaderboardTypeSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				String subTag = null;
				
				if(checkedId==LB_FRIENDS){
					subTag = ".tab_friends";
				}
				else if(checkedId==LB_GLOBAL){
					subTag = ".tab_global";
				}
				else if(checkedId==LB_TOP10){
					subTag = ".tab_top10";
				}
				
				// log
				YGLogManager.getInstance().addLog(mLogPrefix+subTag+".click", "", System.currentTimeMillis());
						
				mLeaderboardType = checkedId;
				if (mLeaderboardType == LB_FRIENDS) {
					mLeaderboardTableName = "leaderboard_scores";
					mItemLayoutId = mID_LAYOUT_LEADERBOARD_ITEM_FRIEND;
					
				} else if (mLeaderboardType == LB_GLOBAL) {
					mLeaderboardTableName = "leaderboard_scores_global";
					mItemLayoutId = mID_LAYOUT_LEADERBOARD_ITEM_GLOBAL;
					
				} else if (mLeaderboardType == LB_TOP10) {
					mLeaderboardTableName = "leaderboard_scores_top10";
					mItemLayoutId = mID_LAYOUT_LEADERBOARD_ITEM_GLOBAL;
					
				}
				
				// The adapter is replaced rather than updated because the item layout id is a
				// constructor argument.
				mlvLeaderboard.setAdapter(null);
				mlvAdapter = new LeaderboardArrayAdapter(getApplication(), mLeaders, mItemLayoutId, mLeaderboardScoreType);
				mlvLeaderboard.setAdapter(mlvAdapter);
				
				switchLeaderboard(mLeaderboardScoreType);
			}
		});
		
		YGApplication application = (YGApplication)getApplication();
		// The tabs are shown only when isRegisteredPlayer() is positive; otherwise the friends
		// table stays selected.
		if(application.isRegisteredPlayer() > 0){
			mLeaderboardTypeSelector.setVisibility(View.VISIBLE);
		}
		else{
			mLeaderboardTypeSelector.setVisibility(View.GONE);
		}
		
		// The list view is looked up after the tab listener is set, which is fine because the
		// listener only runs on a later check change.
		mlvLeaderboard = (ListView)findViewById(R.id.lv_leader_board);
		// The adapter must exist before switchLeaderboard, which calls setScoreType and
		// getPlayersPosition on it.
		mlvAdapter = new LeaderboardArrayAdapter(getApplication(), mLeaders, mItemLayoutId, mLeaderboardScoreType);
		mlvLeaderboard.setAdapter(mlvAdapter);
		
		// This also stores typeLeaderboard as mLeaderboardScoreType.
		switchLeaderboard(typeLeaderboard);
		
		loadGlobalRankTopsFromServer();
		
	}
	
	
	/**
	 * Handles a pick in the score pulldown. The child id is treated as the score type id and
	 * matched against the "id" entries of mScoreTypes.
	 */
	private ExpandableListView.OnChildClickListener mlistenerChangeScoreType = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

			
			mCurScoreType = id;
			int newLeaderboardScoreType = (int) mCurScoreType;
			
			// 0) collapse here!
			parent.collapseGroup(groupPosition);	// close group
			
			// 1) Update group item
			RelativeLayout layoutGroup = (RelativeLayout)madapterScoreType.getGroupView(groupPosition, true, null, parent);
			TextView tvItem = (TextView)layoutGroup.findViewById(R.id.tv_item);
			int textRes = 0;
			
			for(HashMap<String, Object> item : mScoreTypes){
				int type = (Integer)item.get("id");
				if(type == id){
					textRes = (Integer)item.get("text");
					break;
				}
			}
			
			// textRes stays 0 when no entry matches the id, and the header text is then left
			// unchanged.
			if(textRes > 0)
				tvItem.setText(textRes);
			
			// 2) Update child items
			madapterScoreType.setSelectedType(childPosition);	// display check
			
			mlvAdapter.notifyDataSetChanged();
			
			// 3) refresh leaderboard with selected score type
				
			// compare with 'last' type
			if (mLeaderboardScoreType != newLeaderboardScoreType) {
				
				switchLeaderboard(newLeaderboardScoreType);

				// For example, if the name is "Coins", the log tag is
				// "leaderboard.type.Coins.click".
				String scoreName = mlbTypeNames.get(newLeaderboardScoreType);
				
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX+"."+"type."+scoreName+".click", "", System.currentTimeMillis());
			}
			
			return true;
		}
	};
	
	/**
	 * Stores the type, starts the background cache update with mhandlerCacheUpdated, shows the
	 * spinner, and loads the cached rows right away so the list is not empty while the update
	 * runs.
	 */
	private void switchLeaderboard(int curLeaderboardScoreType){
		mLeaderboardScoreType = curLeaderboardScoreType;
		mlvAdapter.setScoreType(mLeaderboardScoreType);

		YGApplication application=(YGApplication)this.getApplication();

		LeaderboardCacheUpdateService leaderboardCacheUpdateService = new LeaderboardCacheUpdateService
				(application, mLeaderboardTableName, mLeaderboardScoreType, mhandlerCacheUpdated);
		leaderboardCacheUpdateService.start();
		
		
		findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);		
		
		refreshLeaderboard();
		
		int pos = mlvAdapter.getPlayersPosition();
		// Position 0 is already at the top, and zero or negative values leave the scroll as it is.
		if(pos > 0){
			mlvLeaderboard.setSelection(pos);
		}
	}
	
	
	/**
	 * Child i of the flipper shows metadata row i, and its views are rebuilt only when the child
	 * count differs from the number of types.
	 */
	private void refreshFeeds(){
		
		// stop ViewFlipper
		mflpFeed.stopFlipping();
		
		YGApplication app = (YGApplication)getApplication();
		int numLeaderboardTypes = app.getNumLeaderboardType();
		int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
		
		// retrieve format string
		Resources res = getResources();
		String fmtGlobalOne = res.getString(R.string.leaderboard_feed_global_rank_one);
		String noScore = res.getString(R.string.leaderboard_no_score);
		
		// 1) remove previous views
		int numViews = mflpFeed.getChildCount();
		// For example, with 3 types the first call finds 0 children and inflates 3, and a later
		// call finds 3 and reuses them.
		if(numViews != numLeaderboardTypes){
			mflpFeed.removeAllViews();
			
			// 2) create feed views
			LayoutInflater inflater = (LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for(int i=0; i<numLeaderboardTypes; ++i){
				TextView child = (TextView)inflater.inflate(R.layout.leaderboard_feed_item, null);
				
				mflpFeed.addView(child, i);
			}
		}
		
		// set feeds!!!
		int scoreType;
		String scoreName;
		Player player;
		Score score;
		long val;
		
		for(int i=0; i<numLeaderboardTypes; ++i){
			scoreType = leaderboardTypes[i][0];
			scoreName = res.getString(leaderboardTypes[i][7]);
			
			
			player = app.getGlobalRank1Player(leaderboardTypes[i][0]);
			score = player.getScore(scoreType);
			// A type without a score keeps its previous text, which is empty on the first build.
			if(score != null){
				
				val = score.getScore();
				String strVal;
				
				// A zero score shows the no-score string instead of a formatted value.
				if(val != 0){
					strVal = app.getFormattedScoreString(val);
				}
				else{
					strVal = noScore;
				}
				
				// The format arguments are, in order, the score name, the nickname and the value.
				String feedMessage = String.format(fmtGlobalOne, scoreName, player.getNickname(), strVal);
				
				TextView tv = (TextView)mflpFeed.getChildAt(i);
				if(tv != null){
					tv.setText(feedMessage);
				}
			}
		}
		
		// start ViewFlipper
		mflpFeed.startFlipping();
	}
	
	/**
	 * The adapter holds mLeaders itself, so refilling the list in place and notifying is enough to
	 * redraw it.
	 */
	private void refreshLeaderboard() {
		loadCachedLeaderboard();
		mlvAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Rebuilds mLeaders from the current table for the current score type. Ordering by "score
	 * DESC" keeps the list highest first, so scores 50, 120 and 80 load as 120, 80, 50.
	 */
	private void loadCachedLeaderboard() {
		YGApplication application=(YGApplication)getApplication();
		SQLiteDatabase db = application.getReadableDatabase();
		    
		// The type is quoted as a string literal, so type 2 gives leaderboard_type='2'.
		String selection = "leaderboard_type='" + mLeaderboardScoreType + "'";
		Cursor cur = db.query(mLeaderboardTableName, null, selection, null, null, null, "score DESC");        

		if (cur != null) {
			// The list is cleared only when a cursor is returned; with no cursor the previous rows
			// stay.
			mLeaders.clear();
			if (cur.moveToFirst()) {

				// The first row is read here and the rest in the loop below; both blocks map the
				// same columns and must be changed together.
				int yoink_id = cur.getInt(cur.getColumnIndex("yoink_id"));
				
				long global_rank = cur.getLong(cur.getColumnIndex("global_rank"));
				long friend_rank = cur.getLong(cur.getColumnIndex("friend_rank"));
				
				String nick_name = cur.getString(cur.getColumnIndex("nick_name"));
				String first_name = cur.getString(cur.getColumnIndex("first_name"));
				String last_name = cur.getString(cur.getColumnIndex("last_name"));
				String photo_url_1 = cur.getString(cur.getColumnIndex("photo_1"));
				String photo_url_2 = cur.getString(cur.getColumnIndex("photo_2"));
				long score = cur.getLong(cur.getColumnIndex("score"));
				
				long created_time = cur.getLong(cur.getColumnIndex("created_time"));
				long modified_time = cur.getLong(cur.getColumnIndex("modifieded_time"));
				// server_time is stored as the score's created time.
				long earnedtime = cur.getLong(cur.getColumnIndex("server_time"));

				Player player = new Player();
				
				player.setYoinkId(yoink_id);
				player.setFirstName(first_name);
				player.setLastName(last_name);
				player.setNickname(nick_name);
				player.setPhotoUrl1(photo_url_1);
				player.setPhotoUrl2(photo_url_2);
				player.setCreatedTime(created_time);
				player.setModifiedTime(modified_time);
				
				Score scoreObj = new Score();
				
				scoreObj.setYoinkId(yoink_id);
				// The score type comes from the current selection, not from the row.
				scoreObj.setScoreType(mLeaderboardScoreType);
				scoreObj.setScore(score);
				scoreObj.setGlobalRank(global_rank);
				scoreObj.setFriendRank(friend_rank);
				scoreObj.setCreatedTime(earnedtime);
				
				player.setScore(scoreObj);
				
				mLeaders.add(player);
				
				while (cur.moveToNext()) {
					yoink_id = cur.getInt(cur.getColumnIndex("yoink_id"));
					
					global_rank = cur.getLong(cur.getColumnIndex("global_rank"));
					friend_rank = cur.getLong(cur.getColumnIndex("friend_rank"));
					
					nick_name = cur.getString(cur.getColumnIndex("nick_name"));
					first_name = cur.getString(cur.getColumnIndex("first_name"));
					last_name = cur.getString(cur.getColumnIndex("last_name"));
					score = cur.getLong(cur.getColumnIndex("score"));
					
					photo_url_1 = cur.getString(cur.getColumnIndex("photo_1"));
					photo_url_2 = cur.getString(cur.getColumnIndex("photo_2"));
					
					
					created_time = cur.getLong(cur.getColumnIndex("created_time"));
					modified_time = cur.getLong(cur.getColumnIndex("modifieded_time"));
					earnedtime = cur.getLong(cur.getColumnIndex("server_time"));
					
					player = new Player();
					
					player.setYoinkId(yoink_id);
					player.setFirstName(first_name);
					player.setLastName(last_name);
					player.setNickname(nick_name);
					player.setPhotoUrl1(photo_url_1);
					player.setPhotoUrl2(photo_url_2);
					player.setCreatedTime(created_time);
					player.setModifiedTime(modified_time);
					
					scoreObj = new Score();
					
					scoreObj.setYoinkId(yoink_id);
					scoreObj.setScoreType(mLeaderboardScoreType);
					scoreObj.setScore(score);
					scoreObj.setGlobalRank(global_rank);
					scoreObj.setFriendRank(friend_rank);
					scoreObj.setCreatedTime(earnedtime);
					
					player.setScore(scoreObj);
					
					mLeaders.add(player);
					
				}
			}

			// The cursor is closed once every row has been copied into Player objects.
			cur.close();
		}
	}

	/**
	 * The null check stops a second submit while a request is pending. If the factory returns
	 * null, nothing is sent and a later call may try again.
	 */
	private void loadGlobalRankTopsFromServer() {
		if(mrequestGlobalRankTops == null){
			YGApplication app = (YGApplication)getApplication();
			WSRequestFactory factory = app.getRequestFactory();
			int appId = app.getAppId();
			mrequestGlobalRankTops = factory.createRequestGetGlobalRankTops(this, appId);
			
			// call!!
			if(mrequestGlobalRankTops != null){
				mrequestGlobalRankTops.submit();
			}
		}
	}

	/**
	 * The result is a JSON array of per-type top scores. Each entry overwrites the application's
	 * rank-one Player for that type in place, and types without a Player are skipped.
	 */
	private void onGlobalRankTopsLoadedFromServer(WSRequest req){
			Object obj = req.getResult();
			if(obj != null){
				LeaderboardScoreArray res = new LeaderboardScoreArray((JSONArray)obj);
				int num = res.length();
				
				YGApplication app = (YGApplication)getApplication();
				
				// get my id
				int myYoinkId = app.getPlayer().getYoinkId();
				
				for(int i=0; i<num; ++i){
					LeaderboardScoreObject scoreObj = res.get(i);
					
				
					
					if(scoreObj != null){
						int scoreType = scoreObj.getScoreType();
						
						// look for the player object and set info and score value
						Player player = app.getGlobalRank1Player(scoreType);
						
						if(player != null){
							// set player info
							int yoinkId = scoreObj.getYoinkId();
							player.setYoinkId(yoinkId);
							player.setFirstName(scoreObj.getFirstName());
							player.setLastName(scoreObj.getLastName());
							
							player.setPhotoUrl1(scoreObj.getPhotoUrl1());
							
							player.setPhotoUrl2(scoreObj.getPhotoUrl2());
							
							
							
							
							String nickName = scoreObj.getNickName();
							// An empty nickname falls back to the player's own nickname when the
							// entry is theirs, else to the generic other-player string.
							if(nickName == null || nickName.length() == 0){
								if(yoinkId == myYoinkId){
									nickName = app.getPlayer().getNickname();
								}
								else{
									nickName = getString(R.string.general_other_player);
								}
							}
							player.setNickname(nickName);
							
							// set score
							Score score = player.getScore(scoreType);
							// An existing Score is updated in place; otherwise a new one is
							// created and attached.
							if(score != null){
								score.setYoinkId(scoreObj.getYoinkId());
								score.setScoreType(scoreType);
								score.setScore(scoreObj.getScore());
								score.setGlobalRank(scoreObj.getGlobalRank());
								score.setFriendRank(scoreObj.getFriendRank());
								score.setCreatedTime(scoreObj.getTimeEarned());
							}
							else{
								score = new Score();
								score.setYoinkId(scoreObj.getYoinkId());
								score.setScoreType(scoreType);
								score.setScore(scoreObj.getScore());
								score.setGlobalRank(scoreObj.getGlobalRank());
								score.setFriendRank(scoreObj.getFriendRank());
								score.setCreatedTime(scoreObj.getTimeEarned());
								
								player.setScore(score);
							}
						}
					}
				}
				
				// then refresh
				refreshFeeds();
			}
	}

	/**
	 * The handler is created with the activity, so it runs on the main thread. Code -1 only hides
	 * the spinner, 0 reloads the cached rows and then hides it, and other codes are ignored.
	 */
	private Handler mhandlerCacheUpdated = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
				case -1:
					findViewById(R.id.pb_loading).setVisibility(View.GONE);
					break;
					
				case 0:
					refreshLeaderboard();
					findViewById(R.id.pb_loading).setVisibility(View.GONE);
					break;
			}
		}
		
	};

	/**
	 * Non-null while the prompt is shown; the dismiss listener clears it so the check can prompt
	 * again.
	 */
	private YGNicknameDialog mdlgNickname = null;
	
	/**
	 * Prompts only when no prompt is open and the stored nickname is null or empty.
	 */
	private void checkNickname() {
		if(mdlgNickname == null){
			YGApplication app = (YGApplication)getApplication();
			Player player = app.getPlayer();
			String nickname = player.getNickname();
			if(nickname==null || nickname.length()<=0){
				// show nickname prompt
				
				mdlgNickname = new YGNicknameDialog(this);
				mdlgNickname.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						mdlgNickname = null;
					}
				});
				mdlgNickname.setNicknameListener(new YGNicknameDialog.OnNicknameListener() {
					
					@Override
					public void onConfirmed(String nickname) {
						
						YGApplication app = (YGApplication)getApplication();
						Player player = app.getPlayer();
						
						String oldNickname = player.getNickname();
						
						// A name equal to the old one, ignoring case, is not saved.
						if(nickname.equalsIgnoreCase(oldNickname))
							return;
						
						player.setNickname(nickname);
						// The nickname is saved first, then only the first row in mLeaders with
						// the player's id is renamed, and the list is redrawn.
						app.getPreferences().savePlayer(player);
						
						int myId = player.getYoinkId();
						for(Player p : mLeaders){
							if(myId == p.getYoinkId()){
								p.setNickname(nickname);
								mlvAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
				});
				
				mdlgNickname.show();
				
				YGLogManager.getInstance().addLog("nickname.prompt", "", System.currentTimeMillis());
				
			}
		}
	}
	
	/////////////////////////
	// Webservice Callback //
	/////////////////////////
	
	@Override
	public void receivedResponse(WSRequest request) {
		// The identity check handles only the current request, and clearing the field afterwards
		// lets a new load be started.
		if(request == mrequestGlobalRankTops){
			onGlobalRankTopsLoadedFromServer(request);
			mrequestGlobalRankTops = null;
		}
	}

	@Override
	public void receivedError(WSRequest request) {
		if(request == mrequestGlobalRankTops){
			// The result is read and not used; the feed keeps its existing data.
			request.getResult();
			
			mrequestGlobalRankTops = null;
		}
	}
}
