/*
 * Shows a count inside a small bubble, with a spinner until a count is set. The constructor
 * inflates R.layout.count_bubble into this view and then looks up the text and progress views, so
 * the spinner is visible from construction. setCount writes the text, reveals it and hides the
 * spinner.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;

public class CountBubble extends RelativeLayout {
		
	private Context			mContext	= null;
	private LayoutInflater 	mInflater	= null;
	
	private int				mCount		= 0;
	
	RelativeLayout.LayoutParams mParams = null;
	private TextView			mCounter 	= null;
	private ProgressBar			mProgressBar 	= null;

    public CountBubble(Context context) {
        this(context, null);
    }

    public CountBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountBubble(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout root = (RelativeLayout) mInflater.inflate(R.layout.count_bubble, null);
		this.addView(root);

		init();
		
    }

    private void init(){
    	mCounter = (TextView)this.findViewById(R.id.tv_count_bubble_text);
    	mProgressBar = (ProgressBar)this.findViewById(R.id.pb_bubble_spinner);
    	showLoading();
    }
    
    public int getCount(){
    	return mCount;
    }
    
    /**
     * If the text view was not found, the call is ignored and mCount keeps its old value.
     */
    public void setCount(int count){
    	if(mCounter != null){
    		mCount = count;
    		StringBuilder text = new StringBuilder();
    		// Counts above 99 are capped in the text only: 150 shows "99+" while getCount() still
    		// returns 150. Zero and negative counts are shown as they are.
    		if(count > 99){
    			text.append("99+");
    		}else{
    			try{
    				text.append(String.valueOf(count));
    			}catch(Exception e){
    				text.append("0");
    			}
    		}
    		mCounter.setText(text);
			mCounter.setVisibility(View.VISIBLE);
    		hideLoading();
    	}
    }
    
    public void showLoading(){
    	if(mProgressBar != null){
			mProgressBar.setVisibility(View.VISIBLE);
			// Raises the spinner above its siblings so the count text cannot cover it.
			mProgressBar.bringToFront();
		}
    }
    public void hideLoading(){
    	if(mProgressBar != null){
			mProgressBar.setVisibility(View.INVISIBLE);
		}
    }
    

}
