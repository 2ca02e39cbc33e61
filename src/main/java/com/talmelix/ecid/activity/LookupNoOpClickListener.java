/*
 * Click listener holding a D27_ReverseLookup; its onClick does nothing with the click.
 */
package com.talmelix.ecid.activity;

import android.view.View;

class LookupNoOpClickListener implements View.OnClickListener {

    final D27_ReverseLookup lookup;

    LookupNoOpClickListener(D27_ReverseLookup activity) {
        lookup = activity;
    }

    public void onClick(View v) {

    }

}
