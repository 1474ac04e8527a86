/*
 * Runs a full-screen friend manager with three tabs (friends, incoming requests, suggested
 * players) whose lists come from a web service, and lets the user add, approve or reject one
 * player per row or approve everyone at once. init reads the intent to pick the first tab, then
 * switchListType and switchFriendsList rebuild the visible group, its adapter, sort selector and
 * checkbox, and submit a get-friends request. Every request reports back through receivedResponse
 * or receivedError, which tell requests apart by a lookup in mRequestsSubmitted for row actions or
 * by comparison with mrequestGetFriends and mrequestApproveAll. mFriends is the one list shared by
 * the adapter, sorting, the pending checkbox and approve-all, and each tab switch clears it and
 * detaches row requests.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.FriendArrayAdapter;
import com.telsatia.lib.adapter.FriendArrayAdapter.SubmissionStatus;
import com.telsatia.lib.adapter.FriendSortTypesAdapter;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.FriendRowView;
import com.telsatia.lib.widget.FriendsListView;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.FriendListObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsManagerActivity extends Activity
implements WSRequest.IWSRequestCallback
{
	/**
	 * FM_ALL (0) means no fixed tab; the other tab constants are the radio buttons' view ids, so a
	 * list type can be passed straight to RadioGroup.check and compared with checkedId.
	 */
	public static final int FM_ALL = 0;
	/**
	 * Intent extra key; any value other than FM_ALL locks the screen to that tab and hides the
	 * counters group.
	 */
	public static final String TAB_MODE = "TAB_MODE";
	public static final int FM_FRIENDS = R.id.tab_friends;
	public static final int FM_PENDING = R.id.tab_pending;
	public static final int FM_SUGGESTED = R.id.tab_suggested;
	/**
	 * Intent extra key holding a server list name: "friend" or "outgoing_request" opens the
	 * friends tab, "pending_request" opens pending, and anything else, including no extra, leaves
	 * suggested.
	 */
	public static final String DEFAULT_LIST_TYPE = "DefaultListType";

	public static final String LOG_TAG_PREFIX = "fm";
	/**
	 * Replaced in switchFriendsList by "fm" plus the tab suffix, so on the pending tab an approve
	 * click logs "fmpending.approve_friends.click".
	 */
	private String mLogPrefix = "fm";

	public static final String LOG_TAG_SUB_FRIENDS = "friends";
	public static final String LOG_TAG_SUB_SUGGESTED = "suggested";
	public static final String LOG_TAG_SUB_PENDING = "pending";

	/**
	 * These ids are read when the screen is inflated and when each tab's adapter is built;
	 * mLayoutId copies the screen id once, at field initialisation.
	 */
	protected int mID_LAYOUT_FRIENDS_SCREEN = R.layout.friends_manager_screen;
	protected int mID_LAYOUT_SUGGESTED_ROW = R.layout.friend_item_suggested;
	protected int mID_LAYOUT_PENDING_ROW = R.layout.friend_item_pending;
	protected int mID_LAYOUT_FRIEND_ROW = R.layout.friend_item_friend;
	
	private int mLayoutId = mID_LAYOUT_FRIENDS_SCREEN;
	/**
	 * Selected tab id; onLoadedFriends and sortFriends read it to decide which array fills the
	 * list and which order applies.
	 */
	private int mCurrentListType = FM_SUGGESTED;
	/**
	 * Set only by init, so the first request asks for all four lists and fills both tab counters;
	 * receivedResponse clears it after that first list response.
	 */
	private boolean mFetchAll = false;
	/**
	 * Handed by reference to each new FriendArrayAdapter, so every add, remove, clear or sort here
	 * shows once notifyDataSetChanged runs.
	 */
	private ArrayList<Player> mFriends = new ArrayList<Player>();
	/**
	 * Outgoing requests loaded for the friends tab, kept apart so the checkbox can add them to or
	 * remove them from mFriends without a new fetch.
	 */
	private ArrayList<Player> mFriendsInPending = new ArrayList<Player>();
	ArrayList<HashMap<String, Object>> mSortTypes = new ArrayList<HashMap<String, Object>>();
	FriendSortTypesAdapter madapterSortType = null;
	private RadioGroup mFriendListTypeSelector;

	private RelativeLayout mgrpFriendList;
	private ProgressBar mpbLoading;
	private WSRequest mrequestGetFriends;
	private WSRequest mrequestApproveAll;
	private FriendsListView mgvFriends;
	private FriendArrayAdapter mlvAdapter;
	/**
	 * Per-row requests still in flight, each mapped to the row status the adapter returned; being
	 * a key here is what marks a result as a row action in the callbacks.
	 */
	private HashMap<WSRequest, SubmissionStatus> mRequestsSubmitted 
		= new HashMap<WSRequest, SubmissionStatus>();
	
	/**
	 * Holds the drawable id of the chosen sort entry; init sets it to the a-to-z drawable.
	 */
	private long mCurSortType;
	private ExpandableListView mrgSortSelector;
	private CheckBox mcbWithPending;
	
	private ExpandableListView.OnChildClickListener mlistenerChangeSortType
		= new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				mCurSortType = id;
				String postfix = "";
				// comparator mode 0: a to z, 1: recently played
				if (id == R.drawable.fm_friends_text_a_to_z) {
					postfix = ".sort.a2z";
					Collections.sort(mFriends, new Player.PlayerComparator(0));
				} else if (id == R.drawable.fm_friends_text_last_online) {
					postfix = ".sort.recent_play";
					Collections.sort(mFriends, new Player.PlayerComparator(1));
				} else {
					return false;
				}
				parent.collapseGroup(groupPosition);
				// set the icon in the header
				RelativeLayout rl = (RelativeLayout) 
						madapterSortType.getGroupView(groupPosition, true, null, parent);
				ImageView iv = (ImageView)rl.findViewById(R.id.iv_sort_type);
				iv.setImageResource((int)id);
				// notify adapter to refresh the selection in the list
				madapterSortType.setSelectedType(childPosition);
				YGLogManager.getInstance().addLog(mLogPrefix + postfix + ".click", "", System.currentTimeMillis());

				mlvAdapter.notifyDataSetChanged();
				return true;
			}
		};
	
	private OnCheckedChangeListener mlistenerWithPending =
		new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Does nothing when no outgoing requests were loaded. When checked, the pending
				// players are appended to the end of mFriends; when unchecked, each is removed by
				// equals; the list is then re-sorted.
				if (mFriendsInPending.size() > 0) {
					showLoadingSpinner();
					if (isChecked) {
						for (Player player : mFriendsInPending) {
							mFriends.add(player);
						}
					} else {
						for (Player player: mFriendsInPending) {
							mFriends.remove(player);
						}
					}
					sortFriends();
			        mlvAdapter.notifyDataSetChanged();
					hideLoadingSpinner();
				}
			}
		};
		
	
	private FriendRowView.OnClickActionListener mlistenerClickAction
		= new FriendRowView.OnClickActionListener() {

			@Override
			public void onClick(View v, int type) {
				// action types: 1 add, 11 approve, 12 reject
				switch (type) {
				case FriendRowView.ACTION_ADD:
					// Send an add friend request
					mlistenerClickAdd.onClick(v);
					break;
				case FriendRowView.ACTION_APPROVE:
					mlistenerClickApprove.onClick(v);
					break;
				case FriendRowView.ACTION_REJECT:
					mlistenerClickReject.onClick(v);
					break;
				default:
					break;
				}
			}					
	};
	
	private View.OnClickListener mlistenerClickAdd = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			YGLogManager.getInstance().addLog(mLogPrefix + ".add_friends.click", "", System.currentTimeMillis());

			FriendRowView rowView = (FriendRowView)v;
			Player friend = rowView.getFriend();
			if (friend != null) {
				requestAddFriend(friend, rowView);
			}
		}
	};
	
	private View.OnClickListener mlistenerClickApprove = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// While an approve-all request is in flight (mrequestApproveAll not null), per-row
			// approve clicks are ignored.
			if (mrequestApproveAll == null) {
				YGLogManager.getInstance().addLog(mLogPrefix + ".approve_friends.click", "", System.currentTimeMillis());
				FriendRowView rowView = (FriendRowView)v;
				Player friend = rowView.getFriend();
				if (friend != null) {
					requestApproveFriend(friend, rowView);
				}
			}
		}
	};
	
	private View.OnClickListener mlistenerClickReject = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Same gate as approve: row rejects are ignored while approve-all is in flight.
			if (mrequestApproveAll == null) {
				YGLogManager.getInstance().addLog(mLogPrefix + ".reject_friends.click", "", System.currentTimeMillis());

				FriendRowView rowView = (FriendRowView)v;
				Player friend = rowView.getFriend();
				if (friend != null) {
					requestRejectFriend(friend, rowView);
				}
			}
		}
	};
	
	private View.OnClickListener mlistenerClickApproveAll =
		new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With an empty list no confirmation dialog is shown.
				if (mFriends.size() > 0) {
					YGLogManager.getInstance().addLog(mLogPrefix + ".approve_all.click", "", System.currentTimeMillis());

					confirmApproveAll();
				}
			}
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which runs inside init, or the
		// platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                       WindowManager.LayoutParams.FLAG_FULLSCREEN);
		init();
	}

	@Override
	protected void onDestroy() {
		// The list fetch is cancelled outright. The approve-all and row requests are only detached,
		// so their results are no longer delivered here.
		if (mrequestGetFriends != null) {
			mrequestGetFriends.cancel();
		}
		if (mrequestApproveAll != null) {
			mrequestApproveAll.setCallback(null);;
		}
		clearRequestQueue();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		YGLogManager.getInstance().addLog(mLogPrefix + ".start", "", System.currentTimeMillis());
	}

	@Override
	protected void onPause() {
		// The end event is logged and the log queue posted only when the activity is finishing,
		// not on every pause.
		if (this.isFinishing()) {
			YGLogManager.getInstance().addLog(mLogPrefix + ".end", "", System.currentTimeMillis());
			YGLogManager.getInstance().postLogs();
		}
		super.onPause();
	}

	/*-----------------
	 * Private Methods
	 *-----------------*/
	private void init() {
		int listType = FM_SUGGESTED;
		int tabMode = FM_ALL;

		Intent intent = getIntent();
		if (intent != null) {
			tabMode = intent.getIntExtra(TAB_MODE, FM_ALL);
			String type = intent.getStringExtra(DEFAULT_LIST_TYPE);
			if ("friend".equalsIgnoreCase(type)
					|| "outgoing_request".equalsIgnoreCase(type)) {
				listType = FM_FRIENDS;
			} else if ("pending_request".equalsIgnoreCase(type)) {
				listType = FM_PENDING;
			}
		}

		// A fixed tab mode wins over the list-type extra; for example TAB_MODE set to the pending
		// tab with DEFAULT_LIST_TYPE "friend" still opens pending.
		if (tabMode != FM_ALL) {
			listType = tabMode;
		}

		// The layout must be set before any of the findViewById calls below.
		setContentView(mLayoutId);
		
		mCurSortType = R.drawable.fm_friends_text_a_to_z;

		mFriendListTypeSelector = (RadioGroup) 
			findViewById(R.id.grp_status_buttons);
		mFriendListTypeSelector.setOnCheckedChangeListener(new
				RadioGroup.OnCheckedChangeListener() {
					
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						String logTag = null;
						if (checkedId == R.id.tab_friends) {
							logTag = ".tab_friends";
						} else if (checkedId == R.id.tab_pending) {
							logTag = ".tab_pending";
						} else  if (checkedId == R.id.tab_suggested) {
							logTag = ".tab_suggested";
						}
						YGLogManager.getInstance().addLog(mLogPrefix + logTag + ".click", "", System.currentTimeMillis());

						// The clicked button's id becomes the list type, then the list is rebuilt
						// and refetched for it.
						mCurrentListType = checkedId;
						switchListType(checkedId);
					}	
		});
		
		// Tab counters are shown only in all-tabs mode.
		if (tabMode == FM_ALL) {
			findViewById(R.id.grp_friends_counters).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.grp_friends_counters).setVisibility(View.GONE);
		}
		
		ImageButton btn = (ImageButton) findViewById(R.id.btn_close);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(mLogPrefix + ".exit.click", "", System.currentTimeMillis());

				quitFriendsManager();
			}
		});
		
		mCurrentListType = listType;
		// Set just before the first switch so that request fetches all four lists.
		mFetchAll = true;
		switchListType(mCurrentListType);
	}
	
	private void switchListType(int listType) {
		// In-flight row requests are detached first because their statuses point at rows of the
		// adapter about to be replaced.
		clearRequestQueue();
		switchFriendsList(listType);
	}
	
	private void quitFriendsManager() {
		clearRequestQueue();
		finish();
	}

	/**
	 * Removes by equals and refreshes the adapter only when one exists.
	 */
	private void removeFriendFromList(Player friend) {
		mFriends.remove(friend);
		if (mlvAdapter != null) {
			mlvAdapter.notifyDataSetChanged();
		}
	}
	
	private void clearRequestQueue() {
		// Each callback is set to null so late results are not delivered here, then the map is
		// cleared so receivedResponse no longer matches those requests.
		if (mRequestsSubmitted != null) {
			Set<WSRequest> requests = mRequestsSubmitted.keySet();
			Iterator<WSRequest> itor = requests.iterator();
			while(itor.hasNext()) {
				WSRequest request = itor.next();
				if (request != null) {
					request.setCallback(null);
				}
			}
			mRequestsSubmitted.clear();
		}
	}
	
	/**
	 * Builds a JSON array text with one id per player in list order; three players give a
	 * three-element array.
	 */
	private String getIDArray(ArrayList<Player> friendList) {
		JSONArray arrFriendIDs = new JSONArray();
		for (Player friend : friendList) {
			arrFriendIDs.put(friend.getYoinkId());
		}
		return arrFriendIDs.toString();
	}
	
	private String getIDArray(Player friend) {
		JSONArray arrFriendIDs = new JSONArray();
		arrFriendIDs.put(friend.getYoinkId());
		return arrFriendIDs.toString();
	}
	
	// submission types: 1 add, 11 approve, 12 reject; state 1: loading
	private void requestAddFriend(Player friend, View view) {
		YGApplication app = (YGApplication)getApplication();
		WSRequestFactory factory = app.getRequestFactory();

		String userIdArray = getIDArray(friend);
		WSRequest wsRequest = factory.createRequestAddFriends(this, userIdArray);
		// The factory may return null; then nothing is submitted, marked or tracked.
		if (wsRequest != null) {
			wsRequest.submit();
			// The row is marked state 1 (loading) right after submit; the callback later sets 10
			// or 11 using the same friend id, action and view kept in the returned status.
			SubmissionStatus status = mlvAdapter.setSubmissionStatus(friend.getYoinkId(),
							FriendRowView.ACTION_ADD, 1, view);
			mRequestsSubmitted.put(wsRequest, status);
		}
	}
	
	/**
	 * Bulk version: the request is not put in mRequestsSubmitted; the caller keeps it in
	 * mrequestApproveAll so the callbacks can recognise it.
	 */
	private WSRequest requestApproveFriends(ArrayList<Player> friendList) {
		YGApplication app = (YGApplication)getApplication();
		WSRequestFactory factory = app.getRequestFactory();

		String userIdArray = getIDArray(friendList);
		WSRequest wsRequest = factory.createRequestApproveFriends(this, userIdArray);
		if (wsRequest != null) {
			wsRequest.submit();
		}
		
		return wsRequest;
	}
	
	private void requestApproveFriend(Player friend, View view) {
		YGApplication app = (YGApplication)getApplication();
		WSRequestFactory factory = app.getRequestFactory();

		String userIdArray = getIDArray(friend);
		WSRequest wsRequest = factory.createRequestApproveFriends(this, userIdArray);
		if (wsRequest != null) {
			wsRequest.submit();
			
			SubmissionStatus status = mlvAdapter.setSubmissionStatus(friend.getYoinkId(), 
										FriendRowView.ACTION_APPROVE, 
										1,
										view);
			mRequestsSubmitted.put(wsRequest, status);
		}
	}
	
	private void requestRejectFriend(Player friend, View view) {
		YGApplication app = (YGApplication)getApplication();
		WSRequestFactory factory = app.getRequestFactory();

		String userIdArray = getIDArray(friend);
		WSRequest wsRequest = factory.createRequestRejectFriends(this, userIdArray);
		if (wsRequest != null) {
			wsRequest.submit();
			SubmissionStatus status = mlvAdapter.setSubmissionStatus(friend.getYoinkId(),
										FriendRowView.ACTION_REJECT, 
										1,
										view);
			mRequestsSubmitted.put(wsRequest, status);
		}
	}
	
	private void switchFriendsList(int listType) {
		// On the first call no group is remembered, so all three groups are hidden; later calls
		// hide only the previously shown group.
		if (mgrpFriendList != null) {
			mgrpFriendList.setVisibility(View.GONE);
			mgrpFriendList = null;
		} else {
			findViewById(R.id.grp_friends).setVisibility(View.GONE);
			findViewById(R.id.grp_pending).setVisibility(View.GONE);
			findViewById(R.id.grp_suggested).setVisibility(View.GONE);
		}
		
		// The old list view drops its adapter before the shared mFriends list is cleared.
		if (mgvFriends != null) {
			mgvFriends.setAdapter(null);
		}
		
		mFriends.clear();
		mgrpFriendList = null;
		
		ImageView iv = (ImageView) findViewById(R.id.iv_title);
		
		// Each branch sets the log prefix, group, row layout, title and which counter variant
		// (plain or selected) is visible; on suggested both plain counters show.
		if (listType == FM_FRIENDS) {
			mLogPrefix = LOG_TAG_PREFIX + LOG_TAG_SUB_FRIENDS;
			mgrpFriendList = (RelativeLayout) findViewById(R.id.grp_friends);
			mlvAdapter = new FriendArrayAdapter(getApplication(), mFriends, 
								mID_LAYOUT_FRIEND_ROW);
			iv.setImageResource(R.drawable.fm_friends_title);
			findViewById(R.id.tab_friends_num).setVisibility(View.GONE);
			findViewById(R.id.tab_friends_num_selected).setVisibility(View.VISIBLE);			
			findViewById(R.id.tab_pending_num).setVisibility(View.VISIBLE);
			findViewById(R.id.tab_pending_num_selected).setVisibility(View.GONE);			
		} else if (listType == FM_PENDING) {
			mLogPrefix = LOG_TAG_PREFIX + LOG_TAG_SUB_PENDING;
			mgrpFriendList = (RelativeLayout) findViewById(R.id.grp_pending);
			mlvAdapter = new FriendArrayAdapter(getApplication(), mFriends, 
					mID_LAYOUT_PENDING_ROW);
			iv.setImageResource(R.drawable.fm_pending_title);
			findViewById(R.id.tab_friends_num).setVisibility(View.VISIBLE);
			findViewById(R.id.tab_friends_num_selected).setVisibility(View.GONE);			
			findViewById(R.id.tab_pending_num).setVisibility(View.GONE);			
			findViewById(R.id.tab_pending_num_selected).setVisibility(View.VISIBLE);						
		} else if (listType == FM_SUGGESTED) {
			mLogPrefix = LOG_TAG_PREFIX + LOG_TAG_SUB_SUGGESTED;
			mgrpFriendList = (RelativeLayout) findViewById(R.id.grp_suggested);
			mlvAdapter = new FriendArrayAdapter(getApplication(), mFriends, 
					mID_LAYOUT_SUGGESTED_ROW);
			iv.setImageResource(R.drawable.fm_suggested_title);
			findViewById(R.id.tab_friends_num).setVisibility(View.VISIBLE);
			findViewById(R.id.tab_friends_num_selected).setVisibility(View.GONE);			
			findViewById(R.id.tab_pending_num).setVisibility(View.VISIBLE);			
			findViewById(R.id.tab_pending_num_selected).setVisibility(View.GONE);			
		}
		
		// Views are looked up inside the chosen group because each group has its own list, spinner
		// and controls.
		mgvFriends = (FriendsListView)mgrpFriendList.findViewById(R.id.lv_friends);

		mlvAdapter.setOnClickActionListener(mlistenerClickAction);
		mgvFriends.setAdapter(mlvAdapter);
		
		// mpbLoading is replaced per tab, so the spinner helpers always act on the current group's
		// spinner.
		mpbLoading = (ProgressBar) mgrpFriendList.findViewById(R.id.pb_loading);
		// Only some groups hold an approve-all button, hence the null check.
		mbtnApproveAll = (ImageButton) mgrpFriendList.findViewById(R.id.btn_approve_all);
		if (mbtnApproveAll != null) {
			mbtnApproveAll.setOnClickListener(mlistenerClickApproveAll);
		}
		
		mrgSortSelector = (ExpandableListView)mgrpFriendList.findViewById(R.id.spn_sort_type);
		// The sort menu is rebuilt with two entries whose "id" and "image_id" both hold the
		// drawable id that the child-click listener compares against.
		if (mrgSortSelector != null) {
			mSortTypes.clear();
			
			String key = "id";
			String keyImg = "image_id";
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put(key, R.drawable.fm_friends_text_a_to_z);
			item.put(keyImg, R.drawable.fm_friends_text_a_to_z);
			mSortTypes.add(item);
			item = new HashMap<String, Object>();
			item.put(key, R.drawable.fm_friends_text_last_online);
			item.put(keyImg, R.drawable.fm_friends_text_last_online);
			mSortTypes.add(item);
			
			madapterSortType = new FriendSortTypesAdapter(getApplication(), mSortTypes);
			mrgSortSelector.setAdapter(madapterSortType);
			
			mrgSortSelector.setOnChildClickListener(mlistenerChangeSortType);
		}
		
		// Only groups with a pending checkbox get the listener.
		mcbWithPending = (CheckBox) mgrpFriendList.findViewById(R.id.cb_with_pending);
		if (mcbWithPending != null) {
			mcbWithPending.setOnCheckedChangeListener(mlistenerWithPending);
		}
		
		if (mgrpFriendList == null) {
			showErrorMessage();
		} else {
			hideErrorMessage();
			mgrpFriendList.setVisibility(View.VISIBLE);

			String listArray = null;
			
			// In fetch-all mode all four lists are requested and a request already running is
			// kept. Otherwise only the tab's lists are named, e.g. the friends tab asks for
			// "friend" and "outgoing_request", and any running fetch is cancelled so only the
			// latest tab's result arrives.
			if (mFetchAll) {
				listArray = "[\"friend\",\"outgoing_request\",\"pending_request\",\"suggested\"]";
			} else {
				if (listType == FM_FRIENDS) {
					listArray = "[\"friend\",\"outgoing_request\"]";
				} else if (listType == FM_PENDING) {
					listArray = "[\"pending_request\"]";
				} else if (listType == FM_SUGGESTED) {
					listArray = "[\"suggested\"]";
				}

				if (mrequestGetFriends != null) {
					mrequestGetFriends.cancel();
					mrequestGetFriends = null;
				}
			}
			
			// A new fetch is built only when none is pending; the spinner shown here is hidden by
			// receivedResponse or receivedError.
			if (mrequestGetFriends == null) {
				YGApplication app = (YGApplication)getApplication();
				WSRequestFactory factory = app.getRequestFactory();
				mrequestGetFriends = factory.createRequestGetFriends(this, listArray);
				if (mrequestGetFriends != null) {
					showLoadingSpinner();
					mrequestGetFriends.submit();
				}
			}
			
			mCurrentListType = listType;
			// If this changes the checked button, the group's listener runs and calls
			// switchListType again; that second pass finds the id already checked and does not
			// recurse further.
			mFriendListTypeSelector.check(mCurrentListType);
		}
	}
	
	private void onLoadedFriends(WSRequest request) {
		// Update friends list
		Object result = request.getResult();
		// A null result leaves the list and counters as they were.
		if (result != null) {
			FriendListObject friendLists = new FriendListObject((JSONObject) result);
			LeaderboardScoreArray friendArray = friendLists.getFriendArray();
			LeaderboardScoreArray suggestedArray = friendLists.getSuggestedArray();
			LeaderboardScoreArray pendingInArray = friendLists.getPendingInArray();
			LeaderboardScoreArray pendingOutArray = friendLists.getPendingOutArray();
			
        	// update tab numbers (friends)
        	if (friendArray != null || pendingOutArray != null) {
        		int iNumFriends = 0;
        		
        		if (friendArray != null) {
        			iNumFriends += friendArray.length();
        		}
        		if (pendingOutArray != null) {
        			iNumFriends += pendingOutArray.length();
        		}

        		TextView number = (TextView) findViewById(R.id.tv_friends_num);
        		number.setText(String.valueOf(iNumFriends));
        		number = (TextView) findViewById(R.id.tv_friends_num_selected);
        		number.setText(String.valueOf(iNumFriends));
        	}

        	// update tab numbers (friend requests)
        	if (pendingInArray != null) {
        		int iNumPendingIn = pendingInArray.length();
        		TextView number = (TextView) findViewById(R.id.tv_pending_num);
        		number.setText(String.valueOf(iNumPendingIn));
        		number = (TextView) findViewById(R.id.tv_pending_num_selected);
        		number.setText(String.valueOf(iNumPendingIn));       		
        	}
        	
			// refresh the new friends list according to the list type
			ArrayList<LeaderboardScoreArray> arrayLists = new ArrayList<LeaderboardScoreArray>();
			if (mCurrentListType == FM_SUGGESTED) {
				arrayLists.add(suggestedArray);
			} else if (mCurrentListType == FM_PENDING) {
				arrayLists.add(pendingInArray);
			} else if (mCurrentListType == FM_FRIENDS) {
				arrayLists.add(friendArray);
			}
			
			// Both lists are cleared before the rebuild so a second response does not duplicate
			// entries.
			mFriends.clear();
			mFriendsInPending.clear();
			
			// Each non-null entry is copied into a new Player, including last-played data used by
			// the recent-play sort.
			for (LeaderboardScoreArray friendsResult : arrayLists) {
				int len = friendsResult.length();
				for (int i = 0; i < len; i++) {
					LeaderboardScoreObject friendObj = friendsResult.get(i);
					if (friendObj != null) {
						Player friend = new Player();
						friend.setYoinkId(friendObj.getYoinkId());
						friend.setNickname(friendObj.getNickName());
						friend.setFirstName(friendObj.getFirstName());
						friend.setLastName(friendObj.getLastName());
						friend.setPhotoUrl1 (friendObj.getPhotoUrl1()); 
						friend.setPhotoUrl2 (friendObj.getPhotoUrl2());
						friend.setGender(friendObj.getGender());
						friend.setDescription(friendObj.getDescription());
						
						friend.setFriendType(friendObj.getFriendType());
						friend.setLastPlayedTime(friendObj.getLastPlayedTime());
						friend.setLastPlayedAppId(String.valueOf(friendObj.getLastPlayedAppId()));
						friend.setLastPlayedAppIconUrl(friendObj.getLastPlayedAppIconUrl());
						
						mFriends.add(friend);
					}
				}
			}
			
			// Outgoing requests are used only on the friends tab and only when there are some;
			// each is kept in mFriendsInPending and also added to mFriends if the checkbox is
			// checked. These copies carry no last-played fields.
			if (pendingOutArray != null) {
	        	int numPending = pendingOutArray.length();
				if (mCurrentListType == FM_FRIENDS && numPending > 0) {
					boolean isChecked = mcbWithPending.isChecked();
					for (int i = 0; i < numPending; i++) {
						LeaderboardScoreObject friendObj = pendingOutArray.get(i);
						if (friendObj != null) {
							Player friend = new Player();
							friend.setYoinkId(friendObj.getYoinkId());
							friend.setNickname(friendObj.getNickName());
							friend.setFirstName(friendObj.getFirstName());
							friend.setLastName(friendObj.getLastName());
							friend.setPhotoUrl1 (friendObj.getPhotoUrl1()); 
							friend.setPhotoUrl2 (friendObj.getPhotoUrl2());
							friend.setGender(friendObj.getGender());
							friend.setDescription(friendObj.getDescription());
							friend.setFriendType(friendObj.getFriendType());
							
							mFriendsInPending.add(friend);
							
							if (isChecked) {
								mFriends.add(friend);
							}
						}
					}
				}
			}
			
			// Sorted before the adapter refresh; an empty result shows the error text instead of
			// the list.
			sortFriends();
	        mlvAdapter.notifyDataSetChanged();
			if (mFriends.size() > 0) {
				hideErrorMessage();
			} else {
				showErrorMessage();
			}
			
		}
	}
	
	private void sortFriends() {
		Comparator<Player> comparator = null;
		// Recent-play order (comparator mode 1) applies only on the friends tab with that sort
		// chosen; every other case sorts a to z (mode 0).
		if (mCurrentListType == FM_FRIENDS && 
				mCurSortType == R.drawable.fm_friends_text_last_online) {
			comparator = new Player.PlayerComparator(1);
		} else {
			comparator = new Player.PlayerComparator(0);
		}
		
		Collections.sort(mFriends, comparator);
	}
	
	private ImageButton mbtnApproveAll;
	private Dialog mdlgConfirmApproveAll = null;
	/**
	 * A dialog is built only when none is showing; the cancel and dismiss listeners null the field
	 * so the next tap builds a fresh one.
	 */
	public void confirmApproveAll() {
		if (mdlgConfirmApproveAll == null) {
			mdlgConfirmApproveAll = new Dialog(this, R.style.PopupDialog);
			mdlgConfirmApproveAll.setContentView(R.layout.fm_confirm_approve_all);
			
			ImageButton btn = (ImageButton) mdlgConfirmApproveAll.findViewById(R.id.btn_yes);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					YGLogManager.getInstance().addLog(mLogPrefix + ".approve_all.ok", "", System.currentTimeMillis());

					// disable Approve All button while the approve request is pending;
					// it is enabled again when the request returns
					
					ArrayList<Player> friendList = (ArrayList<Player>)mFriends.clone();
					mrequestApproveAll = requestApproveFriends(friendList);
					// Spinner and disabled button apply only when a request was created;
					// receivedResponse re-enables the button after reloading.
					if (mrequestApproveAll != null) {
						showLoadingSpinner();
						mbtnApproveAll.setEnabled(false);
					}
					
					// Dismissing fires the dismiss listener, which clears mdlgConfirmApproveAll.
					mdlgConfirmApproveAll.dismiss();			
				}
			});
			btn = (ImageButton) mdlgConfirmApproveAll.findViewById(R.id.btn_no);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YGLogManager.getInstance().addLog(mLogPrefix + ".approve_all.no", "", System.currentTimeMillis());
					mdlgConfirmApproveAll.dismiss();
				}
			});
			btn = (ImageButton) mdlgConfirmApproveAll.findViewById(R.id.btn_close);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YGLogManager.getInstance().addLog(mLogPrefix + ".approve_all.close", "", System.currentTimeMillis());
					mdlgConfirmApproveAll.dismiss();
				}
			});
			
			mdlgConfirmApproveAll.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					YGLogManager.getInstance().addLog(mLogPrefix + ".approve_all.cancel", "", System.currentTimeMillis());
					mdlgConfirmApproveAll = null;
				}
			});
			
			mdlgConfirmApproveAll.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					mdlgConfirmApproveAll = null;
				}
			});
			
			mdlgConfirmApproveAll.show();
				
		}
	}
	
	private void showLoadingSpinner() {
		// Groups without a spinner leave mpbLoading null, so both helpers check for it.
		if (mpbLoading != null) {
			mpbLoading.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideLoadingSpinner() {
		if (mpbLoading != null) {
			mpbLoading.setVisibility(View.GONE);
		}
	}

	
	private void showErrorMessage() {
		findViewById(R.id.tv_error_message).setVisibility(View.VISIBLE);
	}
	
	private void hideErrorMessage() {
		findViewById(R.id.tv_error_message).setVisibility(View.GONE);
	}
	
	/*--------------
	 * Interface implementation
	 *--------------*/
	@Override
	public void receivedResponse(WSRequest request) {
		// Results are matched in order: row actions in the map first, then the list fetch, then
		// approve-all; any other request is ignored.
		SubmissionStatus status = mRequestsSubmitted.get(request);
		if (status != null) {
			// state 10: success
			mlvAdapter.setSubmissionStatus(status.friendId, status.type, 
					10, status.view);
			
			// An approve moves one player from incoming to friends: counters reading "3" and "6"
			// become "2" and "7", written to both plain and selected views. A reject only lowers
			// the pending count.
			if (status.type == FriendRowView.ACTION_APPROVE) {
	    		// update tab numbers
        		TextView number = (TextView) findViewById(R.id.tv_pending_num);
        		String numberText = (String)number.getText();
        		int iNumPendingIn = Integer.parseInt(numberText);
        		iNumPendingIn--;
        		number.setText(String.valueOf(iNumPendingIn));        		
        		number = (TextView) findViewById(R.id.tv_pending_num_selected);
        		number.setText(String.valueOf(iNumPendingIn)); 
        		
        		number = (TextView) findViewById(R.id.tv_friends_num);
        		numberText = (String)number.getText();
        		int iNumFriends = Integer.parseInt(numberText);
	    		iNumFriends++;
        		number.setText(String.valueOf(iNumFriends));        		
        		number = (TextView) findViewById(R.id.tv_friends_num_selected);
        		number.setText(String.valueOf(iNumFriends));        		
			} else if (status.type == FriendRowView.ACTION_REJECT) {
				// update tab numbers
        		TextView number = (TextView) findViewById(R.id.tv_pending_num);
        		String numberText = (String)number.getText();
        		int iNumPendingIn = Integer.parseInt(numberText);
        		iNumPendingIn--;
        		number.setText(String.valueOf(iNumPendingIn));        		
        		number = (TextView) findViewById(R.id.tv_pending_num_selected);
        		number.setText(String.valueOf(iNumPendingIn)); 
			}
			mRequestsSubmitted.remove(request);
		} else if (request == mrequestGetFriends) {
			onLoadedFriends(request);
			if (mFetchAll) {
				mFetchAll = false;
			}
			hideLoadingSpinner();
			mrequestGetFriends = null;
		} else if (request == mrequestApproveAll) {
			// once it returns
			// we reload the data
			switchListType(mCurrentListType);
			mbtnApproveAll.setEnabled(true);
			mrequestApproveAll = null;
		}
	}
	
	@Override
	public void receivedError(WSRequest request) {
		// Row errors set state 11 on the row; a failed list fetch shows the popup, hides the
		// spinner and shows the error text; a failed approve-all shows the popup and hides the
		// spinner.
		SubmissionStatus status = mRequestsSubmitted.get(request);
		if (status != null) {
			// state 11: error
			mlvAdapter.setSubmissionStatus(status.friendId, status.type, 
					11, status.view);
			mRequestsSubmitted.remove(request);
		} else if (request == mrequestGetFriends) {
			request.getResult();
			showErrorDialog(request.getResultStatusCode());
			hideLoadingSpinner();
			showErrorMessage();
			mrequestGetFriends = null;
		} else if (request == mrequestApproveAll) {
			request.getResult();
			showErrorDialog(request.getResultStatusCode());
			hideLoadingSpinner();
			mrequestApproveAll = null;
		}
	}
	
	private YGErrorDialog  mdlgErrorPopup = null;
	private void showErrorDialog(int errorCode) {
		// Only one popup exists at a time; it cannot be cancelled, and dismissing it finishes the
		// activity. A connection-error status picks the connection image, any other code the
		// server image.
		if (mdlgErrorPopup == null) {
			int image_id = R.drawable.error_msg_server;
			// 1001: connection error
	    	if (errorCode == WSRequest.STATUS_CONNECTION_ERROR) {
	    		image_id = R.drawable.error_msg_connection;
	    	}
			mdlgErrorPopup = new YGErrorDialog(this);
			mdlgErrorPopup.setCancelable(false);
			mdlgErrorPopup.setMessageImage(image_id);		
			
			mdlgErrorPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					FriendsManagerActivity.this.finish();
					mdlgErrorPopup = null;
				}
			});
			
			mdlgErrorPopup.show();
		}
	}
}
