/*
 * Long-click listener whose onLongClick returns true, consuming every long click on its view
 * without further action.
 */
package com.talmelix.ecid.activity;

import android.view.View;

class LookupLongClickListener implements View.OnLongClickListener {

    final D27_ReverseLookup lookup;

    LookupLongClickListener(D27_ReverseLookup activity) {
        lookup = activity;
    }

    public boolean onLongClick(View v) {
        return true;
    }

}
