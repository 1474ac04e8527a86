/*
 * Binds feeds to list rows. The count and items come straight from the list the caller passed.
 * getView recycles or inflates a row, sets the message text, and starts the photo fetch through
 * the application. Row ids come from each feed's own id rather than its position.
 */
package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.widget.AsyncImageView;

import java.util.ArrayList;

/**
 * Shows feeds, each in a row of the given layout (a TextView tv_feed_message and an
 * AsyncImageView iv_photo). It keeps the caller's list itself, so changes to that list show
 * after notifyDataSetChanged.
 */
public class FeedArrayAdapter extends BaseAdapter {

    private final YGApplication mApp;
    private final LayoutInflater mInflater;
    private final ArrayList<Feed> mFeeds;
    private final int mLayoutId;

    public FeedArrayAdapter(Context context, ArrayList<Feed> feeds, int layoutId) {
        // The application context is cast to YGApplication, so the app must declare a
        // YGApplication subclass or this constructor throws ClassCastException.
        mApp = (YGApplication) context.getApplicationContext();
        mInflater = LayoutInflater.from(context);
        mFeeds = feeds;
        mLayoutId = layoutId;
    }

    @Override
    public int getCount() {
        return mFeeds.size();
    }

    @Override
    public Object getItem(int position) {
        return mFeeds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the feed's own id rather than its position, so it follows the feed when the
        // list is reordered.
        return mFeeds.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; both its views are set again on every call.
        View view = convertView != null ? convertView : mInflater.inflate(mLayoutId, parent, false);
        Feed feed = mFeeds.get(position);
        ((TextView) view.findViewById(R.id.tv_feed_message)).setText(feed.getMessage());
        ((AsyncImageView) view.findViewById(R.id.iv_photo)).fetch(feed.getPhotoUrl(), mApp);
        return view;
    }
}
