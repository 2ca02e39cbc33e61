/*
 * Enumerates top-level flow actions. Each builds its Intent through PictureController.buildIntent
 * and keys itself as the simple class name, a colon and the ordinal.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public enum FlowAction implements Action {
	MAINMENU,
	START,
	ACTIONCANCELLED;
	@Override
	public Intent createIntent(Context context, Action action, Bundle params) {
		return PictureController.buildIntent(context, action, params);
	}
	@Override
	public String key() {
		return getClass().getSimpleName() + ":" + ordinal();
	}

}
