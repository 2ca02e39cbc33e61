/*
 * Screen navigation actions: createIntent performs the step for the passed action through Screen's
 * static helpers and returns an Intent only for CANCEL_ACTION, null otherwise. key gives each
 * constant a string id made of the class name and ordinal, such as "ScreenAction:1" for EXIT.
 */
package com.talmelix.ecid.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talmelix.ecid.Action;
import com.talmelix.ecid.PictureController;

public enum ScreenAction implements Action {
    DONOTHING,

    EXIT,

    PICKPHOTO,

    RETURN_TO_LAST_SCREEN,

    RETURN_TO_LAST_MENU,

    RETURN_TO_MAIN_MENU,

    CANCEL_ACTION;

    public Intent createIntent(Context context, Action action, Bundle data) {
        Intent intent = null;

        // The passed action, not this constant, selects the branch; a non-ScreenAction argument
        // throws ClassCastException.
        switch ((ScreenAction) action) {
        case DONOTHING:
            break;

        case EXIT:
            Screen.finishAllScreensAndExit(context);
            break;

        case PICKPHOTO:
            break;

        case RETURN_TO_LAST_SCREEN:
            Screen.finishToRootScreen(context);
            break;

        case RETURN_TO_LAST_MENU:
            Screen.finishUntilRoot(context);
            break;

        case RETURN_TO_MAIN_MENU:
            Screen.finishAllScreens(context);
            break;

        case CANCEL_ACTION:
            Screen.cancelIfApp(context);
            intent = PictureController.NO_OP_INTENT;
            break;
        }
        return intent;
    }

    public String key() {
        // Ordinals follow declaration order, so reordering the constants changes every key.
        return getClass().getSimpleName() + ":" + ordinal();
    }

}
