/*
 * On create the screen submits a profile request for the id in its intent. The response callback
 * hides the spinner, builds an AppProfile from the JSON result, fills in the icon and title, and
 * only then enables the action button. The error callback hides the spinner and shows a dialog
 * whose dismissal finishes the activity. The request is cancelled in onDestroy.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.model.AppProfile;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.AppProfileObject;
import com.telsatia.lib.ws.request.WSRequest;

import org.json.JSONObject;

/**
 * Shows the app of the platform whose id the AppId extra gives: its icon, its title and a button
 * that runs its action. When its profile cannot be loaded, the error dialog shows, and closing it
 * closes the screen.
 */
public class AppProfileActivity extends Activity implements WSRequest.IWSRequestCallback {
    public static final String APP_ID = "AppId";

    private WSRequest mRequest;
    private AppProfile mAppProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_profile_screen);
        // The handler reads mAppProfile, which receivedResponse sets just before it enables this
        // button.
        findViewById(R.id.btn_market).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((YGApplication) getApplication()).doAction(AppProfileActivity.this,
                        mAppProfile.getActionObject());
            }
        });
        // A missing extra falls back to app id 0.
        mRequest = ((YGApplication) getApplication()).getRequestFactory()
                .createRequestGetAppProfile(this, getIntent().getIntExtra(APP_ID, 0));
        mRequest.submit();
    }

    @Override
    protected void onDestroy() {
        // The request is cancelled when the screen is destroyed, whether or not a callback has
        // arrived.
        mRequest.cancel();
        super.onDestroy();
    }

    @Override
    public void receivedResponse(WSRequest request) {
        findViewById(R.id.pb_loading_app).setVisibility(View.GONE);
        mAppProfile = new AppProfile(new AppProfileObject((JSONObject) request.getResult()));
        ((AsyncImageView) findViewById(R.id.iv_app_icon)).fetch(mAppProfile.getAppIconUrl(),
                (YGApplication) getApplication());
        ((TextView) findViewById(R.id.tv_app_text)).setText(mAppProfile.getTitle());
        findViewById(R.id.btn_market).setEnabled(true);
    }

    @Override
    public void receivedError(WSRequest request) {
        findViewById(R.id.pb_loading_app).setVisibility(View.GONE);
        YGErrorDialog dialog = new YGErrorDialog(this);
        // Being non-cancelable, the dialog does not close on back, and the screen ends only
        // through the dismiss listener below.
        dialog.setCancelable(false);
        // A connection failure shows the connection image; any other status shows the server
        // image.
        dialog.setMessageImage(request.getResultStatusCode() == WSRequest.STATUS_CONNECTION_ERROR
                ? R.drawable.error_msg_connection : R.drawable.error_msg_server);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }
}
