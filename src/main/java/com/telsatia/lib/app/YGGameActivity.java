/*
 * Runs the "game" web contents and connects them to the platform screens. init posts a 30-second
 * loading timeout before it loads the contents; if onContentsLoaded does not remove that timeout
 * first, an exiting dialog is shown and the activity finishes 1.5 seconds later. Requests from the
 * contents to show a platform screen open or close the feed overlay, the leaderboard activity, a
 * user flow or the feedback screen. At game over, the result scores are merged into the local
 * player's scores and submitted. The response callback then refreshes the leaderboard cache and
 * the player's ranks. mFeedOverlay, mShownLeaderboard and mrequestSubmitScore each keep one such
 * screen or request from being duplicated.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.ws.model.ContentResultObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.model.MethodParamArray;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * runs and manages the game contents.
 * 
 */
public class YGGameActivity extends YGLocalWebActivity implements WSRequest.IWSRequestCallback {
    /****************************
     * Constants
     ***************************/
    static public final String CONTENTS_NAME = "game";

    /**
     * Log names are formed by appending ".start", ".end" or ".appload" to this prefix.
     */
    static public final String LOG_TAG_PREFIX = "game";

    /**
     * Ids passed to showDialog and dismissDialog and resolved in onCreateDialog.
     */
    static private final int DLG_PROGRESS_LOAD_GAME = 0x01;
    static private final int DLG_PROGRESS_EXITING = 0x02;

    /**
     * Milliseconds allowed for the contents to report they are loaded before the exit sequence
     * starts.
     */
    static private long INTERVAL_FOR_TIMEOUT_LOADING_GAME = 30000;
    /**
     * Milliseconds the exiting message stays on screen before the activity finishes.
     */
    static private long INTERVAL_FOR_EXITING_MESSAGE = 1500;

    /**
     * The score submission in flight, if any; the callbacks compare against it by reference and
     * clear it once a response or error arrives.
     */
    private WSRequest mrequestSubmitScore;

    /****************************
     * Variables
     ***************************/
    protected int mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;
    /**
     * Layouts handed to FeedOverlay and, for the leaderboard, passed to LeaderboardActivity as
     * "LayoutId"; they are protected so a subclass can set its own.
     */
    protected int mID_LAYOUT_FEED_ITEM = R.layout.feed_item_in_slide;
    protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;

    /**
     * Null whenever no overlay is showing; it is reset both by hideFeedOverlay and by the dismiss
     * listener, so showFeedOverlay creates at most one overlay.
     */
    private FeedOverlay mFeedOverlay = null;
    /**
     * True from the launch of LeaderboardActivity until its result (request code 103) comes back,
     * which keeps a second leaderboard from being stacked on top.
     */
    private boolean mShownLeaderboard = false;

    // monitor for app is stopped by some reason.
    private Handler mTimeoutHandler = new Handler();
    /**
     * Posted in init and removed in onContentsLoaded; it only fires if loading never reports
     * success.
     */
    private final Runnable timeoutLoadingTask = new Runnable() {
        public void run() {
            onTimeoutLoadingGame();
        };
    };

    /**
     * Posted by onTimeoutLoadingGame so that the exiting message is visible before the activity
     * closes.
     */
    private final Runnable exitingApp = new Runnable() {
        public void run() {
            onExitGame();
        };
    };

    /**
     * However the overlay is dismissed, the reference is cleared here, so the next show request
     * builds a new overlay.
     */
    DialogInterface.OnDismissListener mlistenerOnDismiss = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
            mFeedOverlay = null;
        }
    };




    ArrayList<Player> mLeaders = new ArrayList<Player>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // A score submission still in flight is cancelled when the activity is destroyed, and so
        // are the loading timeout and the exit it posts.
        if (mrequestSubmitScore != null) {
            mrequestSubmitScore.cancel();
        }
        // Passing null removes every pending runnable on this handler, both the loading timeout
        // and the delayed exit, so neither runs against a destroyed activity.
        mTimeoutHandler.removeCallbacksAndMessages(null);

        super.onDestroy();

    }

    @Override
    protected void init() {
        super.init();

        // The timeout is posted before loading starts, so even a load that fails at once or never
        // returns ends with the exit sequence.
        mTimeoutHandler.postDelayed(timeoutLoadingTask, INTERVAL_FOR_TIMEOUT_LOADING_GAME);
        loadContents(CONTENTS_NAME);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The web view is told about resume and pause, so the game contents can suspend and
        // continue with the activity; a null view is skipped.
        if (mWebView != null) {
            mWebView.onResumeView();
        }
    }

    @Override
    protected void onPause() {

        if (mWebView != null) {
            mWebView.onPauseView();
        }

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // add logging
        YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", mContentsName, System.currentTimeMillis());
    }

    /**
     * The end entry is logged and the logs are posted on every stop, so a game sent to the
     * background and brought back produces another start/end pair.
     */
    @Override
    protected void onStop() {
        // add logging
        YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", mContentsName, System.currentTimeMillis());
        YGLogManager.getInstance().postLogs();

        super.onStop();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DLG_PROGRESS_LOAD_GAME:
            // The load dialog uses the base activity's loading screen content with a popup theme;
            // that content must contain R.id.tv_message, or setText fails on a null view.
            dialog = new Dialog(this, R.style.Theme_PopupDialog);
            dialog.setContentView(mLoadingScreenBG);

            // edit Message
            TextView tvMsg = (TextView) dialog.findViewById(R.id.tv_message);
            tvMsg.setText(getResources().getString(R.string.msg_in_progress_load_game));
            break;

        case DLG_PROGRESS_EXITING:
            // An indeterminate spinner, since the exit happens after a fixed delay and not after
            // measured progress.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getResources().getString(R.string.msg_in_progress_exiting_app_with_trouble));
            progress.setIndeterminate(true);
            break;

        default:
            dialog = null;
            break;
        }

        return dialog;
    }

    /**********************
     * public methods
     **********************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_USER_FLOW comes back from a user flow opened by the overlay or by platform
        // screen 3; 103 is the code openLeaderboard uses, and its return re-enables the
        // leaderboard.
        switch (requestCode) {
        case YGBaseActivity.REQUEST_USER_FLOW:
            if (mFeedOverlay != null) {
                mFeedOverlay.switchFeedRotator();
            }
            break;

        case 103:
            mShownLeaderboard = false;
            break;

        default:
            break;
        }
    }

    /**********************
     * private/protected methods
     **********************/
    private void onTimeoutLoadingGame() {
        // The message is shown first and the finish is delayed, so the user sees why the game is
        // closing.
        showDialog(DLG_PROGRESS_EXITING);
        mTimeoutHandler.postDelayed(exitingApp, INTERVAL_FOR_EXITING_MESSAGE);
    }

    @Override
    protected void onClickBack() {
        // The back key asks for confirmation rather than leaving the game directly.
        confirmExitGame();
    }

    private void onExitGame() {
        // This runs only after onTimeoutLoadingGame has shown the exiting dialog, so dismissing it
        // here has a dialog to close.
        dismissDialog(DLG_PROGRESS_EXITING);
        finish();
    }

    /**********************
     * Feed Screen Management
     **********************/
    protected void showFeedOverlay() {

        // A second show request while an overlay is already showing does nothing.
        if (mFeedOverlay == null) {
            mFeedOverlay = new FeedOverlay(this);
            mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_SCREEN, mID_LAYOUT_FEED_SCREEN);
            mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_ITEM, mID_LAYOUT_FEED_ITEM);
            mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_LEADERBOARD_SCREEN, mID_LAYOUT_LEADERBOARD_SCREEN);

            mFeedOverlay.setOnDismissListener(mlistenerOnDismiss);

            mFeedOverlay.show();
        }
    }

    protected void hideFeedOverlay() {
        if (mFeedOverlay != null) {
            mFeedOverlay.dismiss();
            mFeedOverlay = null;
        }
    }

    /**********************
     * get user confirm for exiting game contents.
     **********************/
    protected void confirmExitGame() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(getText(R.string.game_exit_confirm_title));
        dialog.setMessage(getText(R.string.game_exit_confirm_text));
        // Yes finishes the activity, and onStop then logs the end entry; No only closes the
        // prompt.
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        dialog.create();
        dialog.show();
    }

    @Override
    protected void onContentsLoaded(ContentsStatusEvent event) {
        // add logging
        YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".appload", mContentsName, System.currentTimeMillis());

        // Removing the timeout first keeps a successful load from later triggering the exit
        // sequence.
        mTimeoutHandler.removeCallbacks(timeoutLoadingTask);
        try {
            dismissDialog(DLG_PROGRESS_LOAD_GAME);
        } catch (Exception e) {
            // the dialog may not have been shown.
        }
    }

    @Override
    protected void onShowPlatformScreen(int platform, boolean showing, Object param) {
        // The contents select a screen by number: 1 toggles the feed overlay, 2 opens the
        // leaderboard, 3 opens a user flow and 4 opens the feedback screen; the other cases and
        // every hide request except case 1 are ignored.
        switch (platform) {
        case 1:
            if (showing) {
                showFeedOverlay();
            } else {
                hideFeedOverlay();
            }
            break;

        case 2:
            if (showing) {
                // 0 leaves the type unset, since openLeaderboard only adds the LeaderboardType
                // extra for values above 0.
                int lbType = 0;

                boolean noBackground = false;

                if (param != null) {
                    MethodParamArray jsonParams = (MethodParamArray) param;

                    // try to get some visual parameters
                    try {
                        // If the key is missing and get returns null or throws, the catch leaves
                        // noBackground false; only a case-insensitive "true" sets it.
                        String strNoBackground = jsonParams.get("noBackground");
                        if (strNoBackground.equalsIgnoreCase("true")) {
                            noBackground = true;
                        }
                    } catch (Exception e) {

                    }

                    String lbName = jsonParams.get("type");
                    if (lbName != null) {
                        YGApplication application = (YGApplication) getApplication();
                        int numLeaderboardTypes = application.getNumLeaderboardType();
                        int[][] leaderboardTypeMetaData = application.getLeaderboardTypeMetaData();

                        Resources res = getResources();
                        // Each metadata row holds a leaderboard type id at [0] and a string
                        // resource id at [1]. For example, a "type" of "Best" matches a row whose
                        // string reads "best", and lbType takes that row's [0]; with no match it
                        // stays 0.
                        for (int i = 0; i < numLeaderboardTypes; i++) {
                            String scoreName = res.getString(leaderboardTypeMetaData[i][1]);
                            if (lbName.equalsIgnoreCase(scoreName)) {
                                lbType = leaderboardTypeMetaData[i][0];
                                break;
                            }
                        }
                    }
                }

                openLeaderboard(lbType, noBackground);
            }
            break;

        case 3:
            if (showing) {
                YGApplication app = (YGApplication) getApplication();

                if (param != null) {
                    MethodParamArray jsonParams = (MethodParamArray) param;

                    // With parameters, only an explicit "name" opens a flow; a missing name opens
                    // nothing.
                    String nufName = jsonParams.get("name");
                    if (nufName != null) {
                        app.getBaseActivity().openUserFlow(this, nufName);
                    }
                } else {
                    // Without parameters, the flow depends on registration: a value of 0 or less
                    // opens "nuf_prompt", 1 opens "nuf_fb", and any higher value opens nothing.
                    int registered = app.isRegisteredPlayer();
                    if (registered <= 0) {
                        app.getBaseActivity().openUserFlow(this, "nuf_prompt");
                    } else if (registered == 1) {
                        app.getBaseActivity().openUserFlow(this, "nuf_fb");
                    }
                }
            }
            break;

        case 4:
            if (showing) {
                // Started without a request code, so its return does not reach onActivityResult
                // here.
                Intent intent = new Intent(this, YGFeedbackScreenActivity.class);
                startActivity(intent);
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected void onGameover(ContentsStatusEvent event) {
        YGApplication app = (YGApplication) getApplication();

        // request prompt for review at game over.
        if (app.getBaseActivity() != null) {
            // The review prompt comes before the data checks, so it is requested even when the
            // game over carries no result.
            app.getBaseActivity().promptAppReview(this);
        }

        String strEventData = (String) event.getData();
        // With no result data, nothing is merged or submitted.
        if (strEventData == null || strEventData.length() == 0) {
            return;
        }

        ContentResultObject resultObject = null;
        try {
            resultObject = new ContentResultObject(strEventData);
        } catch (JSONException e) {
            // Result data that is not valid JSON ends the game activity without submitting
            // anything.
            finish();
            return;
        }

        Player me = app.getPlayer();

        // Seconds since the epoch; the same value stamps local scores and is cast to int for the
        // submit request.
        long now = System.currentTimeMillis() / 1000;

        // submit each individual scores
        HashMap<Integer, Long> scores = new HashMap<Integer, Long>();
        int numLeaderboardTypes = app.getNumLeaderboardType();
        int leaderboardTypeMetaData[][] = app.getLeaderboardTypeMetaData();
        // The local best is replaced only by a strictly higher score, yet the map always gets the
        // new value. For example, with a stored 120 and a new 95, the player keeps 120 locally
        // while 95 is submitted for that type.
        for (int i = 0; i < numLeaderboardTypes; i++) {
            String scoreName = getResources().getString(leaderboardTypeMetaData[i][1]);

            long newScore = resultObject.getGameScore(scoreName);
            Score curScore = me.getScore(leaderboardTypeMetaData[i][0]);
            if (curScore != null) {
                if (newScore > curScore.getScore()) {
                    curScore.setScore(newScore);
                    curScore.setCreatedTime(now);
                }
            } else {
                // With no stored score for this type, a new one is created from the result and
                // attached to the player.
                curScore = new Score();

                curScore.setYoinkId(me.getYoinkId());
                curScore.setScoreType(leaderboardTypeMetaData[i][0]);
                curScore.setScore(newScore);
                curScore.setCreatedTime(now);

                me.setScore(curScore);
            }
            scores.put(leaderboardTypeMetaData[i][0], newScore);
        }

        WSRequestFactory requestFactory = app.getRequestFactory();

        int appId = ((YGApplication) getApplication()).getAppId();
        // If the factory returns null, nothing is sent and mrequestSubmitScore stays null, so
        // neither callback will match it.
        mrequestSubmitScore = requestFactory.createRequestSubmitScores(this, appId, scores, (int) now);
        if (mrequestSubmitScore != null) {
            mrequestSubmitScore.submit();
        }
    }

    protected void openLeaderboard(int defaultType, boolean noBackground) {
        if (mShownLeaderboard == false) {

            Intent intent = new Intent(this, LeaderboardActivity.class);
            // Leaderboard type 0 sends no LeaderboardType extra, which leaves the choice of type
            // to LeaderboardActivity.
            if (defaultType > 0) {
                intent.putExtra("LeaderboardType", defaultType);
            }

            if (noBackground) {
                intent.putExtra("NoBackground", true);
            }

            intent.putExtra("LayoutId", mID_LAYOUT_LEADERBOARD_SCREEN);

            // The request code 103 ties the result back to onActivityResult, which clears
            // mShownLeaderboard.
            startActivityForResult(intent, 103);

            mShownLeaderboard = true;
        }
    }

    /**
     * Opens the leaderboard with its background shown.
     */
    protected void openLeaderboard(int defaultType) {
        openLeaderboard(defaultType, false);
    }

    private void onGotLatestRanks(WSRequest request) {
        Object objResult = request.getResult();
        if (objResult != null) {
            // The result is expected to be a JSONArray of per-type entries; a null result leaves
            // the player's scores as they are.
            LeaderboardScoreArray results = new LeaderboardScoreArray((JSONArray) objResult);

            int numPlayers = results.length();

            // me only
            Player me = ((YGApplication) getApplication()).getPlayer();

            for (int i = 0; i < numPlayers; i++) {
                LeaderboardScoreObject item = results.get(i);
                if (item != null) {
                    int scoreType = item.getScoreType();

                    Score curMyScore = me.getScore(scoreType);
                    // A missing local score is built from the server's score; an existing one
                    // keeps its own score value and only takes the ranks and time from the server.
                    if (curMyScore == null) {
                        curMyScore = new Score();
                        curMyScore.setYoinkId(me.getYoinkId());
                        curMyScore.setScoreType(scoreType);
                        curMyScore.setScore(item.getScore());
                    }

                    curMyScore.setGlobalRank(item.getGlobalRank());
                    curMyScore.setFriendRank(item.getFriendRank());
                    // The created time is replaced by the server's time earned, even when the
                    // local score was stamped at game over.
                    curMyScore.setCreatedTime(item.getTimeEarned());

                    me.setScore(curMyScore);
                }
            }
        }
    }

    private void updateLocalLeaderboardCache() {
        YGApplication application = (YGApplication) getApplication();
        application.updateLocalLeaderboardCache();
    }



    @Override
    public void receivedResponse(WSRequest request) {
        // Only the tracked submission is handled; the cache is refreshed before the player's ranks
        // are updated from the response.
        if (request == mrequestSubmitScore) {
            updateLocalLeaderboardCache();
            onGotLatestRanks(request);

            mrequestSubmitScore = null;
        }
    }

    @Override
    public void receivedError(WSRequest request) {
        // On error the pending submission is dropped without refreshing the cache or ranks.
        if (request == mrequestSubmitScore) {
            request.getResult();

            mrequestSubmitScore = null;
        }
    }
}
