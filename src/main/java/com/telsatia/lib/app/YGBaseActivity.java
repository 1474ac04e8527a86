package com.telsatia.lib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.telsatia.lib.R;

/**
 * The game's own first screen extends this: while it lives, YGApplication.getBaseActivity()
 * returns it, and the platform's screens open user flows and the review prompt through it.
 */
public class YGBaseActivity extends Activity {

    public static final int REQUEST_USER_FLOW = 102;
    /** The review prompt status once the player rated the app or declined for good. */
    public static final int REVIEW_DONE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((YGApplication) getApplication()).setBaseActivity(this);
    }

    @Override
    protected void onDestroy() {
        YGApplication app = (YGApplication) getApplication();
        if (app.getBaseActivity() == this) {
            app.setBaseActivity(null);
        }
        super.onDestroy();
    }

    /**
     * Opens the sign-up flow over the caller, which gets its result as request 102.
     */
    public void openUserFlow(Activity caller, String flowName) {
        Intent intent = new Intent(caller, YGNativeUserFlowActivity.class);
        intent.putExtra("UserflowName", flowName);
        caller.startActivityForResult(intent, REQUEST_USER_FLOW);
    }

    /**
     * Asks the player to review the app, until they rate it or decline; "Later" asks again next
     * time.
     */
    public void promptAppReview(final Activity caller) {
        YGApplication app = (YGApplication) getApplication();
        final Preferences prefs = app.getPreferences();
        if (prefs.getReviewPromptStatus() == REVIEW_DONE || caller.isFinishing()) {
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    return;
                }
                prefs.setReviewPromptStatus(REVIEW_DONE);
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        caller.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + caller.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // no store app on this device
                    }
                }
            }
        };
        new AlertDialog.Builder(caller)
                .setTitle(getString(R.string.review_prompt_title, app.getAppName()))
                .setMessage(R.string.review_prompt_text)
                .setPositiveButton(R.string.review_prompt_rate, listener)
                .setNeutralButton(R.string.review_prompt_later, listener)
                .setNegativeButton(R.string.review_prompt_never, listener)
                .show();
    }
}
