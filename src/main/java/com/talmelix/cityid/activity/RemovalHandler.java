/*
 * Runs the removal steps for D61_RemovingCityID when a message arrives: it sets the app flag
 * SMS_REENABLE_APP, cancels all of the app's notifications, disables five com.talmelix.cityid
 * components of the com.talmelix.ecid package and then navigates to PlaceholderActivity. The message content is
 * ignored, so any message starts the whole sequence. The activity's progressBar moves to 50, 75
 * and 100 as the steps finish.
 */
package com.talmelix.cityid.activity;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;

/*
 * RemovalHandler is used for Handling the Activity messages.
 */

class RemovalHandler extends Handler { 
	final D61_RemovingCityID removingActivity;
	RemovalHandler(D61_RemovingCityID removingActivity) { this.removingActivity = removingActivity; }

	/**
	 * Cancels notifications, disables the app's components and reports progress.
	 */
	@Override 
	public void handleMessage(Message msg) {
		PackageManager pm = removingActivity.getPackageManager();
		removingActivity.progressBar.setProgress(50);
		// The flag is written before any component is disabled, so it is stored even if a later
		// step throws.
		CityIdApplication.setAppBoolean("SMS_REENABLE_APP", true);
		NotificationManager nm = (NotificationManager) removingActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		removingActivity.progressBar.setProgress(75);
		// Disable the app's components
		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.cityid.activity.UserLaunch"),  PackageManager.COMPONENT_ENABLED_STATE_DISABLED,  PackageManager.DONT_KILL_APP);
		// DONT_KILL_APP keeps the process running while each component is switched off, so this
		// handler can go on to the progress update and navigation.
		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.cityid.activity.ScreenReview"),  PackageManager.COMPONENT_ENABLED_STATE_DISABLED,  PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.cityid.CityIdContentProvider"),  PackageManager.COMPONENT_ENABLED_STATE_DISABLED,  PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.cityid.CityIdBroadcastReceiver"),  PackageManager.COMPONENT_ENABLED_STATE_DISABLED,  PackageManager.DONT_KILL_APP); 
		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.cityid.SMSReceiver"),  PackageManager.COMPONENT_ENABLED_STATE_DISABLED,  PackageManager.DONT_KILL_APP);  
		removingActivity.progressBar.setProgress(100);
		this.removingActivity.navigate(new CityIdResponse(PlaceholderActivity.class));
	}
}
