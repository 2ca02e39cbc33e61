/*
 * Handles connectivity-change broadcasts with a manifest component that is switched on and off at
 * runtime through a static registration counter. When a broadcast does not report lost
 * connectivity, it runs the deferred boot actions once, guarded by the BOOT_ACTIONS preference. If
 * enableOnce has queued a retry and IMSI, MEID and MDN are all present, it starts
 * ECIDRequestService with the "retryall" action. Each finished job calls disableComponent, which
 * disables the component once the count reaches zero.
 */
package com.talmelix.ecid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.Date;

public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver implements Constants {
    /**
     * Process-wide static state, not synchronized: registrations counts outstanding enable
     * requests, and retryQueued is true from enableOnce until a retry has been dispatched.
     */
    protected static int registrations = 0;
    protected static boolean retryQueued = false;

    protected static void handleBootActions(Context context) {
    	// The preference is cleared before any other step, so the boot actions are not repeated
    	// even if a later step throws.
    	App.setBooleanPref("BOOT_ACTIONS", false);
    	PropertySet ps = PropertySet.getInstance();
		synchronized (ps) {
	        ps.hasKey("State.PrimaryAddContacts");
	        // When the notified flag is set, notification 10 is posted again; its delete intent is
	        // a one-shot service intent that sends "cleard65notificationflag" to ECIDUtilService.
	        boolean ServerMessageNotified = ps.getBoolean("State.ServerMessageNotified");
	        if (ServerMessageNotified) {
	        	ps.setInt("State.ServerMessageNotified", 1);	
				Intent intent = IntentFactory.createScreenIntent(context, 65);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				Intent cleardIntent = new Intent(context, ECIDUtilService.class);
				cleardIntent.setAction("cleard65notificationflag");
				EcidUtils.showNotification(10, R.string.notify_title, R.string.dlg65_notify_text, R.string.dlg65_notify_ticker, intent, false, 
						PendingIntent.getService(context, 0, cleardIntent, PendingIntent.FLAG_ONE_SHOT));
	        }
		}
	        
		Date callbackDate = ps.getDate("State.NextCallbackDate");
        Time callbackTime = null;
		if (callbackDate != null) {
			callbackTime = new Time();
			callbackTime.set(callbackDate.getTime());
		}
		// Only a stored callback time still in the future gets a one-shot RTC_WAKEUP alarm that
		// broadcasts CALLBACK_REGISTER; a missing or past date schedules nothing.
		if (callbackTime != null && callbackTime.toMillis(false) > System.currentTimeMillis()) {
		    Intent intent = new Intent(context, ECIDBroadcastReceiver.class);
		    intent.setAction("com.talmelix.CALLBACK_REGISTER");
		    AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		    PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
		    		PendingIntent.FLAG_ONE_SHOT);
		    alarms.set(AlarmManager.RTC_WAKEUP, callbackTime.toMillis(false), pending);
	    }
        
        DelayedActionService.sendBootRegistration(context);
        // The final expiry notice is sent only when the license type is "freetrial" and its
        // substate is "Expired".
        if (EcidLicenseState.getLicenseType(ps).equals("freetrial") && EcidLicenseState.getLicenseSubstate(ps).equals("Expired")) {
        	NotificationHelper.notifyFinalTrialExpiry(context);
        }
        NotificationHelper.checkTrialExpiry();
        NotificationHelper.notifyFreeTrialNotice();
        EcidCache cache = EcidCache.getInstance(context);
        cache.updateNotification(context, false);
    }

    /**
     * Only the first call while no retry is queued takes a registration; later calls do nothing
     * until onReceive dispatches the retry and clears the flag.
     */
    public static void enableOnce(Context context) {
    	if (!retryQueued) {
	    	retryQueued = true;
	    	enableComponent(context);
    	}
    }
    
    /**
     * The first registration enables the component, and later calls only increment; two calls
     * leave the count at 2, so a single disableComponent keeps it enabled.
     */
    public static void enableComponent(Context context) {
    	if (registrations <= 0) {
    		registrations = 1;
        	ComponentName componentName = new ComponentName("com.talmelix.ecid", "com.talmelix.ecid.ConnectivityChangeBroadcastReceiver");
    		PackageManager pm = context.getPackageManager();
    		pm.setComponentEnabledSetting(componentName,
    				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    	} else {
    		++registrations;
    	}
    }
    	
    /**
     * The count is clamped at 0, so extra calls leave it at 0 and disable the component again.
     */
    public static void disableComponent(Context context) {
    	--registrations;
    	if (registrations <= 0) {
    		registrations = 0;
        	ComponentName componentName = new ComponentName("com.talmelix.ecid", "com.talmelix.ecid.ConnectivityChangeBroadcastReceiver");
    		PackageManager pm = context.getPackageManager();
    		pm.setComponentEnabledSetting(componentName,
    				    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    	}
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra defaults to false and is treated as connected; a true value means
		// connectivity was lost and nothing is done.
		if (!intent.getBooleanExtra("noConnectivity", false)) {
			if (App.getBooleanPref("BOOT_ACTIONS")) {
				handleBootActions(context);
				disableComponent(context);
			}
			
			if (retryQueued) {
				String IMSI = App.getImsi();
				String MEID = App.getMeid();
				String MDN = App.getMdn();				
				// If any identifier is empty, the retry stays queued and the component stays
				// enabled, so the next connectivity change tries again.
				if (!TextUtils.isEmpty(IMSI) && !TextUtils.isEmpty(MEID) && !TextUtils.isEmpty(MDN)) {
		    		TraceLog.acquireStatic("wlRetryQ");
		            Intent sendIntent = new Intent(context, ECIDRequestService.class);
		            sendIntent.setAction("retryall");
		            sendIntent.putExtra("wlName", "wlRetryQ");
		            context.startService(sendIntent);
		    		// The flag is cleared before the registration is released, so a later
		    		// enableOnce can queue a fresh retry.
		    		retryQueued = false;
		    		disableComponent(context);
				}
			}
		}
	}
}
