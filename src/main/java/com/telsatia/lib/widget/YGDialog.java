/*
 * Base for the library's popup dialogs: the constructor applies the popup style, records the
 * context as owner activity and sets the given layout, so subclasses can look up views as soon as
 * it returns. init only notifies an optional listener that setup is done; a subclass overriding
 * init reaches that notification only through super.init().
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.telsatia.lib.R;

// Supply basic function for drawing popup dialog
public abstract class YGDialog extends Dialog implements IYGDialog {

	private int					mLayout;
	private OnInitializedListener 		mOnInitializedListener = null;
	
	public YGDialog(Context context, int layout) {
		super(context, R.style.PopupDialog);
		// The context must be an Activity, or this cast throws ClassCastException.
		this.setOwnerActivity((Activity)context);
		mLayout = layout;
		this.setContentView(mLayout);
	}

	// =================================================================================
	//                                Extension
	// =================================================================================
	@Override
	public void init() {
		this.fireOnInitialized();
	}

	// =================================================================================
	//  Event Trigger Mechanism : OnInitialized
	// =================================================================================
	private void fireOnInitialized() {
		if (mOnInitializedListener != null) {
			mOnInitializedListener.initialized();
		}
	}
	
	public void setOnInitializedListener(OnInitializedListener listener) {
		mOnInitializedListener = listener;
	}

	// interface for event listener
	public interface OnInitializedListener {
		void initialized();
	}
	
}
