/*
 * Enumerates unsubscribe steps from confirmation to success or failure. Each builds its Intent
 * through TerminateLicenseActions.unsubscribeIntent, and key() is "UnsubscribeAction:" plus the
 * ordinal.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public enum UnsubscribeAction implements Action {
	UNSUBSCRIBE,
	UNSUBSCRIBECONFIRM,
	UNSUBSCRIBEFAILURE,
	UNSUBSCRIBERETRIESEXHAUSTED,
	UNSUBSCRIBESUCCESS,
	UNSUBSCRIBESUCCESS_ENDOFBILLING,
	UNSUBSCRIBEWITHPICSTERMSANDCONDITIONS;
	@Override
	public Intent createIntent(Context context, Action action, Bundle params) {
		return TerminateLicenseActions.unsubscribeIntent(context, action, params);
	}
	@Override
	public String key() {
		return getClass().getSimpleName() + ":" + ordinal();
	}

}
