/*
 * A tab strip of cross-sell categories: a gallery with left and right arrow buttons that step the
 * selection and wrap around at both ends. The children are looked up lazily by init on the first
 * call to setOnItemSelectedListener or setTabs, so both need the layout's children to exist
 * already. setTabs builds an adapter that inflates one more_games_tab view per category and shows
 * that category's caption.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.YGGalleryAdapter;
import com.telsatia.lib.model.CrossSellCategory;

import java.util.ArrayList;

public class MoreGamesTabBar extends RelativeLayout {

	private Context mContext = null;
	
	private ImageButton mLeftArrowBtn = null;
	private ImageButton mRightArrowBtn = null;
	private MoreGamesTabSlider mTabGallery = null;

	private ArrayList<CrossSellCategory> mTabs = null;
	private YGGalleryAdapter mAdapter = null;
	/**
	 * Set once init has looked up the children and attached the arrow listeners, so later calls
	 * neither repeat the lookup nor add the listeners twice.
	 */
	private boolean mInitialized = false;
	
    public MoreGamesTabBar(Context context) {
        this(context, null);
    }
    
    public MoreGamesTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public MoreGamesTabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        mContext = context;
    }

	public void setOnItemSelectedListener(YGGallery.OnItemSelectedListener listener) {
		init();
		mTabGallery.setOnItemSelectedListener(listener);
	}
	
	private void init() {
		if (!mInitialized) {
			mLeftArrowBtn = (ImageButton) findViewById(R.id.btn_left);
			mRightArrowBtn = (ImageButton) findViewById(R.id.btn_right);
			mTabGallery = (MoreGamesTabSlider) findViewById(R.id.gal_tabs);
			mTabGallery.setCallbackDuringFling(false);
	
			mLeftArrowBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Steps back one tab and wraps from the first to the last. With 5 tabs,
					// position 3 goes to 2 and position 0 goes to 4.
					int cnt = mTabGallery.getCount();
					int pos = mTabGallery.getCurrentPosition();
					if (pos > 0) {
						pos--;
					} else {
						// With no tabs, cnt is 0 and the position passed to setSelection becomes
						// -1.
						pos = cnt - 1;
					}
					mTabGallery.setSelection(pos);
				}
			});
			
			mRightArrowBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int cnt = mTabGallery.getCount();
					int pos = mTabGallery.getCurrentPosition();
					// Steps forward one tab and wraps from the last to the first. With 5 tabs,
					// position 4 goes to 0.
					if (pos < (cnt-1)) {
						pos++;
					} else {
						pos = 0;
					}
					mTabGallery.setSelection(pos);
				}
			});
			mInitialized = true;
		}
	}

	public void setTabs(ArrayList<CrossSellCategory> tabs) {
		init();
		mTabs = tabs;
		// A new adapter replaces the old one on each call, so the gallery always shows the latest
		// list.
		mAdapter = new YGGalleryAdapter(mContext, tabs, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled tab view is reused as it is; only its caption is rewritten below.
				if (convertView == null) {
					convertView = getInflater().inflate(R.layout.more_games_tab, null);
				}
				
				TextView tv = (TextView) convertView.findViewById(R.id.tv_tab_caption);
				CrossSellCategory cat = (CrossSellCategory) getItem(position);
				tv.setText(cat.getCaption());

				return convertView;
			}
		};
		mTabGallery.setAdapter(mAdapter);
	}
	
	/**
	 * Returns the same list that was passed to setTabs, or null before the first setTabs call.
	 */
	public ArrayList<CrossSellCategory> getTabs() {
		return mTabs;
	}

}
