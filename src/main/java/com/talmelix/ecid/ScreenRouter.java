/*
 * Static helpers for the settings and app-removal screens. buildIntent turns a ScreenAction into
 * the Intent to start, or null when the action only does work in place. Several branches set
 * makeStatusCurrent so that PropertySet.getStatus() runs before returning. The other methods read
 * and write the add-contact prompt type, and disable or re-enable the app's components and
 * registration.
 */
package com.talmelix.ecid;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talmelix.ecid.activity.Screen;
import com.talmelix.ecid.activity.ScreenReview;
import com.talmelix.ecid.rps.RequestProcessor;

public class ScreenRouter implements Constants {
	@SuppressWarnings({ "static-method" })

	public static void disableApplication() {
		// this will disable the state
		final PropertySet settings = PropertySet.getInstance();
		synchronized (settings) {
			settings.setInt("State.DisableApplication", 1);
		}

		// stop and reset the request processor
		RequestProcessor.getInstance().reset();

		// disable all our components
		App.disableComponents();
	}

	public static void setAddContactPromptType(int type) {
		final PropertySet settings = PropertySet.getInstance();
		EcidLicenseState.writePrefInt(settings, "AddContactPromptType", type);
	}

	public static void reRegister(Context context) {
		// this will enable the state
		final PropertySet settings = PropertySet.getInstance();
		synchronized (settings) {
			settings.hasKey("State.DisableApplication");
		}

		App.enableComponents();

		// we need to schedule a register job
		final Intent intent = new Intent(context, ECIDRequestService.class);
		intent.setAction("RegisterJob");
		intent.putExtra("retry", true);
		intent.putExtra("actionsource", 10310);

		final PendingIntent notifyContainer = DelayedActionService.createActionIntent(
				context, "registerComplete");
		intent.putExtra("notifycontainer", notifyContainer);
		intent.putExtra("persistent", true);
		context.startService(intent);
	}

	public static int getAddContactPromptType(int defaultType) {

		final PropertySet settings = PropertySet.getInstance();
		final int type = EcidLicenseState.getPrefInt(settings,
				"AddContactPromptType", defaultType);

		return type;
	}

	static Intent buildIntent(final Context context, final Action action,
			final Bundle params) {
		Intent intent = null;
		boolean makeStatusCurrent = false;
		// The cast holds when this is called from ScreenAction.createIntent; any other Action type
		// throws ClassCastException.
		final ScreenAction scraction = (ScreenAction) action;
		switch (scraction) {
		case CITYSTATELOOKUP:
			intent = IntentFactory.createScreenIntent(context, 27);
			break;
		case PROMPTMODESELECTIONS:
			intent = IntentFactory.createScreenIntent(context, 108);
			// returnvalues is copied from params into the new screen's extras; with null params
			// the screen starts without it.
			if (params != null) {
				Bundle data = params.getBundle("returnvalues");
				intent.putExtra("returnvalues", data);
			}
			break;
		case PROMPTMODECHOICE:
			// Stores the source code into the caller's returnvalues bundle as paramInt1 and
			// returns to the root screen. No Intent is built here, so null is returned.
			if (params != null) {
				int source = params.getInt("paramActionSourceCode");
				Bundle data = params.getBundle("returnvalues");
				if (data != null) {
					data.putInt("paramInt1", source);
				}
			}
			Screen.finishToRootScreen(context);
			break;
		case RECEIVECALLSETTINGS:
			intent = IntentFactory.createScreenIntent(context, 7);
			break;
		case REMOVEAPPCONFIRM:
			intent = IntentFactory.createScreenIntent(context, 100);
			break;
		// Both failure and success of removal disable the app, cancel all of its notifications and
		// refresh the status, and neither returns an Intent.
		case REMOVEAPPFAILURE:
			// fall through
		case REMOVEAPPSUCCESS:
			// disable all the app's actions
			disableApplication();
			// cancel any pending app notifications
			final NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			mgr.cancelAll();
			// then refresh the uistate to guide the user back to the start
			makeStatusCurrent  = true;
			break;
		case REMOVEAPP:
			intent = IntentFactory.createScreenIntent(context, 99);
			break;
		case REMOVEAPPCONFIRMED:
			intent = IntentFactory.createScreenIntent(context, 101);
			break;
		case SAVESETTINGS:
			if (params != null) {
				if (params.containsKey("paramBoolean1")) {
					boolean bval = params.getBoolean("paramBoolean1");
					ContactActions.setAddContactsAtEndOfCall(bval);

					// we need to remove the nugget if option is disabled
					if (bval == false) {
						EcidCache ecidCache = EcidCache.getInstance(context);
						ecidCache.updateNotification(context, false);
					}
				}
				if (params.containsKey("paramBoolean2")) {
					boolean bval = params.getBoolean("paramBoolean2");
					PictureMe.setPictureMeEnabled(context, bval);
				}
				// A missing paramInt1 reads as -1 and leaves the prompt type unchanged; paramInt1
				// = 2 stores 2 as AddContactPromptType.
				if (params.containsKey("returnvalues")) {
					Bundle data = params.getBundle("returnvalues");
					int mode = data.getInt("paramInt1", -1);
					if (mode != -1)
						setAddContactPromptType(mode);
				}
				// The status refresh happens only when params were given, but the return to the
				// root screen happens in either case.
				makeStatusCurrent = true;
			}
			Screen.finishToRootScreen(context);
			break;
		case ABOUT:
			String appversion = EcidUtils.getVersion(context);
			PictureController.putProperty("currentAppVersion", appversion);

			final CityIdLookup cityIdLookup = new CityIdLookup(context);
			// currentDbVersion is updated only when the lookup opens; otherwise it keeps its
			// earlier value.
			if (cityIdLookup.open()) {
				final String dbFormatted = cityIdLookup.formatVersion("%02d.%02d");
				PictureController.putProperty("currentDbVersion", dbFormatted);
				cityIdLookup.close();
			}
			intent = IntentFactory.createScreenIntent(context, 37);
			break;
		case SHOWTESTSCREEN:
			// This is the only case that targets an activity class directly instead of a numbered
			// screen from IntentFactory.
			intent = new Intent(context, ScreenReview.class);
			break;
		default:
			break;
		}
		
		// make sure we update the UI
		if (makeStatusCurrent) {
			PropertySet.getStatus();
		}

		return intent;
	}

}
