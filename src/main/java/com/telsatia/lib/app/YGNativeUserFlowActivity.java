/*
 * Runs a sign-up screen where the user picks Facebook or Google login, accepts the terms if not
 * yet accepted, and then trades the provider's access token for an account through a web-service
 * request. A button click records mAuthMethod and calls getAgreements, which either authenticates
 * at once or opens the agreement activity, whose result comes back through onActivityResult.
 * Provider results arrive on loginSucceeded or loginFailed and are posted to MyHandler, which
 * chooses the handler for each provider by mAuthMethod and submits mRegisterRequest.
 * receivedResponse and receivedError end the flow, and the progress panel and main layout are
 * always toggled as a pair.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.auth.facebook.FBSession;
import com.telsatia.lib.auth.google.GoogleAuthActivity;
import com.telsatia.lib.js.YGAuthenticationListener;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class YGNativeUserFlowActivity extends YGUserFlowActivity implements WSRequest.IWSRequestCallback, YGAuthenticationListener {
	
	/**
	 * AUTH_* values are stored in mAuthMethod to choose the provider for authenticate, MyHandler
	 * and onErrorAuthConnect; they are not the bit values read from the AuthType extra in init.
	 */
	public static final int	AUTH_NONE						= 0x00;
	public static final int	AUTH_FB							= 0x01;
	public static final int	AUTH_GMAIL						= 0x02;
	
	/**
	 * Request code for the agreement activity; onActivityResult sends any other request code to
	 * FBSession.
	 */
	public static final int ACT_USER_AGREEMENT				= 0xc9;
	
	private static final int DLG_ERROR						= 0x01;
	
    /**
     * Set by a login button before getAgreements runs; while it is AUTH_NONE, authenticate and the
     * success branch of MyHandler do nothing.
     */
    private int mAuthMethod									= AUTH_NONE;
	
	private RelativeLayout mMainLayout						= null;
	private RelativeLayout mProgressDialog					= null;
	
	/**
	 * Created along with the activity, so replayed login callbacks run on the looper of the thread
	 * that built it.
	 */
	private MyHandler mHandler								= new MyHandler();
    
    /**
     * The one tracked registration request; callbacks for any other request are only passed to the
     * superclass.
     */
    private WSRequest mRegisterRequest						= null;
	
	protected String LOG_TAG_PREFIX							= "nuf.v2";
	
	/**
	 * Non-null while the exit prompt is open, so repeated close clicks never stack prompts.
	 */
	private Dialog mdlgExit									= null;
    
    @Override
	protected void onDestroy() {
		if (mRegisterRequest != null) {
			mRegisterRequest.cancel();
			mRegisterRequest = null;
		}
		hideProgressSpinner();
		super.onDestroy();
	}
	
	@Override
	protected void init() {
        mUseLoadingSplash = true;
		
		int authType = AUTH_NONE;
		String contents_name = null;
		Intent intent = getIntent();
		// With no intent, authType stays AUTH_NONE and the buttons are enabled from the stored
		// registration state instead.
		if (intent != null) {
			contents_name = intent.getStringExtra("UserflowName");
			authType = intent.getIntExtra("AuthType", AUTH_NONE);
		}

		setLayoutResourceIds();
		setContentView(R.layout.nuf_title_screen);
		
		mMainLayout = (RelativeLayout)findViewById(R.id.grp_nuf_main);
		mProgressDialog = (RelativeLayout)findViewById(R.id.grp_nuf_progress);
		
		ImageButton fbbtn = (ImageButton)findViewById(R.id.btn_login_facebook);
		fbbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX, ".signup.fb", System.currentTimeMillis());
                mAuthMethod = AUTH_FB;
				getAgreements();
			}
		});
		
		ImageButton ggbtn = (ImageButton)findViewById(R.id.btn_login_google);
		ggbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX, ".signup.gmail", System.currentTimeMillis());
                mAuthMethod = AUTH_GMAIL;
				getAgreements();
			}
		});
		
		// Bit 2 marks Facebook, bit 4 marks Gmail
		if (authType > 0) {
			fbbtn.setEnabled((authType & 2) > 0);
			ggbtn.setEnabled((authType & 4) > 0);
		} else {
	        // Here the same bits mean already registered, so a set bit disables that provider;
	        // curRegistered 4 leaves Facebook on and Google off.
	        int curRegistered = ((YGApplication)getApplication()).isRegisteredPlayer();
			fbbtn.setEnabled((curRegistered & 2) == 0);
			ggbtn.setEnabled((curRegistered & 4) == 0);
		}
		
		ImageButton ebtn = (ImageButton)findViewById(R.id.btn_close);
		ebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".exit.click", "", System.currentTimeMillis());
				confirmExit();
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_ERROR:
			YGErrorDialog errdialog = new YGErrorDialog(this);
			errdialog.setBackgroundImage(R.drawable.error_popup_bg_auth);
			dialog = errdialog;
			break;
		}
		return dialog;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACT_USER_AGREEMENT:
			// data is read only on RESULT_OK; a cancelled or declined agreement restores the main
			// layout instead of authenticating.
			if (resultCode == Activity.RESULT_OK) {
				boolean agreed = data.getBooleanExtra("AgreementStatus", false);
				if (agreed) {
					authenticate();
				} else {
					hideProgressSpinner();
				}
			} else {
				hideProgressSpinner();
			}
			break;
        // Any other request code is treated as the Facebook login result and handed to FBSession,
        // with the spinner shown while it completes.
        default:
        	showProgressSpinner();
    		FBSession.getInstance().authorizeCallback(requestCode, resultCode, data);
			break;
		}
	}

	private void confirmExit() {
		// A second call while the prompt exists does nothing; both buttons clear mdlgExit so the
		// next close click builds a new prompt.
		if (mdlgExit == null) {
			mdlgExit = new Dialog(this, R.style.PopupDialog);
			mdlgExit.setContentView(R.layout.nuf_exit_popup);
			
			ImageButton btnYes = (ImageButton)mdlgExit.findViewById(R.id.btn_yes);
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YGLogManager.getInstance().addLog("exit.prompt.leave", "", System.currentTimeMillis());
					mdlgExit.dismiss();
					finish();
					mdlgExit = null;
				}
			});
			
			ImageButton btnNo = (ImageButton)mdlgExit.findViewById(R.id.btn_no);
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YGLogManager.getInstance().addLog("exit.prompt.cancel", "", System.currentTimeMillis());
					mdlgExit.dismiss();
					mdlgExit = null;
				}
			});

			mdlgExit.show();
			
			YGLogManager.getInstance().addLog("exit.prompt", "", System.currentTimeMillis());
		}
	}
	
    private void getAgreements() {
    	// The spinner is shown first, so the main layout stays hidden while the agreement screen
    	// is open and during login; a stored acceptance skips that screen.
    	showProgressSpinner();
		YGApplication app = (YGApplication)getApplication();
		Preferences pref = app.getPreferences();
		boolean agreed = pref.isAgreedOnTOS();
		if (agreed) {
			authenticate();
		} else {
			Intent intent = new Intent(this, UserAgreementActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, ACT_USER_AGREEMENT);
		}
	}
    
    private void authenticate() {
        // AUTH_NONE matches no case, so the spinner stays visible and no login starts.
        switch (mAuthMethod) {
            case AUTH_FB:
            	showProgressSpinner();
                loginFBConnect(this);
                break;
            case AUTH_GMAIL:
            	showProgressSpinner();
                loginWithGmail(this);
                break;
        }
    }
	
	private void loginFBConnect(YGAuthenticationListener listener) {
		// Registered before login so the outcome reaches loginSucceeded or loginFailed; it is
		// removed again in onSuccessFacebookConnect or onErrorAuthConnect.
		FBSession.getInstance().addAuthListener(listener);
		FBSession.getInstance().login(this);
	}
    
    private void loginWithGmail(YGAuthenticationListener listener) {
        // Registered statically before GoogleAuthActivity starts; onSuccessGmailConnect and
        // onErrorAuthConnect unregister it.
        GoogleAuthActivity.registerAuthListener(listener);
        Intent intent = new Intent(this, GoogleAuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
	
	private void onAuthenticated(String userInfo) {
		parseUserInfo(userInfo);
	}
	
	private void showProgressSpinner() {
		// Resets the message each time, then hides the main layout; hideProgressSpinner does the
		// exact reverse.
		TextView tv_message = (TextView)findViewById(R.id.tv_nuf_progress_text);
		tv_message.setText(getResources().getString(R.string.msg_in_progress_registeration));
		if (mProgressDialog.getVisibility() != View.VISIBLE) {
			mProgressDialog.setVisibility(View.VISIBLE);
		}
		if (mMainLayout.getVisibility() != View.GONE) {
			mMainLayout.setVisibility(View.GONE);
		}
	}
	
	private void hideProgressSpinner() {
		if (mMainLayout.getVisibility() != View.VISIBLE) {
			mMainLayout.setVisibility(View.VISIBLE);
	    }
	    if (mProgressDialog.getVisibility() != View.GONE) {
	    	mProgressDialog.setVisibility(View.GONE);
	    }
	}
	
	@Override
	public void loginSucceeded(String accessToken) {
		// The token goes through MyHandler, so the view changes made by the per-provider handlers
		// run on the handler's looper rather than on the caller's thread.
		Message msg = new Message();
		msg.what = MyHandler.MSG_SUCCESS;
		msg.obj = accessToken;
		mHandler.sendMessage(msg);
	}

	@Override
	public void loginFailed(int errCode, String errMessage) {
		Message msg = new Message();
		msg.what = MyHandler.MSG_ERROR;
		// errMessage is dropped, so only the code reaches onErrorAuthConnect.
		msg.arg1 = errCode;
		mHandler.sendMessage(msg);
	}
	
	private void onSuccessFacebookConnect(String accessToken) {
		FBSession.getInstance().removeAuthListener(this);
		
		// An older request is cancelled before being replaced, so receivedResponse matches only
		// the newest one by identity.
		if (mRegisterRequest != null) {
			mRegisterRequest.cancel();
		}
		
        YGApplication app = (YGApplication)getApplication();
        WSRequestFactory requestFactory = app.getRequestFactory();
        mRegisterRequest = requestFactory.createRequestAuthByFB(this, accessToken);
        // A null request from the factory submits nothing and leaves the spinner as it is.
        if (mRegisterRequest != null) {
        	showProgressSpinner();
        	mRegisterRequest.submit();
        }
	}
    
    private void onSuccessGmailConnect(String accessToken) {
        GoogleAuthActivity.unregisterAuthListener(this);
        
        if (mRegisterRequest != null) {
            mRegisterRequest.cancel();
        }
        
        YGApplication app = (YGApplication)getApplication();
        WSRequestFactory requestFactory = app.getRequestFactory();
        mRegisterRequest = requestFactory.createRequestAuthByGmail(this, accessToken);
        if (mRegisterRequest != null) {
        	showProgressSpinner();
            mRegisterRequest.submit();
        }
    }
	
	private void onErrorAuthConnect(int code, String message) {
		switch (mAuthMethod) {
        case AUTH_FB:
        	FBSession.getInstance().removeAuthListener(this);
	        showDialog(DLG_ERROR);
	        break;
        case AUTH_GMAIL:
        	GoogleAuthActivity.unregisterAuthListener(this);
            // A Gmail error code of -1 closes without the error dialog, while Facebook errors
            // always show it.
            if (code != -1) {
                showDialog(DLG_ERROR);
            }
            break;
        }
		// Runs for every auth method, including AUTH_NONE, so the main layout always comes back
		// after an error.
		hideProgressSpinner();
	}

	@Override
	public void receivedResponse(WSRequest request) {
		if (request == mRegisterRequest) {
			try {
				JSONObject obj = (JSONObject)request.getResult();
				// Only a yuser object that carries yoink_token reaches onAuthenticated; a null
				// result or a missing yuser skips it, yet the request is still cleared below.
				if (obj != null) {
					JSONObject user = obj.optJSONObject("yuser");
					if (user != null) {
						// Throws when the token is missing, skipping authentication
						user.getString("yoink_token");
			        	onAuthenticated(user.toString());
		        	} else {
		        		obj = new JSONObject();
		        	}
				}
			} catch (JSONException e) {
			}
			mRegisterRequest = null;
			
			// mdlgNickname comes from the superclass; the activity finishes only when that dialog
			// is not open.
			if (mdlgNickname == null) {
		    	finish();
		    }
		}
		super.receivedResponse(request);
	}
	
	private void showErrorDialog(int code) {
		// The server-error image is the default; only STATUS_CONNECTION_ERROR switches to the
		// connection image, and the dialog cannot be cancelled.
		int msgId = R.drawable.error_msg_server;
		if (code == WSRequest.STATUS_CONNECTION_ERROR) {
			msgId = R.drawable.error_msg_connection;
		}
		YGErrorDialog dialog = new YGErrorDialog(this);
		dialog.setCancelable(false);
		dialog.setMessageImage(msgId);
		dialog.show();
	}
	
	
	@Override
	public void receivedError(WSRequest request) {
		if (request == mRegisterRequest) {
			request.getResult();
			hideProgressSpinner();
			mRegisterRequest = null;
			
			// The status code chooses the message image in showErrorDialog.
			int status = request.getResultStatusCode();
			showErrorDialog(status);
		}
		super.receivedError(request);
	}
	
    /**
     * Success is sent to the per-provider handler chosen by mAuthMethod with the token from
     * msg.obj; errors go to onErrorAuthConnect with the code from arg1 and a null message.
     */
    private class MyHandler extends Handler {
        public static final int MSG_SUCCESS = 0;
        public static final int MSG_ERROR = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    switch (mAuthMethod) {
                        case AUTH_FB:
                            onSuccessFacebookConnect((String) msg.obj);
                            break;
                        case AUTH_GMAIL:
                            onSuccessGmailConnect((String) msg.obj);
                            break;
                    }
                    break;
                case MSG_ERROR:
                    onErrorAuthConnect(msg.arg1, null);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
