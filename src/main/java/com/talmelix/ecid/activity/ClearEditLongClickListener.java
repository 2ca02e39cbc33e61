/*
 * Long-click listener that finds the edit view on the D27_ReverseLookup activity, stores it in the
 * activity's editText field and clears its text.
 */
package com.talmelix.ecid.activity;

import android.view.View;
import android.widget.EditText;

import com.talmelix.ecid.R;

class ClearEditLongClickListener implements View.OnLongClickListener {

    final D27_ReverseLookup lookup;

    ClearEditLongClickListener(D27_ReverseLookup activity) {
        lookup = activity;
    }

    public boolean onLongClick(View v) {
        lookup.editText = (EditText) lookup.findViewById(R.id.edit);
        lookup.editText.setText("");
        // Returning true consumes the long click.
        return true;
    }

}
