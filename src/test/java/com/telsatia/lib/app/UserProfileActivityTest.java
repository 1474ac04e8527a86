/*
 * Robolectric tests of UserProfileActivity, plus one of AppProfileActivity, run against a local
 * PlatformServer. open starts the server for the player's token, saves a registered Player holding
 * only the id, and builds the screen. loaded waits until the market button is enabled, which marks
 * that the profile has arrived. Tests then drive edit mode, the photo picker, nickname checks, the
 * cancel confirmation and the load-error dialog. They read or change mServer.state directly to
 * check what the service stored.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsatia.host.Host;
import com.telsatia.lib.R;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.GridViewImageItem;
import com.telsatia.lib.widget.SingleCheckGridView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    /**
     * Set by open, or directly in appProfileShowsTheAppItIsGiven, so every test leaves a server
     * for stopServer.
     */
    private PlatformServer mServer;

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Signs in as the player with that id and opens the screen as the main menu does. */
    private UserProfileActivity open(int yoinkId) throws Exception {
        mServer = Host.startServer("token-" + yoinkId);
        Player me = new Player();
        me.setYoinkId(yoinkId);
        // Only the id and registration are saved locally; nickname, photo and last played app come
        // from the service.
        me.setRegistered(1);
        Host.app().getPreferences().savePlayer(me);
        return Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(Host.app(), UserProfileActivity.class)).setup().get();
    }

    private static UserProfileActivity loaded(UserProfileActivity a) throws Exception {
        // The market button is enabled only once the profile has been applied, so it serves as the
        // load signal.
        Host.waitFor(() -> a.findViewById(R.id.btn_market).isEnabled());
        return a;
    }

    private static String text(UserProfileActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePlayerAndTheLastPlayedAppWhoseButtonRunsItsAction() throws Exception {
        // Player 1003 is "Shambler" on the service, and the app text is the last app that player
        // played.
        UserProfileActivity a = loaded(open(1003));
        assertEquals("Shambler", text(a, R.id.tv_nickname));
        assertEquals("Aquarium Live Wallpaper", text(a, R.id.tv_app_text));
        // Both images load separately from the text fields, so they get their own wait until each
        // holds a bitmap.
        Host.waitFor(() -> ((ImageView) a.findViewById(R.id.iv_user_photo)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) a.findViewById(R.id.iv_app_icon)).getDrawable() instanceof BitmapDrawable);
        a.findViewById(R.id.btn_market).performClick();
        assertEquals("market://details?id=com.telsatia.aquariumlivewallpaper",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void editSavesANewNicknameAndPhotoOnTheServiceAndInThePlayer() throws Exception {
        UserProfileActivity a = loaded(open(1003));
        a.findViewById(R.id.btn_edit).performClick();
        ((EditText) a.findViewById(R.id.et_nickname)).setText("Rotter");
        // In edit mode, tapping the photo opens the picker dialog, whose grid fills
        // asynchronously.
        a.findViewById(R.id.iv_user_photo).performClick();
        Dialog photos = ShadowDialog.getLatestDialog();
        SingleCheckGridView grid = (SingleCheckGridView) photos.findViewById(R.id.gv_selection);
        Host.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 4);
        assertEquals(2, grid.getCheckedPosition()); // the photo now saved
        // Position 0 is photo_1001.png, the file name checked on the service below.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        photos.findViewById(R.id.btn_okay).performClick();
        assertFalse(photos.isShowing());
        a.findViewById(R.id.btn_save).performClick();
        // The edit button returns only after the save has finished.
        Host.waitFor(() -> a.findViewById(R.id.btn_edit).getVisibility() == View.VISIBLE);

        // Index 2 of the service's players array is player 1003's record.
        JSONObject saved = mServer.state.getJSONArray("players").getJSONObject(2);
        assertEquals("Rotter", saved.getString("nickname"));
        assertEquals("photo_1001.png", saved.getString("photo1"));
        Player me = Host.app().getPreferences().loadPlayer();
        assertEquals("Rotter", me.getNickname());
        // Locally the player keeps the full file URL, while the service keeps only the file name.
        assertEquals(mServer.fileUrl("photo_1001.png"), me.getPhotoUrl1());
        // A second screen built without extras shows the nickname saved by the first.
        UserProfileActivity again = loaded(Robolectric.buildActivity(UserProfileActivity.class).setup().get());
        assertEquals("Rotter", text(again, R.id.tv_nickname));
    }

    @Test
    public void aPhotoCheckedFarDownTheGridIsTheOneShown() throws Exception {
        UserProfileActivity a = loaded(open(1003));
        // The pictures are added after the profile loads but before the picker opens, so the
        // picker's grid becomes long enough to scroll.
        for (int i = 0; i < 40; i++) {
            mServer.state.getJSONArray("profile_pics").put(i % 2 == 0 ? "photo_1001.png" : "photo_1004.png");
        }
        a.findViewById(R.id.btn_edit).performClick();
        a.findViewById(R.id.iv_user_photo).performClick();
        Dialog photos = ShadowDialog.getLatestDialog();
        SingleCheckGridView grid = (SingleCheckGridView) photos.findViewById(R.id.gv_selection);
        Host.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        // The wait below confirms that the grid really scrolled past position 0.
        grid.setSelection(43);
        Host.waitFor(() -> grid.getFirstVisiblePosition() > 0);
        View last = grid.getChildAt(grid.getChildCount() - 1);
        Host.waitFor(() -> ((GridViewImageItem) last).getImageDrawable() instanceof BitmapDrawable);
        // The click passes the adapter position from getPositionForView. After scrolling, this
        // differs from the view's child index.
        grid.performItemClick(last, grid.getPositionForView(last), 0);
        photos.findViewById(R.id.btn_okay).performClick();
        // The profile image must be the very drawable shown in the clicked cell.
        assertSame(((GridViewImageItem) last).getImageDrawable(),
                ((ImageView) a.findViewById(R.id.iv_user_photo)).getDrawable());
    }

    @Test
    public void aFailedSaveShowsTheSavedNickname() throws Exception {
        UserProfileActivity a = loaded(open(1003));
        a.findViewById(R.id.btn_edit).performClick();
        ((EditText) a.findViewById(R.id.et_nickname)).setText("Rotter");
        // The server stops after the profile has loaded, so only the save request fails.
        mServer.stop();
        a.findViewById(R.id.btn_save).performClick();
        Host.waitFor(() -> a.findViewById(R.id.btn_edit).getVisibility() == View.VISIBLE);
        // After the failure the screen shows the nickname still saved, not the edit.
        assertEquals("Shambler", text(a, R.id.tv_nickname));
    }

    @Test
    public void aThreeLetterNicknameShowsTheErrorMarkAndKeepsSaveDisabled() throws Exception {
        UserProfileActivity a = loaded(open(1003));
        a.findViewById(R.id.btn_edit).performClick();
        ((EditText) a.findViewById(R.id.et_nickname)).setText("Rot");
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_nickname_error).getVisibility());
        assertFalse(a.findViewById(R.id.btn_save).isEnabled());
        ((EditText) a.findViewById(R.id.et_nickname)).setText("Rott");
        assertTrue(a.findViewById(R.id.btn_save).isEnabled());
    }

    @Test
    public void cancelWithChangesAsksAndNoDiscardsThem() throws Exception {
        UserProfileActivity a = loaded(open(1003));
        a.findViewById(R.id.btn_edit).performClick();
        ((EditText) a.findViewById(R.id.et_nickname)).setText("Rotter");
        // With an unsaved change, Cancel asks first instead of leaving edit mode.
        a.findViewById(R.id.btn_cancel).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // "No" discards the edit: the saved nickname returns, the field hides, and the service
        // record is unchanged.
        ask.findViewById(R.id.btn_no).performClick();
        assertFalse(ask.isShowing());
        assertEquals("Shambler", text(a, R.id.tv_nickname));
        assertEquals(View.GONE, a.findViewById(R.id.et_nickname).getVisibility());
        assertEquals("Shambler", mServer.state.getJSONArray("players").getJSONObject(2).getString("nickname"));
    }

    @Test
    public void aFailedProfileLoadShowsTheErrorDialogWhoseDismissalClosesTheScreen() throws Exception {
        UserProfileActivity a = open(999); // not a player the service knows
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog error = ShadowDialog.getLatestDialog();
        // The error dialog's image is the server-error drawable.
        assertEquals(R.drawable.error_msg_server, shadowOf(((ImageView) error.findViewById(R.id.iv_message))
                .getDrawable()).getCreatedFromResId());
        // The screen stays open until the dialog is dismissed; it finishes afterwards, hence the
        // wait.
        assertFalse(a.isFinishing());
        error.findViewById(R.id.btn_done).performClick();
        Host.waitFor(a::isFinishing);
    }

    @Test
    public void appProfileShowsTheAppItIsGiven() throws Exception {
        mServer = Host.startServer("token-1003");
        // The app to show is passed as the AppId extra; no player is saved in this test.
        AppProfileActivity a = Robolectric.buildActivity(AppProfileActivity.class,
                new Intent(Host.app(), AppProfileActivity.class).putExtra("AppId", 12)).setup().get();
        Host.waitFor(() -> a.findViewById(R.id.btn_market).isEnabled()
                && ((ImageView) a.findViewById(R.id.iv_app_icon)).getDrawable() instanceof BitmapDrawable);
        // The title is the one the service holds for app 12.
        assertEquals("Fireflies Live Wallpaper", ((TextView) a.findViewById(R.id.tv_app_text)).getText().toString());
        a.findViewById(R.id.btn_market).performClick();
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }
}
