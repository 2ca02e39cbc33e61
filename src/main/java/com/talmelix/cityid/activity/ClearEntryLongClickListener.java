/*
 * Long-press handler for D27_ReverseLookup that empties the number field.
 */
package com.talmelix.cityid.activity;

import android.view.View;
import android.widget.EditText;

import com.talmelix.ecid.R;

/** Deletes the content of the edit text box. */
class ClearEntryLongClickListener implements View.OnLongClickListener {
	final D27_ReverseLookup lookup;
	ClearEntryLongClickListener(D27_ReverseLookup lookup) { this.lookup = lookup; }
	@Override
	public boolean onLongClick(View v) {
		// The field is looked up again by id before clearing; returning true consumes the long
		// press so no normal click follows it.
		lookup.numberEdit = (EditText) lookup.findViewById(R.id.edit);
		lookup.numberEdit.setText("");
		return true;
	}
}
