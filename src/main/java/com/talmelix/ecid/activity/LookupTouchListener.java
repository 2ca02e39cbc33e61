/*
 * Touch listener that moves focus to the lookup edit field on every touch, then hands the event to
 * the given GestureDetector and returns whether the detector consumed it.
 */
package com.talmelix.ecid.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class LookupTouchListener implements View.OnTouchListener {

    final D27_ReverseLookup lookup;
    final GestureDetector detector;

    LookupTouchListener(D27_ReverseLookup activity, GestureDetector detector) {
        this.lookup = activity;
        this.detector = detector;
    }

    public boolean onTouch(View v, MotionEvent event) {
        lookup.editText.requestFocus();
        return detector.onTouchEvent(event);
    }

}
