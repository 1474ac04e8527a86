/*
 * Binds a Player into a ContactListItemView for ContactArrayAdapter, and declines anything else.
 */
package com.telsatia.lib.adapter;

import android.view.View;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.ContactListItemView;

/**
 * Fills a contact_list_item row with a friend on the platform: nickname, description and photo, which
 * is fetched from the service.
 */
public class PlayerContactViewBinder implements ContactArrayAdapter.ViewBinder {

    private final YGApplication mApp;

    public PlayerContactViewBinder(YGApplication app) {
        mApp = app;
    }

    @Override
    public boolean setViewValue(View view, Object data) {
        // Returning false makes ContactArrayAdapter fall back to showing the item's text when the
        // row is a TextView.
        if (!(data instanceof Player) || !(view instanceof ContactListItemView)) {
            return false;
        }
        Player player = (Player) data;
        ContactListItemView row = (ContactListItemView) view;
        row.init();
        row.getDisplayNameView().setText(player.getNickname());
        ((TextView) row.findViewById(R.id.tv_display_subdata)).setText(player.getDescription());
        // The placeholder avatar is set first, replacing whatever image a reused row held, and
        // then the player's photo is fetched.
        row.getPhotoView().setImageResource(R.drawable.avatar_none);
        row.getPhotoView().fetch(player.getPhotoUrl1(), mApp);
        return true;
    }
}
