/*
 * Shows a grid of profile pictures fetched from a web service and lets the user pick one. The
 * constructor sets the layout through the base class, then init looks up the views, submits the
 * list request and leaves the OK button disabled. The response callback fills the grid, pre-checks
 * the default picture and enables OK, while the error callback shows an error dialog whose
 * dismissal also closes this one. Pressing OK reports the checked URL and its loaded image to the
 * listener, if one is set, and then dismisses. Stopping the dialog cancels the request.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.ContactArrayAdapter;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own web-service callback, so results for the list request come back through
 * receivedResponse and receivedError.
 */
public class SelectPhotoDialog extends YGDialog implements WSRequest.IWSRequestCallback {
	private SingleCheckGridView 			mGridView = null;
	private ImageButton						mOkayBtn = null;
	private LinearLayout            		pBarWrapper = null;
	private Activity 	mContext = null;
	private OnItemSelectedListener		mOnItemSelectedListener = null;
	private WSRequest	mRequestGetPicList = null;

	private String		mDefaultItem = null;
	/**
	 * Grid position to check once the list arrives; stays 0 when no default is given or none
	 * matches.
	 */
	private int			mDefaultIndex = 0;
	
	public SelectPhotoDialog(Activity context, String defaultItem) {
		super(context, R.layout.user_profile_select_photo_dialog);
		mContext = context;
		mDefaultItem = defaultItem;
		// Runs after the base constructor has set the content view, so the findViewById calls in
		// init find this layout's views.
		this.init();
	}
	
	public SelectPhotoDialog(Activity context) {
		this(context, null);
	}
	
	@Override
	public void init() {
		mGridView = (SingleCheckGridView)findViewById(R.id.gv_selection);
		
		// Initial webservice
		YGApplication app = (YGApplication)mContext.getApplication();
		WSRequestFactory requestFactory = app.getRequestFactory();
		mRequestGetPicList = requestFactory.createRequestGetAvailableProfilePic(this);
		mRequestGetPicList.submit();
		
		mOkayBtn = (ImageButton)findViewById(R.id.btn_okay);
		// Stays disabled until the response handler enables it; on the error callback the error
		// dialog closes this dialog instead.
		mOkayBtn.setEnabled(false);
		mOkayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 means nothing is checked, and OK then just closes without notifying.
				if (mGridView.getCheckedPosition() != -1) {
					fireOnItemSelectedListener();
				}
				dismiss();
			}
		});
		
		pBarWrapper = (LinearLayout)findViewById(R.id.grp_sad_loading);
	}

	@Override
	protected void onStop() {
		// cancel the request
		if (mRequestGetPicList != null) {
			mRequestGetPicList.cancel();
		}
		
		super.onStop();
	}

	// =================================================================================
	//  Event Trigger Mechanism
	// =================================================================================
	private void fireOnItemSelectedListener() {
		if (mOnItemSelectedListener != null) {
			// Children are the visible items only; one scrolled out of sight has no picture to hand on.
			GridViewImageItem gvii = (GridViewImageItem)mGridView.getChildAt(mGridView.getCheckedPosition() - mGridView.getFirstVisiblePosition());
			mOnItemSelectedListener.itemSelected((String)mGridView.getCheckedItem(), gvii == null ? null : gvii.getImageDrawable());
		}
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}
	
	// =================================================================================
	//  Private methods
	// =================================================================================
	private void onPicListLoadedFromServer(WSRequest request) {
		// Expected to be a JSON array of picture URLs; null takes the error branch below.
		JSONArray result = (JSONArray)request.getResult();
		if (result != null) {
			int len = result.length();
			ArrayList<String> images = new ArrayList<String>();
			for (int i = 0; i < len; i++) {
				try {
		    		String link = result.getString(i);
		    		if (link != null) {
			    		images.add(link);
			    		if (mDefaultItem != null) {
			    			if (link.equals(mDefaultItem)) {
			    				// Example: for ["a","b","c"] with default "b" the index becomes 1;
			    				// with duplicates the last match wins.
			    				mDefaultIndex = i;
			    			}
			    		}
		    		}
				}
		    	catch (JSONException e) {
		    		// ignore
		    	}
			}
			ContactArrayAdapter daa = new ContactArrayAdapter(mContext, images, R.layout.user_profile_gv_image_item);
			// Each grid cell's AsyncImageView starts loading its URL; returning false reports the
			// view as not handled when the data is not a String or the cell has no iv_image.
			daa.setViewBinder(new ContactArrayAdapter.ViewBinder() {
				public boolean setViewValue(View view, Object data) {
					if (data instanceof String) {
						AsyncImageView aiv = (AsyncImageView)view.findViewById(R.id.iv_image);
						if (aiv != null) {
							aiv.fetch((String)data, (YGApplication)mContext.getApplication());
							return true;
						}
					}
					return false;
				}
			});
			mGridView.setAdapter(daa);
			// Applied after the adapter is set, so the position refers to the new items.
			mGridView.setDefaultCheckedPosition(mDefaultIndex);
			pBarWrapper.setVisibility(View.GONE);
			mOkayBtn.setEnabled(true);
		}
		else {
			pBarWrapper.setVisibility(View.GONE);
			mOkayBtn.setEnabled(true);
			// The spinner is hidden and OK re-enabled first; the error dialog then closes this
			// dialog when it is dismissed.
			showErrorDialog(0);
		}
	}
	private void showErrorDialog(int errorCode) {
		// The server message is the fallback for every status other than a connection error.
		int msgId = R.drawable.error_msg_server;
		if (errorCode == WSRequest.STATUS_CONNECTION_ERROR) {
			msgId = R.drawable.error_msg_connection;
		}
		YGErrorDialog dialog = new YGErrorDialog(mContext);
		// Not cancelable, so the error image stays until one of its own buttons dismisses it.
		dialog.setCancelable(false);
		dialog.setMessageImage(msgId);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismiss();
			}
		});
		dialog.show();
	}
	
	// =================================================================================
	//  WebService's callback method
	// =================================================================================
	@Override
	public void receivedResponse(WSRequest request) {
		// The identity check ignores results from any other request that shares this callback.
		if (request == mRequestGetPicList) {
			onPicListLoadedFromServer(request);
		}
	}

	@Override
	public void receivedError(WSRequest request) {
		if (request == mRequestGetPicList) {
			int err = request.getResultStatusCode();
			showErrorDialog(err);
		}
	}

	// interface for event listener
	public interface OnItemSelectedListener {
		void itemSelected(String item, Drawable image);
	}
}
