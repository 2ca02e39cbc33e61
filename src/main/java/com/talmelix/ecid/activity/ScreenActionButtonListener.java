/*
 * Button listener that sets the screen's backPressed flag, then hands its fixed action to
 * handleAction with no parameters.
 */
package com.talmelix.ecid.activity;

import android.view.View;

import com.talmelix.ecid.Action;

class ScreenActionButtonListener implements View.OnClickListener {

    final Screen screen;
    final Action action;

    ScreenActionButtonListener(Screen screen, Action action) {
        this.screen = screen;
        this.action = action;
    }

    public void onClick(View view) {

        screen.backPressed = true;
        screen.handleAction(action, null);
    }
}
