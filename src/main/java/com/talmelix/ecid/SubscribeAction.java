/*
 * Enumerates subscription-flow actions. Each builds its Intent through SubscribeIntents from the
 * passed action, not from this constant. key joins the simple class name and the ordinal, e.g.
 * "SubscribeAction:0", so reordering the constants changes the keys.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public enum SubscribeAction implements Action {
    SUBSCRIBE,
    SUBSCRIBECONFIRMSINGLEOPTION,
    SUBSCRIBEFAILURE,
    SUBSCRIBEMOREINFO,
    SUBSCRIBERETRIESEXHAUSTED,
    SUBSCRIBECANCELRETRIES,
    SUBSCRIBERETRY,
    SUBSCRIBESUCCESS,
    SUBSCRIBETERMSOFSERVICE;

    @Override
    public Intent createIntent(Context context, Action action, Bundle Bundle) {
        return SubscribeIntents.buildIntentForAction(context, action, Bundle);
    }

    @Override
    public String key() {
        return getClass().getSimpleName() + ":" + ordinal();
    }
}
