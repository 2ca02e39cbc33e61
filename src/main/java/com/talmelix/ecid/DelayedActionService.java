package com.talmelix.ecid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talmelix.ecid.rps.RequestProcessor;

/**
 * Perform delayed post RPS actions.
 * 
 * This service handles the processing that should occur after a registration.
 */
public class DelayedActionService extends AsyncService implements Constants {

	static Reloadable listener = null;

	public DelayedActionService() {
		super("DelayedActionService");
	}

	/**
	 * Create an action intent for the given type of action.
	 */
	public static PendingIntent createActionIntent(Context context, String action) {
		Intent intent = new Intent(context, DelayedActionService.class);
		intent.setAction(action);
		return PendingIntent.getService(context, 0, intent, 0);
	}

	/**
	 * Start the registration that runs at boot time.
	 */
	public static void sendBootRegistration(Context context) {
		Intent intent = new Intent(context, ECIDRequestService.class);
		intent.setAction("RegisterJob");
		RequestProcessor rps = RequestProcessor.getInstance();
		rps.resetFailover();
		rps.saveState();
		//
		// Force high priority on first time registration.
		//
		if (TextUtils.isEmpty(PropertySet.getInstance().getString("Private.st.ha"))) {
			intent.putExtra("retry", true);
			intent.putExtra("forcehipri", true);
			intent.putExtra("persistent", true);
			intent.putExtra("actionsource", 10300);
		} else {
			intent.putExtra("actionsource", 10305);
		}
		intent.putExtra("notifycontainer", createActionIntent(
			context, "bootRegisterComplete"));
		context.startService(intent);
	}

	/**
	 * Save the listener the service notifies when a registration completes.
	 * NOTE: This is static, so multiple instances of this service share it.
	 */
	public static void setListener(Reloadable listener) {
		DelayedActionService.listener = listener;
	}

	@Override
	protected void handleIntent(Intent intent) {
		PropertySet props = PropertySet.getInstance();
		String action= intent.getAction();

		if ("registerComplete".equals(action)) {

			if (listener != null) {
				listener.reload();
			}
		}
	}

}
