/*
 * Drives YGProgressDialog with a horizontal ProgressBar that is passed in. Progress is set and
 * then increased, and a back press asks for confirmation before cancelling. Declining the
 * confirmation leaves the dialog up, and confirming it closes the dialog.
 */
package com.telsatia.lib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ProgressBar;

import com.telsatia.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class YGProgressDialogTest {

    @Test
    public void showsProgressAndAsksBeforeItCancels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The horizontal style gives the bar a determinate max and progress. It gets the
        // pb_downloaded id before it is handed to the dialog.
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setId(R.id.pb_downloaded);
        YGProgressDialog dialog = new YGProgressDialog(activity, bar);
        dialog.show();
        dialog.setMax(10);
        dialog.setProgress(2);
        // updateProgress adds to the current value: 2 + 3 = 5.
        dialog.updateProgress(3);
        assertEquals(5, dialog.getProgress());

        dialog.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click posts work to the main looper, so that work is run before checking whether the
        // dialog is still showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        // A second back press opens a new confirmation, which is read as the latest alert dialog.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
