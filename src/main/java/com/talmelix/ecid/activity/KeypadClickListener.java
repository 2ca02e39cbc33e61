/*
 * Turns a keypad button press into a key press on the lookup field: the button's tag indexes
 * D27_ReverseLookup.keyCodes, and a down then an up KeyEvent with that code are dispatched to
 * editText.
 */
package com.talmelix.ecid.activity;

import android.view.KeyEvent;
import android.view.View;

class KeypadClickListener implements View.OnClickListener {

    final D27_ReverseLookup lookup;

    KeypadClickListener(D27_ReverseLookup activity) {
        lookup = activity;
    }

    public void onClick(View v) {
        // The tag must be an Integer within the keyCodes range, or the cast or the array lookup
        // throws.
        int viewId = ((Integer) v.getTag());
        int keyCode = D27_ReverseLookup.keyCodes[viewId];
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        event.dispatch(lookup.editText);
        event = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        event.dispatch(lookup.editText);
    }
}
