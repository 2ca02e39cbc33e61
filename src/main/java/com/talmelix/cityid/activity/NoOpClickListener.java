/*
 * Click listener whose onClick does nothing, so views it is attached to absorb clicks without
 * effect.
 */
package com.talmelix.cityid.activity;

import android.view.View;

/** Does nothing. */ 
class NoOpClickListener implements View.OnClickListener {
	final D27_ReverseLookup lookup;
	NoOpClickListener(D27_ReverseLookup lookup) { this.lookup = lookup; }
	@Override public void onClick(View v) {}
}
