package com.talmelix.ecid;

/**
 * Maps PopupKind ordinals to stable case numbers starting at 1; kinds not listed map to 0.
 */
class SwitchMapHolder
{
    static final int switchMap[];

    /**
     * Each entry is guarded separately, so a missing enum constant leaves only its own slot at 0
     * and does not stop class initialization.
     */
    static 
    {
        switchMap = new int[PopupKind.values().length];
        try
        {
            switchMap[PopupKind.CONFIRMREJECTION.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            switchMap[PopupKind.D87FAILEDTOANSWER.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror1) { }
        try
        {
            switchMap[PopupKind.REJECTTRIAL.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror2) { }
        try
        {
            switchMap[PopupKind.REJECTTRIALCONFIRM.ordinal()] = 4;
        }
        catch(NoSuchFieldError nosuchfielderror3) { }
        try
        {
            switchMap[PopupKind.REJECTTRIALPICTUREMETERMSANDCONDITIONS.ordinal()] = 5;
        }
        catch(NoSuchFieldError nosuchfielderror4) { }
        try
        {
            switchMap[PopupKind.STOPTRIAL.ordinal()] = 6;
        }
        catch(NoSuchFieldError nosuchfielderror5) { }
        try
        {
            switchMap[PopupKind.STOPTRIALCONFIRM.ordinal()] = 7;
        }
        catch(NoSuchFieldError nosuchfielderror6) { }
        try
        {
            switchMap[PopupKind.TELLMEMORE_ABOUTFREETRIAL.ordinal()] = 8;
        }
        catch(NoSuchFieldError nosuchfielderror7) { }
        try
        {
            switchMap[PopupKind.TRIALEXPIRATION.ordinal()] = 9;
        }
        catch(NoSuchFieldError nosuchfielderror8) { }
        try
        {
            switchMap[PopupKind.TRIALEXPIRATIONFINAL.ordinal()] = 10;
        }
        catch(NoSuchFieldError nosuchfielderror9) { }
        try
        {
            switchMap[PopupKind.TRIALEXPIRATIONFINALNOTIFICATION.ordinal()] = 11;
        }
        catch(NoSuchFieldError nosuchfielderror10) { }
        try
        {
            switchMap[PopupKind.TRIALEXPIRATIONNOTIFICATION.ordinal()] = 12;
        }
        catch(NoSuchFieldError nosuchfielderror11) { }
        try
        {
            switchMap[PopupKind.TRIALNOTIFICATION.ordinal()] = 13;
        }
        catch(NoSuchFieldError nosuchfielderror12) { }
        try
        {
            switchMap[PopupKind.TRIALREJECTEDSUCCESS.ordinal()] = 14;
        }
        catch(NoSuchFieldError nosuchfielderror13) { }
        try
        {
            switchMap[PopupKind.TRIALNOTIFYOK.ordinal()] = 15;
        }
        catch(NoSuchFieldError nosuchfielderror14) { }
        try
        {
            switchMap[PopupKind.TRIALEXPIRATIONREMINDMELATER.ordinal()] = 16;
        }
        catch(NoSuchFieldError nosuchfielderror15) { }
    }
}
