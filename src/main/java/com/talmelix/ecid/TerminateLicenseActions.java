/*
 * Builds license termination requests and maps unsubscribe-screen actions to the next screen.
 * terminateLicenseIntent updates the pending-action state under the store lock and returns a
 * TerminateLicenseJob service intent that the caller must start. unsubscribeIntent handles the
 * confirm, success, failure and retries-exhausted steps. It calls PropertySet.getStatus() only
 * after retries are exhausted and an active license was found.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TerminateLicenseActions implements Constants
{
    public static Intent terminateLicenseIntent(Context context)
    {
        PropertySet store = PropertySet.getInstance();
        // Both updates happen under one lock, so a thread that locks the store sees both changes
        // or neither.
        synchronized (store)
        {
            EcidLicenseState.clearPendingActionState(store);
            EcidLicenseState.setPendingActionAndClearLicense(store, 1);
        }

        // The intent is only built here, with retry and persistent set; starting it is left to the
        // caller, as trialCommandIntent does.
        Intent requestIntent = new Intent(context, ECIDRequestService.class);
        requestIntent.setAction("TerminateLicenseJob");
        requestIntent.putExtra("persistent", true);
        requestIntent.putExtra("retry", true);

        return requestIntent;
    }

    ///////////////////////////////////////////////////////////////////////////
    // this function starts screen processing on an unsubscribe screen.
    //
    static Intent unsubscribeIntent(Context context, Action dest,
                                    Bundle bundle)
    {
        Intent intent = null;
        boolean licenseChanged = false;
        PropertySet propertyStore = PropertySet.getInstance();

        // The cast assumes the target is an UnsubscribeAction.
        switch ((UnsubscribeAction) dest)
        {
            case UNSUBSCRIBECONFIRM:
            {
                // This request is not started here. It travels to screen 43 as the "requestintent"
                // extra, and the three destinations tell that screen which action to send back on
                // failure, success or cancel.
                Intent requestIntent = new Intent(context, ECIDRequestService.class);
                requestIntent.setAction("TerminateLicenseJob");

                intent = IntentFactory.createScreenIntent(context, 43);
                intent.putExtra("requestintent", requestIntent);

                PictureController.putDestination(intent, "failinput", UnsubscribeAction.UNSUBSCRIBEFAILURE);
                PictureController.putDestination(intent, "successinput", UnsubscribeAction.UNSUBSCRIBESUCCESS);
                PictureController.putDestination(intent, "cancelinput", FlowAction.ACTIONCANCELLED);
            }
            break;

            case UNSUBSCRIBESUCCESS:
            {
                // break out of action protection
                EcidLicenseState.clearPendingAction();

                // make sure there are no pending notifications related to trial and subscription
                NotificationHelper.cancelTrialExpiredNotice(context);
                NotificationHelper.cancelTrialNotice(context);
                NotificationHelper.cancelSubscriptionNotice(context);

                intent = IntentFactory.createScreenIntent(context, 26);
            }
            break;

            case UNSUBSCRIBERETRIESEXHAUSTED:
            {
                // get the subscription to remove
                String szIdActive = null;
                int nUiLicense = EcidLicenseState.getUiLicenseId(propertyStore);
                // A negative UI license id, or no active license key, leaves nothing to remove,
                // and the case returns a null intent without a status refresh.
                if (nUiLicense >= 0)
                {
                    szIdActive = EcidLicenseState.findActiveLicenseKey(propertyStore, nUiLicense);
                }

                if (szIdActive != null)
                {
                    // All of the property updates must happen before we clear the
                    // lock because the lock also protects our caches.
                    synchronized (propertyStore)
                    {
                        propertyStore.hasKey(szIdActive);
                        EcidLicenseState.clearPendingActionState(propertyStore);
                        licenseChanged = true;
                    }
                    // The sync runs after the locked updates have finished.
                    EcidLicenseState.syncLicenseState(propertyStore);
                }
            }
            break;

            case UNSUBSCRIBEWITHPICSTERMSANDCONDITIONS:
            {
                intent = IntentFactory.createScreenIntent(context, 116);
            }
            break;

            case UNSUBSCRIBESUCCESS_ENDOFBILLING:
            {
                intent = IntentFactory.createScreenIntent(context, 28);
            }
            break;

            case UNSUBSCRIBEFAILURE:
            {
                // The failure screen receives the unsubscribe action name as the "actionname"
                // extra.
                intent = IntentFactory.createScreenIntent(context, 51);
                intent.putExtra("actionname",
                        context.getString(R.string.unsubscribe_action));
            }
            break;

            case UNSUBSCRIBE:
            {
                intent = IntentFactory.createScreenIntent(context, 33);
            }
            break;
        }

        if (licenseChanged)
        {
            PropertySet.getStatus();
        }
        // Actions without a case return a null intent.
        return intent;
    }
}
