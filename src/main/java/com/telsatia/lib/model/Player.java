/*
 * Holds one player's profile fields and a map of scores keyed by score type, filled either field
 * by field through setters or from a PlayerObject in one step; the nested comparator sorts lists
 * of players by those fields. The PlayerObject constructor reads only part of the fields and then
 * routes each score through setScore, so the one-score-per-type rule holds on both paths.
 */
package com.telsatia.lib.model;

import com.telsatia.lib.ws.model.PlayerObject;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A player of the platform, with one score per score type.
 */
public class Player {

    /**
     * Orders players by nickname (0) or by the time they last played, latest first (1).
     */
    public static class PlayerComparator implements Comparator<Player> {
        /**
         * Any value other than 1 sorts by nickname, so 0 is not the only nickname mode.
         */
        private final int mMode;

        public PlayerComparator(int mode) {
            mMode = mode;
        }

        @Override
        public int compare(Player a, Player b) {
            if (mMode == 1) {
                // b comes first in the comparison, so the later time sorts earlier: with a at 100
                // and b at 200 the result is positive and b goes ahead.
                return Long.compare(b.mLastPlayedTime, a.mLastPlayedTime);
            }
            // String.valueOf turns a null nickname into "null", so players without one sort as
            // that word instead of throwing; case is ignored, so "bob" and "Bob" compare equal.
            return String.valueOf(a.mNickname).compareToIgnoreCase(String.valueOf(b.mNickname));
        }
    }

    private int mYoinkId;
    private String mNickname;
    private String mFirstName;
    private String mLastName;
    private String mPhotoUrl1;
    private String mPhotoUrl2;
    private int mGender;
    private String mDescription;
    private String mFriendType;
    private long mCreatedTime;
    private long mModifiedTime;
    private long mLastPlayedTime;
    private String mLastPlayedAppId;
    private String mLastPlayedAppIconUrl;
    /** 0 for a guest; else 1, plus 2 when Facebook and 4 when Google is linked. */
    private int mRegistered;
    /**
     * At most one score per type, since a second score of the same type overwrites the first.
     */
    private final HashMap<Integer, Score> mScores = new HashMap<Integer, Score>();

    public Player() {
    }

    /**
     * Missing numbers come back as 0 and missing strings as null; description, friend type and the
     * last-played fields are not read here and keep their defaults until set.
     */
    public Player(PlayerObject obj) {
        mYoinkId = obj.optInt("yoink_id");
        mNickname = obj.optString("nickname", null);
        mFirstName = obj.optString("first_name", null);
        mLastName = obj.optString("last_name", null);
        mPhotoUrl1 = obj.optString("photo_url1", null);
        mPhotoUrl2 = obj.optString("photo_url2", null);
        mGender = obj.optInt("gender");
        mCreatedTime = obj.optLong("created_time");
        mModifiedTime = obj.optLong("modified_time");
        mRegistered = obj.optInt("registered");
        // If the object lists two scores of one type, the later one wins.
        for (Score score : obj.getScores()) {
            setScore(score);
        }
    }

    public int getYoinkId() {
        return mYoinkId;
    }

    public void setYoinkId(int yoinkId) {
        mYoinkId = yoinkId;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getPhotoUrl1() {
        return mPhotoUrl1;
    }

    public void setPhotoUrl1(String photoUrl1) {
        mPhotoUrl1 = photoUrl1;
    }

    public String getPhotoUrl2() {
        return mPhotoUrl2;
    }

    public void setPhotoUrl2(String photoUrl2) {
        mPhotoUrl2 = photoUrl2;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getFriendType() {
        return mFriendType;
    }

    public void setFriendType(String friendType) {
        mFriendType = friendType;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
    }

    public long getModifiedTime() {
        return mModifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        mModifiedTime = modifiedTime;
    }

    public long getLastPlayedTime() {
        return mLastPlayedTime;
    }

    public void setLastPlayedTime(long lastPlayedTime) {
        mLastPlayedTime = lastPlayedTime;
    }

    public String getLastPlayedAppId() {
        return mLastPlayedAppId;
    }

    public void setLastPlayedAppId(String lastPlayedAppId) {
        mLastPlayedAppId = lastPlayedAppId;
    }

    public String getLastPlayedAppIconUrl() {
        return mLastPlayedAppIconUrl;
    }

    public void setLastPlayedAppIconUrl(String lastPlayedAppIconUrl) {
        mLastPlayedAppIconUrl = lastPlayedAppIconUrl;
    }

    public int getRegistered() {
        return mRegistered;
    }

    public void setRegistered(int registered) {
        mRegistered = registered;
    }

    /**
     * @return the score of that type, or null if the player has none
     */
    public Score getScore(int scoreType) {
        return mScores.get(scoreType);
    }

    /**
     * Keeps the score under its score type, replacing the one before.
     */
    public void setScore(Score score) {
        // The score must not be null, since its type is read for the key; the type is taken once,
        // so changing it afterwards leaves the score under its old key.
        mScores.put(score.getScoreType(), score);
    }

    public Collection<Score> getScores() {
        // This is the map's live values view, in no set order: scores set later appear in it, and
        // removing from it removes them from the player.
        return mScores.values();
    }
}
