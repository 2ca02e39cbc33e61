/*
 * Touch handler for the D27_ReverseLookup number field.
 */
package com.talmelix.cityid.activity;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

/** Moves the cursor to the end without showing the keyboard. */
class EditFocusTouchListener implements View.OnTouchListener {
	final D27_ReverseLookup lookup;
	EditFocusTouchListener(D27_ReverseLookup lookup) { this.lookup = lookup; }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		lookup.numberEdit.requestFocus();
		// Every touch focuses the field; on ACTION_UP the input type is set to TYPE_NULL while the
		// cursor moves to the end, then the saved type is restored, and returning true stops the
		// default handling from repositioning the cursor.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int inType = lookup.numberEdit.getInputType();
			lookup.numberEdit.setInputType(InputType.TYPE_NULL);
			lookup.numberEdit.setSelection(lookup.numberEdit.getText().length());
			lookup.numberEdit.setInputType(inType);
			return true;
		}
		return false;
	}
}
