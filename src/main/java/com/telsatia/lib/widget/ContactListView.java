package com.telsatia.lib.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The invite screen's list: rows are checked one by one or all at once, and each change is told
 * to the listener. Only checked rows stay in getCheckedItemPositions().
 */
public class ContactListView extends ListView {

    public interface OnItemCheckedListener {
        void onItemChecked(int position, boolean isChecked);
    }

    private Activity mActivity;
    private OnItemCheckedListener mOnItemCheckedListener;

    public ContactListView(Context context) {
        this(context, null);
    }

    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_MULTIPLE);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setOnItemCheckedListener(OnItemCheckedListener listener) {
        mOnItemCheckedListener = listener;
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        super.setItemChecked(position, value);
        if (!value) {
            getCheckedItemPositions().delete(position);
        }
        if (mOnItemCheckedListener != null) {
            mOnItemCheckedListener.onItemChecked(position, value);
        }
    }

    public void selectAll() {
        for (int i = 0; getAdapter() != null && i < getAdapter().getCount(); i++) {
            setItemChecked(i, true);
        }
    }

    public void unselectAll() {
        for (int i = 0; getAdapter() != null && i < getAdapter().getCount(); i++) {
            setItemChecked(i, false);
        }
    }

    /** @return true when the list has rows and every one is checked */
    public boolean isAllSelected() {
        return getAdapter() != null && getAdapter().getCount() > 0
                && getCheckedItemCount() == getAdapter().getCount();
    }
}
