package com.telsatia.lib.model;

import java.util.ArrayList;

/**
 * The device's contacts, showing those a filter keeps. Each filter starts again from every
 * contact, and a contact's chosen value, picked for another filter's channel, is cleared.
 */
public class NativeContactArray extends ArrayList<NativeContact> {

    private final ArrayList<NativeContact> mAll;

    public NativeContactArray(ArrayList<NativeContact> all) {
        super(all);
        mAll = all;
    }

    /** Keeps the contacts that have a phone number. */
    public synchronized void filterByNumber() {
        clear();
        for (NativeContact contact : mAll) {
            if (!contact.getNumberList().isEmpty()) {
                contact.setValue("");
                add(contact);
            }
        }
    }

    /** Keeps the contacts that have an e-mail address. */
    public synchronized void filterByEmail() {
        clear();
        for (NativeContact contact : mAll) {
            if (!contact.getEmailList().isEmpty()) {
                contact.setValue("");
                add(contact);
            }
        }
    }
}
