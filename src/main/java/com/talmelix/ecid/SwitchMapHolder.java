/*
 * Builds a lookup table once, at class load, indexed by TrialDialogAction ordinal and holding
 * fixed case numbers 1 to 16. A switch can then use these constant numbers whatever order the enum
 * constants are declared in. Each assignment is wrapped in a try that catches NoSuchFieldError. If
 * a constant is absent at run time, its own slot stays unset and the remaining slots are still
 * filled.
 */
package com.talmelix.ecid;

/**
 * Maps TrialDialogAction ordinals to stable case numbers starting at 1; kinds not listed map to 0.
 */
class SwitchMapHolder
{
    static final int switchMap[];

    static 
    {
        // The array is sized to values().length, so every ordinal is a valid index. Slots not
        // assigned below keep Java's default int value.
        switchMap = new int[TrialDialogAction.values().length];
        try
        {
            // Example: CONFIRMREJECTION's slot gets 1 whatever its ordinal is, so a case 1 in a
            // switch over this table always means CONFIRMREJECTION.
            switchMap[TrialDialogAction.CONFIRMREJECTION.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            switchMap[TrialDialogAction.D87FAILEDTOANSWER.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror1) { }
        try
        {
            switchMap[TrialDialogAction.REJECTTRIAL.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror2) { }
        try
        {
            switchMap[TrialDialogAction.REJECTTRIALCONFIRM.ordinal()] = 4;
        }
        catch(NoSuchFieldError nosuchfielderror3) { }
        try
        {
            switchMap[TrialDialogAction.REJECTTRIALPICTUREMETERMSANDCONDITIONS.ordinal()] = 5;
        }
        catch(NoSuchFieldError nosuchfielderror4) { }
        try
        {
            switchMap[TrialDialogAction.STOPTRIAL.ordinal()] = 6;
        }
        catch(NoSuchFieldError nosuchfielderror5) { }
        try
        {
            switchMap[TrialDialogAction.STOPTRIALCONFIRM.ordinal()] = 7;
        }
        catch(NoSuchFieldError nosuchfielderror6) { }
        try
        {
            switchMap[TrialDialogAction.TELLMEMORE_ABOUTFREETRIAL.ordinal()] = 8;
        }
        catch(NoSuchFieldError nosuchfielderror7) { }
        try
        {
            switchMap[TrialDialogAction.TRIALEXPIRATION.ordinal()] = 9;
        }
        catch(NoSuchFieldError nosuchfielderror8) { }
        try
        {
            switchMap[TrialDialogAction.TRIALEXPIRATIONFINAL.ordinal()] = 10;
        }
        catch(NoSuchFieldError nosuchfielderror9) { }
        try
        {
            switchMap[TrialDialogAction.TRIALEXPIRATIONFINALNOTIFICATION.ordinal()] = 11;
        }
        catch(NoSuchFieldError nosuchfielderror10) { }
        try
        {
            switchMap[TrialDialogAction.TRIALEXPIRATIONNOTIFICATION.ordinal()] = 12;
        }
        catch(NoSuchFieldError nosuchfielderror11) { }
        try
        {
            switchMap[TrialDialogAction.TRIALNOTIFICATION.ordinal()] = 13;
        }
        catch(NoSuchFieldError nosuchfielderror12) { }
        try
        {
            switchMap[TrialDialogAction.TRIALREJECTEDSUCCESS.ordinal()] = 14;
        }
        catch(NoSuchFieldError nosuchfielderror13) { }
        try
        {
            switchMap[TrialDialogAction.TRIALNOTIFYOK.ordinal()] = 15;
        }
        catch(NoSuchFieldError nosuchfielderror14) { }
        try
        {
            switchMap[TrialDialogAction.TRIALEXPIRATIONREMINDMELATER.ordinal()] = 16;
        }
        catch(NoSuchFieldError nosuchfielderror15) { }
    }
}
