/*
 * A compound header view that inflates the invite_title layout into itself and shows one of four
 * title images beside a "(count / max)" caption. Callers pick the image with setTitle, passing one
 * of the TITLE_ constants, and update the caption with setCount and setMaxCount. Each of those two
 * setters rebuilds the caption from both stored values. clearTitleCount blanks the caption but
 * keeps the stored numbers.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;

public class InviteTitle extends RelativeLayout {
    
    // Views
    private ImageView mTitle = null;
    private TextView mTitleCount = null;
    
    private RelativeLayout mMainLayout = null;
    
    // Data
    private int mCount = 0;
    /**
     * Kept only so that each caption rebuild can join it with mCount; it has no effect on the
     * image.
     */
    private int mMax = 0;
    
    // Const
    public static final int TITLE_SHARE_VIA = 0;
    public static final int TITLE_NOM_FRIENDS = 1;
    public static final int TITLE_EMAIL_FRIENDS = 2;
    public static final int TITLE_SMS_FRIENDS = 3;
    /**
     * The default branch of setInviteTitle handles TITLE_HIDDEN, the initial -1 and any other
     * value outside 0 to 3 by hiding the image.
     */
    public static final int TITLE_HIDDEN = 4;
    
    // Member variables
    private int mCurrentTitle = -1;
    
    public InviteTitle(Context context) {
        this(context, null);
    }
    
    public InviteTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public InviteTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        LayoutInflater mInflater = LayoutInflater.from(context);
        // Inflated with a null root, so the layout's root params are not applied; the view is
        // added below with explicit fill-parent params instead.
        mMainLayout = (RelativeLayout) mInflater.inflate(R.layout.invite_title, null);
        
        LayoutParams rlp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.addView(mMainLayout, rlp);
        
        // init looks its children up inside mMainLayout, so it has to run after inflation.
        init();
    }
    
    private void init() {
        mTitle = (ImageView) mMainLayout.findViewById(R.id.iv_title);
        mTitleCount = (TextView) mMainLayout.findViewById(R.id.tv_count);
    }

    public void setTitle(int idTitle) {
        mCurrentTitle = idTitle;
        setInviteTitle();
    }
    
    /**
     * The caption refreshes on every call, so setting the two values separately shows an
     * intermediate state: setCount(3) then setMaxCount(10) shows "(3 / 0)" and then "(3 / 10)".
     */
    public void setCount(int count) {
        mCount = count;
        setTitleCount();
    }
    
    public void setMaxCount(int max) {
        mMax = max;
        setTitleCount();
    }

    private void setTitleCount() {
        String strTitleCount = "";
        try {
            strTitleCount = "(" + String.valueOf(mCount) + " / " + String.valueOf(mMax) + ")";
        } catch (Exception e) {}
        mTitleCount.setText(strTitleCount);
    }

    private void setInviteTitle() {
        switch (mCurrentTitle) {
        case TITLE_SHARE_VIA:
            mTitle.setImageResource(R.drawable.invite_text_sharevia);
            mTitle.setVisibility(View.VISIBLE);
            break;
        case TITLE_NOM_FRIENDS:
            mTitle.setImageResource(R.drawable.invite_text_nomfriends);
            mTitle.setVisibility(View.VISIBLE);
            break;
        case TITLE_EMAIL_FRIENDS:
            mTitle.setImageResource(R.drawable.invite_text_emailfriends);
            mTitle.setVisibility(View.VISIBLE);
            break;
        case TITLE_SMS_FRIENDS:
            mTitle.setImageResource(R.drawable.invite_text_smsfriends);
            mTitle.setVisibility(View.VISIBLE);
            break;
        default:
            // INVISIBLE rather than GONE keeps the image's space reserved in the layout.
            mTitle.setVisibility(View.INVISIBLE);
            break;
        }
    }

    /**
     * Only the text is cleared. The next setCount or setMaxCount brings back the full caption with
     * the values that were kept.
     */
    public void clearTitleCount() {
        mTitleCount.setText("");
    }

}
