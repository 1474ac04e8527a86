/*
 * Reads phone, e-mail and photo rows of the contacts data table through one shared query helper;
 * the two count methods collapse rows to distinct contact ids, and createContactsArray folds all
 * rows of a contact into one NativeContact. A null context or a null cursor gives 0 or an empty
 * array.
 */
package com.telsatia.lib.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

import com.telsatia.lib.model.NativeContact;
import com.telsatia.lib.model.NativeContactArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Reads the device's contacts (ContactsContract data rows; needs READ_CONTACTS). Without a
 * context there is nothing to read through: no contacts.
 */
public class ContactUtils {

    /**
     * Only static methods; no instances.
     */
    private ContactUtils() {
    }

    /**
     * Builds one ? placeholder per MIME type and passes the types as selection arguments: two
     * types give "Data.MIMETYPE IN (?,?)".
     */
    private static Cursor query(Context ctx, String[] projection, String[] mimeTypes, String order) {
        if (ctx == null) {
            return null;
        }
        StringBuilder sel = new StringBuilder(Data.MIMETYPE + " IN (");
        for (int i = 0; i < mimeTypes.length; i++) {
            sel.append(i == 0 ? "?" : ",?");
        }
        sel.append(")");
        return ctx.getContentResolver().query(Data.CONTENT_URI, projection, sel.toString(),
                mimeTypes, order);
    }

    /** @return how many contacts have a data row of that kind */
    private static int countContactsWith(Context ctx, String mimeType) {
        Cursor cur = query(ctx, new String[] {Data.CONTACT_ID}, new String[] {mimeType}, null);
        if (cur == null) {
            return 0;
        }
        // A contact gives one row per number or address, so ids are collected in a set: a contact
        // with two addresses counts once.
        HashSet<Long> ids = new HashSet<Long>();
        while (cur.moveToNext()) {
            ids.add(cur.getLong(0));
        }
        cur.close();
        return ids.size();
    }

    public static int getOnlyContactsWithEmailCount(Context ctx) {
        return countContactsWith(ctx, Email.CONTENT_ITEM_TYPE);
    }

    public static int getOnlyContactsWithNumberCount(Context ctx) {
        return countContactsWith(ctx, Phone.CONTENT_ITEM_TYPE);
    }

    /** @return every contact with a number or an address, by name, with its photo if it has one */
    public static NativeContactArray createContactsArray(Context ctx) {
        // Insertion order is the first row of each contact, which follows the display-name sort,
        // so the result stays ordered by name.
        LinkedHashMap<Long, NativeContact> contacts = new LinkedHashMap<Long, NativeContact>();
        // Columns by index: 0 contact id, 1 name, 2 MIME type, 3 number or address, 4 its type
        // code, 5 photo blob.
        Cursor cur = query(ctx, new String[] {Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE,
                Data.DATA1, Data.DATA2, Photo.PHOTO}, new String[] {Phone.CONTENT_ITEM_TYPE,
                Email.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE}, Data.DISPLAY_NAME + " ASC");
        ArrayList<NativeContact> all = new ArrayList<NativeContact>();
        if (cur != null) {
            while (cur.moveToNext()) {
                NativeContact contact = contacts.get(cur.getLong(0));
                if (contact == null) {
                    // The name comes from the contact's first row.
                    contact = new NativeContact(cur.getString(1));
                    contacts.put(cur.getLong(0), contact);
                }
                String mime = cur.getString(2);
                if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    NativeContact.PhoneItem item = new NativeContact.PhoneItem();
                    item.NUMBER = cur.getString(3);
                    item.TYPE = cur.getInt(4);
                    item.TYPE_LABEL = Phone.getTypeLabelResource(item.TYPE);
                    contact.getNumberList().add(item);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    NativeContact.EmailItem item = new NativeContact.EmailItem();
                    item.ADDRESS = cur.getString(3);
                    item.TYPE_LABEL = Email.getTypeLabelResource(cur.getInt(4));
                    contact.getEmailList().add(item);
                } else if (!cur.isNull(5)) {
                    byte[] photo = cur.getBlob(5);
                    contact.setPhoto(BitmapFactory.decodeByteArray(photo, 0, photo.length));
                }
            }
            cur.close();
            // A contact with only a photo row has no number or address and is left out.
            for (NativeContact contact : contacts.values()) {
                if (!contact.getNumberList().isEmpty() || !contact.getEmailList().isEmpty()) {
                    all.add(contact);
                }
            }
        }
        return new NativeContactArray(all);
    }
}
