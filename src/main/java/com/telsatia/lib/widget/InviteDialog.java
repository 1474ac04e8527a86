/*
 * Shows a dialog that cannot be cancelled and lists a contact's phone numbers or emails, one
 * button per entry. init() must be called before setName and setListData, because it looks up the
 * list and title views. Pressing an entry's button hands that entry's value to
 * OnBtnPressedListener and then dismisses the dialog.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.ContactArrayAdapter;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.NativeContact;

import java.util.ArrayList;

public class InviteDialog extends YGDialog {
	private OnBtnPressedListener mOnBtnPressedListener = null;
	private ListView    mListView         = null;
	private TextView    mTitle         = null;
    private int         mItemLayout       = R.layout.invite_popup_item;
	private Context 	mContext 		  = null;
	
	public InviteDialog(Context context){
		super(context, R.layout.invite_popup);
		mContext = context;
		// The back key does not close the dialog; the entry buttons dismiss it after reporting a
		// choice.
		setCancelable(false);
	}
	/**
	 * The list and title views are found before super.init() runs.
	 */
	public void init(){
        mListView = (ListView)findViewById(R.id.lv_selection);
        mListView.setDividerHeight(0);
        mListView.setItemsCanFocus(true);
        mTitle = (TextView)findViewById(R.id.tv_name);
		super.init();
	}
	public void setName(String name){
		mTitle.setText(name);
	}
	/**
	 * Each PhoneItem or EmailItem becomes a SelectListItem whose title is the string resource
	 * named by TYPE_LABEL and whose data is the number or address. Entries of any other type are
	 * skipped, and getOwnerActivity() supplies the resources.
	 */
	public void setListData(final ArrayList<?> list){
		ArrayList<SelectListItem> listItems = new ArrayList<SelectListItem>(); 
		for(Object item : list){
			SelectListItem listItem = new SelectListItem();
			if(item instanceof NativeContact.PhoneItem){
				String title = getOwnerActivity().getResources().getString(((NativeContact.PhoneItem)item).TYPE_LABEL);
				listItem.setTitle(title);
				listItem.setData(((NativeContact.PhoneItem)item).NUMBER);
				listItems.add(listItem);
			}else if(item instanceof NativeContact.EmailItem){
				String title = getOwnerActivity().getResources().getString(((NativeContact.EmailItem)item).TYPE_LABEL);
				listItem.setTitle(title);
				listItem.setData(((NativeContact.EmailItem)item).ADDRESS);
				listItems.add(listItem);
			}
		}
        ContactArrayAdapter adapter = new ContactArrayAdapter((YGApplication)mContext.getApplicationContext(), listItems, mItemLayout);
        adapter.setViewBinder(new ContactArrayAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data) {

            	// The binder handles only SelectListItem rows and shows the title and value joined
            	// by a space; it returns false for any other data.
            	if (data instanceof SelectListItem) {
            		final SelectListItem item = (SelectListItem) data;
            		final String title = item.getTitle();
            		final String itemData = item.getData();
            		((TextView)view.findViewById(R.id.tv_btn_text)).setText(title+" "+itemData);
            		ImageButton button = (ImageButton)view.findViewById(R.id.btn_item);
            		button.setOnClickListener(new View.OnClickListener(){
        				@Override
        				public void onClick(View v) {
        					// The listener receives the value before the dialog is dismissed.
        					fireOnBtnPressed(item.getData());
        					dismiss();
        				}
        			});
    		    	
    		    	return true;
            	} else {
            		return false;
            	}
            }
        });
        mListView.setAdapter(adapter);
	}
	public ListView getListView(){
		return mListView;
	}
	private void fireOnBtnPressed(String data) {
		if (this.mOnBtnPressedListener != null) {
			this.mOnBtnPressedListener.buttonPressed(data);
		}
	}
	
	public void setOnBtnPressedListener(OnBtnPressedListener l) {
		this.mOnBtnPressedListener = l;
	}
	
	public interface OnBtnPressedListener {
		public void buttonPressed(String data);
	}

	/**
	 * An inner class rather than a static one, so each instance is tied to the InviteDialog that
	 * created it.
	 */
	public class SelectListItem {
		private String TITLE = null;
		private String DATA	= null;
		public String getTitle() {
			return TITLE;
		}
		public void setTitle(String title) {
			TITLE = title;
		}
		public String getData() {
			return DATA;
		}
		public void setData(String data) {
			DATA = data;
		}
		
		
	}


}
