/*
 * Routes three kinds of broadcasts. Actions with the "com.talmelix.ws." prefix are forwarded
 * unchanged to WarmSocketService. Connectivity changes for mobile or mobile hipri networks first
 * notify MobileHipriConnectionManager, then start the service with ConnGained or ConnLost
 * depending on the link and the service's currentState. The keepalive action asks the manager to
 * start hipri. Every branch runs inside one try block, so failures are logged rather than thrown.
 */
package com.talmelix.ecid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.talmelix.network.MobileHipriConnectionManager;

public class WarmSocketReceiver extends BroadcastReceiver
        implements Constants {

    /**
     * Returns the result of startHipri, or false when no manager instance could be obtained.
     */
    protected boolean keepHipriAlive(Context context) {
        boolean hipriAvailable = false;
        MobileHipriConnectionManager m = 
            MobileHipriConnectionManager.getInstance(context);
        if (m == null) {
            Log.e("WarmSocketReceiver", 
                    "Could not get MobileHipriConnectionManager");
        } else {
            hipriAvailable = m.startHipri();
        }
        return hipriAvailable;
    }

    /**
     * Handle service actions, connectivity change intents and the hipri
     * keepalive action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // A null action throws here, and the catch at the end of onReceive handles it.
            if (action.startsWith("com.talmelix.ws.")) {
                WarmSocketService.startWithAction(
                        context, action, "wlHeartbeat");
            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // Android connectivity change broadcast received
                NetworkInfo n = (NetworkInfo) intent
                        .getParcelableExtra("networkInfo");
                if (n != null) {
                    // Only mobile and mobile hipri changes reach the manager and the service;
                    // changes for any other network type are only logged.
                    if (!(n.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI) &&
                        !(n.getType() == ConnectivityManager.TYPE_MOBILE)) {
                        Log.i("WarmSocketReceiver", 
                                "Connectivity change for TYPE: " + n.getType()
                                        + " " + n.getTypeName());
                    } else {
                        Log.i("WarmSocketReceiver",
                                "CONNECTIVITY CHANGE for TYPE: " + n.getType()
                                        + " " + n.getTypeName());
                        boolean isConnected = n.isConnected();
                        MobileHipriConnectionManager m =
                                MobileHipriConnectionManager.getInstance(context);
                        if (m == null) {
                            Log.e("WarmSocketReceiver",
                                    "Could not get MobileHipriConnectionManager");
                        } else {
                            // The manager sees every mobile connectivity change, even when the
                            // service state below leads to no action.
                            m.onConnectivityChanged(intent);
                            Log.d("WarmSocketReceiver", "---------isConnected = " +
                                    isConnected + " WarmSocketService.m_isConnected = "
                                    + WarmSocketService.currentState);
                            // An action is sent only when the service would change state. A
                            // connected network while currentState is STATE_ACTIVE sends nothing,
                            // and so does a disconnected one while STATE_IDLE, so repeated
                            // broadcasts in one state do not restart the service.
                            if (isConnected && 
                                WarmSocketService.currentState != 
                                    WarmSocketService.STATE_ACTIVE) { 
                                WarmSocketService.startWithAction(context,
                                        "com.talmelix.ws.ConnGained", "wlConnChange");
                            } else if (!isConnected &&
                                    WarmSocketService.currentState != 
                                       WarmSocketService.STATE_IDLE) {
                                WarmSocketService.startWithAction(context,
                                        "com.talmelix.ws.ConnLost", "wlConnChange");
                            }
                        }
                    }
                }
            } else if (action.equals("com.talmelix.hp.keepalive")) {
                keepHipriAlive(context);
            } 
        } catch (Exception e) {
            // Exceptions from any branch, including a missing action, are logged at debug level
            // and not rethrown.
            Log.d("WarmSocketReceiver", "Exception in onReceive", e);
        }
    }
}
