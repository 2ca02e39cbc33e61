/*
 * Update-related actions; every constant builds its Intent through UpdateManager.getUpdateIntent.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public enum UpdateAction implements Action {
    CHECKFORDBUPDATE,
    CHECKFORUPDATES,
    DECLINEAPPUPDATE,
    DOWNLOADAPPUPDATE,
    DOWNLOADAPPUPDATENOTIFIED,
    DOWNLOADDBUPDATE,
    DOWNLOADDBUPDATENOTIFIED,
    UPDATEAPPNETWORKERROR,
    UPDATEAPPSAVEERROR,
    UPDATEDBNETWORKERROR,
    UPDATEDBSAVEERROR,
    UPDATEERROR;

    @Override
    public Intent createIntent(Context context, Action action, Bundle bundle) {
        return UpdateManager.getUpdateIntent(context, action, bundle);
    }
    
    @Override
    public String key() {
        // The simple class name plus ordinal, e.g. "UpdateAction:1" for CHECKFORUPDATES, so
        // reordering the constants changes the keys.
        return getClass().getSimpleName() + ":" + ordinal();
    }
}
