/*
 * Tests YGBaseActivity.promptAppReview as a sequence. A neutral answer lets the prompt come back.
 * A positive answer opens the market page for the game's package. After that no prompt is shown at
 * all.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.telsatia.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class YGBaseActivityTest {

    @Test
    public void asksForAReviewUntilThePlayerRatesTheApp() {
        YGBaseActivity base = Robolectric.buildActivity(YGBaseActivity.class).setup().get();
        // Building the activity makes it the application's base activity.
        assertSame(base, Host.app().getBaseActivity());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        base.promptAppReview(game);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs the work posted by the button click before the next prompt.
        shadowOf(Looper.getMainLooper()).idle();
        base.promptAppReview(game);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + game.getPackageName(),
                shadowOf(game).getNextStartedActivity().getDataString());

        // Reset clears the latest dialog, so a null afterwards means this call showed none.
        ShadowAlertDialog.reset();
        base.promptAppReview(game);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
