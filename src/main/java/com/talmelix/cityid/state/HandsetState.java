/*
 * Holds the persisted licensing state of one handset, keyed by subscriber ID, and routes events
 * through a state machine. Callers build a CityIdEvent with one of the send methods. dispatchEvent
 * updates the launch source and the virgin-license flag, then handles the input itself in
 * applyStateEvent or passes it to the StateHandler chosen for the current state. It saves to
 * SharedPreferences when something changed. setState swaps handlers with onExit and onEnter calls,
 * and each change sets dirty so saveState runs once per event. loadState must run before any
 * dispatch, because no handler exists until then.
 */
package com.talmelix.cityid.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdComponent;
import com.talmelix.cityid.CityIdEvent;
import com.talmelix.cityid.CityIdLookup;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.DbDownloader;
import com.talmelix.cityid.LicenseManager;
import com.talmelix.cityid.LicenseRecord;
import com.talmelix.cityid.activity.CityIdActivity;
import com.talmelix.cityid.activity.D06_SMSFreeTrial;
import com.talmelix.cityid.activity.D07_SMSSubscribe;
import com.talmelix.cityid.activity.D08_SMSDelayedUnsub;
import com.talmelix.cityid.activity.D09_SMSUnsubscribe;
import com.talmelix.cityid.activity.D20_Landing;
import com.talmelix.cityid.activity.D27_ReverseLookup;
import com.talmelix.cityid.activity.D30_PurchaseOptions;
import com.talmelix.cityid.activity.D31_PurchaseConfirm;
import com.talmelix.cityid.activity.D32_PurchaseThankYou;
import com.talmelix.cityid.activity.D37_About;
import com.talmelix.cityid.activity.D41_SMSMarketing;
import com.talmelix.cityid.activity.D44_WorldPhoneError;
import com.talmelix.cityid.activity.PlaceholderActivity;
import com.talmelix.ecid.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class HandsetState
    implements CityIdComponent
{

    /**
     * Only zeroes the fields and migrates legacy preference files. It never reads the stored
     * state, so stateHandler stays null and dispatchEvent returns -1 until loadState or
     * loadCurrentState has run. Migration runs here so the copied files are already in place when
     * loadState later opens them.
     */
    public HandsetState(Context context)
    {
        dirty = false;
        userLaunched = false;
        incomingCallCounter = 0;
        spareCounterD = 0;
        spareCounterE = 0;
        spareCounterF = 0;
        spareCounterG = 0;
        spareCounterH = 0;
        spareCounterI = 0;
        imsi = "";
        mdn = "";
        pollDeadline = 0L;
        checkDeadline = 0L;
        syncDeadline = 0L;
        retryDeadline = 0L;
        licenseExpireTime = 0L;
        retryCount = 0;
        state = 0;
        expireNotifications = 0;
        sku = 0;
        skuCounter = 0;
        auxCounterV = 0;
        auxCounterW = 0;
        auxCounterX = 0;
        trialFlag = false;
        cityIdEnabled = false;
        callCounterThreshold = 0;
        wakeOnCall = false;
        notifyCode = 0;
        pendingAction = 0;
        licenseId = 0;
        initialized = false;
        virginLicense = false;
        reprocessFlag = false;
        pendingFlag = false;
        HandsetState.this.context = null;
        stateHandler = null;
        checkUpdateTask = null;
        HandsetState.this.context = context;
        migrateLegacyPrefs();
    }

    // Returns the trial length in seconds, or -1 if the given value does not exceed it.
    public static long expiryCutoff(long seconds)
    {
        // Trial length is in days. For example, 30 days gives a cutoff of 2,592,000 seconds, so an
        // argument of 2,592,000 returns -1 and 2,592,001 returns 2,592,000.
        long cutoff = CityIdApplication.getTrialLength() * 24 * 3600;
        if(seconds <= cutoff)
            return -1L;
        return cutoff;
    }

    /**
     * Copies one legacy preference file into this app's shared_prefs directory under the same file
     * name, replacing any file already there, then deletes the source. A missing or empty source
     * is left untouched. The source is deleted even when the read returned no bytes and nothing
     * was copied.
     */
    private void migratePrefsFile(File source)
        throws IOException
    {
        if(source == null || !source.exists() || source.length() <= 0L)
            return;
        byte abyte0[] = new byte[(int)source.length()];
        try (InputStream inputstream = new BufferedInputStream(new FileInputStream(source))) {
        if(inputstream.read(abyte0, 0, (int)source.length()) > 0)
        {
            // The substring keeps the leading slash, so a source ending in /prefs.xml yields
            // "/prefs.xml" and the joined path has a double slash, which File normalizes.
            String s = source.getAbsolutePath().substring(source.getAbsolutePath().lastIndexOf("/"));
            File file = new File((new StringBuilder("/data/data/com.talmelix.ecid/shared_prefs/")).append(s).toString());
            // An existing target is deleted and recreated empty so the copy replaces it rather
            // than adding to it. Otherwise the directory is created first, because it may not
            // exist yet.
            if(file.exists())
            {
                file.delete();
                file.createNewFile();
            } else
            {
                (new File("/data/data/com.talmelix.ecid/shared_prefs/")).mkdirs();
                file.createNewFile();
            }
            try (OutputStream outputstream = new BufferedOutputStream(new FileOutputStream(file))) {
            outputstream.write(abyte0, 0, abyte0.length);
            outputstream.flush();
            }
        }
        }
        source.delete();
    }

    /**
     * Maps state codes 0 to 11, the same codes updateStateHandler switches on, to short log
     * labels. Any other value comes back as its decimal string; for example, 12 gives "12".
     */
    public static String stateName(int i)
    {
        String s;
        StringBuilder stringbuilder;
        switch(i)
        {
        default:
            stringbuilder = new StringBuilder();
            s = stringbuilder.append("").append(i).toString();
            break;

        case 0:
            s = "VirHand";
            break;

        case 1:
            s = "FreeTmpHand";
            break;

        case 2:
            s = "FreeHand";
            break;

        case 3:
            s = "SubTmpHand";
            break;

        case 4:
            s = "SubHand";
            break;

        case 5:
            s = "SubTermHand";
            break;

        case 6:
            s = "ExpiredTermHand";
            break;

        case 7:
            s = "UnsubTmpHand";
            break;

        case 8:
            s = "UnsubHand";
            break;

        case 9:
            s = "DelayUnsubTmpHand";
            break;

        case 10:
            s = "DelayUnsubHand";
            break;

        case 11:
            s = "ServiceShutdown";
            break;
        }
        return s;
    }

    /**
     * Labels the pendingAction codes 0 to 3 for toString. Unknown codes fall back to their decimal
     * string.
     */
    public static String pendingActionName(int i)
    {
        String s;
        StringBuilder stringbuilder;
        switch(i)
        {
        default:
            stringbuilder = new StringBuilder();
            s = stringbuilder.append("").append(i).toString();
            break;

        case 0:
            s = "none";
            break;

        case 1:
            s = "pending_sub";
            break;

        case 2:
            s = "pending_unsub";
            break;

        case 3:
            s = "pending_free";
            break;
        }
        return s;
    }

    // Copies the preference files of the old package over while the handset state is not yet initialized.
    private void migrateLegacyPrefs()
    {
        try
        {
            // Key "6" is the initialized flag that loadState and saveState use, read from the
            // current subscriber's file. A file never saved reads false, so migration runs on each
            // construction until a state has been initialized and saved. Each migrated source is
            // deleted, so later runs only find files not yet moved.
            boolean flag = context.getSharedPreferences((new StringBuilder("hs-")).append(CityIdApplication.getSubscriberId2()).toString(), 0).getBoolean("6", false);
            boolean flag1 = false;
            if(!flag)
                flag1 = true;
            if(flag1)
            {
                // A null array, returned when the directory is missing or not a directory, skips
                // the loop.
                File afile[] = listLegacyPrefFiles();
                if(afile != null)
                {
                    int i = afile.length;
                    for(int j = 0; j < i; j++)
                    {
                        File file = afile[j];
                        migratePrefsFile(file);
                    }

                }
            }
        }
        catch(Exception exception)
        {
            // Any failure, including an IOException partway through the list, stops the remaining
            // copies and is only logged, so construction never fails because of migration.
            Log.e("CityIdHandsetState", (new StringBuilder("Error transfering old prefs: ")).append(exception.getMessage()).toString());
        }
    }

    /**
     * Returns the entries of the old package's shared_prefs directory, or null when it does not
     * exist or is not a directory. listFiles itself may also return null on an I/O error.
     */
    private File[] listLegacyPrefFiles()
    {
        File file = new File("/data/data/com.talmelix.cityid/shared_prefs/");
        File afile[] = null;
        if(file.exists())
        {
            boolean flag = file.isDirectory();
            afile = null;
            if(flag)
                afile = file.listFiles();
        }
        return afile;
    }

    /**
     * Central entry point for events. It returns -1 without touching any field when no handler is
     * set, which happens before loadState or for a state outside 0 to 11. Otherwise it returns the
     * result of applyStateEvent or the handler. A zero result with pending changes triggers
     * saveState; a nonzero result leaves changes in memory only.
     */
    public int dispatchEvent(CityIdEvent cityidevent, CityIdResponse cityidresponse)
    {
        int i;
        if(stateHandler == null)
        {
            i = -1;
        } else
        {
            // Source 1 marks the session as user-launched, and sources 3 and 4 clear that mark.
            // Any other source, such as a layout ID from sendActivityEvent, keeps the previous
            // value. This flag later decides between the landing screen and the placeholder.
            if(cityidevent.source == 1)
                userLaunched = true;
            else
            if(cityidevent.source == 4 || cityidevent.source == 3)
                userLaunched = false;
            // virginLicense is raised when input 26 arrives in state 0 and dropped by the next
            // event with any other input, whatever the state. Each change marks the state dirty,
            // so the flag survives a restart through key "30".
            if(virginLicense)
            {
                if(cityidevent.input != 26)
                {
                    virginLicense = false;
                    dirty = true;
                }
            } else
            if(cityidevent.input == 26 && state == 0)
            {
                virginLicense = true;
                dirty = true;
            }
            // Inputs the current handler accepts are processed by applyStateEvent, the shared
            // transitions in this class; all others go to the handler's own handle method. The
            // base StateHandler accepts none.
            if(stateHandler.acceptsEvent(cityidevent.input))
                i = applyStateEvent(cityidevent, cityidresponse);
            else
                i = stateHandler.handle(this, cityidevent, cityidresponse);
            if(i == 0 && dirty)
            {
                int j = saveState();
                if(j != 0)
                    Log.w("CityIdHandsetState", (new StringBuilder("Failed to write handset state (")).append(CityIdApplication.describeLicenseError(j)).append(")").toString());
            }
        }
        return i;
    }

    /**
     * Reads every field from the preference file named "hs-" plus the given subscriber ID, using
     * the numeric keys saveState writes. Keys never written yield 0, false or an empty string.
     * Returns 0, or -8 when a read throws, for instance when a key holds a value of another type.
     * In that case the fields read before the failure keep their new values and no handler is
     * rebuilt.
     */
    public int loadState(String s)
    {
        int i = 0;
        StringBuilder stringbuilder = (new StringBuilder("hs-")).append(s);
        SharedPreferences sharedpreferences = context.getSharedPreferences(stringbuilder.toString(), 0);
        try
        {
            // imsi is set first so a later saveState writes back to the same file. resetState
            // below replaces it with the current subscriber ID.
            imsi = s;
            incomingCallCounter = sharedpreferences.getInt("0", 0);
            spareCounterD = sharedpreferences.getInt("1", 0);
            spareCounterE = sharedpreferences.getInt("2", 0);
            spareCounterF = sharedpreferences.getInt("3", 0);
            spareCounterG = sharedpreferences.getInt("4", 0);
            spareCounterH = sharedpreferences.getInt("5", 0);
            mdn = sharedpreferences.getString("8", "");
            pollDeadline = sharedpreferences.getLong("9", 0L);
            checkDeadline = sharedpreferences.getLong("10", 0L);
            syncDeadline = sharedpreferences.getLong("11", 0L);
            retryDeadline = sharedpreferences.getLong("12", 0L);
            licenseExpireTime = sharedpreferences.getLong("13", 0L);
            retryCount = sharedpreferences.getInt("14", 0);
            state = sharedpreferences.getInt("15", 0);
            expireNotifications = sharedpreferences.getInt("16", 0);
            sku = sharedpreferences.getInt("17", 0);
            skuCounter = sharedpreferences.getInt("18", 0);
            auxCounterV = sharedpreferences.getInt("19", 0);
            auxCounterW = sharedpreferences.getInt("20", 0);
            auxCounterX = sharedpreferences.getInt("21", 0);
            trialFlag = sharedpreferences.getBoolean("22", false);
            cityIdEnabled = sharedpreferences.getBoolean("23", false);
            callCounterThreshold = sharedpreferences.getInt("24", 0);
            wakeOnCall = sharedpreferences.getBoolean("25", false);
            notifyCode = sharedpreferences.getInt("26", 0);
            pendingAction = sharedpreferences.getInt("27", 0);
            licenseId = sharedpreferences.getInt("28", 0);
            initialized = sharedpreferences.getBoolean("6", false);
            reprocessFlag = sharedpreferences.getBoolean("29", false);
            virginLicense = sharedpreferences.getBoolean("30", false);
            pendingFlag = sharedpreferences.getBoolean("31", false);
        }
        catch(Exception exception)
        {
            i = -8;
        }
        if(i == 0)
        {
            // An uninitialized file, such as on a first run for this subscriber, is reset to state
            // 0 defaults and written at once. Key "6" then becomes true, so later loads skip this
            // branch.
            if(!initialized)
            {
                resetState();
                saveState();
            }
            // Rebuilds the handler for the loaded state without calling onExit or onEnter, unlike
            // setState.
            updateStateHandler();
        }
        return i;
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * Each send method fills a fresh CityIdEvent and returns the response, or null when dispatch
     * failed. Here only input and source are set.
     */
    public CityIdResponse sendEvent(int i, int j)
    {
        CityIdEvent cityidevent = new CityIdEvent();
        cityidevent.input = i;
        cityidevent.source = j;
        cityidevent.activity = null;
        return dispatchNewEvent(cityidevent);
    }

    /**
     * Carries the server's license fields. applyStateEvent parses the two date strings with
     * LicenseManager.parseHttpDate for inputs 31, 32 and 34, and input 31 also accepts "none" as
     * the poll date.
     */
    public CityIdResponse sendDetailedEvent(int i, int j, int k, String s, String s1, String s2)
    {
        CityIdEvent cityidevent = new CityIdEvent();
        cityidevent.input = i;
        cityidevent.source = j;
        cityidevent.activity = null;
        cityidevent.licenseId = k;
        cityidevent.licenseEndDate = s;
        cityidevent.nextPollDate = s1;
        cityidevent.adminMessage = s2;
        return dispatchNewEvent(cityidevent);
    }

    /**
     * The third argument is stored in adminMessage, the field applyStateEvent copies into
     * response.message or into the shutdown message. activity is not assigned here.
     */
    public CityIdResponse sendEventWithMdn(int i, int j, String s)
    {
        CityIdEvent cityidevent = new CityIdEvent();
        cityidevent.input = i;
        cityidevent.source = j;
        cityidevent.adminMessage = s;
        return dispatchNewEvent(cityidevent);
    }

    /**
     * The activity's layoutId becomes the source, which input 37 and startCheckUpdate compare
     * against layout resources. userLaunched is left unchanged unless that ID equals 1, 3 or 4.
     */
    public CityIdResponse sendActivityEvent(int i, CityIdActivity cityidactivity)
    {
        CityIdEvent cityidevent = new CityIdEvent();
        cityidevent.input = i;
        cityidevent.source = cityidactivity.layoutId;
        cityidevent.activity = cityidactivity;
        return dispatchNewEvent(cityidevent);
    }

    /**
     * The count travels in the event's licenseId field, so handlers read it from there.
     */
    public CityIdResponse sendActivityEventWithCount(int i, CityIdActivity cityidactivity, int j)
    {
        CityIdEvent cityidevent = new CityIdEvent();
        cityidevent.input = i;
        cityidevent.source = cityidactivity.layoutId;
        cityidevent.activity = cityidactivity;
        cityidevent.licenseId = j;
        return dispatchNewEvent(cityidevent);
    }

    /**
     * Creates a new response for each event. A nonzero dispatch result, including -1 for a missing
     * handler, is reported as null, so callers must check for null before using it.
     */
    public CityIdResponse dispatchNewEvent(CityIdEvent cityidevent)
    {
        CityIdResponse cityidresponse = new CityIdResponse();
        if(dispatchEvent(cityidevent, cityidresponse) != 0)
            cityidresponse = null;
        return cityidresponse;
    }

    /**
     * Switching calls onExit on the old handler, builds the handler for the new state, calls
     * onEnter on it and marks the state dirty. A call with the same state is normally ignored.
     * While in state 1, 3 or 7, though, a repeat call re-runs exit and enter on a fresh handler;
     * for example, setState(3) in state 3 repeats the entry work. The hooks' return values are
     * ignored.
     */
    public void setState(int i)
    {
        if(state != i || state == 7 || state == 3 || state == 1)
        {
            if(stateHandler != null)
                stateHandler.onExit(this);
            state = i;
            updateStateHandler();
            if(stateHandler != null)
                stateHandler.onEnter(this);
            dirty = true;
        }
    }

    /**
     * Flushes unsaved changes, then reloads from the file of the current subscriber ID, which also
     * rebuilds the handler. If the subscriber has changed, the new file is loaded and, when
     * uninitialized, reset.
     */
    public int saveAndReload()
    {
        if(dirty)
            saveState();
        return loadCurrentState();
    }

    /**
     * Applies the transitions common to all states, keyed by event input, and fills the response,
     * mostly activityClass as the next screen. It always returns 0, so dispatchEvent saves
     * whenever a case set dirty. Unknown inputs change nothing.
     */
    public int applyStateEvent(CityIdEvent cityidevent, CityIdResponse cityidresponse)
    {
        switch(cityidevent.input)
        {
        // Inputs 5 and 6 start a free trial the same way and differ only in notifyCode and the
        // screen shown. Blind trial mode goes straight to state 2 instead of state 1.
        case 5:
        {
            incomingCallCounter = 5;
            skuCounter = 0;
            cityIdEnabled = true;
            notifyCode = 3000;
            boolean flag3 = CityIdApplication.isBlindTrialMode();
            // Expiry is stored in seconds since the epoch: the current time in milliseconds
            // divided by 1000, plus the trial days times 86,400. For example, a 14-day trial adds
            // 1,209,600 seconds.
            licenseExpireTime = Calendar.getInstance().getTimeInMillis() / 1000L + CityIdApplication.getTrialLength() * 24 * 3600;
            if(flag3)
                setState(2);
            else
                setState(1);
            dirty = true;
            cityidresponse.message = cityidevent.adminMessage;
            cityidresponse.days = CityIdApplication.getTrialLength();
            cityidresponse.activityClass = D06_SMSFreeTrial.class;
            break;
        }

        case 6:
        {
            incomingCallCounter = 5;
            skuCounter = 0;
            cityIdEnabled = true;
            notifyCode = 3005;
            boolean flag2 = CityIdApplication.isBlindTrialMode();
            licenseExpireTime = Calendar.getInstance().getTimeInMillis() / 1000L + CityIdApplication.getTrialLength() * 24 * 3600;
            if(flag2)
                setState(2);
            else
                setState(1);
            dirty = true;
            cityidresponse.message = cityidevent.adminMessage;
            cityidresponse.days = CityIdApplication.getTrialLength();
            cityidresponse.activityClass = D41_SMSMarketing.class;
            break;
        }

        case 7:
            notifyCode = 3001;
            // licenseId is cleared here, whereas input 13 sets it from the license record when
            // entering the same state 3.
            licenseId = 0;
            setState(3);
            dirty = true;
            cityidresponse.message = cityidevent.adminMessage;
            cityidresponse.activityClass = D07_SMSSubscribe.class;
            break;

        case 8:
            notifyCode = 3002;
            setState(7);
            dirty = true;
            cityidresponse.message = cityidevent.adminMessage;
            cityidresponse.activityClass = D09_SMSUnsubscribe.class;
            break;

        case 9:
            notifyCode = 3003;
            setState(9);
            dirty = true;
            cityidresponse.message = cityidevent.adminMessage;
            cityidresponse.activityClass = D08_SMSDelayedUnsub.class;
            break;

        case 10:
            // Only requests a license and records pendingAction 1, labeled pending_sub, without
            // changing state.
            CityIdApplication.requestLicense(4, sku, licenseId, 3004);
            pendingAction = 1;
            dirty = true;
            cityidresponse.activityClass = PlaceholderActivity.class;
            break;

        case 13:
        {
            // A missing license record shows the error screen and leaves state and licenseId
            // unchanged.
            LicenseRecord licenserecord = CityIdApplication.readLicense("1-1", cityidevent.licenseId);
            if(licenserecord == null)
            {
                Log.e("CityIdHandsetState", (new StringBuilder("Failed to read license record ")).append(cityidevent.licenseId).toString());
                cityidresponse.activityClass = D44_WorldPhoneError.class;
                break;
            }
            licenseId = licenserecord.licenseId;
            setState(3);
            cityidresponse.activityClass = D32_PurchaseThankYou.class;
            dirty = true;
            break;
        }

        // Inputs 20, 21, 22 and 40 only pick the landing screen for a user-launched session and
        // the placeholder otherwise.
        case 20:
            cityidresponse.activityClass = userLaunched ? D20_Landing.class : PlaceholderActivity.class;
            break;

        case 21:
            cityidresponse.activityClass = userLaunched ? D20_Landing.class : PlaceholderActivity.class;
            break;

        case 22:
            cityidresponse.activityClass = userLaunched ? D20_Landing.class : PlaceholderActivity.class;
            break;

        case 23:
            cityidresponse.activityClass = D27_ReverseLookup.class;
            break;

        // Starts the update check at most once at a time; input 36 cancels it.
        case 29:
            startCheckUpdate(cityidevent, cityidresponse);
            break;

        case 30:
            // Entering state 2 clears licenseExpireTime to 0 and adopts the event's licenseId.
            // When already in state 2 the event is ignored entirely, so licenseId is not updated.
            if(state != 2)
            {
                setState(2);
                licenseExpireTime = 0L;
                licenseId = cityidevent.licenseId;
                dirty = true;
            }
            break;

        case 31:
            licenseId = cityidevent.licenseId;
            // "none" means no next poll, so the timer is cleared. A date that fails to parse,
            // shown by a negative result, also clears it rather than storing a negative deadline.
            if(cityidevent.nextPollDate.equals("none"))
            {
                pollDeadline = 0L;
            } else
            {
                pollDeadline = LicenseManager.parseHttpDate(cityidevent.nextPollDate);
                if(pollDeadline < 0L)
                {
                    Log.i("CityIdHandsetState", (new StringBuilder("Failed to parse next poll date from server: \"")).append(cityidevent.nextPollDate).append("\", clear poll timer").toString());
                    pollDeadline = 0L;
                }
            }
            setState(4);
            dirty = true;
            break;

        case 32:
            licenseId = cityidevent.licenseId;
            pollDeadline = LicenseManager.parseHttpDate(cityidevent.nextPollDate);
            if(pollDeadline < 0L)
            {
                Log.i("CityIdHandsetState", (new StringBuilder("Failed to parse next poll date from server: \"")).append(cityidevent.nextPollDate).append("\", clear poll timer").toString());
                pollDeadline = 0L;
            }
            // Unlike the poll date, an unparseable end date is logged as an error, and expiry
            // falls back to 0.
            licenseExpireTime = LicenseManager.parseHttpDate(cityidevent.licenseEndDate);
            if(licenseExpireTime < 0L)
            {
                Log.e("CityIdHandsetState", (new StringBuilder("Failed to parse license end date from server: \"")).append(cityidevent.licenseEndDate).append("\"").toString());
                licenseExpireTime = 0L;
            }
            setState(5);
            dirty = true;
            break;

        case 33:
            setState(8);
            dirty = true;
            break;

        case 34:
            // Parses the dates the same way as input 32, but moves to state 10 and keeps the
            // current licenseId.
            pollDeadline = LicenseManager.parseHttpDate(cityidevent.nextPollDate);
            if(pollDeadline < 0L)
            {
                Log.i("CityIdHandsetState", (new StringBuilder("Failed to parse next poll date from server: \"")).append(cityidevent.nextPollDate).append("\", clear poll timer").toString());
                pollDeadline = 0L;
            }
            licenseExpireTime = LicenseManager.parseHttpDate(cityidevent.licenseEndDate);
            if(licenseExpireTime < 0L)
            {
                Log.e("CityIdHandsetState", (new StringBuilder("Failed to parse license end date from server: \"")).append(cityidevent.licenseEndDate).append("\"").toString());
                licenseExpireTime = 0L;
            }
            setState(10);
            dirty = true;
            break;

        case 35:
            // The admin message is stored as an app string before entering state 11, so it is
            // already set when the shutdown handler's onEnter runs.
            CityIdApplication.setAppString("SHUTDOWN_MESSAGE", cityidevent.adminMessage);
            setState(11);
            dirty = true;
            break;

        case 36:
            stopCheckUpdate(cityidevent, cityidresponse);
            break;

        case 37:
        {
            // The day count picks the purchase screen. Zero or less shows the error screen,
            // exactly 1 goes to confirmation with the price, and anything higher shows the options
            // list.
            int j = CityIdApplication.getLicenseDays();
            if(j <= 0)
                cityidresponse.activityClass = D44_WorldPhoneError.class;
            else
            if(j == 1)
            {
                cityidresponse.activityClass = D31_PurchaseConfirm.class;
                cityidresponse.price = CityIdApplication.getLicensePrice();
            } else
            {
                cityidresponse.activityClass = D30_PurchaseOptions.class;
            }
            int k;
            // The source screen picks the notify code. On the trial-expiry screen, 5052 is used
            // only in state 2 with fewer than 10 expire notifications, so 9 gives 5052 and 10
            // gives 5053. Other screens give -1, which leaves notifyCode and dirty untouched.
            switch(cityidevent.source)
            {
            case R.layout.d15_cityid_ftnotify:
                k = 5050;
                break;

            case R.layout.d19_cityid_ftexpire:
                if(state == 2 && expireNotifications < 10)
                    k = 5052;
                else
                    k = 5053;
                break;

            case R.layout.d23_sub_ft:
            case R.layout.d60_sub_with_ft_stop:
                k = 5051;
                break;

            case R.layout.d24_sub_delay_unsub:
                k = 5054;
                break;

            default:
                k = -1;
                break;
            }
            if(k >= 0)
            {
                notifyCode = k;
                dirty = true;
            }
            break;
        }

        case 39:
        {
            // The lookup is closed whether or not open succeeded. On failure details stay unset,
            // but the About screen is still shown.
            CityIdLookup cityidlookup = new CityIdLookup(context);
            if(cityidlookup.openDatabase())
                cityidresponse.details = cityidlookup.getDetails();
            cityidresponse.activityClass = D37_About.class;
            cityidlookup.close();
            break;
        }

        case 40:
            cityidresponse.activityClass = userLaunched ? D20_Landing.class : PlaceholderActivity.class;
            break;

        default:
            break;
        }
        return 0;
    }

    /**
     * Loads the file of the subscriber ID that CityIdApplication currently reports.
     */
    public int loadCurrentState()
    {
        return loadState(CityIdApplication.getSubscriberId2());
    }

    /**
     * Runs a DbDownloader on a new thread unless one is already tracked, so a second request
     * during a check does nothing. Results come back through the DbUpdateHandler created here,
     * which binds to the calling thread's Looper, so that thread must have one. The flag is true
     * only when the event came from the check-updates screen.
     */
    void startCheckUpdate(CityIdEvent cityidevent, CityIdResponse cityidresponse)
    {
        if(checkUpdateTask == null)
        {
            boolean flag;
            if(cityidevent.source == R.layout.d36_db_checkupdates)
                flag = true;
            else
                flag = false;
            checkUpdateTask = new DbDownloader(cityidevent.activity, flag, new DbUpdateHandler(this));
            Thread thread = new Thread(checkUpdateTask);
            thread.start();
        }
    }

    /**
     * Writes every persisted field under the same numeric keys loadState reads, into the file
     * named after imsi, and commits synchronously before clearing dirty. A new field needs a
     * matching key in both methods. Always returns 0.
     */
    public int saveState()
    {
        StringBuilder stringbuilder = (new StringBuilder("hs-")).append(imsi);
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences(stringbuilder.toString(), 0).edit();
        editor.putInt("0", incomingCallCounter);
        editor.putInt("1", spareCounterD);
        editor.putInt("2", spareCounterE);
        editor.putInt("3", spareCounterF);
        editor.putInt("4", spareCounterG);
        editor.putInt("5", spareCounterH);
        editor.putString("8", mdn);
        editor.putLong("9", pollDeadline);
        editor.putLong("10", checkDeadline);
        editor.putLong("11", syncDeadline);
        editor.putLong("12", retryDeadline);
        editor.putLong("13", licenseExpireTime);
        editor.putInt("14", retryCount);
        editor.putInt("15", state);
        editor.putInt("16", expireNotifications);
        editor.putInt("17", sku);
        editor.putInt("18", skuCounter);
        editor.putInt("19", auxCounterV);
        editor.putInt("20", auxCounterW);
        editor.putInt("21", auxCounterX);
        editor.putBoolean("22", trialFlag);
        editor.putBoolean("23", cityIdEnabled);
        editor.putInt("24", callCounterThreshold);
        editor.putBoolean("25", wakeOnCall);
        editor.putInt("26", notifyCode);
        editor.putInt("27", pendingAction);
        editor.putInt("28", licenseId);
        editor.putBoolean("6", initialized);
        editor.putBoolean("29", reprocessFlag);
        editor.putBoolean("30", virginLicense);
        editor.putBoolean("31", pendingFlag);
        editor.commit();
        dirty = false;
        return 0;
    }

    /**
     * Cancels the tracked check and forgets it, so DbUpdateHandler drops any late result. The
     * response screen is set only when a check was running; otherwise the response is left as it
     * came.
     */
    void stopCheckUpdate(CityIdEvent cityidevent, CityIdResponse cityidresponse)
    {
        if(checkUpdateTask != null)
        {
            checkUpdateTask.cancel();
            checkUpdateTask = null;
            Class class1;
            if(userLaunched)
                class1 = D20_Landing.class;
            else
                class1 = PlaceholderActivity.class;
            cityidresponse.activityClass = class1;
        }
    }

    /**
     * Restores first-run defaults for the current subscriber: state 0, counters and deadlines
     * zeroed, sku 1 and initialized true. callCounterThreshold is 5 in blind trial mode and 1
     * otherwise. licenseId, trialFlag, reprocessFlag and the spare and aux counters keep their
     * values. It neither calls onEnter nor sets dirty, so callers save explicitly, as loadState
     * does.
     */
    public void resetState()
    {
        boolean flag = CityIdApplication.isBlindTrialMode();
        imsi = CityIdApplication.getSubscriberId2();
        mdn = CityIdApplication.getPhoneNumber();
        incomingCallCounter = 0;
        byte byte0;
        if(flag)
            byte0 = 5;
        else
            byte0 = 1;
        callCounterThreshold = byte0;
        pollDeadline = 0L;
        checkDeadline = 0L;
        licenseExpireTime = 0L;
        syncDeadline = 0L;
        retryDeadline = 0L;
        skuCounter = 0;
        cityIdEnabled = true;
        sku = 1;
        wakeOnCall = false;
        expireNotifications = 0;
        retryCount = 0;
        notifyCode = 0;
        pendingAction = 0;
        initialized = true;
        virginLicense = false;
        state = 0;
        pendingFlag = false;
        updateStateHandler();
    }

    /**
     * Creates a new handler object on every call, so any data a handler keeps is lost when it is
     * rebuilt. Codes outside 0 to 11 give null, and dispatchEvent then returns -1 for every event.
     */
    protected void updateStateHandler()
    {
        switch(state)
        {
        default:
            stateHandler = null;
            break;

        case 0:
            stateHandler = new PendingState();
            break;

        case 1:
            stateHandler = new LicenseActivationState();
            break;

        case 2:
            stateHandler = new FreeTrialState();
            break;

        case 3:
            stateHandler = new FreeTrialState2();
            break;

        case 4:
            stateHandler = new SubscribedState();
            break;

        case 5:
            stateHandler = new RenewalState();
            break;

        case 6:
            stateHandler = new EndOfTermState();
            break;

        case 7:
            stateHandler = new RetryState();
            break;

        case 8:
            stateHandler = new ExpiredState();
            break;

        case 9:
            stateHandler = new LicenseRetryState();
            break;

        case 10:
            stateHandler = new DelayUnsubState();
            break;

        case 11:
            stateHandler = new SystemShutdownState();
            break;
        }
    }

    /**
     * Builds a one-line dump for logs. For each deadline above 0 it appends the seconds left
     * relative to now; an expiry 3600 seconds ahead prints "(+3600)", and one already past prints
     * a negative number.
     */
    @Override
    public String toString()
    {
        long l = Calendar.getInstance().getTimeInMillis() / 1000L;
        String s = (new StringBuilder("{ state : ")).append(stateName(state)).toString();
        String s1 = (new StringBuilder(String.valueOf(s))).append(", user launched : ").append(userLaunched).toString();
        String s2 = (new StringBuilder(String.valueOf(s1))).append(", initialized : ").append(initialized).toString();
        String s3 = (new StringBuilder(String.valueOf(s2))).append(", virgin license : ").append(virginLicense).toString();
        String s4 = (new StringBuilder(String.valueOf(s3))).append(", IMSI : \"").append(imsi).append("\"").toString();
        String s5 = (new StringBuilder(String.valueOf(s4))).append(", MDN : \"").append(mdn).append("\"").toString();
        String s6 = (new StringBuilder(String.valueOf(s5))).append(", city ID enable : ").append(cityIdEnabled).toString();
        String s7 = (new StringBuilder(String.valueOf(s6))).append(", expire notifications : ").append(expireNotifications).toString();
        String s8 = (new StringBuilder(String.valueOf(s7))).append(", incoming call counter : ").append(incomingCallCounter).toString();
        String s9 = (new StringBuilder(String.valueOf(s8))).append(", call counter threshold : ").append(callCounterThreshold).toString();
        String s10 = (new StringBuilder(String.valueOf(s9))).append(", wake on call : ").append(wakeOnCall).toString();
        String s11 = (new StringBuilder(String.valueOf(s10))).append(", sku : ").append(sku).toString();
        String s12 = (new StringBuilder(String.valueOf(s11))).append(", license ID : ").append(licenseId).toString();
        String s13 = (new StringBuilder(String.valueOf(s12))).append(", license expires wd : ").append(licenseExpireTime).toString();
        String s14 = s13;
        if(licenseExpireTime > 0L)
        {
            long l1 = licenseExpireTime;
            s14 = (new StringBuilder(String.valueOf(s13))).append(" (+").append(l1 - l).append(")").toString();
        }
        String s15 = (new StringBuilder(String.valueOf(s14))).append(", poll state wd : ").append(pollDeadline).toString();
        String s16 = s15;
        if(pollDeadline > 0L)
        {
            long l2 = pollDeadline;
            s16 = (new StringBuilder(String.valueOf(s15))).append(" (+").append(l2 - l).append(")").toString();
        }
        String s17 = (new StringBuilder(String.valueOf(s16))).append(", retry wd : ").append(retryDeadline).toString();
        String s18 = s17;
        if(retryDeadline > 0L)
        {
            long l3 = retryDeadline;
            s18 = (new StringBuilder(String.valueOf(s17))).append(" (+").append(l3 - l).append(")").toString();
        }
        String s19 = (new StringBuilder(String.valueOf(s18))).append(", retry count : ").append(retryCount).toString();
        String s20 = (new StringBuilder(String.valueOf(s19))).append(", pending action : ").append(pendingActionName(pendingAction)).toString();
        return (new StringBuilder(String.valueOf(s20))).append(" }").toString();
    }

    /**
     * Set whenever a field changes. dispatchEvent saves after a successful event only while this
     * is true, and saveState clears it.
     */
    public boolean dirty;
    /**
     * Not persisted. It chooses between the landing and placeholder screens here and in
     * DbUpdateHandler.
     */
    public boolean userLaunched;
    public int incomingCallCounter;
    public int spareCounterD;
    public int spareCounterE;
    public int spareCounterF;
    public int spareCounterG;
    public int spareCounterH;
    public int spareCounterI;
    /**
     * Subscriber ID; the preference file is named "hs-" plus this value.
     */
    public String imsi;
    public String mdn;
    public long pollDeadline;
    public long checkDeadline;
    public long syncDeadline;
    public long retryDeadline;
    /**
     * Seconds since the epoch, with 0 meaning no expiry is set.
     */
    public long licenseExpireTime;
    public int retryCount;
    /**
     * State code 0 to 11. Change it through setState so the handler follows.
     */
    public int state;
    public int expireNotifications;
    public int sku;
    public int skuCounter;
    public int auxCounterV;
    public int auxCounterW;
    public int auxCounterX;
    public boolean trialFlag;
    public boolean cityIdEnabled;
    public int callCounterThreshold;
    public boolean wakeOnCall;
    public int notifyCode;
    /**
     * Codes 0 to 3, as labeled by pendingActionName.
     */
    public int pendingAction;
    public int licenseId;
    /**
     * Stored under key "6". When false, loadState resets and saves, and the constructor's
     * migration copies old files.
     */
    public boolean initialized;
    public boolean virginLicense;
    public boolean reprocessFlag;
    public boolean pendingFlag;
    protected Context context;
    protected StateHandler stateHandler;
    /**
     * Non-null only while an update check is tracked. DbUpdateHandler and stopCheckUpdate both
     * clear it.
     */
    DbDownloader checkUpdateTask;
}
