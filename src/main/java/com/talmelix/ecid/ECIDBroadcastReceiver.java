package com.talmelix.ecid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.ecid.rps.RequestProcessor;

public class ECIDBroadcastReceiver extends BroadcastReceiver implements Constants
{
	protected void handlePhoneState(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (state == null) {
			return;
		}
		if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			if (phoneNumber != null) {
				App.addPendingMessage(EcidUtils.stripCountryCode(phoneNumber));
			}
			PictureController.setActive(false);
		} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			if (App.hasPendingMessages()) {
				Intent callIntent = new Intent(context, EndOfCallService.class);
				context.startService(callIntent);
			}
		}
	}

	protected void handleEndCallScreen(Context context, Intent intent) {
		if (App.hasPendingMessages()) {
			Intent callIntent = new Intent(context, EndOfCallService.class);
			context.startService(callIntent);
		}
	}

	protected void handleBootCompleted(Context context, Intent intent) {
		App.setBooleanPref("BOOT_ACTIONS", true);
		ConnectivityManager conManager = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conManager.getActiveNetworkInfo();
		if (info == null) {
			ConnectivityChangeBroadcastReceiver.enableComponent(context);
		}
		else {
			ConnectivityChangeBroadcastReceiver.handleBootActions(context);
		}
	}

	protected void handleRetryQueue(Context context, Intent intent) {
		ConnectivityManager conManager = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conManager.getActiveNetworkInfo();
		if (info == null) {
			RequestProcessor rps = RequestProcessor.getInstance();
			rps.forceRetry();
		}
		else {
			TraceLog.acquireStatic("wlRetryQ");
			Intent rpsIntent = new Intent(context, ECIDRequestService.class);
			rpsIntent.setAction("updaterps");
			rpsIntent.putExtra("wlName", "wlRetryQ");
			rpsIntent.putExtra("updateRpsReason", "retryTimerFired");
			context.startService(rpsIntent);
		}
	}

	protected void handleCallbackRegister(Context context, Intent intent) {
		TraceLog.acquireStatic("wlCallback");
		Intent rpsIntent = new Intent(context, ECIDRequestService.class);
		rpsIntent.setAction("RegisterJob");
		rpsIntent.putExtra("actionsource", 10306);
		rpsIntent.putExtra("retry", true);
		rpsIntent.putExtra("persistent", true);
		rpsIntent.putExtra("wlName", "wlCallback");
		context.startService(rpsIntent);
	}

	protected void handleSimState(Context context, Intent intent) {
		
		String simstate = intent.getStringExtra("ss");
		
		if (!TextUtils.isEmpty(simstate) &&
				(simstate.equals("LOADED") ||
					simstate.equals("IMSI")))
		{
			Log.d("ECIDBroadcastReceiver", "handleSimSate - true)");
			App.setSimReadyState(true);
		}
		else
		{
			Log.d("ECIDBroadcastReceiver", "handleSimSate - false)");
			App.setSimReadyState(false);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (!EcidLicenseState.isShutdown(PropertySet.getInstance())) {
			if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				handlePhoneState(context, intent);
			}
			else if (action.equals("com.android.ecid.endcallscreen")) {
				handleEndCallScreen(context, intent);
			}
			else if (action.equals(Intent.ACTION_BOOT_COMPLETED)
				|| action.equals("android.intent.action.QUICKBOOT_POWERON")) {
				handleBootCompleted(context, intent);

			}
			else if (action.equals("com.talmelix.RUN_RETRY_QUEUE")) {
				//
				// Periodic call to the retry Queue processor to retry items
				// that have been waiting on connectivity or other reasons.
				//
				handleRetryQueue(context, intent);
			}
			else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
				handleSimState(context, intent);
			}
			else if(action.equals("com.talmelix.CALLBACK_REGISTER")) {
				handleCallbackRegister(context, intent);
			}
			else {
				Log.w("ECIDBroadcastReceiver", "Discard broadcast action \"" + action + "\" (unknown)");
			}
		}
	}
}
