/*
 * Builds the list of recent caller entries that can be added to contacts, applies a chosen account
 * to those entries, and decides whether to open the add-contact prompt after a call.
 * getContactsList and applyAccount both walk the numbers from EcidCache.getPimEntries and look
 * each one up with findRow. Both skip empty numbers and numbers without a row. contactIntent
 * handles selections from that list and the clear-all action; getContactsList tags every item with
 * the A2CLISTSELECT action and the row's phone number.
 */
package com.talmelix.ecid;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.talmelix.ecid.activity.Screen;

import java.util.ArrayList;

/**
 * User screen implementations
 */
public class ContactActions implements Constants
{
    /**
     * If DateUtils throws, the text stays empty and the comma split below is skipped.
     */
    private static String formatRelativeTime(Context context, long time)
    {
        String relTime = "";
        try
        {
            relTime = DateUtils.getRelativeDateTimeString(context,
                    time,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }
        catch (Exception e)
        {
        }

        // The part after the first comma moves to a second line, assuming one space follows the
        // comma: "Yesterday, 3:15 PM" becomes "Yesterday" and "3:15 PM" on two lines. With no
        // comma, the text is returned unchanged.
        int nEndDayIndex = relTime.indexOf(',');
        if (nEndDayIndex != -1)
        {
            relTime = relTime.substring(0, nEndDayIndex) + '\n' +
                      relTime.substring(nEndDayIndex + 2);
        }
        return relTime;
    }

    /**
     * Returns null when there are no entries. When entries exist but none has a cache row, it
     * returns an empty list instead.
     */
    public static ArrayList getContactsList(Context context, boolean isDemo)
    {
        ArrayList contactList = null;
        EcidCache inStore = EcidCache.getInstance(context);

        String[] entries;
        if (isDemo)
        {
            // Demo mode looks up rows for fixed sample numbers instead of the stored entries, so
            // those numbers appear only if the cache holds rows for them.
            entries = defaultNumbers(context);
        }
        else
        {
            entries = inStore.getPimEntries();
        }

        if (entries.length > 0)
        {
            contactList = new ArrayList();

            for (String entry : entries)
            {
                // skip empty entries
                if (TextUtils.isEmpty(entry))
                {
                    continue;
                }

                CallerIdEntry row = inStore.findRow(entry);
                if (row != null)
                {
                    String primary = row.displayName(false);
                    String secondary = row.formattedNumber();
                    // A row with no display name shows its formatted number as the main text and
                    // leaves the second line empty.
                    if (TextUtils.isEmpty(primary))
                    {
                        primary = secondary;
                        secondary = "";
                    }

                    // Rows without a last call time are labeled as if the call came 30 minutes
                    // ago.
                    long timeStamp = System.currentTimeMillis() - 30 * DateUtils.MINUTE_IN_MILLIS;
                    if (row.lastCallTime != null)
                    {
                        timeStamp = row.lastCallTime.toMillis(false);
                    }
                    String timeLabel = formatRelativeTime(context, timeStamp);

                    ScreenItem item = new ScreenItem(null, primary, secondary, timeLabel);
                    item.action = ContactAction.A2CLISTSELECT;
                    item.extra = row.phoneNumber;
                    contactList.add(item);
                }
            }
        }
        return contactList;
    }

    /**
     * Only request code 0 with an "account" extra supplies a type and name. Every other case still
     * calls applyAccount, with both values null.
     */
    public static void handleAccountResult(Context context, int requestCode, Intent data)
    {
        String accountType = null;
        String accountName = null;

        switch (requestCode)
        {
            case 0:
            {
                if (data != null)
                {
                    Account account = data.getParcelableExtra("account");

                    if (account != null)
                    {
                        accountType = account.type;
                        accountName = account.name;
                    }
                }
            }
            break;
        }
        applyAccount(context, accountType, accountName);
    }

    private static void applyAccount(Context context, String accountType, String accountName)
    {
        EcidCache inStore = EcidCache.getInstance(context);

        // go through each number and apply the account to its entry
        String[] incoming = inStore.getPimEntries();

        if (incoming.length > 0)
        {
            for (String number : incoming)
            {
                // skip empty entries
                if (TextUtils.isEmpty(number))
                {
                    continue;
                }
                CallerIdEntry row = inStore.findRow(number);
                if (row != null)
                {
                    row.insertContact(context, accountType, accountName);
                }
            }
        }
    }

    public static void promptAddContacts(Context context, String[] incoming, boolean demo)
    {
        PropertySet propertyStore = PropertySet.getInstance();

        EcidCache inStore = EcidCache.getInstance(context);

        // update the notification
        boolean earlyStart = inStore.updateNotification(context, true);

        int nActionType = EcidLicenseState.getPrefInt(propertyStore,
                "AddContactPromptType",
                0);

        // The prompt is suppressed, and the primary add-contact list cleared, in demo mode, when
        // PictureController reports it is active, when updateNotification returns false, or when
        // the prompt type preference is anything other than 0 or 2.
        if (demo ||
            PictureController.isActive() ||
            !earlyStart ||
            (nActionType != 0 && nActionType != 2))
        {
            EcidCache.getInstance(context).clearPrimaryAddContacts();
        }
        else
        {
            TelephonyManager telephony =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Prompt only when the user is not on the phone already
            if (telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE)
            {
                // During a call nothing is opened and, unlike the suppressed case, the add-contact
                // list is kept.
                Intent intent = IntentFactory.createScreenIntent(context, 11);
                intent.putExtra("incoming_numbers", incoming);
                // NEW_TASK is needed to start an activity from a non-activity context, and
                // CLEAR_TOP removes screens above an existing instance of this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        }

    }


    /**
     * Without the NameId feature, the value is dropped silently and the stored preference stays
     * unchanged.
     */
    public static void setAddContactsAtEndOfCall(boolean value)
    {
        PropertySet propertyStore = PropertySet.getInstance();

        // make sure there's a feature to turn on for the setting to matter
        if (EcidLicenseState.isFeatureActive(propertyStore, "NameId"))
        {
            EcidLicenseState.setPrefFlag(propertyStore, "AddContactsAtEndOfCall", value);
        }
    }

    private static String[] defaultNumbers(Context context)
    {
        return new String[]{"5555550100", "5555550101"};
    }

    ///////////////////////////////////////////////////////////////////////////
    // this function starts screen processing on a contact screen.
    //
    static Intent contactIntent(Context context, Action dest,
                                Bundle bundle)
    {
        Intent intent = null;
        switch ((ContactAction) dest)
        {
            case A2CLISTSELECT:
            {
                intent = IntentFactory.createScreenIntent(context, 11);

                // The bundle must be non-null here; the selected number arrives as paramString1.
                intent.putExtra("number", bundle.getString("paramString1"));
                intent.putExtra("fromaddlist", true);
            }
            break;
            case CONTACTSFULL:
                intent = IntentFactory.createScreenIntent(context, 10);
                break;
            case A2CLISTCLEARALL:
            {
                // The notification is refreshed after the cache is cleared so it reflects the
                // empty list. The method then closes all screens and returns null.
                EcidCache.getInstance(context).clearPim();
                EcidCache.getInstance(context).updateNotification(context, false);
                Screen.finishAllScreensAndExit(context);
            }
            break;
        }
        return intent;
    }
}
