/*
 * Item click handler for MenuAdapter lists: enabled rows pass the action and params Bundle stored
 * at that position to the screen's handleAction, while disabled or out-of-range rows are ignored.
 */
package com.talmelix.ecid.activity;

import android.view.View;
import android.widget.AdapterView;

class ScreenMenuItemClickListener implements AdapterView.OnItemClickListener {

    final Screen screen;

    ScreenMenuItemClickListener(Screen screen) {
        this.screen = screen;
    }

    public void onItemClick(AdapterView parent, View view, int ofs, long id) {
        if (MenuAdapter.isItemEnabled(parent, ofs)) {
            final Screen screen = this.screen;
            MenuAdapter ma = MenuAdapter.asMenuAdapter(parent);
            if (ma != null) {
                screen.handleAction(ma.getAction(ofs), ma.getParams(ofs));
            }
        }
    }
}
