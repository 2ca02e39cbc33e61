/*
 * Lists the monitor screen actions. Each constant builds its activity intent through
 * MonitorController and keys itself by class name and position.
 */
package com.talmelix.ecid.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talmelix.ecid.Action;

public enum MonitorAction implements Action {
    MONITOR_ALL,
    MONITOR_START,
    MONITOR_TEST_ONE, MONITOR_UPLOAD_ENV_STATUS, MONITOR_UPLOAD_ENV_STATUS_FAILED, MONITOR_UPLOAD_ENV_STATUS_SUCCESS;

    @Override
    public Intent createIntent(Context context, Action view, Bundle extras) {
        return MonitorController.createActivityIntent(context, view, extras);
    }

    /**
     * The key depends on the ordinal, so MONITOR_TEST_ONE gives "MonitorAction:2" and reordering
     * the constants changes the keys of those that moved.
     */
    @Override
    public String key() {
        return getClass().getSimpleName() + ':' + ordinal();
    }
}
