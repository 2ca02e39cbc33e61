/*
 * An IntentService that, on each start, checks the handset's license state and launches at most
 * one follow-up activity. It sends HandsetState inputs in a fixed priority order (forced retry,
 * due retry, due poll, license expiry, call wakeup, call-count threshold) and stops at the first
 * response that names an activity to launch. D13 and D14 timeout dialogs from retries are posted
 * as a notification and do not stop the checks. Between steps it may increment and save the
 * incoming-call counter and pull the license expiry in to the carrier cutoff.
 */
package com.talmelix.cityid;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talmelix.cityid.state.HandsetState;
import com.talmelix.cityid.activity.D13_TimeoutRestart;
import com.talmelix.cityid.activity.D14_TimeoutDisable;
import com.talmelix.cityid.activity.D19_CityIDFreeTrialExpire;
import com.talmelix.cityid.activity.PlaceholderActivity;
import com.talmelix.ecid.R;

import java.util.Calendar;

public class NotifyService extends IntentService implements CityIdComponent {

    public NotifyService() {
        super("NotifyService");
    }

    /**
     * Posts a notification that opens the response's activity. The text is the D13 string when the
     * activity is D13_TimeoutRestart and the D14 string otherwise, and it is also stored in the
     * response's message. The warning is suppressed for the deprecated Notification constructor
     * and setLatestEventInfo.
     */
    @SuppressWarnings("deprecation")
    public void showNotification(CityIdResponse e) {

        Intent intent = new Intent(CityIdApplication.instance, e.activityClass);
        intent.putExtra("1", e);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT makes a matching pending intent with request code 0 take these
        // extras, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pi = PendingIntent.getActivity(CityIdApplication.instance, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {

            int resultId = e.activityClass == D13_TimeoutRestart.class ? 
                    R.string.dlg13_notification_content : R.string.dlg14_notification_content;
            
            String ticker = "City ID - " + getString(resultId);
            e.message = getString(resultId);
            e.days = CityIdApplication.getTrialLength();
            String title = getString(R.string.notification_title);

            Notification note = new Notification(R.drawable.cityid_notify, ticker, System.currentTimeMillis());
            note.setLatestEventInfo(CityIdApplication.instance, title, e.message, pi);

            // A fixed id of 0 means each new timeout notification replaces the previous one.
            notificationManager.notify(0, note);
        }
    }

    /**
     * CAUTION: this is not run on ui thread.
     */
    @Override
    protected void onHandleIntent(Intent inputIntent) {

        HandsetState hs = CityIdApplication.getHandsetStatus();
        CityIdResponse intentEvent = null;
        Calendar cal = Calendar.getInstance();
        // Deadlines are compared against this value, which is whole seconds since the epoch.
        long now = cal.getTimeInMillis() / 1000;

        // When LICENSE_RETRY is set, core_wdRetry is sent without checking retryDeadline.
        if ( CityIdApplication.getAppBoolean("LICENSE_RETRY")) {
            // event 2: core_wdRetry
            intentEvent = hs.sendEvent(2, 4);
            //
            // If there's an intent response (and it isn't the placeholder event)
            // assume it should be handled.
            //
            if (intentEvent.activityClass != null && intentEvent.activityClass != PlaceholderActivity.class) {
                //
                // The timeout dialogs go out to the notification panel instead of being launched.
                //
                if (intentEvent.activityClass == D13_TimeoutRestart.class
                        || intentEvent.activityClass == D14_TimeoutDisable.class) {
                    showNotification(intentEvent);
                    // Clearing the response after posting the notification lets the checks below
                    // still run.
                    intentEvent = null;
                }
            }
            else {
                intentEvent = null;
            }
        }

        // The counter is saved before the threshold check at the end, so a call that reaches the
        // threshold triggers core_notifyCalls in this same run. For example, with threshold 3 and
        // counter 2, the counter becomes 3 and event 0 is sent if no earlier step produced an
        // activity.
        if (inputIntent.getBooleanExtra("incrementCallCounter", false)) {
            hs.incomingCallCounter++;
            hs.saveState();
        }

        // see if anything is expired

        if (intentEvent == null) {
            //
            // If we are due for a retry.
            //
            if (hs.retryDeadline > 0 && hs.retryDeadline < now) {
                // event 2: core_wdRetry
                intentEvent = hs.sendEvent(2, 4);
                if (intentEvent.activityClass != null && intentEvent.activityClass != PlaceholderActivity.class) {
                    //
                    // The timeout dialogs go out to the notification panel instead of being launched.
                    //
                    if (intentEvent.activityClass == D13_TimeoutRestart.class
                            || intentEvent.activityClass == D14_TimeoutDisable.class) {
                        showNotification(intentEvent);
                        intentEvent = null;
                    }
                }
                else {
                    intentEvent = null;
                }
            }
        }

        if (intentEvent == null) {
            if (hs.pollDeadline > 0 && hs.pollDeadline < now) {
                // event 4: core_wdPoll
                intentEvent = hs.sendEvent(4, 4);
                if (intentEvent.activityClass == null || intentEvent.activityClass == PlaceholderActivity.class) {
                    intentEvent = null;
                }
            }
        }

        if (intentEvent == null) {
            // Only in states 1 and 2, the time left is passed through expiryCutoff. A positive
            // result resets the expiry to now plus that value and saves it before the expiry check
            // below. For example, if expiryCutoff returns 600, licenseExpireTime becomes now +
            // 600.
            if ((hs.licenseExpireTime) > 0 &&
                    ((hs.state == 2) ||
                    (hs.state == 1))) {
                long timeRemaining = HandsetState.expiryCutoff(hs.licenseExpireTime - now);
                if (timeRemaining > 0) {
                    //
                    // Adjust the license expiration time to the carrier-defined cutoff.
                    //
                    hs.licenseExpireTime = timeRemaining + now;
                    hs.saveState();
                    Log.d("NotifyService", "Adjust License expire time to carrier defined value -" + hs.toString());
                }
            }
        }

        if (intentEvent == null) {
            // Uses the expiry time that may have just been adjusted above.
            if (hs.licenseExpireTime > 0 && hs.licenseExpireTime < now) {
                // event 3: core_wdLicenseExpire
                intentEvent = hs.sendEvent(3, 4);
                if (intentEvent.activityClass == null || intentEvent.activityClass == PlaceholderActivity.class) {
                    intentEvent = null;
                }
            }
        }

        if (intentEvent == null) {
            // While wakeOnCall is set, core_callWakeup is sent on every run in which no earlier
            // step produced an activity.
            if (hs.wakeOnCall) {
                // event 1: core_callWakeup
                intentEvent = hs.sendEvent(1, 4);
                if (intentEvent.activityClass == null || intentEvent.activityClass == PlaceholderActivity.class) {
                    intentEvent = null;
                }
            }
        }

        if (intentEvent == null) {

            // A threshold of 0 turns off the call-count check.
            if (hs.callCounterThreshold > 0 && hs.incomingCallCounter >= hs.callCounterThreshold) {
                // event 0: core_notifyCalls
                intentEvent = hs.sendEvent(0, 4);
                if (intentEvent.activityClass == null || intentEvent.activityClass == PlaceholderActivity.class) {
                    intentEvent = null;
                }
            }
        }

        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. Only the
        // free-trial-expire screen also clears any activities above an existing instance of it.
        if (intentEvent != null) {
            Class<?> c = intentEvent.activityClass;
            Intent intent = new Intent(this, c);
            intent.putExtra("1", intentEvent);
            if (c == D19_CityIDFreeTrialExpire.class) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            startActivity(intent);
        }
    }
}
