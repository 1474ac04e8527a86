/*
 * Popup that shows an error as an image message with an optional background image; both the done
 * and close buttons just dismiss it. The layout-id and View constructors differ only in how the
 * content is set, and both wire the buttons right after.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telsatia.lib.R;

//Supply basic function for drawing popup dialog
public class YGErrorDialog extends Dialog {
	
	public YGErrorDialog(Context context) {
		this(context, R.layout.error_popup);
	}
	
	public YGErrorDialog(Context context, int layoutId) {
		super(context, R.style.PopupDialog);
		
		this.setOwnerActivity((Activity)context);
		this.setContentView(layoutId);
		
		initControls();
	}
	
	public YGErrorDialog(Context context, View contentView) {
		super(context, R.style.PopupDialog);
		
		this.setOwnerActivity((Activity)context);
		this.setContentView(contentView);
		
		initControls();
	}
	
	private void initControls() {
		// The content must hold ImageButtons btn_done and btn_close, or the listener calls fail on
		// null.
		ImageButton btn = (ImageButton)findViewById(R.id.btn_done);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});


		ImageButton btn1 = (ImageButton)findViewById(R.id.btn_close);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	public void setBackgroundImage(int imageId) {
		// Requires an ImageView iv_bg in the content; setMessageImage likewise needs iv_message.
		ImageView iv = (ImageView)findViewById(R.id.iv_bg);
		iv.setImageResource(imageId);
	}

	public void setMessageImage(int imageId) {
		ImageView iv = (ImageView)findViewById(R.id.iv_message);
		iv.setImageResource(imageId);
	}
}
