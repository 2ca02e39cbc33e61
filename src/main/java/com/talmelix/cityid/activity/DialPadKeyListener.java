/*
 * Turns dial pad button clicks into key presses on the lookup's numberEdit field.
 */
package com.talmelix.cityid.activity;

import android.view.KeyEvent;
import android.view.View;

class DialPadKeyListener implements View.OnClickListener {
	final D27_ReverseLookup lookup;
	DialPadKeyListener(D27_ReverseLookup lookup) { this.lookup = lookup; }
    @Override
    public void onClick(View v) {
        // Each button's tag must hold an Integer index into ChannelToKeyCode; a down and then an up
        // event are dispatched so the field sees one full key press.
        int _id =(Integer) v.getTag();
        
        int keyCode = D27_ReverseLookup.ChannelToKeyCode[_id];
     
			KeyEvent d = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
			d.dispatch(lookup.numberEdit);
			KeyEvent u = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
			u.dispatch(lookup.numberEdit);
    }
}
