/*
 * Shows a YGErrorDialog over a Robolectric activity. Checks that the image chosen with
 * setMessageImage is the one in its message view, and that its done button dismisses the dialog.
 */
package com.telsatia.lib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import com.telsatia.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YGErrorDialogTest {

    @Test
    public void showsItsMessageImageAndClosesOnDone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YGErrorDialog dialog = new YGErrorDialog(activity);
        dialog.setMessageImage(R.drawable.error_msg_connection);
        dialog.show();
        assertTrue(dialog.isShowing());
        ImageView message = (ImageView) dialog.findViewById(R.id.iv_message);
        // Robolectric's shadow records which resource a drawable was created from, which
        // identifies the image shown.
        assertEquals(R.drawable.error_msg_connection,
                shadowOf(message.getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.btn_done).performClick();
        assertFalse(dialog.isShowing());
    }
}
