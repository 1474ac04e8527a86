/*
 * Shows a player's profile loaded from the server and lets the user edit the nickname and photo.
 * init binds the views and requests the user profile. That response fills in the nickname and
 * photo, enables Edit, and chains a request for the last-played app's profile, whose response
 * fills in the app icon and title. Edit mode swaps the label for an input field, and Save sends a
 * JSON update. The nickname, photo, player object and stored preferences are changed only after
 * the server accepts the update. All three requests report back through receivedResponse and
 * receivedError, which match the request by reference against the fields.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.SelectPhotoDialog;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppProfileObject;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for all three server requests and as the TextWatcher of the nickname field.
 */
public class UserProfileActivity extends Activity implements WSRequest.IWSRequestCallback, TextWatcher {
	/**
	 * Intent extra that picks another layout; that layout must contain every view id init looks up
	 * and casts.
	 */
	public static final String LAYOUT_ID = "LayoutId";
	/**
	 * Intent extra for the profile's user id; without it init uses the current player's id.
	 */
	public static final String USER_ID = "YoinkId";
	public static final String LOG_TAG_PREFIX = "user_profile";
	
	/**
	 * Dialog id passed to showDialog and handled in onCreateDialog.
	 */
	private static final int DLG_SELECT_PHOTO = 0; 
			
	/**
	 * Read again in init as the fallback when the intent has no LAYOUT_ID extra.
	 */
	protected int mID_LAYOUT_USER_PROFILE_SCREEN = R.layout.user_profile_screen;
	private int mLayoutId = mID_LAYOUT_USER_PROFILE_SCREEN;
	/**
	 * The three request fields are non-null only while their request is outstanding. The response
	 * and error callbacks set them back to null, and the load methods submit nothing while theirs
	 * is still set.
	 */
	private WSRequest mrequestUserProfile;
	private WSRequest mrequestAppProfile;
	private WSRequest mrequestUpdateUserProfile;
	/**
	 * Stays 0 until init reads the intent; the app button is clickable only when this is positive.
	 */
	private int mUserId = 0;
	/**
	 * Taken from the loaded user profile's last-played app id.
	 */
	private int mAppId = 0;
	private LeaderboardScoreObject	mUserData = null;
	private AppProfileObject	mAppData = null;
	private Player mMe = null;
	/**
	 * Last saved nickname and the baseline isDirty compares against; set to "" instead of null
	 * after a load.
	 */
	private String mNickname = "";
	/**
	 * True between switchToEditMode and switchToViewMode; gates the photo click, the app button
	 * and Back-key handling.
	 */
	private boolean mInEdit = false;
	private TextView mtvNickname = null;
	private EditText metNickname = null;
	private Button mbtnApp = null;
	private TextView mAppText = null;
	private AsyncImageView mivAppIcon = null;
	private AsyncImageView mivPhoto = null;
	private ImageButton mbtnEdit = null;
	private ImageButton mbtnSave = null;
	private ImageButton mbtnCancel = null;
	private ImageButton mbtnExit = null;
	private ProgressBar mpbLoadingUser = null;
	private ProgressBar mpbLoadingApp = null;
	/**
	 * murlPhoto is the saved photo URL; mnewUrlPhoto is a pending pick, and null means no photo
	 * change.
	 */
	private String murlPhoto = null;
	private String mnewUrlPhoto = null;
	private ImageView mivPhotoEdit = null;
	/**
	 * Drawable of the pending pick, which switchToViewMode shows instead of refetching murlPhoto.
	 */
	private Drawable mNewImage = null;
	/**
	 * Non-null while the leave-edit popup is open, so confirmExitFromEditMode cannot open a second
	 * one.
	 */
	private Dialog mdlgExit = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hide the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before setContentView, so it comes before init, which sets
		// the content view.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);

		init();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels each request still outstanding before the activity is destroyed.
		if (mrequestUserProfile != null) {
			mrequestUserProfile.cancel();
		}
		
		if (mrequestAppProfile != null) {
			mrequestAppProfile.cancel();
		}
		
		if (mrequestUpdateUserProfile != null) {
			mrequestUpdateUserProfile.cancel();
		}		
		
		super.onDestroy();
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "user_id:" + mUserId,
										  System.currentTimeMillis());
	}
	
	@Override
	protected void onPause() {
		// isFinishing separates a real exit from a temporary pause, so the end log is added and
		// the logs are posted only once, on exit.
		if (isFinishing()) {
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "user_id:" + mUserId,
											  System.currentTimeMillis());
			YGLogManager.getInstance().postLogs();
		}
		
		super.onPause();
	}
	
	@Override
	protected Dialog onCreateDialog(int dialog) {
		// Returns null for any id other than DLG_SELECT_PHOTO.
		SelectPhotoDialog	sad = null;		
		
		switch (dialog) {
			case DLG_SELECT_PHOTO:
				// Managed dialogs are created once per id and then reused, so the dialog keeps the
				// murlPhoto it got on first show.
				sad = new SelectPhotoDialog(this, murlPhoto);
				sad.setOnItemSelectedListener(new SelectPhotoDialog.OnItemSelectedListener() {
					@Override
					public void itemSelected(String url, Drawable image) {
						mnewUrlPhoto = url;
						mNewImage = image;
						// The picked image is previewed at once, before anything is saved.
						mivPhoto.setImageDrawable(mNewImage);
						
						// Picking the photo that is already saved drops the pending change; Save
						// stays enabled only for a pending, valid nickname change.
						if (mnewUrlPhoto.equals(murlPhoto)) {
							mbtnSave.setEnabled(isDirty() && !hasError());
							mnewUrlPhoto = null;
							mNewImage = null;
						}
						else {						
							mbtnSave.setEnabled(true);
						}
					}
				});
				break;
		}
		
		return sad;
	}
	
	/**
	 * Combines the trimmed-length check in validateNickname with a raw-length check. For example,
	 * 20 spaces followed by "abcd" trims to 4 and passes validateNickname, but its raw length of
	 * 24 exceeds 16, so it is still an error. Either failure shows the error icon and disables
	 * Save.
	 */
	private boolean hasError() {
		boolean	error = false;
		String nickname = metNickname.getText().toString();
		
		if (!validateNickname(nickname)) {
			error = true; 
		}
	
		// The raw length includes spaces, unlike the trimmed length used in validateNickname.
		int 	nicknameLen = nickname == null ? 0 : nickname.length();

		if (nicknameLen < 4 || nicknameLen > 16) { 
			findViewById(R.id.iv_nickname_error).setVisibility(View.VISIBLE);
			mbtnSave.setEnabled(false);
			error = true;
		}
	
		return error;
	}
	
	/**
	 * True when a pending photo differs from the saved one, or when the field text differs from
	 * mNickname.
	 */
	private boolean isDirty() {
		boolean	dirty = false;
		
		if (mnewUrlPhoto != null && !mnewUrlPhoto.equals(murlPhoto)) {
			dirty = true;
		}
		
		String nickname = metNickname.getText().toString();		
		if (nickname != null && !mNickname.equals(nickname)) {
			dirty = true;
		}

		return dirty;
	}
	
	private void init() {
		YGApplication ygApp = (YGApplication)getApplication();
		// The player is the default user id and is updated after a successful save.
		mMe = ygApp.getPlayer();
		
		Intent intent = getIntent();
		if (intent != null) {
			// Without the extra, the screen shows the current player's own profile.
			mUserId = intent.getIntExtra(USER_ID, mMe.getYoinkId());			
			mLayoutId = intent.getIntExtra(LAYOUT_ID, mID_LAYOUT_USER_PROFILE_SCREEN);				
		}
		
		// Must come before every findViewById call below.
		setContentView(mLayoutId);
		
		mivAppIcon = (AsyncImageView)findViewById(R.id.iv_app_icon);
		mivPhotoEdit = (ImageView)findViewById(R.id.iv_photo_edit);
		mivPhoto = (AsyncImageView)findViewById(R.id.iv_user_photo);
		// Taps on the photo only open the picker while in edit mode.
		mivPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInEdit) {
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".profilepicture.click", "", System.currentTimeMillis());
					
					showDialog(DLG_SELECT_PHOTO);
				}
			}
		});
		mpbLoadingUser = (ProgressBar)findViewById(R.id.pb_loading_user);
		mpbLoadingApp = (ProgressBar)findViewById(R.id.pb_loading_app);
		mtvNickname = (TextView)findViewById(R.id.tv_nickname);
		metNickname = (EditText)findViewById(R.id.et_nickname);
		// Registered before any load, so each setText on this field runs validateNickname through
		// onTextChanged.
		metNickname.addTextChangedListener(this);
		metNickname.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				if (mInEdit) {
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".nickname.click", "", System.currentTimeMillis());
				}
			}			
		});
		
		metNickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				EditText et = (EditText)v;				
				// The result is ignored; the call only refreshes the error icon and the Save
				// state.
				validateNickname(et.getText().toString());

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);					
				// Returning true consumes the editor action after the keyboard is hidden.
				return true;
			}
		});
		
		mAppText = (TextView)findViewById(R.id.tv_app_text);
		mbtnApp = (Button)findViewById(R.id.btn_market);
		mbtnApp.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Logs only when a last-played app is known. Launching also needs a non-zero user
				// id, view mode, loaded app data and an action object.
				if (mUserData != null && mUserData.getLastPlayedAppId() > 0) {
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".app.click", String.valueOf(mUserData.getLastPlayedAppId()), System.currentTimeMillis());
				
					if (mUserId != 0 && !mInEdit && mAppData != null) {
						ActionObject actionObject = mAppData.getActionData();
						if (actionObject != null) {
							YGApplication app = (YGApplication)getApplication();
							app.doAction(UserProfileActivity.this, actionObject);
						}
					}
				}
			}
		});
		
		mbtnEdit = (ImageButton)findViewById(R.id.btn_edit);
		// Stays disabled until onUserProfileLoadedFromServer enables it.
		mbtnEdit.setEnabled(false);
		mbtnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".edit.click", "", System.currentTimeMillis());
				
				switchToEditMode();
			}
		});
		
		mbtnSave = (ImageButton)findViewById(R.id.btn_save);
		// Starts disabled; validateNickname and photo picks enable it.
		mbtnSave.setEnabled(false);
		mbtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".save.click", "", System.currentTimeMillis());
				
				saveUserProfile();
			}
		});
		
		mbtnCancel = (ImageButton)findViewById(R.id.btn_cancel);
		mbtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".cancel.click", "", System.currentTimeMillis());

				// Cancel follows the same path as Back in edit mode.
				confirmExitFromEditMode();				
			}
		});
		
		mbtnExit = (ImageButton)findViewById(R.id.btn_close);
		mbtnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".exit.click", "", System.currentTimeMillis());
				
				finish();
			}
		});
		
		// The only request started directly; the app profile request is chained from the user
		// profile response.
		loadUserProfileFromServer();
	}
	
	private void loadUserProfileFromServer() { 
		// Skips submitting while a previous request is pending; the spinner is shown only if the
		// factory returned a request.
		if (mrequestUserProfile == null) {
			YGApplication app = (YGApplication)getApplication();
			WSRequestFactory	requestFactory = app.getRequestFactory();
			mrequestUserProfile = requestFactory.createRequestGetUserProfile(this, mUserId);
			if (mrequestUserProfile != null) { 
				mrequestUserProfile.submit();
				mpbLoadingUser.setVisibility(View.VISIBLE);
			}
		}	
	}
	
	private void loadAppProfileFromServer() {
		if (mrequestAppProfile == null) {
			YGApplication app = (YGApplication)getApplication();
			WSRequestFactory requestFactory = app.getRequestFactory();
			// mAppId is passed as it is, with no check for 0 here.
			mrequestAppProfile = requestFactory.createRequestGetAppProfile(this, mAppId);
			if (mrequestAppProfile != null) {
				mrequestAppProfile.submit();
				mpbLoadingApp.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void onUserProfileLoadedFromServer(WSRequest request) {
		Object obj = request.getResult();
		if (obj != null) {
			mUserData = new LeaderboardScoreObject((JSONObject)obj);
			
			if (mUserData != null) {
				YGApplication	app = (YGApplication)getApplication();
				
				mNickname = mUserData.getNickName();
				// Normalized to "" so that the equals check in isDirty has a non-null receiver.
				if (mNickname == null) mNickname = "";
				
				mtvNickname.setText(mNickname);
				// Runs validateNickname through the TextWatcher.
				metNickname.setText(mNickname);
								
				murlPhoto = mUserData.getPhotoUrl1();
				mivPhoto.fetch(murlPhoto, app);
				
				mbtnEdit.setEnabled(true);
				
				mAppId = mUserData.getLastPlayedAppId();
				// Chains the second request only after the user profile has arrived, because it
				// needs the last-played app id.
				loadAppProfileFromServer();			
			}			
		}
	}

	private void onAppProfileLoadedFromServer(WSRequest request) {
		Object obj = request.getResult();
		if (obj != null) {
			mAppData = new AppProfileObject((JSONObject)obj);

			if (mAppData != null) {
				String iconUrl = mAppData.getIconUrl();
				mivAppIcon.fetch(iconUrl, (YGApplication)getApplication());
				
				mAppText.setText(mAppData.getAppTitle());
				// Clickable only for a positive user id, though the button is enabled either way.
				mbtnApp.setClickable(mUserId > 0);
				mbtnApp.setEnabled(true);
			}
		}
	}
	
	private void switchToEditMode() {
		// Each edit starts from the nickname currently shown on the label.
		metNickname.setText(mtvNickname.getText());
		mivPhotoEdit.setVisibility(View.VISIBLE);		
		mtvNickname.setVisibility(View.GONE);
		metNickname.setVisibility(View.VISIBLE);
		metNickname.clearFocus();
		mbtnEdit.setVisibility(View.GONE);
		mbtnExit.setVisibility(View.GONE);
		// Comes after the setText above, whose validation may have enabled Save, so an unchanged
		// nickname leaves Save disabled.
		mbtnSave.setEnabled(false);
		mbtnSave.setVisibility(View.VISIBLE);
		mbtnCancel.setVisibility(View.VISIBLE);
		findViewById(R.id.iv_edit_mode).setVisibility(View.VISIBLE);
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(metNickname.getWindowToken(), 0);
		
		mInEdit = true;
	}
	
	private void switchToViewMode() {
		mtvNickname.setText(mNickname);
		mivPhotoEdit.setVisibility(View.INVISIBLE);
		// After a successful save mNewImage is not cleared, so the picked drawable keeps being
		// shown rather than a refetch of murlPhoto.
		if (mNewImage != null) {
			mivPhoto.setImageDrawable(mNewImage);
		}
		else {
			mivPhoto.fetch(murlPhoto, (YGApplication)getApplication());
		}
		mtvNickname.setVisibility(View.VISIBLE);
		metNickname.setVisibility(View.GONE);
		metNickname.clearFocus();
		mbtnSave.setVisibility(View.GONE);
		mbtnSave.setEnabled(false);
		mbtnCancel.setVisibility(View.GONE);
		findViewById(R.id.iv_edit_mode).setVisibility(View.GONE);
		// Clears any nickname error left over from editing.
		findViewById(R.id.iv_nickname_error).setVisibility(View.GONE);
		mbtnEdit.setVisibility(View.VISIBLE);
		mbtnExit.setVisibility(View.VISIBLE);
		
		mInEdit = false;
	}

	private void saveUserProfile() {
		// An invalid nickname does nothing here beyond the error icon and disabled Save that
		// hasError sets.
		if (!hasError()) {
			if (!isDirty()) {
				// Just switch to view mode if nothing has been changed.
				switchToViewMode();
			}
			else {
				String nickname = metNickname.getText().toString();
				String userProfile = null;
				
				try {
					JSONObject jsonProfile = new JSONObject();
					
					// display_name is always sent; profile_pic is sent only when a new photo was
					// picked.
					jsonProfile.put("display_name", nickname);
					if (mnewUrlPhoto != null) {
						jsonProfile.put("profile_pic", mnewUrlPhoto);
					}
					
					userProfile = jsonProfile.toString();
				}
				catch (JSONException e) {
					// On a JSON failure nothing is sent and the screen stays in edit mode.
					return;
				}
				
				YGApplication app = (YGApplication)getApplication();
	
				WSRequestFactory	requestFactory = app.getRequestFactory();
				// The update is made with the application's app id, not with mUserId.
				mrequestUpdateUserProfile = requestFactory.createRequestSetUserProfile(this, app.getAppId(), userProfile);

				if (mrequestUpdateUserProfile != null) {
					mrequestUpdateUserProfile.submit();
					
					// The nickname and photo are committed in receivedResponse. Edit mode ends in
					// receivedResponse or receivedError, not here.
					mpbLoadingUser.setVisibility(View.VISIBLE);
				}
			}			
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back during edit mode asks to leave instead of finishing the activity; only key-down is
		// intercepted, and every other key goes to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && mInEdit) {
			confirmExitFromEditMode();
			
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	private void confirmExitFromEditMode() {
		// Does nothing while the popup is open or while the nickname is invalid. For example, with
		// a 3-character nickname, Cancel or Back only leaves the error shown.
		if (mdlgExit == null && !hasError()) {
			if (!isDirty()) {
				switchToViewMode();
			}
			else {
				// The popup is offered only when something has changed; otherwise edit mode simply
				// ends.
				mdlgExit = new Dialog(this, R.style.PopupDialog);
				mdlgExit.setContentView(R.layout.user_profile_exit_edit_popup);				
				ImageButton btn = (ImageButton)mdlgExit.findViewById(R.id.btn_yes);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						YGLogManager.getInstance().addLog("edit.prompt.save", "", System.currentTimeMillis());

						mdlgExit.dismiss();
						mdlgExit = null;
						saveUserProfile();
						// Leaves edit mode right after submitting; until the response arrives, the
						// label still shows the old mNickname.
						switchToViewMode();
					}
				});
				
				btn = (ImageButton)mdlgExit.findViewById(R.id.btn_no);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						YGLogManager.getInstance().addLog("edit.prompt.not_save", "", System.currentTimeMillis());
						
						// Discarding restores the field from the label and drops the pending
						// photo.
						metNickname.setText(mtvNickname.getText());
						mnewUrlPhoto = null;
						mNewImage = null;
						mdlgExit.dismiss();
						mdlgExit = null;
						switchToViewMode();
					}
				});
				
				mdlgExit.show();
				
				YGLogManager.getInstance().addLog("exit.prompt", "", System.currentTimeMillis());
			}
		}		
	}
	
	private void showErrorDialog(int errorCode) {
		// Defaults to the server-error image; a connection failure switches it to the
		// connection-error image.
		int				msgId = R.drawable.error_msg_server;

		// The server could not be reached.
		if (errorCode == WSRequest.STATUS_CONNECTION_ERROR) {
			msgId = R.drawable.error_msg_connection; 
		}
		
		YGErrorDialog errorDialog = new YGErrorDialog(this);
		
		// The dialog cannot be cancelled, and dismissing it finishes the activity; only a failed
		// user profile load calls this method.
		errorDialog.setCancelable(false);
		errorDialog.setMessageImage(msgId);
		errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		
		errorDialog.show();
	}
	
	@Override
	public void receivedResponse(WSRequest request) {
		// Requests are matched by reference, and each field is set to null after its handler so a
		// later load can submit again.
		if (request == mrequestUserProfile) {
			onUserProfileLoadedFromServer(request);			
			mpbLoadingUser.setVisibility(View.GONE);
			mrequestUserProfile = null;
		}
		else if (request == mrequestAppProfile) {
			onAppProfileLoadedFromServer(request);			
			mpbLoadingApp.setVisibility(View.GONE);
			mrequestAppProfile = null;
		}
		else if (request == mrequestUpdateUserProfile) {
			mpbLoadingUser.setVisibility(View.GONE);
			// The nickname, photo, player object and stored preferences are updated only after the
			// server accepts the change.
			mNickname = metNickname.getText().toString();
			if (mnewUrlPhoto != null) {
				murlPhoto = mnewUrlPhoto;
				mnewUrlPhoto = null;
			}
			mMe.setNickname(mNickname);
			mMe.setPhotoUrl1(murlPhoto);
			YGApplication app = (YGApplication)getApplication();
			// Saves the updated player to preferences after the server has accepted the change.
			app.getPreferences().savePlayer(mMe);
			switchToViewMode();
			mrequestUpdateUserProfile = null;
		}
	}

	@Override
	public void receivedError(WSRequest request) {
		if (request == mrequestUserProfile) {
			// The returned value is not used.
			request.getResult();
			
			mpbLoadingUser.setVisibility(View.GONE);
			
			mrequestUserProfile = null;			
			
			showErrorDialog(request.getResultStatusCode());
		}
		else if (request == mrequestAppProfile) {
			request.getResult();
			
			mpbLoadingApp.setVisibility(View.GONE);
			
			// A failed app profile load shows no dialog; the icon and title stay unset.
			mrequestAppProfile = null;
		}
		else if (request == mrequestUpdateUserProfile) {
			// On a failed update the form returns to view mode with the saved nickname and photo;
			// the pending photo is dropped.
			request.getResult();

			mpbLoadingUser.setVisibility(View.GONE);
			
			mnewUrlPhoto = null;
			mNewImage = null;
			switchToViewMode();
			
			mrequestUpdateUserProfile = null;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Revalidates on every keystroke, updating the error icon and the Save state.
		validateNickname(s.toString());
	}
	
	private boolean validateNickname(String nickname) {
		boolean	valid = true;
		int		nicknameLen = 0;
		
		if (nickname != null) {
			// Valid means a trimmed length from 4 to 16 inclusive; for example, "ab  " trims to 2
			// and is rejected.
			nicknameLen = nickname.trim().length();
		}
		
		if (nicknameLen >= 4 && nicknameLen <= 16) {
			// INVISIBLE rather than GONE keeps the icon's space in the layout.
			findViewById(R.id.iv_nickname_error).setVisibility(View.INVISIBLE);
			mbtnSave.setEnabled(true);
		}
		else {
			findViewById(R.id.iv_nickname_error).setVisibility(View.VISIBLE);
			mbtnSave.setEnabled(false);
			valid = false;
		}
		
		return valid;
	}
}
