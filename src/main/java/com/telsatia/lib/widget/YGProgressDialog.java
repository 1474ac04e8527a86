/*
 * Popup with a download progress bar that asks before cancelling. The progress methods act on the
 * pb_downloaded bar and do nothing when the layout lacks it. Back opens a yes/no confirmation: yes
 * closes both dialogs, no closes only the confirmation, and detaching from the window dismisses a
 * confirmation still showing.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;

// Supply basic function for drawing popup dialog
public class YGProgressDialog extends Dialog {
	private ProgressBar				mProgressBar = null;
	
	/**
	 * Held so onDetachedFromWindow can close it; cleared whenever either button dismisses it.
	 */
	private AlertDialog mdlgConfirmation = null;
	
	boolean 							mDismissed = false;
	
	public YGProgressDialog(Context context, int layoutId) {
		super(context, R.style.PopupDialog);
		this.setOwnerActivity((Activity)context);
		this.setContentView(layoutId);
		this.initControls();
	}
	
	public YGProgressDialog(Context context, View contentView) {
		super(context, R.style.PopupDialog);
		this.setOwnerActivity((Activity)context);
		this.setContentView(contentView);
		this.initControls();
	}
	
	private void initControls() {
		mProgressBar = (ProgressBar)findViewById(R.id.pb_downloaded);
	}
	
	public void setMax(int max) {
		if (mProgressBar != null) {
			mProgressBar.setMax(max);
		}
	}

	public void setProgress(int progress) {
		if (mProgressBar != null) {
			mProgressBar.setProgress(progress);
		}
	}
	
	public int getProgress() {
		// Reports 0 when the layout has no progress bar.
		return (mProgressBar != null ? mProgressBar.getProgress() : 0);
	}

	public void updateProgress(int deltaProgress) {
		if (mProgressBar != null) {
			// Example: at 40 with a delta of 15 the bar shows 55; ProgressBar clamps the result to
			// between 0 and its max.
			mProgressBar.setProgress(mProgressBar.getProgress() + deltaProgress);
		}
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		if ( mdlgConfirmation != null )
		{
			mdlgConfirmation.dismiss();
			mdlgConfirmation = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		confirmCancel();
	}
	
	protected void confirmCancel()
	{		
		Activity parent = this.getOwnerActivity();
		
		// Without a live owner activity no confirmation is shown and the dialog simply closes.
		if ( parent != null && !parent.isFinishing() )
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this.getContext());
			
			dialog.setTitle(parent.getText(R.string.download_cancel_title));
			dialog.setMessage(parent.getText(R.string.download_cancel_text));
			
			dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					mdlgConfirmation = null;
					
					dismiss();
				}
			});
			
			dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					mdlgConfirmation = null;
				}
			});	
			
			mdlgConfirmation = dialog.create();
			mdlgConfirmation.show();
			
			// Logged when the prompt is shown, not when the user answers it.
			YGLogManager.getInstance().addLog("air.download.cancel.prompt", "", System.currentTimeMillis());
		}
		else
		{
			dismiss();
		}
	}
}
