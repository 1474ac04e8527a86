package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.FriendRowView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the caller's list of players (it reads that list itself, so changes show on
 * notifyDataSetChanged) in FriendRowView rows of the given layout, with the state of the request
 * made for each player: its action (FriendRowView.ACTION_*) and state (0 idle, 1 running,
 * 10 done, 11 failed).
 */
public class FriendArrayAdapter extends BaseAdapter {

    /** The request state of one player's row. */
    public static class SubmissionStatus {
        public int friendId;
        public int type;
        public int state;
        public View view;
    }

    private final LayoutInflater mInflater;
    private final ArrayList<Player> mFriends;
    private final int mLayoutId;
    private final HashMap<Integer, SubmissionStatus> mStatus = new HashMap<Integer, SubmissionStatus>();
    private FriendRowView.OnClickActionListener mListener;

    /** Rows are made with this context, which FriendRowView takes for the YGApplication. */
    public FriendArrayAdapter(Context context, ArrayList<Player> friends, int layoutId) {
        mInflater = LayoutInflater.from(context);
        mFriends = friends;
        mLayoutId = layoutId;
    }

    public void setOnClickActionListener(FriendRowView.OnClickActionListener l) {
        mListener = l;
        notifyDataSetChanged();
    }

    /**
     * Keeps the player's state for its row from now on and shows it on the given row when that
     * row still holds the player.
     */
    public SubmissionStatus setSubmissionStatus(int friendId, int actionType, int state, View view) {
        SubmissionStatus status = new SubmissionStatus();
        status.friendId = friendId;
        status.type = actionType;
        status.state = state;
        status.view = view;
        mStatus.put(friendId, status);
        if (view instanceof FriendRowView && ((FriendRowView) view).getFriend() != null) {
            ((FriendRowView) view).changeStatus(friendId, actionType, state);
        }
        return status;
    }

    @Override
    public int getCount() {
        return mFriends.size();
    }

    @Override
    public Player getItem(int position) {
        return mFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mFriends.get(position).getYoinkId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendRowView row = (FriendRowView) (convertView != null ? convertView
                : mInflater.inflate(mLayoutId, parent, false));
        Player friend = mFriends.get(position);
        row.setFriend(friend);
        row.setOnClickActionListener(mListener);
        SubmissionStatus status = mStatus.get(friend.getYoinkId());
        if (status != null) {
            row.changeStatus(friend.getYoinkId(), status.type, status.state);
        } else {
            row.changeStatus(friend.getYoinkId(), 0, 0);
        }
        return row;
    }
}
