/*
 * Lists the trial-related dialog actions. Every constant builds its Intent through
 * NotificationHelper.trialCommandIntent and keys itself by the class's simple name plus its
 * ordinal.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public enum TrialDialogAction implements Action {
	CONFIRMREJECTION, D87FAILEDTOANSWER, REJECTTRIAL, REJECTTRIALCONFIRM, 
	REJECTTRIALPICTUREMETERMSANDCONDITIONS, STOPTRIAL, STOPTRIALCONFIRM, 
	TELLMEMORE_ABOUTFREETRIAL, TRIALEXPIRATION, TRIALEXPIRATIONFINAL, 
	TRIALEXPIRATIONFINALNOTIFICATION, TRIALEXPIRATIONNOTIFICATION, 
	TRIALNOTIFICATION, TRIALREJECTEDSUCCESS, TRIALNOTIFYOK, TRIALEXPIRATIONREMINDMELATER;
	@Override
	public Intent createIntent(Context context, Action src, Bundle info) {
		return NotificationHelper.trialCommandIntent(context, src, info);
	}

	@Override
	public String key() {
		// For example, STOPTRIAL has ordinal 5 and gives "TrialDialogAction:5", so reordering the
		// constants changes their keys.
		return getClass().getSimpleName() + ":" + ordinal();
	}

}
