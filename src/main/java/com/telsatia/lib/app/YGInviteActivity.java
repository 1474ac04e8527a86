/*
 * Lets a player invite friends through one of three channels: platform friends fetched from the
 * web service, device contacts with email addresses, or device contacts with phone numbers.
 * mCurrentTask holds the chosen channel, and ARG_NO_TASK shows the chooser screen instead of a
 * list. showProperScreen switches between the chooser and the list screen and starts the matching
 * loader. Worker threads and web-service callbacks report back through MyHandler messages, and the
 * handler swaps the list adapter and shows or hides the loading overlay on the main thread.
 * Sending either submits a web request for platform friends or opens a chooser for an email or SMS
 * intent, whose result in onActivityResult returns the screen to the chooser. Each user action is
 * logged under tags of the form "invite.<task>.<action>".
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.ContactArrayAdapter;
import com.telsatia.lib.adapter.NativeContactViewBinder;
import com.telsatia.lib.adapter.PlayerContactViewBinder;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.NativeContact;
import com.telsatia.lib.model.NativeContactArray;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.utils.ContactUtils;
import com.telsatia.lib.widget.ContactListView;
import com.telsatia.lib.widget.CountBubble;
import com.telsatia.lib.widget.InviteTitle;
import com.telsatia.lib.widget.SelectAllImageButton;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.FriendListObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * YGInviteActivity
 */
public class YGInviteActivity extends Activity implements
        WSRequest.IWSRequestCallback
{
    /**
     * When true, the back key and back button return to the chooser instead of finishing. The
     * choice buttons set it, and showChoiceView and onKeyDown clear it.
     */
    private boolean mOverrideBackBtn = false;
    private ContactListView mListView = null;
    private SelectAllImageButton mSelectAllBtn = null;
    private ImageButton mSendBtn = null;
    private ImageButton mBackBtn = null;
    private ImageButton mJoinBtn = null;
    private ImageButton mChoiceNom = null;
    private ImageButton mChoiceSMS = null;
    private ImageButton mChoiceEmail = null;
    private ImageButton mCloseBtn = null;
    private CountBubble mNomCounter = null;
    private CountBubble mEmailCounter = null;
    private CountBubble mSMSCounter = null;
    private RelativeLayout mEmptyView = null;
    private RelativeLayout mFriendView = null;
    private RelativeLayout mChoiceView = null;
    /**
     * Overlay shown while loading. init gives it a touch listener that consumes every touch, so
     * while it is visible it blocks taps on the views beneath.
     */
    LinearLayout mLoadingSpinner = null;
    private InviteTitle mInviteTitle = null;
    /**
     * Platform friends in sorted order, filled by onLoadedFriends. List positions index straight
     * into this list when NOM invites are sent, so its order must match the adapter built from it.
     */
    private ArrayList<Player> mFriends = new ArrayList<Player>();
    /**
     * Both requests are kept so the web-service callbacks can tell them apart by identity and
     * onDestroy can cancel whichever is pending. Each is set to null once answered.
     */
    private WSRequest mRequestGetFriends;
    private WSRequest mRequestSendInvites;
    /**
     * Cached contact counts. Any value below 1 makes the next chooser display query the contacts
     * again, so a count of zero is re-queried on every display.
     */
    private int mEmailCount = 0;
    private int mSMSCount = 0;
    private Animation mAnimFadeIn = null;
    private Animation mAnimFadeOut = null;
    /**
     * Built by whichever contact loader runs first, then filtered in place by number or by email.
     * The send methods read it by list position, so it must line up with the adapter rows.
     */
    private NativeContactArray mContactArray = null;
    private ContactArrayAdapter mContactAdapter = null;
    /**
     * Holds one of the ARG_* values. It selects which list loads, which send path the send button
     * takes, and the task part of the log tags and invite URLs.
     */
    private int mCurrentTask = ARG_NO_TASK;
    private static String mUrlBase;
    /**
     * First segment of every tag that addLog builds.
     */
    public static final String LOG_TAG_PREFIX = "invite";
    /**
     * Task arguments
     */
    public static final String ARG_KEY = "TASK";
    /**
     * Task values, passed in through the intent extra named by ARG_KEY. The code only ever
     * compares them for equality, never as bit flags.
     */
    public static final int ARG_NO_TASK = -1;
    public static final int ARG_LOAD_SMS = 1;
    public static final int ARG_LOAD_NOM = 2;
    public static final int ARG_LOAD_EMAIL = 4;
    /**
     * Request arguments
     */
    private static final int REQ_SEND_INVITE = 0;
    /**
     * Dialog arguments
     */
    private static final int DLG_NOM_SENT = 0;
    /**
     * What arguments
     */
    private static final int MSG_SHOW_LOADING = 0;
    /**
     * "what" codes for MyHandler. sendMessage queues at most one pending message per code.
     */
    private static final int MSG_HIDE_LOADING = 1;
    private static final int MSG_UPDATE_NATIVE_LIST = 2;
    private static final int MSG_UPDATE_NOM_LIST = 3;
    
    
    /**
     * Kept so that showProperScreen can cancel a running loader. Each loader also sets its own
     * field to null when it finishes or is cancelled.
     */
    private PopulateNumbers mPopulateNumbers = null;
    private PopulateEmails mPopulateEmails = null;
    
    private Intent mIntent = null;
    private YGApplication mApp = null;
    
    /**
     * Created while the activity is being constructed, so it is bound to the main thread's looper
     * and runs every UI update that worker threads request.
     */
    private MyHandler mHandler = new MyHandler();

    
    /**
     * Callable from any thread. It drops the request if a message with the same code is already
     * queued. For example, if two threads both send MSG_SHOW_LOADING before the first one is
     * handled, only one message is delivered.
     */
    private void sendMessage(int what)
    {
        if (!mHandler.hasMessages(what))
        {
            Message msg = new Message();
            msg.what = what;
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Returns the localized tag for the current task, or an empty string for ARG_NO_TASK and any
     * unknown value. The same string is also the last path segment of the invite URLs.
     */
    private String getLogTagTask()
    {
        String ret;
        switch( mCurrentTask )
        {
        case ARG_LOAD_SMS:  
            ret = getResources().getString( R.string.invite_log_tag_sms );
            break;
        case ARG_LOAD_NOM:      
            ret = getResources().getString( R.string.invite_log_tag_nom );
            break;
        case ARG_LOAD_EMAIL:    
            ret = getResources().getString( R.string.invite_log_tag_email );
            break;
        default:    
            ret = "";
            break;
        }
        return ret;
    }
    
    /**
     * Builds the tag "invite.<task>.<tag>", or "invite.<tag>" when there is no task. For example,
     * with the SMS task and the tag "start" the result is "invite." + the SMS tag string +
     * ".start". It logs an empty value stamped with the current time in milliseconds.
     */
    private void addLog( String tag )
    {
        StringBuilder TAG = new StringBuilder();
        
        TAG.append(LOG_TAG_PREFIX);
        TAG.append(".");
        
        String logTask = getLogTagTask();
        if( logTask.length() > 0 )
        {
            TAG.append( getLogTagTask() );
            TAG.append(".");
        }
        
        TAG.append(tag);
        YGLogManager.getInstance().addLog( TAG.toString(),
                                           "", 
                                           System.currentTimeMillis() );
    }
    
    /**
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // onCreate only reads configuration and the requested task. The views are built in onStart
        // through init, so the layout is rebuilt on every start.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                             WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        // Static, so the most recent onCreate sets it for every instance.
        mUrlBase = getResources().getString(R.string.invite_url_base);
        mIntent = getIntent();
        if(mIntent.hasExtra(ARG_KEY))
        {
            // A non-int extra gives the ARG_NO_TASK default, so it opens the chooser.
            mCurrentTask = mIntent.getIntExtra(ARG_KEY, ARG_NO_TASK);
        }
        
        // The cast requires the application object to be a YGApplication.
        mApp = (YGApplication)getApplication();
    }
    /**
     * showLoading
     */
    private void showLoading()
    {
        // The visibility check keeps a repeated call from restarting the fade-in. This touches
        // views, so it must run on the main thread, which is where MyHandler calls it.
        if( mLoadingSpinner.getVisibility() != View.VISIBLE )
        {
            mLoadingSpinner.startAnimation(mAnimFadeIn);
            mLoadingSpinner.setVisibility(View.VISIBLE);
        }
    }
    /**
     * hideLoading
     */
    private void hideLoading()
    {
        // Uses GONE, so the overlay also leaves the layout. The other panels use INVISIBLE and
        // keep their space.
        if( mLoadingSpinner.getVisibility() != View.GONE )
        {
            mLoadingSpinner.startAnimation(mAnimFadeOut);
            mLoadingSpinner.setVisibility(View.GONE);
        }
    }
    /**
     * showEmptyView
     */
    private void showEmptyView()
    {
        // Also hides the title and clears its count, because the empty (join) view has no list to
        // count.
        if( mEmptyView.getVisibility() != View.VISIBLE )
        {
            mInviteTitle.setTitle(InviteTitle.TITLE_HIDDEN);
            mInviteTitle.clearTitleCount();
            mEmptyView.startAnimation(mAnimFadeIn);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * hideEmptyView
     */
    private void hideEmptyView()
    {
        if( mEmptyView.getVisibility() != View.INVISIBLE )
        {
            mEmptyView.startAnimation(mAnimFadeOut);
            mEmptyView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * showFriendView
     */
    private void showFriendView()
    {
        if( mFriendView.getVisibility() != View.VISIBLE )
        {
            mFriendView.startAnimation(mAnimFadeIn);
            mFriendView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * hideFriendView
     */
    private void hideFriendView()
    {
        if( mFriendView.getVisibility() != View.INVISIBLE )
        {
            mFriendView.startAnimation(mAnimFadeOut);
            mFriendView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The friend count comes from the cache or a web request. The email and SMS counts run on
     * their own threads, and each posts back to update its bubble and enable its button.
     */
    private void loadChoiceCounts()
    {
        fetchNomFriends();
        new FetchEmailCount().start();
        new FetchSMSCount().start();
    }
    
    /**
     * showChoiceView
     */
    private void showChoiceView()
    {
        // The work runs only when the chooser becomes visible. The back override is reset there
        // and the three counts are reloaded, so the counts refresh each time the chooser
        // reappears.
        if( mChoiceView.getVisibility() != View.VISIBLE )
        {
            mChoiceView.startAnimation(mAnimFadeIn);
            mInviteTitle.clearTitleCount();
            mInviteTitle.setTitle(InviteTitle.TITLE_SHARE_VIA);
            mChoiceView.setVisibility(View.VISIBLE);
            mOverrideBackBtn = false;
            loadChoiceCounts();
        }
    }
    /**
     * hideChoiceView
     */
    private void hideChoiceView()
    {
        if( mChoiceView.getVisibility() != View.INVISIBLE )
        {
            mChoiceView.startAnimation(mAnimFadeOut);
            mChoiceView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * showSendControls
     */
    private void showSendControls()
    {
        mSendBtn.setVisibility(View.VISIBLE);
    }
    /**
     * hideSendControls
     */
    private void hideSendControls()
    {
        mSendBtn.setVisibility(View.INVISIBLE);
    }
    
    public SelectAllImageButton getSelectAllBtn()
    {
        return mSelectAllBtn; 
    }
    
    /**
     * hideSelectAllBtn
     */
    private void hideSelectAllBtn()
    {
        // Resetting the button's toggle state means the next list starts in its "select all"
        // state.
        mSelectAllBtn.setEnabled(false);
        mSelectAllBtn.setVisibility(View.INVISIBLE);
        mSelectAllBtn.reset();
    }
    /**
     * showSelectAllBtn
     */
    private void showSelectAllBtn()
    {
        mSelectAllBtn.setEnabled(true);
        mSelectAllBtn.setVisibility(View.VISIBLE);
    }
    /**
     * enableSendBtn
     */
    private void enableSendBtn()
    {
        mSendBtn.setEnabled(true);
        mSendBtn.setImageResource(R.drawable.invite_btn_send);
    }
    /**
     * disableSendBtn
     */
    private void disableSendBtn()
    {
        mSendBtn.setEnabled(false);
        mSendBtn.setImageResource(R.drawable.invite_btn_send_disabled);
    }

    /**
     * Central screen switch, driven by mCurrentTask. The running loaders are cancelled first so
     * that an earlier channel's result cannot replace the new list. The adapter is cleared so that
     * old rows do not show while the new list loads.
     */
    private void showProperScreen()
    {
        // Cancel any running contact loaders
        if( mPopulateNumbers != null )
            mPopulateNumbers.cancel();
        if( mPopulateEmails != null )
            mPopulateEmails.cancel();
        // Clear adapter
        if( mListView.getAdapter() instanceof ContactArrayAdapter )
           ( (ContactArrayAdapter)mListView.getAdapter() ).clearItems();
        // Setup proper interface
        if( mCurrentTask == ARG_NO_TASK )
        {
            // Set front screen
            hideFriendView();
            // Chooser branch: the list screen, the empty view and the send controls are hidden,
            // and showChoiceView loads the counts.
            hideEmptyView();
            hideSendControls();
            hideSelectAllBtn();
            disableSendBtn();
            showChoiceView();
        }
        else
        {
            // loadList is called before showFriendView, but the loaders report through queued
            // handler messages that run after this method returns. By then the friend view is
            // visible, which the MyHandler visibility checks require.
            loadList();
            showFriendView();
            hideEmptyView();
            hideChoiceView();
            showSendControls();
            enableSendBtn();
        }
    }

    /**
     * Starts the loader for the current task and shows the overlay. For NOM, fetchNomFriends
     * reuses the cached friends when any exist. ARG_NO_TASK starts nothing.
     */
    private void loadList()
    {
        // Get Contacts if needed
        switch( mCurrentTask )
        {
        case ARG_LOAD_EMAIL:
            sendMessage(MSG_SHOW_LOADING);
            mPopulateEmails = new PopulateEmails();
            mPopulateEmails.start();
            break;
        case ARG_LOAD_SMS:
            sendMessage(MSG_SHOW_LOADING);
            mPopulateNumbers = new PopulateNumbers();
            mPopulateNumbers.start();
            break;
        case ARG_LOAD_NOM:
            sendMessage(MSG_SHOW_LOADING);
            fetchNomFriends();
            break;
        }
    }

    /**
     * Because init runs on every start, coming back from another activity rebuilds the views and
     * shows the screen for the current task.
     */
    protected void onStart()
    {
        super.onStart();

        init();
        addLog("start");
    }

    protected void onResume()
    {
        super.onResume();
    }

    protected void onPause()
    {
        // The session end is logged and the logs are posted only when the activity is finishing,
        // not on a temporary pause.
        if(isFinishing())
        {
            addLog("end");
            YGLogManager.getInstance().postLogs();
        }
        super.onPause();
    }

    protected void onDestroy()
    {
        // Cancels any web request still pending when the activity is destroyed.
        if(mRequestGetFriends != null)
        {
            mRequestGetFriends.cancel();
        }
        if(mRequestSendInvites != null)
        {
            mRequestSendInvites.cancel();
        }
        super.onDestroy();
    }
    
    private void selectAll()
    {
        // Checks every row, then on a worker thread fills in each native contact's chosen value.
        // For SMS it picks the first mobile number, or else the first number. For email it picks
        // the first address.
        mListView.selectAll();
        new Thread()
        {
            public void run()
            {
                sendMessage(MSG_SHOW_LOADING);

                // Fill in the empty values
                int len = mListView.getAdapter().getCount();
                for(int i = 0; i < len; i++)
                {
                    Object listItem;
                    try
                    {
                        listItem = mListView.getAdapter().getItem( i );
                    }
                    catch( IndexOutOfBoundsException e )
                    {
                        // Catching IndexOutOfBoundsException stops the loop if the adapter shrinks
                        // while the loop runs.
                        break;
                    }
                    
                    // A row that is not a NativeContact, as in the platform friend list, ends the
                    // thread at once: the overlay is hidden and no refresh is posted.
                    if( !(listItem instanceof NativeContact ))
                    {
                        sendMessage(MSG_HIDE_LOADING);
                        return;
                    }
                    
                    NativeContact contact = (NativeContact)listItem;
                    
                    if (mCurrentTask == ARG_LOAD_SMS)
                    {
                        ArrayList<NativeContact.PhoneItem> nums = contact.getNumberList();
                        if(nums.size() > 0)
                        {
                            for(NativeContact.PhoneItem item : nums)
                            {
                                if(item.TYPE == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                {
                                    contact.setValue(item.NUMBER);
                                    break;
                                }
                            }
                            // This fallback applies only when the value is still empty. For
                            // example, with a home number and a work number and no mobile, the
                            // home number (the first in the list) is used. A value that is already
                            // set stays unless a mobile number replaces it.
                            if(contact.getValue().length() == 0)
                            {
                                contact.setValue(nums.get(0).NUMBER);
                            }
                        }
                    }
                    else if (mCurrentTask == ARG_LOAD_EMAIL )
                    {
                        ArrayList<NativeContact.EmailItem> ems = contact.getEmailList();
                        if(ems.size() > 0) 
                        {
                            contact.setValue( ems.get(0).ADDRESS );
                        }
                    }
                }

                // The refresh is posted to the handler because notifyDataSetChanged has to run on
                // the main thread.
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        // Refresh the list so the user can see
                        ( (ContactArrayAdapter)mListView.getAdapter()).notifyDataSetChanged();
                    }
                });
                
                
                sendMessage(MSG_HIDE_LOADING);
            }
        }.start();
    }
    
    /**
     * @param showLoader 
     */
    private void deselectAll( final boolean showLoader )
    {
        // Unchecks every row. For SMS and email lists it also clears each contact's chosen value
        // to an empty string, so a later selectAll picks the defaults again. showLoader is false
        // after a successful NOM send, where receivedResponse hides the overlay itself.
        mListView.unselectAll();
        new Thread()
        {
            public void run()
            {
                if( showLoader )
                {
                    sendMessage(MSG_SHOW_LOADING);
                }
                if( mCurrentTask == ARG_LOAD_SMS || mCurrentTask == ARG_LOAD_EMAIL )
                {
                    // Clear the chosen values
                    int len = mListView.getAdapter().getCount();
                    for(int i = 0; i < len; i++)
                    {
                        Object listItem;
                        try
                        {
                            listItem = mListView.getAdapter().getItem( i );
                        }
                        catch( IndexOutOfBoundsException e )
                        {
                            break;
                        }
                        
                        ((NativeContact)listItem).setValue("");
                    }
                }

                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        // Refresh the list so the user can see
                        ( (ContactArrayAdapter)mListView.getAdapter()).notifyDataSetChanged();
                    }
                });
                
                if( showLoader )
                {
                    sendMessage(MSG_HIDE_LOADING);
                }
            }
        }.start();
    }
    
    private void doSelectAllWork()
    {
        // The button is toggled first, and then the list's current all-selected state decides
        // which way to go. Any exception thrown inside is ignored.
        mSelectAllBtn.toggle();
        try
        {
            if (mListView.isAllSelected())
            {
                deselectAll(true);
                addLog("deselectall.click");
            }
            else
            {
                addLog("selectall.click");
                selectAll();
            }
        }
        catch (Exception e) {}
    }
    
    
    private void init()
    {
        // Inflates the layout, binds the views and listeners, and ends with showProperScreen. The
        // email and SMS choices start disabled until their count threads find at least one
        // contact.
        setContentView(R.layout.invite_screen);

        mEmptyView = (RelativeLayout) findViewById( R.id.grp_empty_wrapper );
        mFriendView = (RelativeLayout) findViewById( R.id.grp_friend_wrapper );
        mChoiceView = (RelativeLayout) findViewById( R.id.grp_choice_wrapper );
        mInviteTitle = (InviteTitle)findViewById(R.id.grp_invite_title);
        mLoadingSpinner = (LinearLayout)findViewById(R.id.grp_pb_wrapper);
        mLoadingSpinner.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Returning true consumes the touch so that it never reaches the views under
                    // the overlay.
                    return true;
                }
            });
        mAnimFadeIn = AnimationUtils.loadAnimation( this, R.anim.med_fade_in);
        mAnimFadeOut = AnimationUtils.loadAnimation( this, R.anim.med_fade_out);

        mNomCounter = (CountBubble) findViewById( R.id.grp_nom_count );
        mEmailCounter = (CountBubble) findViewById( R.id.grp_email_count );
        mSMSCounter = (CountBubble) findViewById( R.id.grp_sms_count );
        
        mListView = (ContactListView)findViewById(R.id.lv_contact_list);
        mListView.setActivity(this);
        mListView.setOnItemCheckedListener(new ContactListView.OnItemCheckedListener(){
            @Override
            public void onItemChecked(int position, boolean isChecked)
            {
                // The title count follows the checked rows only while a list screen is up, that
                // is, while the chooser is hidden.
                if( mChoiceView.getVisibility() != View.VISIBLE )
                {
                    mInviteTitle.setCount(mListView.getCheckedItemPositions().size());
                }
            }});
        
        
        // Close
        mCloseBtn = (ImageButton) findViewById( R.id.btn_close_button );
        mCloseBtn.setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    addLog("close.click");
                    finish();
                }
            } );

        
        // Select All
        mSelectAllBtn = (SelectAllImageButton) mInviteTitle.findViewById( R.id.btn_select_all);
        mSelectAllBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if(mListView != null)
                    {
                        doSelectAllWork();
                    }
                }});
        
        // Send Button
        mSendBtn = (ImageButton) findViewById( R.id.btn_send );
        mSendBtn.setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    switch( mCurrentTask )
                    {
                    case ARG_LOAD_SMS:
                        sendSMSInvites();
                        break;
                    case ARG_LOAD_EMAIL:
                        sendEmailInvites();
                        break;
                    case ARG_LOAD_NOM:
                        sendNomInvites();
                        break;
                    }
                }
            } );
        
        // Back Button
        mBackBtn = (ImageButton) findViewById( R.id.btn_back );
        mBackBtn.setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    // The button sends a synthetic back key through onKeyDown, so it follows the
                    // same override rules as the hardware back key.
                    KeyEvent e = new KeyEvent(KeyEvent.KEYCODE_BACK,
                                              KeyEvent.KEYCODE_BACK);
                    onKeyDown(KeyEvent.KEYCODE_BACK, e);
                }
            } );
        
        // Join button
        mJoinBtn = (ImageButton) findViewById( R.id.btn_join_now );
        mJoinBtn.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v)
            {
                mApp.openUserFlow(YGInviteActivity.this);
                addLog("joinnow.click");
            }});
        
        // Choose NOM
        mChoiceNom = (ImageButton) findViewById( R.id.btn_choice_nom );
        mChoiceNom.setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    // Set before the branch, so back returns to the chooser from both the join
                    // view and the friend list.
                    mOverrideBackBtn = true;
                    mCurrentTask = ARG_LOAD_NOM;
                    // Only a value above zero counts as registered. Anything else shows the join
                    // view, with select-all and send turned off.
                    if (mApp.isRegisteredPlayer() <= 0)
                    {
                        hideFriendView();
                        hideChoiceView();
                        showEmptyView();
                        hideSelectAllBtn();
                        disableSendBtn();
                    }
                    else
                    {
                        mInviteTitle.setTitle(InviteTitle.TITLE_NOM_FRIENDS);
                        // The maximum comes from the cached friends, which is 0 before the first
                        // load. The MSG_UPDATE_NOM_LIST handler sets it again from the adapter
                        // once the list arrives.
                        mInviteTitle.setMaxCount( mFriends.size());
                        mInviteTitle.setCount(0);
                        showProperScreen();
                    }
                    addLog("nomplatform.button.click");
                }
            } );
        
        // Choose Email
        mChoiceEmail = (ImageButton) findViewById( R.id.btn_choice_email );
        // Stays disabled until FetchEmailCount reports more than zero contacts. SMS works the same
        // way with FetchSMSCount.
        mChoiceEmail.setEnabled( false );
        mChoiceEmail.setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    mCurrentTask = ARG_LOAD_EMAIL;
                    mInviteTitle.setTitle(InviteTitle.TITLE_EMAIL_FRIENDS);
                    mInviteTitle.setMaxCount(0);
                    mInviteTitle.setCount(0);
                    mOverrideBackBtn = true;
                    showProperScreen();
                    addLog("button.click");
                }
            } );
        
        // Choose SMS
        mChoiceSMS = (ImageButton) findViewById( R.id.btn_choice_sms );
        mChoiceSMS.setEnabled( false );
        mChoiceSMS.setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    mCurrentTask = ARG_LOAD_SMS;
                    mInviteTitle.setTitle(InviteTitle.TITLE_SMS_FRIENDS);
                    mInviteTitle.setMaxCount(0);
                    mInviteTitle.setCount(0);
                    mOverrideBackBtn = true;
                    showProperScreen();
                    addLog("button.click");
                }
            } );
        
        showProperScreen();
    }
    

    private void showErrorMessage()
    {
        String msg = getResources().getString( R.string.invite_error_toast );
        Toast.makeText( this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Positions 0 to mFriends.size()-1 are mapped onto mFriends, so this relies on the adapter
     * having been built from mFriends in the same order. For example, with three friends and
     * positions 0 and 2 checked, two ids are sent and "friends.2.submit.click" is logged.
     */
    private void sendNomInvites()
    {
        // Get checked Nom friends
        int len = mFriends.size();
        ArrayList<Integer> yids = new ArrayList<Integer>();
        for (int i = 0; i < len; i++)
        {
            boolean isChecked = mListView.isItemChecked( i );
            if( isChecked )
            {
                Player player = mFriends.get( i );
                yids.add(Integer.valueOf(player.getYoinkId()));
            }
        }
        
        if(yids.size() == 0)
        {
            showErrorMessage();
        }
        else
        { 
            Integer[] yidList = new Integer[yids.size()];
            yids.toArray(yidList);
            addLog("friends."+yids.size()+".submit.click");
            YGApplication app = (YGApplication) getApplication();
            WSRequestFactory factory = app.getRequestFactory();
            mRequestSendInvites = factory.createRequestGetSendInvites( this, yidList );
            // The factory can return null. In that case nothing is submitted and no overlay is
            // shown.
            if(mRequestSendInvites !=null)
            {
                sendMessage(MSG_SHOW_LOADING);
                mRequestSendInvites.submit();
            }
        }
    }
    
    public int getCurrentTask()
    {
        return mCurrentTask;
    }
    
    /**
     * For each checked row it uses the contact's chosen value, or else the contact's first email
     * address, and skips rows with a null contact or a null value. The recipients go in BCC, and
     * the To field holds the configured address. The chooser result returns to onActivityResult
     * under REQ_SEND_INVITE.
     */
    private void sendEmailInvites()
    {
        int len = mListView.getAdapter().getCount();
        ArrayList<String> emails = new ArrayList<String>();
        for (int i = 0; i < len; i++)
        {
            boolean isChecked = mListView.isItemChecked( i );
            if( isChecked )
            {
                NativeContact contact; 
                try
                {
                    contact = mContactArray.get(i);
                }
                catch( IndexOutOfBoundsException e )
                {
                    // A position past the end of mContactArray ends the scan. Any other exception
                    // skips only that row.
                    break;
                }
                catch( Exception e )
                {
                    continue;
                }
                
                if( contact == null || contact.getValue() == null )
                    continue;
                
                if( contact.getValue().length() > 0 )
                {
                    emails.add( contact.getValue() );
                }
                else if( contact.getEmailList().size() > 0 )
                {
                    NativeContact.EmailItem emailItem = contact.getEmailList().get( 0 );
                    emails.add( emailItem.ADDRESS );
                }
            }
        }
        
        if(emails.size() == 0)
        {
            showErrorMessage();
        }
        else
        {
            addLog("friends."+emails.size()+".submit.click");

            String subject = getResources().getString(R.string.invite_email_subject);
            String message = getResources().getString(R.string.invite_email_message);
            // mUrlBase is joined to the app tag with no separator. For example, base "B", tag "T",
            // marketplace "M" and task tag "E" give "BT/M/E".
            StringBuilder url = new StringBuilder();
            url.append(mUrlBase);
            url.append(mApp.getAppTag());
            url.append("/");
            url.append(mApp.getTargetMarketplace());
            url.append("/");
            url.append(getLogTagTask());
            // Replaces the [[GAMENAME]] and [[URL]] placeholders in both the subject and the body.
            subject = subject.replace("[[GAMENAME]]", ((YGApplication)getApplication()).getAppName());
            subject = subject.replace("[[URL]]", url.toString());
            message = message.replace("[[GAMENAME]]", ((YGApplication)getApplication()).getAppName());
            message = message.replace("[[URL]]", url.toString());
            
            
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            String[] emailArray = new String[emails.size()];
            emails.toArray(emailArray);
            String[] to = new String[]{getResources().getString(R.string.invite_to_email)};
            intent.putExtra(Intent.EXTRA_EMAIL, to);
            intent.putExtra( Intent.EXTRA_BCC, emailArray );
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            String title = getResources().getString(R.string.invite_chooser_title_email);
            startActivityForResult(Intent.createChooser(intent, title), REQ_SEND_INVITE);
        }
    }

    private void sendSMSInvites()
    {
        // Collects each checked contact's chosen value, or else its first number, with each number
        // followed by a semicolon. cnt counts every checked contact with a non-null value,
        // including one that adds no number. Rows past the end of mContactArray stop the scan, and
        // other exceptions skip the row.
        int len = mListView.getAdapter().getCount();
        StringBuilder numbers = new StringBuilder();
        int cnt = 0;
        for( int i = 0; i < len; i++ )
        {
            if( mListView.isItemChecked( i ) )
            {
                NativeContact contact; 
                try
                {
                    contact = mContactArray.get(i);
                }
                catch( IndexOutOfBoundsException e )
                {
                    break;
                }
                catch( Exception e )
                {
                    contact = null;
                }
                
                if( contact != null && contact.getValue() != null )
                {
                    if( contact.getValue().length() > 0 )
                    {
                        numbers.append( contact.getValue() );
                        numbers.append( ";" );
                    }
                    else if( contact.getNumberList().size() > 0 )
                    {
                        NativeContact.PhoneItem item = contact.getNumberList().get( 0 );
                        numbers.append( item.NUMBER );
                        numbers.append( ";" );
                    }
                    cnt++;
                }
            }
        }
        
        // The check is on the built string, not on cnt, so the error toast appears whenever no
        // number was added.
        if(numbers.length() == 0)
        {
            showErrorMessage();
        }
        else
        {
            
            addLog("friends."+cnt+".submit.click");

            // For example, the numbers "111" and "222" give "smsto:111;222;", trailing semicolon
            // included.
            Uri smsUri = Uri.parse( "smsto:" + numbers );
            Intent intent = new Intent( Intent.ACTION_SENDTO, smsUri );
            String message = getResources().getString(R.string.invite_sms_message);
            String appTag = mApp.getAppTag();
            String targetMarketplace = mApp.getTargetMarketplace();
            String logTagTask = getLogTagTask();
            message = message.replace("[[GAMENAME]]", ((YGApplication)getApplication()).getAppName());
            message = message.replace("[[URL]]", mUrlBase + appTag + "/" + targetMarketplace + "/" + logTagTask);
            // "sms_body" is the intent extra that Android messaging apps read as the prefilled
            // message text.
            intent.putExtra( "sms_body", message ); 
            String title = getResources().getString(R.string.invite_chooser_title_sms);
            startActivityForResult( Intent.createChooser( intent, title ), REQ_SEND_INVITE );
        }
    }

    private void fetchNomFriends()
    {
        fetchNomFriends(false);
    }
    
    private void fetchNomFriends( boolean force )
    {
        // For an unregistered player the friend count is zero. If the NOM list is the current
        // screen, the join view is posted in place of a loader that would never finish.
        if(mApp.isRegisteredPlayer() <= 0)
        {
            mNomCounter.setCount( 0 );
            // A guest started on the NOM list gets the join view, not a loader that never ends.
            if( mCurrentTask == ARG_LOAD_NOM )
                mHandler.post(new Runnable() { public void run() { hideFriendView(); showEmptyView(); hideLoading(); } });
        }
        else
        {
            // Without force, a non-empty cache is reused and no request is made. An empty cache
            // always leads to a new request.
            if( !force && mFriends.size() > 0 )
            {
                // Send Refresh adapter
                sendMessage( MSG_UPDATE_NOM_LIST );
                mNomCounter.setCount( mFriends.size() );
            }
            else
            {
                // Request friends of type "friend"
                String param = "[\"friend\"]";
                
                // The filter is a JSON array with the single type "friend". The response arrives
                // in receivedResponse or receivedError.
                YGApplication app = (YGApplication) getApplication();
                WSRequestFactory factory = app.getRequestFactory();
                mRequestGetFriends = factory.createRequestGetFriends( this, param );
                if(mRequestGetFriends != null)
                {
                    mRequestGetFriends.submit();
                }
            }
        }
    };
    
    /**
     * @param request
     */
    private void onLoadedFriends(WSRequest request)
    {
        // Replaces mFriends with the parsed response. A null result leaves the list empty and
        // sends no update message. The counter shows the raw array length, counted before null
        // entries are skipped.
        mFriends.clear();
        final FriendListObject friendLists;
        LeaderboardScoreObject friendObj;
        final LeaderboardScoreArray friendArray;
        final int numFriends;
        String friendType;
        
        Object result = request.getResult();
        if(result != null)
        {
            friendLists = new FriendListObject( ( JSONObject ) result );
            friendArray = friendLists.getFriendArray();
            numFriends = friendArray.length();
            mNomCounter.setCount( numFriends );
            for (int i = 0; i < numFriends; i++)
            {
                friendObj = friendArray.get( i );
                if (friendObj != null)
                {
                    Player friend = new Player();

                    friend.setYoinkId( friendObj.getYoinkId() );
                    friend.setNickname( friendObj.getNickName() );
                    friend.setFirstName( friendObj.getFirstName() );
                    friend.setLastName( friendObj.getLastName() );
                    friend.setPhotoUrl1( friendObj.getPhotoUrl1() );
                    friend.setPhotoUrl2( friendObj.getPhotoUrl2() );
                    friend.setGender( friendObj.getGender() );
                    friend.setDescription( friendObj.getDescription() );

                    friendType = friendObj.getFriendType();
                    friend.setFriendType( friendType );
                    friend.setLastPlayedTime( friendObj.getLastPlayedTime() );
                    friend.setLastPlayedAppId( String.valueOf(friendObj.getLastPlayedAppId()) );
                    friend.setLastPlayedAppIconUrl( friendObj.getLastPlayedAppIconUrl() );

                    mFriends.add( friend );
                }
            }
            // Sorting happens before the update message, so the adapter and sendNomInvites see the
            // same order.
            sortFriends();
            sendMessage(MSG_UPDATE_NOM_LIST);
            
        }
    }

    private void sortFriends()
    {
        Player.PlayerComparator comparator = new Player.PlayerComparator(0);
        Collections.sort(mFriends, comparator);
    }

    /**
     * @param id
     * @return 
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        // Only DLG_NOM_SENT produces a dialog; any other id returns null. Dialogs shown through
        // showDialog are created once and reused by the activity.
        YGErrorDialog ygpd = null;
        switch( id )
        {
        case DLG_NOM_SENT:
            ygpd = new YGErrorDialog(this);
            ygpd.setBackgroundImage(R.drawable.invite_bg_pop);
            break;
        }
        return ygpd;
    }

    /**
     * Dispatches by comparing identity with the held requests, so a response for a request that
     * has since been replaced is ignored. The friend path does not hide the overlay here, because
     * the MSG_UPDATE_NOM_LIST handler does that.
     */
    @Override
    public void receivedResponse(WSRequest req)
    {
        if( req == mRequestGetFriends )
        {
            onLoadedFriends( req );
            mRequestGetFriends = null;
        }
        else if( req == mRequestSendInvites )
        {
            int resultCode = req.getResultStatusCode();
            
            // Only status 200 counts as success. It shows the "sent" dialog and clears the
            // selection. Any other status goes to the error dialog.
            if(resultCode == 200)
            {
                showDialog(DLG_NOM_SENT);
                
                deselectAll(false);
            }
            else
            {
                int err = req.getResultStatusCode();
                showErrorDialog(err);
            }
            sendMessage(MSG_HIDE_LOADING);
            mRequestSendInvites = null;
        }
    }
    
    /**
     * STATUS_CONNECTION_ERROR gets the connection image, and every other code gets the server
     * image. setCancelable(false) keeps the back key from dismissing the dialog.
     */
    private void showErrorDialog(int err)
    {
        
        int errorMsgResource = R.drawable.error_msg_server;
        if(err == WSRequest.STATUS_CONNECTION_ERROR)
        {
            errorMsgResource = R.drawable.error_msg_connection;
        }
        
        final YGErrorDialog dialog = new YGErrorDialog(this);
        dialog.setCancelable(false);
        dialog.setMessageImage(errorMsgResource);
        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
            }
        };
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    /**
     * Both failure paths hide the overlay, show the error dialog and drop the request. A failed
     * friend fetch also sets the friend counter to zero.
     */
    @Override
    public void receivedError(WSRequest req)
    {
        if( req == mRequestGetFriends )
        {
            req.getResult();
            sendMessage(MSG_HIDE_LOADING);
            int err = req.getResultStatusCode();
            showErrorDialog(err);
            mNomCounter.setCount(0);
            mRequestGetFriends = null;
        }
        else if( req == mRequestSendInvites )
        {
            sendMessage(MSG_HIDE_LOADING);
            int err = req.getResultStatusCode();
            showErrorDialog(err);
            mRequestSendInvites = null;
        }
    }
    
    /**
     * Back with the override set returns to the chooser and consumes the key. Back without the
     * override finishes the activity and is still passed on to super. Every other key goes
     * straight to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = true;
        if( event.getKeyCode() == KeyEvent.KEYCODE_BACK )
        {
            addLog("back.click");
            if( mOverrideBackBtn )
            {
                mCurrentTask = ARG_NO_TASK;
                showProperScreen();
                sendMessage(MSG_HIDE_LOADING);
                mOverrideBackBtn = false;
                return ret;
            }
            finish();
        }
        ret =  super.onKeyDown(keyCode, event);
        return ret;
    }
    
    
    @Override
    public void onActivityResult( int requestCode,
                                  int resultCode,
                                  Intent data)
    {
        switch(requestCode)
        {
        case REQ_SEND_INVITE:
            // An invite chooser result returns to the chooser whatever the result code.
            mCurrentTask = ARG_NO_TASK;
            showProperScreen();
            break;
        case YGBaseActivity.REQUEST_USER_FLOW:
            // On success, the registration flag and token from the user flow are passed on as this
            // activity's own result.
            if(resultCode==RESULT_OK)
            {
                Uri uri = Uri.parse("content://dummy");
                Intent resultIntent = new Intent(null, uri);
                boolean registered = data.getBooleanExtra("UserRegistered", false);
                if(registered == true)
                {
                    resultIntent.putExtra("UserRegistered", true);
                }
                
                String token = data.getStringExtra("YoinkToken");

                if(token != null && token.length() > 0)
                {
                    resultIntent.putExtra("YoinkToken", token);
                }
                setResult( RESULT_OK, resultIntent );
            }
            
            // The screen is refreshed only if the player is now registered, so the NOM list can
            // load.
            if (mApp.isRegisteredPlayer() > 0)
            {
                showProperScreen();
            }
            break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    /**
     * Counts contacts with an email address off the main thread, then posts the bubble update. The
     * email choice is enabled only for a count above zero, and nothing disables it again.
     */
    private class FetchEmailCount extends Thread
    {
        public void run()
        {
            if( mEmailCount < 1 )
            {
                mEmailCount = ContactUtils.getOnlyContactsWithEmailCount(mApp.getBaseActivity());
            }

            mHandler.post(new Runnable()
            {
                public void run()
                {
                    mEmailCounter.setCount( mEmailCount );
                    if(mEmailCount > 0)
                    {
                        mChoiceEmail.setEnabled( true );
                    }
                }
            });
        }
        
    }
    
    /**
     * Same as FetchEmailCount, but counts contacts with a phone number and enables the SMS choice.
     */
    private class FetchSMSCount extends Thread
    {
        public void run()
        {
            if( mSMSCount < 1 )
            {
                mSMSCount = ContactUtils.getOnlyContactsWithNumberCount(mApp.getBaseActivity());
            }

            mHandler.post(new Runnable()
            {
                public void run()
                {
                    mSMSCounter.setCount( mSMSCount );
                    if( mSMSCount > 0 )
                    {
                        mChoiceSMS.setEnabled( true );
                    }
                }
            });
        }
        
    }
    
    /**
     * Builds the contact array once and shares it with PopulateEmails, then filters it for
     * numbers. One loader at a time builds or filters the array, and a cancelled run skips the
     * filter and the list update. The field is cleared whether or not it was cancelled.
     */
    private class PopulateNumbers extends Thread
    {
        private boolean mCancelled = false;
        public void run()
        {
            synchronized( YGInviteActivity.this )
            {
                if(mContactArray == null)
                {
                    mContactArray = ContactUtils.createContactsArray(mApp.getBaseActivity());
                }
                // A cancel that arrives after the array is built but before this check skips the
                // filter, leaving the array as it was.
                if( !mCancelled )
                {
                    mContactArray.filterByNumber();
                }
            }
            if( !mCancelled )
            {
                sendMessage(MSG_UPDATE_NATIVE_LIST);
            }
            mPopulateNumbers = null;
        }
        
        /**
         * Only sets the flag, which run() checks before filtering and before the update, and hides
         * the loader.
         */
        public void cancel()
        {
            // Also clears the activity's field, so showProperScreen does not cancel the same
            // loader twice.
            mCancelled = true;
            mPopulateNumbers = null;
            sendMessage(MSG_HIDE_LOADING);
        }
    }
    
    /**
     * Same flow as PopulateNumbers, but filters the shared array by email address.
     */
    private class PopulateEmails extends Thread
    {
        private boolean mCancelled = false;
        public void run()
        {   
            synchronized( YGInviteActivity.this )
            {
                if(mContactArray == null)
                {
                    mContactArray = ContactUtils.createContactsArray(mApp.getBaseActivity());
                }
                if( !mCancelled )
                {
                    mContactArray.filterByEmail();
                }
            }
            
            if( !mCancelled )
            {
                sendMessage(MSG_UPDATE_NATIVE_LIST);
            }
            mPopulateEmails = null;
        }
        
        public void cancel()
        {
            // Sets the flag that run() checks before filtering and before posting the list update,
            // then hides the overlay.
            mCancelled = true;
            mPopulateEmails = null;
            sendMessage(MSG_HIDE_LOADING);
        }
    }
    
    /**
     * Runs on the main thread and is the only place a loaded list is given to the ListView.
     */
    private class MyHandler extends Handler
    {
        public void handleMessage( Message msg )
        {
            switch( msg.what )
            {
            case MSG_SHOW_LOADING:
                showLoading();
                break;
            case MSG_HIDE_LOADING:
                hideLoading();
                break;
            case MSG_UPDATE_NATIVE_LIST:
                // The adapter is replaced only while a native list screen is showing. A loader
                // result that arrives after switching to NOM or to the chooser is dropped, and the
                // overlay is still hidden.
                if( mFriendView.getVisibility() == View.VISIBLE && mCurrentTask != ARG_LOAD_NOM )
                {
                    mContactAdapter = new ContactArrayAdapter( (YGApplication) getApplication(), mContactArray, R.layout.contact_list_item );
                    mContactAdapter.setViewBinder( new NativeContactViewBinder() );
                    mListView.setAdapter( mContactAdapter );
                    mListView.invalidate();
                }
                if( mChoiceView.getVisibility() != View.VISIBLE && mCurrentTask != ARG_LOAD_NOM )
                {
                    // The title maximum is the new row count, and select-all becomes available
                    // once the list exists.
                    mInviteTitle.setMaxCount( mListView.getAdapter().getCount() );
                    showSelectAllBtn();
                }
                hideLoading();
                break;
            case MSG_UPDATE_NOM_LIST:
                // Works the same way as the native case, but only for the NOM task, building the
                // adapter from mFriends with the player row binder.
                if( mFriendView.getVisibility() == View.VISIBLE && mCurrentTask == ARG_LOAD_NOM )
                {
                    mContactAdapter = new ContactArrayAdapter( (YGApplication) getApplication(), mFriends, R.layout.contact_list_item );
                    mContactAdapter.setViewBinder(new PlayerContactViewBinder((YGApplication) getApplication()));
                    mListView.setAdapter(mContactAdapter);
                    mListView.invalidate();
                }
                if( mChoiceView.getVisibility() != View.VISIBLE && mCurrentTask == ARG_LOAD_NOM )
                {
                    mInviteTitle.setMaxCount( mListView.getAdapter().getCount() );
                    showSelectAllBtn();
                }
                hideLoading();
                break;
            }
        }
    }
}
