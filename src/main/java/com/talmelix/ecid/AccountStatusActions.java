/*
 * Maps account-screen actions to the Intent of the next screen to show, or to ECIDRequestService
 * requests that retry or cancel license jobs. accountStatusIntent is the entry point. For the
 * status action it checks, in order, the pre-service landing flag, a pending license action and
 * then the stored status branch, and it updates trial, expiry and notification state along the
 * way. All reads and writes go through the shared PropertySet singleton. Any path that may have
 * changed license state ends with a PropertySet.getStatus() call.
 */
package com.talmelix.ecid;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talmelix.ecid.activity.Screen;

import java.text.DateFormat;
import java.util.Date;

/**
 * User screen implementations
 */
public class AccountStatusActions implements Constants
{
    /**
     * Returns a screen intent only when both the pending action type and its name are stored. -1
     * marks a missing type, so a type without a name, or a name without a type, yields null and
     * the caller moves on to the status branch.
     */
    private static Intent pendingActionIntent(Context context, PropertySet propertyStore)
    {
        Intent intent = null;

        int pendingActionType = propertyStore.getIntOr(
                "BP.Ecid.PendingActionType", -1);
        String pendingAction = propertyStore.getString(
                "BP.Ecid.PendingAction");

        if ((pendingActionType != -1) && (pendingAction != null))
        {
            // A license action is pending.
            PictureController.putProperty("pendingAction", pendingAction);
            // The action name is published to PictureController before the screen intent is built,
            // and the type travels as the "type" extra.
            intent = IntentFactory.createScreenIntent(context, 12);
            intent.putExtra("type", pendingActionType);
        }

        return intent;
    }

    /**
     * Asks ECIDRequestService, through the "retryall" action, to rerun its license jobs; the call
     * returns before the jobs run.
     */
    public static void retryAllLicenseJobs(final Context context)
    {
        Intent requestIntent = new Intent(context, ECIDRequestService.class);
        requestIntent.setAction("retryall");
        context.startService(requestIntent);
    }

    /**
     * Type 0 cancels the request job and type 1 cancels the terminate job. Any other type sends no
     * cancel request, but the pending action is still cleared in every case.
     */
    private static void cancelPendingLicenseJob(Context context, final int type)
    {
        switch (type)
        {
            case 0:
            {
                Intent requestIntent = new Intent(context, ECIDRequestService.class);
                requestIntent.setAction("RequestLicenseJob");
                requestIntent.putExtra("cancel", true);
                context.startService(requestIntent);
            }
            break;
            case 1:
            {
                Intent requestIntent = new Intent(context, ECIDRequestService.class);
                requestIntent.setAction("TerminateLicenseJob");
                requestIntent.putExtra("cancel", true);
                context.startService(requestIntent);
            }
            break;
        }
        EcidLicenseState.clearPendingAction();
    }

    ///////////////////////////////////////////////////////////////////////////
    // this function starts screen processing on a user screen.
    //
    static Intent accountStatusIntent(Context context, Action dest,
                                      Bundle bundle)
    {
        Intent intent = null;
        boolean licenseChanged = false;

        PropertySet propertyStore = PropertySet.getInstance();

        // The cast assumes this handler is only reached with an AccountAction target; any other target
        // type throws ClassCastException.
        switch ((AccountAction) dest)
        {
            case ACCOUNTTOOLSTERMSANDCONDITIONS:
                intent = IntentFactory.createScreenIntent(context, 81);
                break;
            case ACCOUNTTOOLS:
                intent = IntentFactory.createScreenIntent(context, 8);
                break;

            // start here and exit with a picture showing what to display
            case ACCOUNTSTATUS:
            {
                // The pre-service landing check runs before everything else and leaves
                // licenseChanged false, so no status refresh follows for that screen.
                String branch = propertyStore.getString("BP.Ecid.LandingScreen");
                if (branch != null && branch.equals("Landing_PRE"))
                {
                    // pre service landing
                    intent = IntentFactory.createScreenIntent(context, 105);
                    break;
                }
                // display a license pending action dialog if necessary.
                intent = pendingActionIntent(context, propertyStore);
                if (intent != null)
                {
                    licenseChanged = true;
                    break;
                }

                branch = propertyStore.getString("BP.Ecid.StatusBranch");
                // With no status branch stored at all, the user is sent to subscribe and both
                // trial notices are cleared.
                if (branch == null)
                {
                    intent = SubscribeIntents.createSubscribeIntent(context, true);
                    NotificationHelper.cancelTrialExpiredNotice(context);
                    NotificationHelper.cancelTrialNotice(context);
                    licenseChanged = true;
                    break;
                }
                else if (branch.equals("FreeTrial"))
                {
                    // refresh the trial state, it may have expired in the meantime.
                    NotificationHelper.checkTrialExpiry();
                    // Reread because checkTrialExpiry can change the stored license state before
                    // the branch is acted on.
                    branch = propertyStore.getString("BP.Ecid.StatusBranch");
                }
                if (branch.equals("FreeTrial"))
                {
                    intent = IntentFactory.createScreenIntent(context, 23);

                    Date licEndDate = null;
                    int nUiLicense = EcidLicenseState.getUiLicenseId(propertyStore);
                    String szIdActive = EcidLicenseState.findActiveLicenseKey(propertyStore, nUiLicense);
                    if (szIdActive != null)
                    {
                        licEndDate = propertyStore.getDate(szIdActive + ".LicEndDate");
                    }

                    // Stays empty when no active license or end date is found, so the screen gets
                    // an empty expireDays property.
                    String expireDays = "";
                    if (licEndDate != null)
                    {
                        Date currentDate = new Date();
                        // Milliseconds are divided by 86400 and then by 1000, giving whole days
                        // rounded toward zero. For example, an end date 3 days and 5 hours away
                        // gives 277,200,000 / 86400 = 3208, then 3208 / 1000 = 3.
                        int nDays = (int) ((licEndDate.getTime() - currentDate.getTime()) / 86400L) / 1000;
                        // An end date less than a day away, or already past, gives 0 or a negative
                        // count, which is shown as 1 day.
                        if (nDays < 1)
                        {
                            nDays = 1;
                        }
                        expireDays = String.valueOf(nDays);
                        // Picks the singular unit for exactly one day and the plural otherwise,
                        // then appends it directly to the number.
                        int stringId = nDays == 1 ? R.string.day : R.string.days;
                        expireDays = expireDays.concat(context.getString(stringId));
                    }

                    // Set the trial expire days.
                    PictureController.putProperty("expireDays", expireDays);

                    String szNotifyActive = propertyStore.getString("ActiveLicenseSubstates." + nUiLicense + ".LicSubstate");
                    // Resetting to Wait2 and restarting the checkpoint job here mirrors
                    // resumeTrialCheckpoint in NotificationHelper. The write is done under the
                    // store lock, and the sync and service start happen after the lock is
                    // released.
                    if (szNotifyActive != null && szNotifyActive.equals("Notify"))
                    {
                        // Advance the license state back to Wait2, in case the user bypassed the trial reminder popup.
                        synchronized (propertyStore)
                        {
                            propertyStore.setString("ActiveLicenseSubstates." + nUiLicense + ".LicSubstate", "Wait2");
                        }
                        EcidLicenseState.syncLicenseState(propertyStore);

                        Intent requestIntent = new Intent(context, ECIDRequestService.class);
                        requestIntent.setAction("CheckpointLicenseJob");
                        requestIntent.putExtra("retry", true);
                        requestIntent.putExtra("persistent", true);
                        context.startService(requestIntent);
                    }

                    // cancel any pending reminder notice to avoid another reminder popup.
                    NotificationManager nm = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Notification id 3 is cancelled here along with the trial notice, which uses
                    // id 9.
                    nm.cancel(3);
                    NotificationHelper.cancelTrialNotice(context);
                }
                else if (branch.equals("Subscribed"))
                {
                    // Removed first so that a Subscribed license without an end date does not show
                    // an expireDate left from an earlier visit.
                    PictureController.removeProperty("expireDate");

                    intent = IntentFactory.createScreenIntent(context, 25);

                    String idActive = EcidLicenseState.findActiveLicenseKey(propertyStore,
                            EcidLicenseState.getUiLicenseId(propertyStore));
                    Date licEndDate = null;
                    if (idActive != null)
                    {
                        licEndDate = propertyStore.getDate(idActive + ".LicEndDate");
                    }
                    if (licEndDate != null)
                    {
                        // The end date is formatted in the device locale's medium date style.
                        PictureController.putProperty(
                                "expireDate",
                                DateFormat.getDateInstance(DateFormat.MEDIUM).format(licEndDate));
                    }

                    // cancel any pending trial and subscription notices.
                    NotificationHelper.cancelTrialExpiredNotice(context);
                    NotificationHelper.cancelTrialNotice(context);
                    NotificationHelper.cancelSubscriptionNotice(context);
                }
                else if (branch.equals("TrialExpired") || branch.equals("TrialFinal"))
                {
                    intent = NotificationHelper.expiredTrialIntent(context, false);
                    NotificationHelper.cancelTrialExpiredNotice(context);
                    NotificationHelper.cancelTrialNotice(context);
                }
                else if (branch.equals("PendingLicense") || branch.equals("TerminatingLicense"))
                {
                    String szLicenseKey = EcidLicenseState.findLicenseDefKey(propertyStore,
                            "Ecid",
                            EcidLicenseState.getUiLicenseId(propertyStore));
                    intent = IntentFactory.createScreenIntent(context, 85);
                    // The status description extra is added only when the license definition key
                    // is found; otherwise the screen gets no statusdescription.
                    if (szLicenseKey != null)
                    {
                        intent.putExtra("statusdescription", EcidLicenseState.getStringArrayValue(propertyStore, szLicenseKey + ".LicStatusDesc"));
                    }
                }
                else if (branch.equals("AskSubscribe"))
                {
                    intent = SubscribeIntents.createSubscribeIntent(context, true);
                    NotificationHelper.cancelTrialExpiredNotice(context);
                    NotificationHelper.cancelTrialNotice(context);
                }
                else if (branch.equals("PreService"))
                {
                    intent = IntentFactory.createScreenIntent(context, 105);
                }
                else
                {
                    // default
                    intent = IntentFactory.createScreenIntent(context, 16);
                }
                // Every status-branch path that does not break out earlier reaches this point, so
                // all of them trigger the status refresh below.
                licenseChanged = true;
                break;
            }
            case RETRYPENDINGLICENSEACTION:
                // Both retry and stop return a null intent and unwind to the root screen, so no
                // new screen is opened.
                retryAllLicenseJobs(context);
                intent = null;
                Screen.finishToRootScreen(context);
                break;
            case STOPPENDINGLICENSEACTION:
            {
                // A missing bundle, or a bundle without paramInt1, gives type 0, which cancels the
                // request job.
                int type = bundle != null ? bundle.getInt("paramInt1") : 0;
                cancelPendingLicenseJob(context, type);
                intent = null;
                Screen.finishToRootScreen(context);
            }
            break;
        }

        // licenseChanged is set only within the status action, and never for the pre-service
        // landing screen.
        if (licenseChanged)
        {
            PropertySet.getStatus();
        }

        return intent;
    }
}
