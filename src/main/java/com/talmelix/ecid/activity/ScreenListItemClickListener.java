/*
 * Item click handler for ItemAdapter lists: clicks on disabled rows are ignored, and an enabled
 * row calls the screen's handleAction with the row's action and a new Bundle holding its source
 * code under "paramInt1" and its label under "paramString1".
 */
package com.talmelix.ecid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talmelix.ecid.ItemAdapter;
import com.talmelix.ecid.ScreenItem;

class ScreenListItemClickListener implements AdapterView.OnItemClickListener {

    final Screen screen;

    ScreenListItemClickListener(Screen screen) {
        this.screen = screen;
    }

    public void onItemClick(AdapterView parent, View view, int ofs, long id) {
        if (ItemAdapter.isEnabled(parent, ofs)) {
            final Screen screen = this.screen;
            ScreenItem screenItem = (ScreenItem) parent.getItemAtPosition(ofs);
            ItemAdapter ia = (ItemAdapter) parent.getAdapter();
            if (ia != null) {
                // A fresh Bundle per click keeps one click's values from carrying over to the
                // next.
                Bundle data = new Bundle();
                data.putInt("paramInt1", ia.getSourceCode(ofs));
                data.putString("paramString1", ia.getLabel(ofs));
                screen.handleAction(ia.getAction(ofs), data);
            }
        }
    }
}
