package com.telsatia.lib.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A contact of the device's address book, with its numbers and e-mail addresses, and the one of
 * them chosen to send an invite to.
 */
public class NativeContact {

    /** A phone number; TYPE is a ContactsContract Phone type, TYPE_LABEL its string resource. */
    public static class PhoneItem {
        public int TYPE;
        public int TYPE_LABEL;
        public String NUMBER;
    }

    /** An e-mail address; TYPE_LABEL is the string resource of its ContactsContract type. */
    public static class EmailItem {
        public int TYPE_LABEL;
        public String ADDRESS;
    }

    private final String mDisplayName;
    private Bitmap mPhoto;
    private final ArrayList<PhoneItem> mNumberList = new ArrayList<PhoneItem>();
    private final ArrayList<EmailItem> mEmailList = new ArrayList<EmailItem>();
    private String mValue = "";

    public NativeContact(String displayName) {
        mDisplayName = displayName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Bitmap getPhoto() {
        return mPhoto;
    }

    public void setPhoto(Bitmap photo) {
        mPhoto = photo;
    }

    public ArrayList<PhoneItem> getNumberList() {
        return mNumberList;
    }

    public ArrayList<EmailItem> getEmailList() {
        return mEmailList;
    }

    /** @return the number or address chosen to send to, "" while none is */
    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
