/*
 * Gesture handling for the reverse-lookup edit field: double taps are consumed and long presses
 * ignored, while a lifted single tap is forwarded to the field with its input type switched to
 * TYPE_NULL for that one event.
 */
package com.talmelix.ecid.activity;

import android.text.InputType;
import android.view.GestureDetector;
import android.view.MotionEvent;

class EditTextGestureListener extends GestureDetector.SimpleOnGestureListener {

    final D27_ReverseLookup lookup;

    EditTextGestureListener(D27_ReverseLookup activity) {
        lookup = activity;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        boolean ret = false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            final int inputType = lookup.editText.getInputType();
            // The original input type is saved first and restored right after, so only this
            // forwarded tap is handled with TYPE_NULL.
            lookup.editText.setInputType(InputType.TYPE_NULL);
            lookup.editText.onTouchEvent(event);
            lookup.editText.setInputType(inputType);
            ret = true;
        }
        // Taps that are not ACTION_UP return false and reach the field unchanged.
        return ret;
    }
}
