/*
 * Plain holder of one score record: setters store values without checks and every field is 0 until
 * set.
 */
package com.telsatia.lib.model;

/**
 * A player's score of one score type, with its ranks and the time it was earned.
 */
public class Score {

    private int mYoinkId;
    /**
     * Player.setScore uses this value as the map key when the score is stored, so changing it
     * later does not move the score to another key.
     */
    private int mScoreType;
    private long mScore;
    private long mCreatedTime;
    /**
     * Global and friend ranks are separate fields; neither is derived from the score here.
     */
    private long mGlobalRank;
    private long mFriendRank;

    public int getYoinkId() {
        return mYoinkId;
    }

    public void setYoinkId(int yoinkId) {
        mYoinkId = yoinkId;
    }

    public int getScoreType() {
        return mScoreType;
    }

    public void setScoreType(int scoreType) {
        mScoreType = scoreType;
    }

    public long getScore() {
        return mScore;
    }

    public void setScore(long score) {
        mScore = score;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
    }

    public long getGlobalRank() {
        return mGlobalRank;
    }

    public void setGlobalRank(long globalRank) {
        mGlobalRank = globalRank;
    }

    public long getFriendRank() {
        return mFriendRank;
    }

    public void setFriendRank(long friendRank) {
        mFriendRank = friendRank;
    }
}
