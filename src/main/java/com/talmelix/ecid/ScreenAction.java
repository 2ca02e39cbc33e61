/*
 * Enumerates general screens such as About, the settings screens and app removal.
 * ScreenRouter.buildIntent maps each constant to an Intent, and key() gives "ScreenAction:" plus
 * the ordinal.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public enum ScreenAction implements Action {
	ABOUT,
	CITYSTATELOOKUP,
	PROMPTMODECHOICE,
	PROMPTMODESELECTIONS,
	RECEIVECALLSETTINGS,
	REMOVEAPP,
	REMOVEAPPCONFIRM,
	REMOVEAPPCONFIRMED,
	REMOVEAPPFAILURE,
	REMOVEAPPSUCCESS,
	SAVESETTINGS,
	SHOWTESTSCREEN;
	@Override
	public Intent createIntent(Context context, Action action, Bundle params) {
		return ScreenRouter.buildIntent(context, action, params);
	}
	@Override
	public String key() {
		return getClass().getSimpleName() + ":" + ordinal();
	}

}
