package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.LeaderboardItemView;

import java.util.ArrayList;

/**
 * Shows the players of a leaderboard in rows of the given layout, whose root is a
 * LeaderboardItemView, ranked from 1 in list order, with the local player's row highlighted. It
 * reads the caller's list itself, so a change to that list shows after notifyDataSetChanged.
 */
public class LeaderboardArrayAdapter extends ArrayAdapter<Player> {

    private final YGApplication mApp;
    private final int mLayoutId;
    private int mScoreType;

    public LeaderboardArrayAdapter(Context context, ArrayList<Player> players, int layoutId,
            int scoreType) {
        super(context, layoutId, players);
        mApp = (YGApplication) context.getApplicationContext();
        mLayoutId = layoutId;
        mScoreType = scoreType;
    }

    public void setScoreType(int scoreType) {
        mScoreType = scoreType;
        notifyDataSetChanged();
    }

    /**
     * @return the position of the local player's row, or -1 when the list has none
     */
    public int getPlayersPosition() {
        int myId = mApp.getPlayer().getYoinkId();
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getYoinkId() == myId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LeaderboardItemView row = (LeaderboardItemView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false));
        Player player = getItem(position);
        row.setContents(player, position + 1, mScoreType);
        row.setHighlighted(player.getYoinkId() == mApp.getPlayer().getYoinkId()
                ? LeaderboardItemView.SCORE_PLAYER : LeaderboardItemView.SCORE_OTHER);
        return row;
    }
}
