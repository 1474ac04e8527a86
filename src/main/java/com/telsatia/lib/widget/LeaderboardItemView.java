/*
 * A leaderboard row that fills its child views from a Player and can run a repeating 3D flip
 * between two photo views. setContents looks up the children and writes the ranks, nickname, short
 * real name, formatted score and the photo or a default avatar. setHighlighted uses the fields
 * that setContents fills, so it must come after it; it recolours the row for the player's score, a
 * new high score or anyone else. The flip runs in two halves chained by listeners. RepeatAnimation
 * then posts runnerFlippingViews two seconds later, which swaps the front and back fields and
 * starts the next flip.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.animation.Rotate3dAnimation;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;

public class LeaderboardItemView extends RelativeLayout {

    /**
     * Shown after "#" when the score is missing or its global rank is zero or negative.
     */
    private static final String STR_UNKNOWN_RANK = "--";
    
    /**
     * These five fields hold the flip in progress, because the animation listeners receive only
     * the Animation and read the views and pivot from here.
     */
    private ViewGroup mContainer;
    private View mFirstView;
    private View mSecondView;
    private float mCenterX;
    private float mCenterY;
    private Context mContext;
    
    private TextView mtvGameRank;
    private TextView mtvGlobalRank;
    private TextView mtvNickName;
    private TextView mtvPlayerName;
    private TextView mtvScoreTitle;
    private TextView mtvScore;
    
    private ImageView mivBackground;
    private ImageView mivNewScore;
    
    private RelativeLayout mFramePhoto;
    private AsyncImageView mivPhoto1;
    /**
     * mvFront and mvBack are swapped by runnerFlippingViews before each flip, so the roles
     * alternate between the two photo views.
     */
    private View mvFront, mvBack;
    private View mvCurrent;
    
    private int mScoreType;
    
    /**
     * Flags read by setHighlighted; any other value takes the normal styling branch.
     */
    public static final int SCORE_OTHER             = 0;
    public static final int SCORE_PLAYER            = 1;
    public static final int SCORE_PLAYER_NEW_HIGH   = 2;
    /**
     * Pause between the end of one flip and the start of the next.
     */
    private static final long ROTATION_INTERVAL_LONG = 2000;
    private static final long ROTATION_INTERVAL_SHORT = 1000;
    
    /**
     * Each half of a flip lasts this long, so a full flip takes 1 s, and with the 2 s pause a flip
     * begins about every 3 s.
     */
    private int mDuration = 500; // 500 milliseconds
    /**
     * Created in init with no Looper argument, so it runs posted flips on the thread that called
     * setContents.
     */
    private Handler timerFlip;

    public LeaderboardItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    public LeaderboardItemView(Context context) {
        super(context);
        mContext = context;
    }
    
    public LeaderboardItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Runs at the start of every setContents, so a reused row looks up its children again and gets
     * a new Handler each time.
     */
    private void init() {
        // Only the friend-rank view is null-checked in later code; every other view looked up here
        // is used without a check.
        mtvGameRank = (TextView) findViewById(R.id.tv_rank_friend);
        mtvGlobalRank = (TextView) findViewById(R.id.tv_rank_global);
        mtvNickName = (TextView) findViewById(R.id.tv_nickname);
        mtvPlayerName = (TextView) findViewById(R.id.tv_playername);
        mtvScoreTitle = (TextView) findViewById(R.id.tv_score_title);
        mtvScore = (TextView) findViewById(R.id.tv_score);
        
        mivNewScore = (ImageView) findViewById(R.id.iv_new_score);
        mivBackground = (ImageView) findViewById(R.id.iv_leaderboard_item_background);
        
        mFramePhoto = (RelativeLayout) findViewById(R.id.grp_photo);
        // mvFront and mivPhoto1 are the same view, so the photo or avatar set in setContents goes
        // into the view that starts as the front one.
        mvFront = findViewById(R.id.iv_photo1);
        mvBack = findViewById(R.id.iv_photo2);
        mvCurrent = mvBack;
        mivPhoto1 = (AsyncImageView) findViewById(R.id.iv_photo1);
        
        timerFlip = new Handler();
    }
    
    /**
     * itemIdx is shown as the friend rank after "#". scoreType picks which Score of the player
     * supplies the global rank and the score.
     */
    public void setContents(final Player player, int itemIdx, int scoreType) {
        init();
        // The cast requires the application object to be a YGApplication; it supplies the current
        // player, strings and score formatting.
        YGApplication app = (YGApplication) mContext.getApplicationContext();
        app.getResources();
        
        long nGlobalRank = 0;
        long nScore = 0;
        String strRank = "";
        mScoreType = scoreType;
        
        // Game friend ranking
        if (mtvGameRank != null) {
        	mtvGameRank.setText("#" + itemIdx);
        }

        
        // Global ranking
        Score score = player.getScore(scoreType);
        // With no Score both numbers stay 0, so the row shows "#--" and the formatted zero score.
        if (score != null) {
            nGlobalRank = score.getGlobalRank();
            nScore = score.getScore();
        }
        if (nGlobalRank > 0) {
            strRank = String.valueOf(nGlobalRank);
        } else {
            strRank = STR_UNKNOWN_RANK;
        }
        mtvGlobalRank.setText("#" + strRank);
        
        // World nickname
        String strNickName = player.getNickname();
        // An empty or null nickname falls back to the current player's own nickname when the ids
        // match, and to a generic "other player" string otherwise.
        if (strNickName == null || strNickName.length() == 0) {
            int nYoinkId = player.getYoinkId();
            int nMyId = app.getPlayer().getYoinkId();
            if (nYoinkId == nMyId ) {
                strNickName = app.getPlayer().getNickname();
            } else {
                // Other players
                strNickName = app.getString(R.string.general_other_player);
            }
        }
        
        
        // Player name
        String strFirstName = player.getFirstName();
        String strLastName = player.getLastName();
        StringBuilder sbName = new StringBuilder();
        // Builds first name plus last initial, for example "Ana" and "Lopez" give "(Ana L)". The
        // non-empty check on the last name keeps substring(0, 1) in range; otherwise the name line
        // is left empty.
        if (strFirstName != null && strLastName != null && strLastName.length() > 0) {
            sbName.append("(" + player.getFirstName() + " " + player.getLastName().substring(0, 1) + ")");
        }
        
        mtvNickName.setText(strNickName);
        mtvPlayerName.setText(sbName.toString());
        
        String strScore = app.getFormattedScoreString(nScore);
        mtvScore.setText(strScore);
        
        // Player photo, or a default avatar when there is none
        String urlPhotoSmall1 = player.getPhotoUrl1();
        // With a URL the photo is fetched through mivPhoto1. Without one, the avatar depends on
        // the id: negative ids get the nom avatars, 0 gets avatar_none, and positive ids get the
        // default avatars. Gender 2 selects the girl image and any other value the boy image.
        if (urlPhotoSmall1 != null && urlPhotoSmall1.length() > 0) {
        	mivPhoto1.fetch(urlPhotoSmall1, app);
    	} else {
    		int nYoinkId = player.getYoinkId();
            if (nYoinkId < 0) {
                if (player.getGender() == 2) {
                	mivPhoto1.setImageResource(R.drawable.avatar_girl_nom);
                } else {
                	mivPhoto1.setImageResource(R.drawable.avatar_boy_nom);
                }
            } else if (nYoinkId == 0) {
            	mivPhoto1.setImageResource(R.drawable.avatar_none);
            } else {
                if (player.getGender() == 2) {
                	mivPhoto1.setImageResource(R.drawable.avatar_girl_default);
                } else {
                	mivPhoto1.setImageResource(R.drawable.avatar_boy_default);
                }
            }
        }
    }
    
    /**
     * Trace: at the start front is iv_photo1 and back is iv_photo2. The first run swaps the
     * fields, then hides iv_photo2 and shows iv_photo1. The next run hides iv_photo1 and shows
     * iv_photo2, and so on.
     */
    private final Runnable runnerFlippingViews = new Runnable() {
        public void run() {
        	View tmpView = mvFront;
        	mvFront = mvBack;
        	mvBack = tmpView;
        	
        	flipPhoto(mFramePhoto, mvFront, mvBack);
        }
    };
    
    private final Runnable runnerFlippingFromBackToFront = new Runnable() {
        public void run() {
        	flipPhoto(mFramePhoto, mvBack, mvFront);
        }
    };

	/**
	 * Every branch sets every colour and the visibility of both images, so a reused row keeps
	 * nothing from its previous styling.
	 */
	public void setHighlighted(int flags) {
        switch(flags) {
        case SCORE_PLAYER:
            // highlight for player's score
            mivNewScore.setVisibility(View.GONE);
            mivBackground.setImageResource(R.drawable.leaderboard_bg_user_score);
            mivBackground.setVisibility(View.VISIBLE);
            if (mtvGameRank != null) {
            	mtvGameRank.setTextColor(getResources().getColor(R.color.leaderboard_friend_ranking_highlighted));
            }
            mtvGlobalRank.setTextColor(getResources().getColor(R.color.leaderboard_global_ranking_highlighted));
            mtvNickName.setTextColor(getResources().getColor(R.color.leaderboard_nickname_highlighted));
            mtvPlayerName.setTextColor(getResources().getColor(R.color.leaderboard_player_name_highlighted));
            mtvScoreTitle.setTextColor(getResources().getColor(R.color.leaderboard_score_title_highlighted));
            mtvScore.setTextColor(getResources().getColor(R.color.leaderboard_score_text_highlighted));
            break;
        case SCORE_PLAYER_NEW_HIGH:
            // highlight for player's new score
            mivNewScore.setVisibility(View.VISIBLE);
            mivBackground.setImageResource(R.drawable.leaderboard_bg_new_score);
            mivBackground.setVisibility(View.VISIBLE);
            if (mtvGameRank != null) {
            	mtvGameRank.setTextColor(getResources().getColor(R.color.leaderboard_friend_ranking_new_score));
            }
            mtvGlobalRank.setTextColor(getResources().getColor(R.color.leaderboard_global_ranking_new_score));
            mtvNickName.setTextColor(getResources().getColor(R.color.leaderboard_nickname_new_score));
            mtvPlayerName.setTextColor(getResources().getColor(R.color.leaderboard_player_name_new_score));
            mtvScoreTitle.setTextColor(getResources().getColor(R.color.leaderboard_score_title_new_score));
            mtvScore.setTextColor(getResources().getColor(R.color.leaderboard_score_text_new_score));
            break;
        default:
            // normal
            mivNewScore.setVisibility(View.GONE);
            mivBackground.setVisibility(View.GONE);
            if (mtvGameRank != null) {
            	mtvGameRank.setTextColor(getResources().getColor(R.color.leaderboard_friend_ranking));
            }
            mtvGlobalRank.setTextColor(getResources().getColor(R.color.leaderboard_global_ranking));
            mtvNickName.setTextColor(getResources().getColor(R.color.leaderboard_nickname));
            mtvPlayerName.setTextColor(getResources().getColor(R.color.leaderboard_player_name));
            mtvScoreTitle.setTextColor(getResources().getColor(R.color.leaderboard_score_title));
            mtvScore.setTextColor(getResources().getColor(R.color.leaderboard_score_text));
            break;
        }
	}
	
	
    /**
     * Setup a new 3D rotation on the container view.
     *
     * @param container the view group to rotate
     * @param first the view shown before the flip
     * @param second the view shown after the flip
     */
    private void flipPhoto(ViewGroup container, View first, View second) {
        mContainer = container;
        mFirstView = first;
        mSecondView = second;

        // The pivot comes from the frame's size at the moment the flip starts; before layout both
        // are 0, which puts the pivot at the top-left corner.
        mCenterX = mContainer.getWidth() / 2.0f;
        mCenterY = mContainer.getHeight() / 2.0f;

        Rotate3dAnimation rotate =
            new Rotate3dAnimation(0, 90, mCenterX, mCenterY, 0, true);
        rotate.setDuration(mDuration);
        // The listener starts the second half, so this call begins the whole flip chain.
        rotate.setAnimationListener(new DisplaySecondView());

        mContainer.startAnimation(rotate);
    }
    
    /**
     * This class listens for the end of the first half of the animation.
     * It then posts a new action that effectively swaps the views when the container
     * is rotated 90 degrees and thus invisible.
     */
    private class DisplaySecondView implements Animation.AnimationListener {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
        	// Posting to the container delays the view swap and the second animation until after
        	// this callback has returned.
        	mContainer.post(new Runnable() {
                public void run() {
                    mFirstView.setVisibility(View.GONE);
                    mSecondView.setVisibility(View.VISIBLE);

                    Rotate3dAnimation rotate =
                        new Rotate3dAnimation(270, 360, mCenterX, mCenterY, 0, false);
                    rotate.setDuration(mDuration);
                    rotate.setInterpolator(new AccelerateInterpolator());
                    // Chaining to RepeatAnimation is what makes the flip repeat rather than stop
                    // after one turn.
                    rotate.setAnimationListener(new RepeatAnimation());

                    mContainer.startAnimation(rotate);
                }
            });
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }
    
    /**
     * This class listens for the end of the second half of the animation
     * and schedules the next flip.
     */
    private class RepeatAnimation implements Animation.AnimationListener {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
        	// This posts runnerFlippingViews again after each completed flip, so flips keep
        	// cycling on timerFlip.
        	timerFlip.postDelayed(runnerFlippingViews, ROTATION_INTERVAL_LONG);
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }
	
}
