/*
 * Enumerates account-related actions. Each constant builds its Intent through
 * AccountStatusActions.accountStatusIntent, and key() returns the simple class name plus the
 * ordinal, e.g. "AccountAction:0" for ACCOUNTSTATUS.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public enum AccountAction implements Action {
	ACCOUNTSTATUS,
	ACCOUNTTOOLS,
	ACCOUNTTOOLSTERMSANDCONDITIONS,
	RETRYPENDINGLICENSEACTION,
	STOPPENDINGLICENSEACTION;
	@Override
	public Intent createIntent(Context context, Action action, Bundle params) {
		return AccountStatusActions.accountStatusIntent(context, action, params);
	}
	@Override
	public String key() {
		return getClass().getSimpleName() + ":" + ordinal();
	}

}
