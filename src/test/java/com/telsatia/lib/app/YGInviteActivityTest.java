/*
 * Drives the invite screen under Robolectric against a stub platform server and a fake device
 * address book. Setup fills the book with three contacts, starts the server for a player token and
 * sets up the game's first screen. Each test then opens the invite screen, either on its chooser
 * or straight on one list, and reads the outgoing share intent or the server's recorded state.
 * Helpers wait for a list to finish loading before any click. Each call to the send helper
 * consumes one started intent, so sends are read back in order.
 */
package com.telsatia.lib.app;

import static android.provider.ContactsContract.CommonDataKinds.Email;
import static android.provider.ContactsContract.CommonDataKinds.Phone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.host.DeviceContacts;
import com.telsatia.host.Host;
import com.telsatia.lib.R;
import com.telsatia.lib.model.NativeContact;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.ContactListView;
import com.telsatia.lib.widget.CountBubble;
import com.telsatia.lib.widget.InviteDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class YGInviteActivityTest {

    /**
     * The tests expect the SMS body to end in this link plus "s" and the email text to end in this
     * link plus "e".
     */
    private static final String URL = "https://games.example/invite/zombieslivewallpaper/google/";
    /**
     * Started fresh in setup and stopped in teardown. Tests read and change its state object to
     * set up friendships and to check posted invites.
     */
    private PlatformServer mServer;

    @Before
    public void device() throws Exception {
        // Ann has two phones and an email, Bob one work phone, and Cy two emails. So the SMS list
        // holds Ann and Bob, the email list holds Ann and Cy, and each chooser count is 2.
        DeviceContacts.install();
        DeviceContacts.add(1, "Ann", Phone.CONTENT_ITEM_TYPE, "555-0101", Phone.TYPE_HOME);
        DeviceContacts.add(1, "Ann", Phone.CONTENT_ITEM_TYPE, "555-0102", Phone.TYPE_MOBILE);
        DeviceContacts.add(1, "Ann", Email.CONTENT_ITEM_TYPE, "ann@mail.example", Email.TYPE_HOME);
        DeviceContacts.add(2, "Bob", Phone.CONTENT_ITEM_TYPE, "555-0201", Phone.TYPE_WORK);
        DeviceContacts.add(3, "Cy", Email.CONTENT_ITEM_TYPE, "cy@home.example", Email.TYPE_HOME);
        DeviceContacts.add(3, "Cy", Email.CONTENT_ITEM_TYPE, "cy@work.example", Email.TYPE_WORK);
        mServer = Host.startServer("token-1001");
        Robolectric.buildActivity(YGBaseActivity.class).setup(); // the game's own first screen
    }

    @After
    public void stop() {
        mServer.stop();
    }

    /**
     * Saves player 1001 with a registered value of 3. Without it the player is a guest, whose
     * platform-friend count reads 0 and whose friend list shows the empty panel with the join
     * button, as the last test shows.
     */
    private static void register() {
        Player me = new Player();
        me.setYoinkId(1001);
        me.setRegistered(3);
        Host.app().getPreferences().savePlayer(me);
    }

    /**
     * A task of 0 leaves the extra out, and the screen opens on its chooser. A key such as the
     * SMS, email or platform-friend one opens that list directly.
     */
    private static YGInviteActivity start(int task) {
        Intent intent = new Intent(Host.app(), YGInviteActivity.class);
        if (task != 0) {
            intent.putExtra(YGInviteActivity.ARG_KEY, task);
        }
        return Robolectric.buildActivity(YGInviteActivity.class, intent).setup().get();
    }

    /**
     * Returns once the adapter has rows and the progress wrapper is gone, so later clicks and
     * counts see a finished load. A list that loads empty does not meet this condition, which is
     * why the guest test waits on the empty panel instead.
     */
    private static ContactListView list(YGInviteActivity a) throws Exception {
        ContactListView list = (ContactListView) a.findViewById(R.id.lv_contact_list);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && a.findViewById(R.id.grp_pb_wrapper).getVisibility() == View.GONE);
        return list;
    }

    /**
     * Each count group holds a bubble whose text view carries the number, so the id picks which
     * bubble is read.
     */
    private static String count(YGInviteActivity a, int id) {
        return ((TextView) a.findViewById(id).findViewById(R.id.tv_count_bubble_text)).getText().toString();
    }

    /**
     * Takes the next activity started for a result, requires it to be a chooser, and unwraps the
     * intent it carries. The call consumes that started intent.
     */
    private static Intent sent(YGInviteActivity a) {
        IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void chooserCountsTheDevicesContactsAndThePlayersFriends() throws Exception {
        register();
        YGInviteActivity a = start(0);
        // The default server state yields one platform friend. The platform-friend test below
        // promotes a second friendship to reach two.
        Host.waitFor(() -> ((CountBubble) a.findViewById(R.id.grp_nom_count)).getCount() == 1
                && a.findViewById(R.id.btn_choice_sms).isEnabled()
                && a.findViewById(R.id.btn_choice_email).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.grp_choice_wrapper).getVisibility());
        assertEquals("2", count(a, R.id.grp_sms_count));
        assertEquals("2", count(a, R.id.grp_email_count));
    }

    @Test
    public void smsSendsTheMessageToThePickedNumbers() throws Exception {
        YGInviteActivity a = start(YGInviteActivity.ARG_LOAD_SMS);
        ContactListView list = list(a);
        assertEquals(2, list.getAdapter().getCount()); // Ann and Bob, not Cy
        // With nothing selected, send is expected to show the error toast.
        a.findViewById(R.id.btn_send).performClick();
        assertEquals(a.getString(R.string.invite_error_toast), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btn_select_all).performClick();
        // Select-all fills in each picked contact's value. The test waits for the second row's
        // value to be non-empty before it checks the counter and sends.
        Host.waitFor(() -> ((NativeContact) list.getAdapter().getItem(1)).getValue().length() > 0);
        assertTrue(list.isAllSelected());
        // The counter reads picked rows over total rows, here both of the two.
        assertEquals("(2 / 2)", ((TextView) a.findViewById(R.id.tv_count)).getText().toString());
        a.findViewById(R.id.btn_send).performClick();
        Intent sms = sent(a);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Numbers are joined with a semicolon after each one, the last included, with Ann's row
        // before Bob's.
        assertEquals("smsto:555-0102;555-0201;", sms.getDataString()); // Ann's mobile number
        assertEquals("Play Zombies Live Wallpaper with me: " + URL + "s", sms.getStringExtra("sms_body"));
    }

    @Test
    public void emailSendsToThePickedAddressesInBcc() throws Exception {
        YGInviteActivity a = start(YGInviteActivity.ARG_LOAD_EMAIL);
        ContactListView list = list(a);
        assertEquals(2, list.getAdapter().getCount()); // Ann and Cy
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame is drawn
        // Row 1 is Cy, who has two addresses, so ticking that row opens the address picker dialog.
        View cy = list.getChildAt(1);
        cy.findViewById(R.id.btn_add_check).performClick();
        InviteDialog pick = (InviteDialog) ShadowDialog.getLatestDialog();
        assertTrue(pick.isShowing());
        ListView addresses = pick.getListView();
        // Each picker row shows the address's type label and then the address. Row 1 is Cy's work
        // address.
        View work = addresses.getAdapter().getView(1, null, addresses);
        assertEquals("Work cy@work.example", ((TextView) work.findViewById(R.id.tv_btn_text)).getText().toString());
        // Picking an address closes the dialog and leaves Cy's row checked.
        work.findViewById(R.id.btn_item).performClick();
        assertFalse(pick.isShowing());
        assertTrue(list.isItemChecked(1));

        a.findViewById(R.id.btn_send).performClick();
        Intent mail = sent(a);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The picked addresses go in BCC, and the To field carries one fixed invite address.
        assertArrayEquals(new String[] {"cy@work.example"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertArrayEquals(new String[] {"invite@games.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Play Zombies Live Wallpaper with me", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(URL + "e"));
    }

    @Test
    public void anSmsListLeftLoadingDoesNotChangeTheEmailListsContacts() throws Exception {
        // The latch holds the SMS list's read of the address book, so that read ends only after
        // the screen has moved on to the email list.
        CountDownLatch gate = new CountDownLatch(1);
        DeviceContacts.sListReadGate = gate;
        YGInviteActivity a = start(0);
        Host.waitFor(() -> a.findViewById(R.id.btn_choice_sms).isEnabled()
                && a.findViewById(R.id.btn_choice_email).isEnabled());
        a.findViewById(R.id.btn_choice_sms).performClick(); // its read of the book waits at the gate
        // Back returns to the chooser while the SMS read is still held. The email list is then
        // opened and allowed to load.
        a.findViewById(R.id.btn_back).performClick();
        a.findViewById(R.id.btn_choice_email).performClick();
        list(a);
        // Releasing the gate lets the held SMS read finish. The test waits for that reader thread
        // to end before it selects anything.
        gate.countDown();
        Host.waitFor(() -> !DeviceContacts.sGatedReader.isAlive());
        a.findViewById(R.id.btn_select_all).performClick();
        a.findViewById(R.id.btn_send).performClick();
        // Only the email rows' addresses are expected, in list order, so the late SMS read did not
        // change the email list. With select-all, Cy's first address, the home one, is used.
        assertArrayEquals(new String[] {"ann@mail.example", "cy@home.example"},
                sent(a).getStringArrayExtra(Intent.EXTRA_BCC));
    }

    @Test
    public void platformFriendsGetTheInvitesOnTheService() throws Exception {
        register();
        mServer.state.getJSONArray("friendships").getJSONObject(1).put("state", "friend"); // 1003
        YGInviteActivity a = start(YGInviteActivity.ARG_LOAD_NOM);
        ContactListView list = list(a);
        // Two rows now: the default friend and the friendship promoted above.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Brains", ((Player) list.getAdapter().getItem(0)).getNickname());
        a.findViewById(R.id.btn_select_all).performClick();
        assertTrue(list.isAllSelected());
        a.findViewById(R.id.btn_send).performClick();
        JSONArray invites = mServer.state.getJSONArray("invites");
        // The send is treated as done once a dialog appears and the selection has been cleared.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && !list.isAllSelected());
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // "invites sent"
        // There is one invite per picked friend, in row order. Each invite holds the sender's id,
        // the friend's id and an app id of 7.
        assertEquals(2, invites.length());
        JSONObject first = invites.getJSONObject(0);
        assertEquals(1001, first.getInt("from"));
        assertEquals(1002, first.getInt("to"));
        assertEquals(7, first.getInt("app_id"));
        assertEquals(1003, invites.getJSONObject(1).getInt("to"));
    }

    @Test
    public void aGuestIsAskedToJoinAndBackReturnsToTheChooser() throws Exception {
        // No player is saved, so the platform-friend count is expected to read 0.
        YGInviteActivity a = start(0);
        Host.waitFor(() -> "0".equals(count(a, R.id.grp_nom_count)));
        a.findViewById(R.id.btn_choice_nom).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.grp_empty_wrapper).getVisibility());
        // Join starts the native user flow for a result with request code 102, the same code the
        // main menu's join uses.
        a.findViewById(R.id.btn_join_now).performClick();
        IntentForResult flow = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(YGNativeUserFlowActivity.class.getName(), flow.intent.getComponent().getClassName());
        assertEquals(102, flow.requestCode);

        // Back from a list returns to the chooser rather than closing the screen.
        a.findViewById(R.id.btn_back).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.grp_choice_wrapper).getVisibility());
        assertFalse(a.isFinishing());

        // Opened directly on the platform-friend list, a guest also gets the empty panel, with the
        // progress panel hidden.
        YGInviteActivity onList = start(YGInviteActivity.ARG_LOAD_NOM);
        Host.waitFor(() -> onList.findViewById(R.id.grp_empty_wrapper).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, onList.findViewById(R.id.grp_pb_wrapper).getVisibility());
    }
}
