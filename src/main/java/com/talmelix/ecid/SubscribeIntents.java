/*
 * Turns subscription flow actions into Android intents. createSubscribeIntent records the default
 * price and picks the entry subscribe screen from license state. buildIntentForAction switches on
 * a SubscribeAction: some cases return a screen intent, while others only start ECIDRequestService
 * license jobs, post a notification or clear the pending action, and return null. Pending-license
 * state lives in the shared PropertySet and EcidLicenseState.
 */
package com.talmelix.ecid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talmelix.ecid.rps.RequestProcessor;

public class SubscribeIntents implements Constants {

	public static Intent createSubscribeIntent(Context context, boolean clearLicense) {
		PropertySet props = PropertySet.getInstance();
		String listPrice = props.getString("Ecid.LicDefaultPrice");
		PictureController.putProperty("curProductPrice", listPrice);
		// On Tmo the screen is 31 when clearLicense is false and 119 when it is true; otherwise it
		// is 31 if any license exists, else 119.
		int startingPoint = (PictureController.isTmo() ? 
				!clearLicense : PictureController.isAnyLicense()) ? 31 : 119;
		return IntentFactory.createScreenIntent(context, startingPoint);
	}

	static Intent buildIntentForAction(Context context, Action action, Bundle params) {
		Intent intent = null;
		int licenseId = -1;
		boolean clearLicense = false;
		PropertySet props = PropertySet.getInstance();
		// The action must be a SubscribeAction, or this cast throws ClassCastException.
		SubscribeAction subscribeAction = (SubscribeAction) action;
		switch (subscribeAction) {
		case SUBSCRIBE:
			boolean sourceApplied = PictureController.applySourceCode(params);
			RequestProcessor sender = RequestProcessor.getInstance();
			// While a RequestLicenseJob is still pending, the account status screen is returned
			// instead of a new subscribe screen.
			if (sender.isActionPending("RequestLicenseJob")) {
				intent = AccountAction.ACCOUNTSTATUS.createIntent(
						context, AccountAction.ACCOUNTSTATUS, params);
			}
			else {
				String landingKey = props.getString("BP.Ecid.LandingScreen");
				// Any landing key other than Landing_FT, including a missing one, sends
				// createSubscribeIntent down its clearLicense branch.
				if (!"Landing_FT".equals(landingKey))
					clearLicense = true;
				intent = createSubscribeIntent(context, clearLicense);
			}
			// From here clearLicense holds only whether a source code was applied, so the closing
			// status call depends on that and not on the landing screen.
			clearLicense = sourceApplied;
			break;

		case SUBSCRIBEFAILURE:
			synchronized (props) {
				// Reset the pending action
				EcidLicenseState.applyPendingActionText(props, 0);
			}
			intent = IntentFactory.createScreenIntent(context, 22);	
			PictureController.putProperty("pendingAction", 
					context.getString(R.string.subscribe));
			break;

		case SUBSCRIBERETRY:
			// A missing paramInt1 gives -1, which is still stored as the pending license and sent
			// with the retry request; this case returns no intent.
			licenseId = params.getInt("paramInt1", -1);			
			EcidLicenseState.setPendingActionWithLicense(0, licenseId);
			Intent requestIntent = new Intent(context, ECIDRequestService.class);
			requestIntent.setAction("RequestLicenseJob");
			requestIntent.putExtra("licenseid", licenseId);
			requestIntent.putExtra("retry", true);
			requestIntent.putExtra("persistent", true);
			EcidLicenseState.putActionExtras(props, requestIntent);
			context.startService(requestIntent);
			break;

		case SUBSCRIBERETRIESEXHAUSTED:
			// Notify the user that the pending license request failed
			licenseId = props.getIntOr("BP.Ecid.PendingActionLicenseID", -1);
			// A notification is posted only when a pending license id is stored, but the pending
			// action is cleared either way.
			if (licenseId != -1) {
				int failUrl = 71;
				int failTitle = R.string.notify_title;
				int failText = R.string.dlg71_notify_text;
				int failLicId = 0;
				Intent onNotify = IntentFactory.createScreenIntent(context, failUrl);
				onNotify.putExtra("licenseid", licenseId);
				boolean autoCancel = false;
				PendingIntent clearAction = null;
				EcidUtils.showNotification(3, failTitle, failText, failLicId, onNotify, autoCancel, clearAction);
			}
			EcidLicenseState.clearPendingAction();
			break;

		case SUBSCRIBECANCELRETRIES:
			// Clear the pending action
			EcidLicenseState.clearPendingAction();
			break;					

		case SUBSCRIBECONFIRMSINGLEOPTION:
			clearLicense = true;
			String licIndexKey = EcidLicenseState.findOfferableLicenseKey(props, "Ecid", 0);
			licenseId = (licIndexKey == null ? -1 : props.getIntOr(licIndexKey + ".LicId", -1));
			// We cannot offer this because there are no licenses that can be offered
			if (licenseId < 0) {
				Log.w("Subscribe", "Subscribe single option invoked with no licenses that can be offered");
			}
			synchronized (props) {
				props.setInt("BP.Ecid.PendingActionLicenseID", licenseId);
			}
			// Terminate any prior request
			requestIntent = new Intent(context, ECIDRequestService.class);
			requestIntent.setAction("TerminateLicenseJob");
			requestIntent.putExtra("cancel", true);
			context.startService(requestIntent);
			// Set up offer of subscription for single license available and confirmation
			requestIntent = new Intent(context, ECIDRequestService.class);
			requestIntent.setAction("RequestLicenseJob");
			requestIntent.putExtra("licenseid", licenseId);
			requestIntent.putExtra("retry", true);
			requestIntent.putExtra("persistent", true);
			EcidLicenseState.putActionExtras(props, requestIntent);
			intent = IntentFactory.createScreenIntent(context, 43);
			intent.putExtra("requestintent", requestIntent);
			PictureController.putDestination(intent, "failinput", SubscribeAction.SUBSCRIBEFAILURE);
			PictureController.putDestination(intent, "successinput", SubscribeAction.SUBSCRIBESUCCESS);
			PictureController.putDestination(intent, "cancelinput", FlowAction.ACTIONCANCELLED);
			break;

		case SUBSCRIBESUCCESS:
			// Clears the pending action and cancels the trial, trial-expired and subscription
			// notices before returning screen 32.
			EcidLicenseState.clearPendingAction();
			NotificationHelper.cancelTrialExpiredNotice(context);
			NotificationHelper.cancelTrialNotice(context);
			NotificationHelper.cancelSubscriptionNotice(context);
			intent = IntentFactory.createScreenIntent(context, 32);
			break;
			
		case SUBSCRIBEMOREINFO:
			intent = IntentFactory.createScreenIntent(context, 110);
			break;

		case SUBSCRIBETERMSOFSERVICE:
			intent = IntentFactory.createScreenIntent(context, 81);
			break;

		}
		// True only for SUBSCRIBE when a source code was applied, and always for
		// SUBSCRIBECONFIRMSINGLEOPTION.
		if (clearLicense) {
			PropertySet.getStatus();
		}
		return intent;
	}
}
