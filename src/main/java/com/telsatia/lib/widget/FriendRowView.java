/*
 * Renders one player row with nickname, description, photo and recent-game icon, and styles it by
 * friend type. setFriend first runs init, which loads the colours and looks up the child views
 * once, and then fills them in. setFriend must run before changeStatus, since changeStatus
 * compares against the stored friend's id. setOnClickActionListener wires the add, approve and
 * reject buttons that the layout contains, each reporting its ACTION_ code. changeStatus switches
 * the row between showing the buttons, a spinner and a result image.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;

public class FriendRowView extends RelativeLayout {
	
	/**
	 * Action codes passed to OnClickActionListener and used by changeStatus to choose the result
	 * image for status 10.
	 */
	public static final int ACTION_ADD			= 		1;
	public static final int ACTION_APPROVE		= 	   11;
	public static final int ACTION_REJECT		= 	   12;

	private Player 			mFriend					= null;
	private int 			mLayoutId				= R.layout.friend_item_friend;
	private OnClickActionListener mlistenerClickAction	= null;
	private RelativeLayout	mgrpFriend				= null;
	private TextView		mtvNickname				= null;
	private TextView		mtvDesc					= null;
	private AsyncImageView	mivPhoto				= null;
	private AsyncImageView	mivRecentGame			= null;
	private TextView		mtvRecentGame			= null;
	private RelativeLayout	mgrpButtons				= null;
	private ImageView		mivMessage				= null;
	private ProgressBar		mpbSubmitting			= null;
	private boolean			mInitialized			= false;
	private Context			mContext				= null;

	/**
	 * Text colours for the friend and pending styles, read from resources once in init.
	 */
	private int				mColorNicknameFriend 	;
	private int				mColorNicknamePending 	;
	private int				mColorDescFriend 		;
	private int				mColorDescPending 		;

    public FriendRowView(Context context) {
        super(context);
        mContext = context;
    }

    public FriendRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public FriendRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Runs lazily from setFriend, so the layout's children must exist by the time a friend is
     * first set.
     */
    private void init(){
		
		if (this.mInitialized) {
			return;
		}
    	YGApplication me = (YGApplication)mContext.getApplicationContext();
    	
    	Resources r = me.getResources();
    	mColorNicknameFriend =  r.getColor(R.color.fm_player_row_nickname);
    	mColorNicknamePending =  r.getColor(R.color.fm_player_row_nickname_pending);
    	mColorDescFriend =  r.getColor(R.color.fm_player_row_desc);
    	mColorDescPending =  r.getColor(R.color.fm_player_row_desc_pending);
    	
		mgrpFriend 		= (RelativeLayout)this.findViewById(R.id.grp_player);
		mtvNickname 	= (TextView)this.findViewById(R.id.tv_player_nickname);
		mtvDesc 		= (TextView)this.findViewById(R.id.tv_player_desc);
		mivPhoto	 	= (AsyncImageView)this.findViewById(R.id.iv_photo);		
		mivRecentGame 	= (AsyncImageView)this.findViewById(R.id.iv_recent_game);
		mtvRecentGame	= (TextView)this.findViewById(R.id.tv_recent_game);
		mgrpButtons	 	= (RelativeLayout)this.findViewById(R.id.grp_buttons);
		mivMessage 		= (ImageView)this.findViewById(R.id.iv_message);
		mpbSubmitting 		= (ProgressBar)this.findViewById(R.id.pb_loading);
		mInitialized 	= true;
    }
    
    public final Player getFriend() {
    	return mFriend;
    }


    /**
     * Null nickname and description become empty strings, and views missing from the layout are
     * skipped.
     */
    public void setFriend(Player friend) {
    	
    	init();
    	
    	mFriend = friend;
    	String nickname = friend.getNickname();
    	if (nickname == null) {
    		nickname = "";
    	}
    	if (this.mtvNickname != null) this.mtvNickname.setText(nickname);
    	
    	String desc = friend.getDescription();
    	if (desc == null) {
    		desc = "";
    	}
    	if (this.mtvDesc != null) this.mtvDesc.setText(desc);

    	if (this.mivPhoto != null) {
    		String urlPhoto = friend.getPhotoUrl1();
    		// With no photo URL the avatar comes from the yoink id and gender: a negative id gives
    		// the "nom" avatars, 0 gives avatar_none, and a positive id gives the default avatars.
    		// Gender 2 selects the girl image and any other value the boy image, so id 42 with
    		// gender 1 gets avatar_boy_default.
    		if (urlPhoto == null || urlPhoto.length()<=0) {
    			
				int yid = friend.getYoinkId();
				if (yid < 0) {
					if (friend.getGender() == 2) {
						this.mivPhoto.setImageResource(R.drawable.avatar_girl_nom);
					}else{
						this.mivPhoto.setImageResource(R.drawable.avatar_boy_nom);

					}
				}else if (yid == 0) {
					this.mivPhoto.setImageResource(R.drawable.avatar_none);
				}else{
					if (friend.getGender() == 2) {
						this.mivPhoto.setImageResource(R.drawable.avatar_girl_default);
					}else{
						this.mivPhoto.setImageResource(R.drawable.avatar_boy_default);
					}	
				}
    		}
    		else{
    			this.mivPhoto.fetch(urlPhoto, (YGApplication)mContext.getApplicationContext());
    		}
    	}
    	
    	if (this.mivRecentGame != null) {
    		String urlIcon = friend.getLastPlayedAppIconUrl();
    		if (urlIcon == null || urlIcon.length()<=0) {
				this.mivRecentGame.setImageResource(R.drawable.default_backside);
    		}
    		else{
    			this.mivRecentGame.fetch(urlIcon, (YGApplication)mContext.getApplicationContext());
    		}

    	}

    	// The type is compared case-insensitively. Any type other than these two leaves whatever
    	// background and colours the row already had, which matters when a row is reused. The
    	// recent-game text takes the description colour.
    	String type = friend.getFriendType();
    	if ("outgoing_request".equalsIgnoreCase(type)) {
    		this.setBackgroundResource(R.drawable.friend_item_row_bg_pending);
    		this.mtvNickname.setTextColor(mColorNicknamePending);
    		this.mtvRecentGame.setTextColor(mColorDescPending);
    	}
    	else if ("friend".equalsIgnoreCase(type)) {
    		this.setBackgroundResource(R.drawable.friend_item_row_bg_friend);
    		this.mtvNickname.setTextColor(mColorNicknameFriend);
    		this.mtvRecentGame.setTextColor(mColorDescFriend);
    	}
    }

	/**
	 * Returns false, changing nothing, when friendId is not this row's friend or the button group
	 * is missing.
	 */
	public boolean changeStatus(int friendId, int actionType, int status) {
		
		boolean result = false;
		
		if (friendId != mFriend.getYoinkId() || this.mgrpButtons == null) {
			return result;
		}
		
		// 0 shows the buttons, 1 swaps them for the spinner, 10 hides both and shows the image for
		// actionType, and 11 hides both and shows the failed image. For example, (id,
		// ACTION_APPROVE, 10) shows fm_pending_text_approved and returns true. Any other status
		// returns false with no change.
		switch (status) {
			case 0:
				mgrpButtons.setVisibility(View.VISIBLE);
				mpbSubmitting.setVisibility(View.INVISIBLE);
				this.showMessageImage(0);
				result = true;
				break;
				
			case 1:
				mgrpButtons.setVisibility(View.INVISIBLE);
				mpbSubmitting.setVisibility(View.VISIBLE);
				this.showMessageImage(0);
				result = true;
				break;
				
			case 10:
				mgrpButtons.setVisibility(View.INVISIBLE);
				mpbSubmitting.setVisibility(View.INVISIBLE);
				// An unknown actionType leaves the message image as it was, yet the call still
				// returns true.
				switch (actionType) {
					case ACTION_ADD:
						this.showMessageImage(R.drawable.fm_suggested_text_sent);
						break;
					case ACTION_APPROVE:
						this.showMessageImage(R.drawable.fm_pending_text_approved);
						break;
					case ACTION_REJECT:
						this.showMessageImage(R.drawable.fm_pending_text_declined);
						break;
				}
				result = true;
				break;
				
			case 11:
				mgrpButtons.setVisibility(View.INVISIBLE);
				mpbSubmitting.setVisibility(View.INVISIBLE);
				this.showMessageImage(R.drawable.fm_pending_text_failed);
				result = true;
				break;
		
		}
		return result;
	}
	
	/**
	 * An imageId of 0 hides the image instead of setting a resource.
	 */
	private void showMessageImage(int imageId) {
		
		if (this.mivMessage != null) {
			if (imageId == 0) {
				mivMessage.setVisibility(View.INVISIBLE);
				
			}else{
				mivMessage.setImageResource(imageId);
				mivMessage.setVisibility(View.VISIBLE);
			}
			
		}
		
	}
	
	public interface OnClickActionListener {
		public void onClick(View v, int actionType);
	}
	
	/**
	 * Clicks are dropped while no listener is set.
	 */
	private void raiseOnClickActionEvent(int actionType) {
		if (mlistenerClickAction != null) {
			this.mlistenerClickAction.onClick(this, actionType);
		}
	}

	/**
	 * Replaces any earlier listener and binds only the buttons present in the current layout, so a
	 * layout lacking one simply has no handler for that action.
	 */
	public void setOnClickActionListener(OnClickActionListener l) {
		this.mlistenerClickAction = l;
		
		ImageButton button = (ImageButton)this.findViewById(R.id.btn_add);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					raiseOnClickActionEvent(ACTION_ADD);
				}
			});
		}
				
		button = (ImageButton)this.findViewById(R.id.btn_approve);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					raiseOnClickActionEvent(ACTION_APPROVE);
				}
			});
		}
				
		button = (ImageButton)this.findViewById(R.id.btn_reject);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					raiseOnClickActionEvent(ACTION_REJECT);
				}
			});
		}
				
		return;
	}
    

}
