/*
 * Runs a Google sign-in as a short-lived screen: onCreate shows the device's Google accounts, and
 * how that dialog is dismissed decides the rest. A picked account leads to requestToken(), whose
 * AccountManager callback reports the token or error and closes the screen; any other dismissal
 * reports ERROR_CANCELED and closes it at once. The listener list is static, so listeners register
 * before this screen starts and stay registered across its instances until removed.
 */
package com.telsatia.lib.auth.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.telsatia.lib.js.YGAuthenticationListener;
import com.telsatia.lib.widget.SelectGoogleAccountDialog;

import java.util.ArrayList;

/**
 * Google sign-in: lets the player pick one of the device's Google accounts, gets a token for it
 * from the AccountManager and tells the registered listeners (-1: cancelled). "Link account"
 * opens the system's add-account screen.
 */
public class GoogleAuthActivity extends Activity {

    public static final String ACCOUNT_TYPE = "com.google";
    public static final String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";
    public static final int ERROR_CANCELED = -1;
    public static final int ERROR_AUTH = 1;

    /**
     * Shared by every instance and guarded by the class lock, which the static synchronized
     * methods and notifyListeners all take.
     */
    private static final ArrayList<YGAuthenticationListener> sListeners = new ArrayList<YGAuthenticationListener>();

    public static synchronized void registerAuthListener(YGAuthenticationListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static synchronized void unregisterAuthListener(YGAuthenticationListener listener) {
        sListeners.remove(listener);
    }

    /**
     * Works on a copy taken under the class lock, so a listener may register or unregister from
     * inside its callback.
     */
    private static void notifyListeners(String token, int errCode, String errMessage) {
        ArrayList<YGAuthenticationListener> listeners;
        synchronized (GoogleAuthActivity.class) {
            listeners = new ArrayList<YGAuthenticationListener>(sListeners);
        }
        for (YGAuthenticationListener listener : listeners) {
            if (token != null) {
                listener.loginSucceeded(token);
            } else {
                listener.loginFailed(errCode, errMessage);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        final SelectGoogleAccountDialog dialog = new SelectGoogleAccountDialog(this, accounts);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                Account account = dialog.getSelectedAccount();
                if (account != null) {
                    requestToken(account);
                    // Returns before finish(): the screen stays open until the token callback
                    // finishes it, since getAuthToken shows any prompt over it.
                    return;
                }
                // Dismissed with no account picked and not cancelled, the add-account screen
                // opens, yet listeners still hear ERROR_CANCELED because this sign-in yields no
                // token.
                if (!dialog.isCanceled()) {
                    linkAccount();
                }
                notifyListeners(null, ERROR_CANCELED, "canceled");
                finish();
            }
        });
        dialog.show();
    }

    private void linkAccount() {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { ACCOUNT_TYPE });
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no settings screen: the player adds the account some other way
        }
    }

    private void requestToken(Account account) {
        // Passing this activity lets the AccountManager show its own prompts, such as a consent
        // screen, over it; the null handler runs the callback on the main thread.
        AccountManager.get(this).getAuthToken(account, AUTH_TOKEN_TYPE, null, this,
                new AccountManagerCallback<Bundle>() {
                    public void run(AccountManagerFuture<Bundle> future) {
                        String token = null;
                        String error = null;
                        try {
                            // getResult() throws when the request was cancelled or the
                            // authenticator or network failed; the exception's text becomes the
                            // error message.
                            token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                        } catch (Exception e) {
                            error = e.toString();
                        }
                        // A result without KEY_AUTHTOKEN leaves both null, so listeners get
                        // ERROR_AUTH with a null message.
                        if (token != null) {
                            notifyListeners(token, 0, null);
                        } else {
                            notifyListeners(null, ERROR_AUTH, error);
                        }
                        finish();
                    }
                }, null);
    }
}
