package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of one friends manager tab; its rows are FriendRowViews.
 */
public class FriendsListView extends ListView {

    public FriendsListView(Context context) {
        super(context);
    }

    public FriendsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FriendsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
