/*
 * Handles trial-dialog actions and manages trial and subscription notifications, along with the
 * trial license substates kept in the shared PropertySet. trialCommandIntent maps each trial
 * action to a screen intent, a license service request or a notification, then calls
 * PropertySet.getStatus() when the license may have changed. checkTrialExpiry moves the active
 * license substate to End once the end date passes, and to Expired once the Lic-End-duration
 * seconds have also elapsed. Notification ids are shared: 2 for the expired trial, 9 for the trial
 * reminder and 8 for the final expiry, which cancelSubscriptionNotice also removes.
 */
package com.talmelix.ecid;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

/**
 * User screen implementations
 */
public class NotificationHelper implements Constants
{
    protected static Intent trialNotificationIntent(Context context)
    {
        Intent intent = IntentFactory.createScreenIntent(context, 15);

        // Refreshes the trialLen property as a side effect before returning the intent.
        updateTrialLength();
        return intent;
    }

    protected static Intent trialIntent(Context context, boolean useNotificationFlags)
    {
        Intent intent = IntentFactory.createScreenIntent(context, 19);
        // When launched from a notification, the screen starts in a new task and carries the
        // "fromnotification" flag.
        if (useNotificationFlags)
        {
            intent.putExtra("fromnotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }

    public static void updateTrialLength()
    {
        PropertySet store = PropertySet.getInstance();

        // Defaults to "10" when there is no UI license (negative id), no Ecid license definition,
        // or no LicLengthDays value; for example, a LicLengthDays of 30 gives "30".
        String trialLen = "10";
        String szLicenseKey;
        int nId = EcidLicenseState.getUiLicenseId(store);
        if (nId >= 0)
        {
            szLicenseKey = EcidLicenseState.findLicenseDefKey(store, "Ecid", nId);
            if (szLicenseKey != null)
            {
                Integer nTrialLen = store.getInteger(szLicenseKey + ".LicLengthDays");
                if (nTrialLen != null)
                {
                    trialLen = nTrialLen.toString();
                }
            }
        }
        PictureController.putProperty("trialLen", trialLen);
    }

    static Intent trialCommandIntent(Context context, Action dest,
                                     Bundle bundle)
    {
        Intent intent = null;
        boolean licenseChanged = false;

        // The cast assumes the target is a TrialDialogAction; unknown values only log a message.
        switch ((TrialDialogAction) dest)
        {
            case REJECTTRIALCONFIRM:
            {
                // terminateLicenseIntent records the pending terminate action and clears the
                // license before this service is started.
                context.startService(TerminateLicenseActions.terminateLicenseIntent(context));
                licenseChanged = true;
            }
            break;

            case STOPTRIALCONFIRM:
            {
                context.startService(TerminateLicenseActions.terminateLicenseIntent(context));

                licenseChanged = true;

                if (PictureController.isVzw())
                {
                    intent = IntentFactory.createScreenIntent(context, 117);
                }
            }
            break;

            case TELLMEMORE_ABOUTFREETRIAL:
            {
                updateTrialLength();
                intent = IntentFactory.createScreenIntent(context, 125);
            }
            break;

            case REJECTTRIAL:
            {
                // Here licenseChanged follows applySourceCode's result instead of being forced to
                // true.
                licenseChanged = PictureController.applySourceCode(bundle);
                intent = IntentFactory.createScreenIntent(context, 96);
            }
            break;

            case STOPTRIAL:
            {
                licenseChanged = PictureController.applySourceCode(bundle);
                if (PictureController.isTmo())
                {
                    intent = IntentFactory.createScreenIntent(context, 96);
                }
                else
                {
                    intent = IntentFactory.createScreenIntent(context, 97);
                }
            }
            break;

            case REJECTTRIALPICTUREMETERMSANDCONDITIONS:
            {
                intent = IntentFactory.createScreenIntent(context, 116);
            }
            break;

            case TRIALEXPIRATION:
            {
                intent = IntentFactory.createScreenIntent(context, 19);
            }
            break;

            case TRIALEXPIRATIONFINAL:
                intent = expiredTrialIntent(context, false);
                break;

            case TRIALNOTIFICATION:
            {
                intent = trialNotificationIntent(context);
            }
            break;

            case TRIALEXPIRATIONNOTIFICATION:
            {
                cancelTrialExpiredNotice(context);

                // An absent setting reads as 0, so the notification is shown unless the value is
                // exactly -1. It is cancelled first so that it is posted afresh.
                if (PropertySet.getInstance().getIntOr("Ops.FteExpiredUseNotifications", 0) != -1)
                {
                    Intent launchIntent = trialIntent(context, true);
                    EcidUtils.showNotification(2,
                            R.string.notify_title,
                            R.string.dlg19_notify_detail,
                            R.string.dlg19_notify_ticker,
                            launchIntent, false, null);
                }
            }
            break;
            case TRIALEXPIRATIONREMINDMELATER:
            {
                // Unlike TRIALNOTIFYOK, this restarts the checkpoint job without resetting the
                // substate to Wait2.
                Intent requestIntent = new Intent(context, ECIDRequestService.class);
                requestIntent.setAction("CheckpointLicenseJob");
                requestIntent.putExtra("retry", true);
                requestIntent.putExtra("persistent", true);
                requestIntent.putExtra("actionsource", 10201);
                context.startService(requestIntent);
            }
            break;

            case TRIALEXPIRATIONFINALNOTIFICATION:
                intent = expiredTrialIntent(context, true);
                break;

            case D87FAILEDTOANSWER:
            {
                // Both trial notices are removed before the final expiry notification is posted.
                cancelTrialExpiredNotice(context);
                cancelTrialNotice(context);
                notifyFinalTrialExpiry(context);
            }
            break;

            case CONFIRMREJECTION:
            {
                // The result of applySourceCode is ignored here, and licenseChanged is set because
                // the license is terminated either way.
                PictureController.applySourceCode(bundle);
                context.startService(TerminateLicenseActions.terminateLicenseIntent(context));
                intent = IntentFactory.createScreenIntent(context, 115);
                licenseChanged = true;
            }
            break;

            case TRIALREJECTEDSUCCESS:
            {
                if (PictureController.isVzw())
                {
                    intent = IntentFactory.createScreenIntent(context, 115);
                }
            }
            break;

            case TRIALNOTIFYOK:
            {
                resumeTrialCheckpoint(context);
            }
            break;

            // Unknown actions only log a message and return a null intent.
            default:
                Log.d("Unsubscribe", "Bad Trial Cmd");
                break;
        }

        if (licenseChanged)
        {
            PropertySet.getStatus();
        }
        return intent;
    }

    /**
     * @param useNotificationFlags - true if called from a notification
     */
    public static Intent expiredTrialIntent(Context context, boolean useNotificationFlags)
    {
        Intent intent = IntentFactory.createScreenIntent(context, 87);
        // As in trialIntent, NEW_TASK lets the screen start from a notification, and CLEAR_TOP
        // removes screens above an existing instance.
        if (useNotificationFlags)
        {
            intent.putExtra("fromnotification", true);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }

    /**
     * The whole check runs under the store lock. Nothing changes when there is no UI license, no
     * active license, or no end date or substate.
     */
    protected static void checkTrialExpiry()
    {
        PropertySet store = PropertySet.getInstance();
        boolean licenseChanged = false;

        synchronized (store)
        {
            int nLicense = EcidLicenseState.getUiLicenseId(store);
            if (nLicense >= 0)
            {
                String idActive = EcidLicenseState.findActiveLicenseKey(store, nLicense);
                if (idActive != null)
                {
                    final String propActState = "ActiveLicenseSubstates." + nLicense;
                    Date licEndDate = store.getDate(idActive + ".LicEndDate");
                    String szState = store.getString(propActState + ".LicSubstate");
                    if (licEndDate != null && szState != null)
                    {
                        Date currentDate = new Date();

                        // Any substate other than End whose end date has passed is moved to End.
                        // szState is updated too, so the check below can continue in the same
                        // call.
                        if (!szState.equals("End") &&
                            licEndDate.getTime() <= currentDate.getTime())
                        {
                            licenseChanged = true;
                            store.setString(propActState + ".LicSubstate",
                                    "End");
                            szState = "End";
                        }

                        if (szState.equals("End"))
                        {
                            String idLicense = EcidLicenseState.findLicenseDefKey(store, "Ecid", nLicense);
                            if (idLicense != null)
                            {
                                int lifeIntvlEnd =
                                        store.getIntOr(
                                                idLicense + ".Lic-End-duration", -1);
                                // Without a Lic-End-duration value, the license stays in End.
                                if (lifeIntvlEnd != -1)
                                {
                                    // Elapsed time is measured in seconds: an end date 2 hours
                                    // past gives 7200, so with a duration of 3600 the substate
                                    // becomes Expired in the same call that set End.
                                    int nDiffSec = (int) ((currentDate.getTime() - licEndDate.getTime()) / 1000L);
                                    if (nDiffSec >= lifeIntvlEnd)
                                    {
                                        licenseChanged = true;
                                        store.setString(propActState + ".LicSubstate",
                                                "Expired");
                                    }
                                }
                            }
                        }
                        // The sync runs only after a change, but validate runs on every pass that
                        // found both an end date and a substate.
                        if (licenseChanged)
                        {
                            EcidLicenseState.syncLicenseState(store);
                        }
                        store.validate();
                    }
                }
            }
        }
    }

    /**
     * Called when the trial notice dialog has been dismissed.  Moves a trial
     * in the Notify state back to Wait2 and restarts the checkpoint job.
     */
    public static void resumeTrialCheckpoint(Context context)
    {
        PropertySet store = PropertySet.getInstance();
        // Only a free trial in the Notify substate is resumed; any other state returns without
        // changes.
        if (!EcidLicenseState.getLicenseType(store).equals("freetrial") ||
             EcidLicenseState.getLicenseSubstate(store).equals("Notify") == false)
        {
            // trial already done
            return;
        }

        int nLicense = EcidLicenseState.getUiLicenseId(store);
        // The write is locked, but the sync and the service start happen after the lock is
        // released.
        synchronized (store)
        {
            store.setString("ActiveLicenseSubstates." + nLicense + ".LicSubstate",
                    "Wait2");
        }
        EcidLicenseState.syncLicenseState(store);

        // restart the checkpoint job to run through the license states again.
        Intent requestIntent = new Intent(context, ECIDRequestService.class);
        requestIntent.setAction("CheckpointLicenseJob");
        requestIntent.putExtra("retry", true);
        requestIntent.putExtra("persistent", true);
        context.startService(requestIntent);
    }

    public static void notifyFreeTrialNotice()
    {
        // free trial notice - a reminder prior to expiration.
        PropertySet store = PropertySet.getInstance();

        // Same guard as resumeTrialCheckpoint, so the reminder is posted only while a free trial
        // is in Notify.
        if (!EcidLicenseState.getLicenseType(store).equals("freetrial") ||
             !EcidLicenseState.getLicenseSubstate(store).equals("Notify"))
        {
            // trial already done
            return;
        }

        // As with the expired-trial notice, only the value -1 disables the reminder; an absent
        // setting shows it.
        if (store.getIntOr("Ops.FtnNotifyUseNotifications", 0) != -1)
        {
            // App.instance supplies the context because this method takes none.
            Intent launchIntent = trialNotificationIntent(App.instance);
            EcidUtils.showNotification(9,
                    R.string.notify_title,
                    R.string.dlg15_notify_detail,
                    R.string.dlg15_notify_ticker,
                    launchIntent, true, null);
        }
    }

    public static void cancelSubscriptionNotice(Context context)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 8 is also the id that notifyFinalTrialExpiry posts, so this removes that notification
        // as well.
        nm.cancel(8);
    }

    public static void cancelTrialNotice(Context context)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(9);
    }

    /**
     * Return true if the free trial has expired.
     */
    public static boolean isTrialExpired()
    {
        PropertySet store = PropertySet.getInstance();
        // Both conditions are needed; a license in Expired that is not a free trial returns false.
        return EcidLicenseState.getLicenseType(store).equals("freetrial") &&
               EcidLicenseState.getLicenseSubstate(store).equals("Expired");
    }

    public static void cancelTrialExpiredNotice(Context context)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(2);
    }

    public static void notifyFinalTrialExpiry(Context context)
    {
        PropertySet store = PropertySet.getInstance();
        if (store.getIntOr("Ops.FteFinalUseNotifications", 0) != -1)
        {
            Intent launchIntent = expiredTrialIntent(App.instance.getApplicationContext(), true);
            // The strings pass through store.expand before posting, unlike the resource ids that
            // showNotification receives elsewhere in this class.
            String title = store.expand(context.getString(R.string.notify_title));
            String details = store.expand(context.getString(R.string.D87NoteDetails));
            String ticker = store.expand(context.getString(R.string.D87NoteTicker));

            // dismissing the notification terminates the license.
            Intent requestIntent = new Intent(context, ECIDRequestService.class);
            requestIntent.setAction("TerminateLicenseJob");
            // FLAG_ONE_SHOT lets the delete intent fire only once.
            EcidUtils.postNotification(App.instance, 8,
                    title,
                    details,
                    ticker,
                    launchIntent, 1073741824, 16, -1,
                    PendingIntent.getService(context, 0, requestIntent, PendingIntent.FLAG_ONE_SHOT));
        }
    }
}
