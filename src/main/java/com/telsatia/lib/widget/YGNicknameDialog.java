/*
 * Prompts for a nickname and stays open until a valid one is confirmed, since the dialog is not
 * cancelable and swallows back and search keys. The done button trims the text, accepts 4 to 16
 * characters, logs the confirmation, passes the name to the listener and dismisses; otherwise it
 * shows an error image. Editor actions and key events on the field re-run the same length check
 * only to show or hide that image, and the editor action also hides the soft keyboard.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;

// Supply basic function for drawing nickname entry popup dialog
public class YGNicknameDialog extends Dialog {
	
	public interface OnNicknameListener
	{
		public void onConfirmed(String newNickname);
	}

	/**
	 * Optional; when unset, a valid nickname still closes the dialog but is passed to no one.
	 */
	private OnNicknameListener mlistenerNickname = null;

	public YGNicknameDialog(Context context) {
		this(context, R.layout.nickname_prompt);
	}

	public YGNicknameDialog(Context context, int layoutId) {
		super(context, R.style.PopupDialog);
		
		this.setOwnerActivity((Activity)context);
		this.setContentView(layoutId);
		this.initControls();
	}

	public YGNicknameDialog(Context context, View contentView) {
		super(context, R.style.PopupDialog);
		
		this.setOwnerActivity((Activity)context);
		this.setContentView(contentView);

		this.initControls();
	}

	private void initControls() {
		ImageButton btn = (ImageButton)findViewById(R.id.btn_done);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// The button, the nickname field and the error image must share one RelativeLayout
				// parent, since every lookup here goes through it.
				RelativeLayout dlg = (RelativeLayout)v.getParent();
				
				EditText et = (EditText)dlg.findViewById(R.id.et_nickname);
				String nickname = et.getText().toString();
				nickname = nickname.trim();
				// Writing the trimmed text back shows the user what was checked, e.g. "  Ace99  "
				// becomes "Ace99", length 5, which passes.
				et.setText(nickname);
				
				int len = (nickname == null ? 0 : nickname.length());
				// Bounds are inclusive: 3 characters shows the error, 4 and 16 pass, 17 shows it
				// again.
				if (len >= 4 && len <= 16)
				{
					YGLogManager.getInstance().addLog( "nickname.prompt.ok", "", System.currentTimeMillis());
					if ( mlistenerNickname != null )
						mlistenerNickname.onConfirmed(nickname);
					
					dismiss();
				}
				else
				{
					View iv = dlg.findViewById(R.id.iv_nickname_error);
					iv.setVisibility(View.VISIBLE);
				}
			}
		});
		
		this.setCancelable(false);
		this.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Returning true consumes these keys so they neither close the dialog nor start a
				// search; other keys pass on.
				if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				
				return false;
			}
		});
		
		EditText et = (EditText)findViewById(R.id.et_nickname);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				EditText et = (EditText)v;
				RelativeLayout dlg = (RelativeLayout)v.getParent();

				// Unlike the done button, this check trims only for counting and leaves the
				// field's text as typed.
				int len = et.getText().toString().trim().length();
				if (len >= 4 && len <= 16)
				{
					View iv = dlg.findViewById(R.id.iv_nickname_error);
					iv.setVisibility(View.INVISIBLE);
				}
				else
				{
					View iv = dlg.findViewById(R.id.iv_nickname_error);
					iv.setVisibility(View.VISIBLE);
				}
				
				// Hide Keyboard
				InputMethodManager imm = (InputMethodManager)getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// HIDE_IMPLICIT_ONLY hides the keyboard only if it was not shown explicitly; the
				// second call with HIDE_NOT_ALWAYS also hides one shown explicitly, though not one
				// shown with SHOW_FORCED.
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// Returning true consumes the action, so the default handling for it does not run.
				return true;
			}
		});
		
		
		// Runs for every key event the field gets, key down and key up alike, and returns false so
		// the field still handles the key.
		et.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				EditText et = (EditText)v;
				RelativeLayout dlg = (RelativeLayout)v.getParent();

				int len = et.getText().toString().trim().length();
				if (len >= 4 && len <= 16)
				{
					View iv = dlg.findViewById(R.id.iv_nickname_error);
					iv.setVisibility(View.INVISIBLE);
				}
				else
				{
					View iv = dlg.findViewById(R.id.iv_nickname_error);
					iv.setVisibility(View.VISIBLE);
				}
				
				return false;
			}
		});
	}
	
	public void setNicknameListener(OnNicknameListener listener)
	{
		mlistenerNickname = listener;
	}
}
