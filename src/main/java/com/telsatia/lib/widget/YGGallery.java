package com.telsatia.lib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.YGGalleryAdapter;

/**
 * A gallery that tells its listener whether a selection came from a tap on an item or from
 * scrolling (or the code). With the layout attribute endless="true" its YGGalleryAdapter repeats
 * the items without end, and the gallery starts in the middle of them.
 */
public class YGGallery extends Gallery {

    /** Told of each new selection; origin is ORIGIN_CLICK or ORIGIN_SELECT. */
    public interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id, int origin);
    }

    public static final int ORIGIN_CLICK = 0;
    public static final int ORIGIN_SELECT = 1;

    private final boolean mEndless;
    private boolean mTouched = false;
    private int mOrigin = ORIGIN_SELECT;

    public YGGallery(Context context) {
        this(context, null);
    }

    public YGGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.YGGallery);
        mEndless = a.getBoolean(R.styleable.YGGallery_endless, false);
        a.recycle();
    }

    public boolean isEndless() {
        return mEndless;
    }

    /** @return the position of the first item where an endless gallery starts, else 0 */
    public int getEndlessOffset() {
        SpinnerAdapter adapter = getAdapter();
        return adapter instanceof YGGalleryAdapter ? ((YGGalleryAdapter) adapter).getEndlessOffset() : 0;
    }

    /** @return whether a finger is on the gallery */
    public boolean isTouched() {
        return mTouched;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if (adapter instanceof YGGalleryAdapter) {
            ((YGGalleryAdapter) adapter).setEndless(mEndless);
        }
        super.setAdapter(adapter);
        if (mEndless) {
            setSelection(getEndlessOffset());
        }
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int origin = mOrigin;
                mOrigin = ORIGIN_SELECT;
                listener.onItemSelected(parent, view, position, id, origin);
                if (mIndicator != null) {
                    mIndicator.setSelection(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void setSelection(int position) {
        mOrigin = ORIGIN_SELECT;
        super.setSelection(position);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        mTouched = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mOrigin = ORIGIN_SELECT;
        return super.onDown(e);
    }

    /** A tapped item scrolls to the middle; its selection then counts as a click. */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        mOrigin = ORIGIN_CLICK;
        return super.onSingleTapUp(e);
    }

    // The main menu's indicator that marks the selected item.

    private YGGalleryIndicator mIndicator;

    /** The indicator follows each selection from now on. */
    public void setIndicator(YGGalleryIndicator indicator) {
        mIndicator = indicator;
    }
}
