/*
 * Reacts to phone-state and connectivity broadcasts by flipping preference flags in the
 * application object and starting the notification and license services. A ringing call with a
 * number sets the INCOMING_CALL flag and bumps the handset's incoming-call counter. The next idle
 * state clears the flag and starts NotifyService once. When the network comes up, a waiting
 * ConditionVariable may be released, and a single "retryall" license request is sent until the
 * network goes down again.
 */
package com.talmelix.cityid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talmelix.cityid.state.HandsetState;

/**
 * BroadcastReceiver is a class for responding to (or "handling")
 * Broadcast Intents. The application will register interest in a given
 * set of Broadcast messages (e.g. Network Status Change,
 * Phone State Change, etc.) and allow the registered OSP (Operating
 * System Process) to wake the Application and deliver them independent
 * of the Application's current state.
 */
public class CityIdBroadcastReceiver extends BroadcastReceiver
        implements CityIdComponent
{
    /**
     * Flag that is true once a retry-all request has been started
     * while the network is up.
     */
    protected static boolean  retryAllDone  = false;

    /**
     * Reference to the application lock.
     */
    protected static Object   lock = new Object();

    /**
     * Reference to a conditional variable object.
     */
    protected static ConditionVariable connectionCondition = null;

    /**
     * Associates the provided ConditionVariable with this class
     * for later reference.
     *
     * The ConditionVariable is signaled upon successful connection
     */
    public static void setConnectionCondition(ConditionVariable condVar)
    {
        // Shares lock with handleConnectivityChange, so replacing the variable cannot interleave
        // with opening it.
        synchronized (lock)
        {
            connectionCondition = condVar;
        }
    }

    /**
     * Responds to a phone state change (e.g. incoming call detected).
     */
    public void handlePhoneState(Context context, Intent intent)
    {
        String carrier = TalmelixBuild.CAR + "." + TalmelixBuild.MAN + "." + TalmelixBuild.MOD;
        String phoneState = intent.getStringExtra("state");
        if (phoneState != null)
        {
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
            {
                // Ringing without an incoming number is ignored and sets no flag.
                String incomingNumber = intent.getStringExtra("incoming_number");
                if (incomingNumber != null)
                {
                    CityIdApplication.setAppBoolean("INCOMING_CALL", true);
                    HandsetState state = CityIdApplication.getHandsetStatus();
                    // The counter only advances while the feature is enabled in the handset state,
                    // and it is saved right away.
                    if (state != null && state.cityIdEnabled) {
                        state.incomingCallCounter++;
                        state.saveState();
                    }
                }
            }
            else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))
            {
                // The flag makes a ringing-then-idle sequence start NotifyService exactly once. An
                // idle state with no earlier ring, such as the end of an outgoing call, does
                // nothing.
                if (CityIdApplication.getAppBoolean("INCOMING_CALL"))
                {
                    CityIdApplication.setAppBoolean("INCOMING_CALL", false);
                    Intent update = new Intent(context, NotifyService.class);
                    context.startService(update);
                }
            }
        }
    }// handlePhoneState

    /**
     * Responds to a Connectivity Change (e.g. the Internet is no longer
     * available).
     */
    public void handleConnectivityChange(Context context, Intent intent)
    {
        if (CityIdApplication.getAppBoolean("LICENSE_RETRY")) {
            Intent update = new Intent(context, NotifyService.class);
            context.startService(update);
        }

        // The return value is discarded. The call is made only to save and reload the cached
        // handset state.
        CityIdApplication.getHandsetStatus();

        boolean networkDown = intent.getBooleanExtra("noConnectivity", false);
        if (networkDown)
        {
            // Clearing the flag lets the next network-up broadcast send a fresh retry-all request.
            retryAllDone = false;
        }
        else // Network up
        {
            synchronized (lock)
            {
                // The condition is opened only when one has been registered and
                // NetworkUtils.isWimaxConnected reports a connection. Once opened, the
                // registered variable stays set.
                if (connectionCondition != null && NetworkUtils.isWimaxConnected(context)) {
                    connectionCondition.open();
                }
            }

            if (!retryAllDone)
            {
                Intent request = new Intent(context, LicenseRequestService.class);
                request.setAction("retryall");
                context.startService(request);
            }
            // Set after every network-up broadcast, so repeated up events send at most one
            // retry-all until a down event resets the flag.
            retryAllDone = true;
        }
    }// handleConnectivityChange

    @Override
	public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
		// Dispatches on the exact action string. Any other action is logged and dropped.
		if      (action.equals("android.intent.action.PHONE_STATE"))
            handlePhoneState(context, intent);
		else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
			handleConnectivityChange(context, intent);
		else
            Log.w("CityIdBroadcastReceiver", "Discard broadcast action \"" + action + "\" (unknown)");
	}
}// CityIdBroadcastReceiver
