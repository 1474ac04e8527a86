/*
 * Shows one contact as a checkable list row with its name, photo and one chosen email address or
 * phone number. init() must run after the child views exist and before setContactInfo or
 * setChecked, because it is the only place the view fields and the check button's click handler
 * are set up. A click on the check button flips the row's checked state through the parent
 * ContactListView and keeps the activity's select-all button in step. Depending on the checked
 * flag, it then either fills in a value from the contact, asking through an InviteDialog when
 * there are several, or clears the value. The chosen value is stored in the NativeContact through
 * setValue and also shown in the sub-data text.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.ContactArrayAdapter;
import com.telsatia.lib.app.YGInviteActivity;
import com.telsatia.lib.model.NativeContact;

public class ContactListItemView extends RelativeLayout implements Checkable {

    private TextView 				mtvDisplayName 	= null;
    private AsyncImageView 			mivContactImage = null;
    private TextView 				mtvSubData 	= null;
    private InviteSelectImageButton mCheckBtn 		= null;
    /**
     * Makes init() idempotent, so the views are looked up and the click listener attached only
     * once per row, even when init() is called again on a reused row.
     */
    private boolean 				mInitialized 	= false;
    private boolean 				mChecked 		= false;
    
    /**
     * The contact on display; the click handlers write the chosen email or number into it, so the
     * selection lives in the model object as well as in the text view.
     */
    private NativeContact 			mContactInfo 	= null;


    public ContactListItemView(Context context) {
        this(context, null);
    }

    public ContactListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Precondition: the row's layout must already hold the four child views, since each is fetched
     * by id and the check button is used at once.
     */
    public void init(){
    	
    	if (mInitialized) {
    		return;
    	}
    	mtvDisplayName  = (TextView) findViewById(R.id.tv_display_name);
    	mivContactImage  = (AsyncImageView) findViewById(R.id.iv_photo);
    	mtvSubData  = (TextView) findViewById(R.id.tv_display_subdata);
    	mCheckBtn		= (InviteSelectImageButton) findViewById(R.id.btn_add_check);
    	final ContactListItemView itemView = this;
    	mCheckBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The click is handled only when the direct parent is a ContactListView; in any
				// other container nothing happens, not even a change to the checked state.
				if(getParent() instanceof ContactListView){
					ContactListView myParent = (ContactListView) (getParent());
					int pos = ((ContactListView)getParent()).getPositionForView(itemView);
					// Read before the change: if every item was selected, this click is about to
					// break that, so the select-all button is reset first.
					if(myParent.isAllSelected()){
						((YGInviteActivity)myParent.getActivity()).getSelectAllBtn().reset();
					}
					myParent.setItemChecked(pos, !isChecked());
					// Read again after the change, so a click that completes the selection leaves
					// the select-all button reset and then toggled.
					if(myParent.isAllSelected()){
						((YGInviteActivity)myParent.getActivity()).getSelectAllBtn().reset();
						((YGInviteActivity)myParent.getActivity()).getSelectAllBtn().toggle();
					}
					// The branch depends on isChecked() as read after setItemChecked: while it is
					// false a value is picked for the contact, otherwise the value is cleared.
					if(!isChecked()){
						if(myParent.getActivity() != null){
							if(myParent.getAdapter().getItem(pos) instanceof NativeContact){
								final int task = ((YGInviteActivity)myParent.getActivity()).getCurrentTask();
								final NativeContact contact = (NativeContact) ((ContactArrayAdapter) myParent.getAdapter()).getItem(pos);
								final InviteDialog inviteDialog = new InviteDialog(myParent.getActivity());
								YGDialog.OnInitializedListener initListener = null;
								// The email task works on the contact's email list and the SMS task
								// on its number list. Any other task leaves initListener null, and the
								// dialog is still initialised without one.
								switch(task){
								case YGInviteActivity.ARG_LOAD_EMAIL:
									initListener = new YGDialog.OnInitializedListener(){
										@Override
										public void initialized(){
											// Worked cases: two emails open the dialog with the
											// contact's name and both addresses; exactly one is
											// stored directly; none stores an empty string.
											if(contact.getEmailList().size() > 1){
												inviteDialog.setName(contact.getDisplayName());
												inviteDialog.setListData(contact.getEmailList());
												inviteDialog.show();
											}else if(contact.getEmailList().size() == 1){
												mContactInfo.setValue(contact.getEmailList().get(0).ADDRESS);
												mtvSubData.setText(mContactInfo.getValue());
											}else{
												mContactInfo.setValue("");
											}
											mtvSubData.setText(mContactInfo.getValue());
										}
									};
									break;
								case YGInviteActivity.ARG_LOAD_SMS:
									initListener = new YGDialog.OnInitializedListener(){
										@Override
										public void initialized(){
											if(contact.getNumberList().size() > 1){
												inviteDialog.setName(contact.getDisplayName());
												inviteDialog.setListData(contact.getNumberList());
												inviteDialog.show();
											}else if(contact.getNumberList().size() == 1){
												mContactInfo.setValue(contact.getNumberList().get(0).NUMBER);
												mtvSubData.setText(contact.getNumberList().get(0).NUMBER);
											}else{
												mContactInfo.setValue("");
											}
											mtvSubData.setText(mContactInfo.getValue());
										}
									};
									break;
								default:
									break;
								}
								// Whatever the user picks in the dialog replaces both the shown
								// text and the contact's stored value.
								InviteDialog.OnBtnPressedListener btnListener = new InviteDialog.OnBtnPressedListener(){

									@Override
									public void buttonPressed(String subData) {
										mtvSubData.setText(subData);
										mContactInfo.setValue(subData);
									}
								};
								inviteDialog.setOnBtnPressedListener(btnListener);
								inviteDialog.setOnInitializedListener(initListener);
								// Both listeners are attached before init() is called, and the
								// task switch above may leave the init listener null.
								inviteDialog.init();
							}
						}
					}else{
						// On this path the stored value is reset to an empty string and the text
						// is cleared to match.
						if(mContactInfo != null){
							mContactInfo.setValue("");
							mtvSubData.setText(mContactInfo.getValue());
						}
					}
				}
			}
    	});
    	mInitialized = true;
    }
    /**
     * A null contact leaves the views as they were, and a contact with no photo gets the
     * avatar_none placeholder.
     */
    private void inflateData(){
		if(mContactInfo != null){
			mtvDisplayName.setText(mContactInfo.getDisplayName());
			mtvSubData.setText(mContactInfo.getValue());
			if(mContactInfo.getPhoto() != null){
				mivContactImage.setImageBitmap(mContactInfo.getPhoto());
			}else{
				mivContactImage.setImageResource(R.drawable.avatar_none);
			}
		}
    }
    public TextView getDisplayNameView() {
    	return mtvDisplayName;
    }

    public AsyncImageView getPhotoView() {
    	return mivContactImage;
    }
    
    private void setDefaultView(){
    }
    private void setSelectedView(){
    }
	/**
	 * Needs init() to have run first, since inflateData writes straight into the looked-up views.
	 */
	public void setContactInfo(NativeContact contactInfo) {
		this.mContactInfo = contactInfo;
		inflateData();
	}
	public NativeContact getContactInfo(){
		return mContactInfo;
	}
	@Override
	public boolean isChecked() {
		return mChecked;
	}
	/**
	 * Forwards the flag to the check button so its image matches; this needs init() first, because
	 * mCheckBtn is assigned only there.
	 */
	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
        if (mChecked) {
        	setSelectedView();
        } else {
        	setDefaultView();
        }
		mCheckBtn.setChecked(checked);
	}
	@Override
	public void toggle() {
		setChecked(!isChecked());
	}
}
