package com.talmelix.ecid;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class ECIDUtilService extends IntentService implements Constants {

	public ECIDUtilService() {
		super("ECIDUtilService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			Log.d("ECIDUtilService", "Discard intent with no action");
		}
		else if (action.equals("clearcache")) {
			EcidCache.getInstance(this).clearAll();
			PictureStore.clearAll();
		}
		else if (action.equals("clearcachepimentries")) {
			EcidCache.getInstance(this).clearPim();
		}
		else if (action.equals("cleard65notificationflag")) {
			PropertySet props =  PropertySet.getInstance();
			synchronized (props) {
				props.hasKey("State.ServerMessageNotified");
				props.validate();
			}
		}
		else {
			Log.d("ECIDUtilService", "Discard intent with unknown action \""+action+"\"");
		}
	}
}
