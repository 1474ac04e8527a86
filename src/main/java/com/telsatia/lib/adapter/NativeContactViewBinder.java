package com.telsatia.lib.adapter;

import android.view.View;

import com.telsatia.lib.model.NativeContact;
import com.telsatia.lib.widget.ContactListItemView;

/**
 * Fills a contact_list_item row with a device contact: name, chosen value and photo.
 */
public class NativeContactViewBinder implements ContactArrayAdapter.ViewBinder {

    @Override
    public boolean setViewValue(View view, Object data) {
        if (!(data instanceof NativeContact) || !(view instanceof ContactListItemView)) {
            return false;
        }
        ContactListItemView row = (ContactListItemView) view;
        row.init();
        row.setContactInfo((NativeContact) data);
        return true;
    }
}
