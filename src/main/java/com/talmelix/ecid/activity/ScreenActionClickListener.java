/*
 * Click listener that sets the screen's backPressed flag, then calls handleAction with its fixed
 * action and the result of passing the params Bundle through the screen's collectCheckboxState.
 */
package com.talmelix.ecid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.ecid.Action;

class ScreenActionClickListener implements View.OnClickListener {

    final Action action;
    final Bundle params;
    final Screen screen;

    ScreenActionClickListener(Screen screen, Action action, Bundle params) {
        this.screen = screen;
        this.action = action;
        this.params = params;
    }

    public void onClick(View v) {
        screen.backPressed = true;
        screen.handleAction(action, screen.collectCheckboxState(params));
    }

}
