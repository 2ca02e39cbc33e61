/*
 * Keeps the process-wide application object in a static field, so that static helpers anywhere in
 * the app can reach a Context without being passed one. The helpers fall into three groups: typed
 * reads and writes of the "CityID" preference file; "globalparams" settings, which are filled on
 * first use from the lookup database title and then fixed defaults; and thin wrappers over the
 * telephony service, the license request service and LicenseManager. getHandsetStatus caches a
 * single HandsetState and reloads it on each call. Every helper needs instance, which the
 * constructor sets and onTerminate clears.
 */
package com.talmelix.cityid;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talmelix.cityid.state.HandsetState;

import java.util.LinkedList;
import java.util.Queue;

/**
 * CityIdApplication is a class for creating and maintaining a singleton instance of the CityID
 * Application context, an object available to all other components in the Application.
 * <br/>
 * In essence, the CityIdApplication is a superglobal that allows the other components to share
 * data.
 */
public class CityIdApplication extends Application
        implements CityIdComponent
{
    /** Reference to the singleton instance of the CityIDApplication object.
     */
    protected static CityIdApplication instance = null;

    /** Reference to the singleton lock.
     */
    protected static Object lock = new Object();

    /** Master HandsetState object
     */
    protected static HandsetState handsetStatus = null;

    /** The number of Activity entities (that is, UI instances) in existence.
     */
    public static int activityCount = 0;

    /** Start count.
     */
    public static int startCount = 0;

    /** The current "visible" Activity.
     */
    protected static Activity currentActivity = null;

    /** Application queue management
     */
    protected Queue queue = null;

    /**
     * CityIdApplication  constructor
     */
    public CityIdApplication() {
        // Set in the constructor rather than onCreate, so static helpers work as soon as the
        // platform has built the application object.
        instance = this;
        queue = new LinkedList();
    }

    /**
     * Set the current activity class
     */
    public static void setForegroundActivity(Activity activity, boolean foreground)
    {
        // Counts switches between distinct Activity classes, not Activity objects. For example,
        // starting with no current activity, A comes to the foreground (count 1), another A
        // instance comes forward (still 1), then B (count 2), then B goes to the background
        // (current cleared, count 1).
        synchronized (lock) {
            if (foreground) {
                if (currentActivity == null) {
                    activityCount++;
                }
                else if (activity.getClass() != currentActivity.getClass())
                {
                    activityCount++;
                }
                currentActivity = activity;
            }
            else {
                // Going to the background always clears the current activity and decrements the
                // count, whichever activity is passed in.
                currentActivity = null;
                activityCount--;
            }
        }
    }

    public static boolean getAppBoolean(String key)
    {
        boolean value = false;
        // Any exception, including a NullPointerException when instance has been cleared by
        // onTerminate, is logged and yields false.
        try {
            SharedPreferences appPrefs = instance.getSharedPreferences("CityID", 0);
            if (appPrefs != null)
                value = appPrefs.getBoolean(key, false);
        }
        catch (Exception ex)
        {
            Log.d("CityIdApplication", "Exception reading app boolean preference " + key);
        }

        return value;
    }// getAppBoolean

    public static String getAppString(String key)
    {
        String value = "";
        // Both a missing key and a failed read return the empty string, so callers cannot tell
        // them apart.
        try {
            SharedPreferences appPrefs = instance.getSharedPreferences("CityID", 0);
            if (appPrefs != null)
                value = appPrefs.getString(key, "");
        }
        catch (Exception ex)
        {
            Log.d("CityIdApplication", "Exception reading app string preference " + key);
        }

        return value;
    }// getAppString

    public static boolean setAppString(String key, String value)
    {
        boolean success = false;

        try {
            SharedPreferences appPrefs = instance.getSharedPreferences("CityID", 0);
            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putString(key, value);
            // commit writes synchronously. success becomes true once no exception is thrown; the
            // boolean that commit returns is not checked.
            editor.commit();
            success = true;
        }
        catch (Exception ex)
        {
            Log.d("CityIdApplication", "Exception setting app string preference " + key + " to " + value);
        }

        return success;
    }// setAppString

    public static boolean setAppBoolean(String key, boolean value)
    {
        boolean success = false;

        try {
            SharedPreferences appPrefs = instance.getSharedPreferences("CityID", 0);
            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
            success = true;
        }
        catch (Exception ex)
        {
            // The log text says "string" although this writes a boolean preference.
            Log.d("CityIdApplication", "Exception setting app string preference " + key + " to " + value);
        }

        return success;
    }// setAppBoolean

    public static void setGlobalParam(String key, String value)
    {
        SharedPreferences settings = instance.getSharedPreferences("globalparams",0);
        // Boolean key "1" marks the file as initialised. On first use, initGlobalParams fills and
        // commits the defaults through its own editor before this key is written, so the default
        // does not replace the caller's value.
        if (!settings.getBoolean("1",false))
            initGlobalParams();

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(key, value);
        editor.commit();
    }

    public static String getGlobalParam(String key)
    {
        SharedPreferences settings = instance.getSharedPreferences("globalparams",0);
        if (!settings.getBoolean("1",false))
            initGlobalParams();

        // An absent key gives "", never null.
        String value = settings.getString(key, "");
        return value;
    }

    public static boolean isBlindTrialMode()
    {
        String blindTrial = getGlobalParam("Blind-Trial-Mode");

        // Any non-empty value other than "0" enables the mode. For example, "1" or "yes" return
        // true, while "" or "0" return false.
        return blindTrial != null && blindTrial.length() > 0 && (!blindTrial.equals("0"));
    }

    public static int getTrialLength()
    {
        String trialLengthStr = getGlobalParam("CityId-Trial-Length");
        if (trialLengthStr == null)
            trialLengthStr = "15";

        // The stored value must be a decimal integer, or parseInt throws NumberFormatException to
        // the caller.
        return Integer.parseInt(trialLengthStr);
    }

    public static void initGlobalParams()
    {
        SharedPreferences settings = instance.getSharedPreferences("globalparams",0);
        SharedPreferences.Editor editor = settings.edit();

        // Fills the "globalparams" file in two stages: first the key/value lines from the database
        // title, then fixed defaults, each stage committed on its own.
        CityIdLookup cidStore = new CityIdLookup(instance);
        if (!cidStore.openDatabase())
            Log.e("CityIdApplication", "Failed to initialize lookup object");
        else
        {
            // The database title holds "key:value" lines
            String tempTitle = cidStore.readDatabaseTitle();
            // The title is split on CRLF and each line on ':'. Only the first two pieces are kept
            // and trimmed, so " Key : value " stores "Key" to "value", "a:b:c" stores a to b, and
            // lines without a colon are skipped.
            String[] tok = tempTitle.split("\r\n");
            String[] keyval;
            if (tok.length > 0)
            {
                for (int i = 0; i < tok.length; i++)
                {
                    keyval = tok[i].split(":");
                    if (keyval.length >= 2)
                    {
                        editor.putString(keyval[0].trim(),keyval[1].trim());
                        Log.d("CityIdApplication","Added" + keyval[0].trim() + ":" + keyval[1].trim());
                    }
                }

                editor.putBoolean("1",true);
                editor.commit();

            }
        }
        // These defaults are written after the title entries. For the same key they replace
        // whatever the title supplied, and they are written even when the database failed to open.
        cidStore.close();
        editor.putString("NameId-Upsell","0");
        editor.putString("NameId-Free-Trial","0");
        editor.putString("CityId-Trial-Length","15");
        editor.putString("NameId-Trial-Length","5");
        editor.putBoolean("1",true);
        // Build types "2" and "3" both turn blind trial mode on and zero-rated data off. Every
        // other build type does the reverse.
        if (TalmelixBuild.HS_PARAM_TYPE == "2") {
            editor.putString("Blind-Trial-Mode","1");
            editor.putString("Zero-Rated-Data","0");
        }
        else if (TalmelixBuild.HS_PARAM_TYPE == "3") {
            editor.putString("Blind-Trial-Mode","1");
            editor.putString("Zero-Rated-Data","0");
        }
        else
        {
            editor.putString("Blind-Trial-Mode","0");
            editor.putString("Zero-Rated-Data","1");
        }
        editor.commit();
    }

    /**
     * Reads the subscriber ID of the device.
     *
     * @return The subscriber ID.
     */
    public static String getSubscriberId2() {
        TelephonyManager tm = (TelephonyManager)instance.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSubscriberId();
    }

    /**
     * Reads the device ID of the device.
     *
     * @return The device ID.
     */
    public static String getDeviceId2() {
        TelephonyManager tm = (TelephonyManager)instance.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * Returns the normalized phone number.
     */
    public static String getPhoneNumber() {
        TelephonyManager tm = (TelephonyManager)instance.getSystemService(Context.TELEPHONY_SERVICE);
        // The raw line number from the telephony service goes through
        // NetworkUtils.normalizePhoneNumber before it is returned.
        return NetworkUtils.normalizePhoneNumber(tm.getLine1Number());
    }

    /**
     * Starts a license request without forcing it.
     */
    public static void requestLicense(int context, int days, int price, int originator) {
        requestLicenseWithFlag(context,days,price,originator,false);
    }

    /**
     * Starts a license request through the LicenseRequestService.
     */
    public static void requestLicenseWithFlag(int context, int days, int price, int originator,boolean force) {
        Intent request = new Intent(instance, LicenseRequestService.class);
        LicenseRequestParams params = new LicenseRequestParams();
        params.operation = context;
        // The product code is "1-" followed by the day count. For example, days = 30 gives "1-30".
        params.sku = "1-" + days;
        params.licenseId = price;
        params.actionSource = originator;
        params.showTrialPrompt = force;
        // The whole parameter object travels as a single extra under key "1".
        // LicenseRequestService does the work asynchronously, so this returns right away.
        request.putExtra("1", params);
        instance.startService(request);
    }


    /**
     * Reads the CityID license database.
     *
     * @return The matching license, or null if the licenses can't be read.
     */
    public static LicenseRecord readLicense(String code, int count) {
        LicenseRecord license = null;
        // Each call builds a new LicenseManager and reloads the licenses. Nothing is cached
        // between calls.
        LicenseManager manager = new LicenseManager(instance);
        int result = manager.loadLicenses();
        // loadLicenses returns 0 on success. Any other value is a negative code that
        // describeLicenseError turns into text for the log.
        if (result != 0) {
            Log.e("CityIdApplication", "Failed to read license - " + describeLicenseError(result));
            return null;
        } else {
            license = manager.findLicense(code, count);
        }

        return license;
    }

    /**
     * @return The license count, or 0 if the licenses can't be read.
     */
    public static int getLicenseDays() {
        LicenseManager manager = new LicenseManager(instance);
        int result = manager.loadLicenses();
        if (result != 0) {
            Log.e("CityIdApplication", "Failed to read license - " + describeLicenseError(result));
            return 0;
        } else {
            return manager.getLicenseCount();
        }
    }

    /**
     * @return The monthly price of the current CityID licenses, or 199 if the licenses can't be read.
     */
    public static int getLicensePrice() {
        LicenseManager manager = new LicenseManager(instance);
        int result = manager.loadLicenses();
        if (result != 0) {
            Log.e("CityIdApplication", "Failed to read license - " + describeLicenseError(result));
            // 199 is the fallback price returned when the licenses cannot be loaded.
            return 199;
        } else {
            return manager.getMonthlyPrice();
        }
    }

    /**
     * Returns a CityID license error as a human-readable string.
     *
     * @param error The license error code.
     *
     * @return The corresponding descriptive string.
     */
    public static String describeLicenseError(int error) {
        String description = "";
        // Codes not listed here, including any positive value other than 0, give an empty
        // description.
        switch (error) {
            case -1:
                description = "Unspecified error";
                break;
            case -2:
                description = "Bad parameter";
                break;
            case -3:
                description = "Expired";
                break;
            case -4:
                description = "Unable to load";
                break;
            case -5:
                description = "Null ptr";
                break;
            case -6:
                description = "File error";
                break;
            case -7:
                description = "Read error";
                break;
            case -8:
                description = "Bad record";
                break;
            case -9:
                description = "File not found";
                break;
            case -10:
                description = "Out of memory";
                break;
            case -12:
                description = "Wrong version";
                break;
            case -11:
                description = "Need more time";
                break;
            case -15:
                description = "Key not found";
                break;
            case -14:
                description = "Buffer too small";
                break;
            case -13:
                description = "Server error";
                break;
            case -18:
                description = "Request failed";
                break;
            case -17:
                description = "Cancelled";
                break;
            case -16:
                description = "Parse failed";
                break;
            case 0:
                description = "Success";
                break;
            default:
                break;
        }
        return description;
    }

    /**
     * Reads the Android device's handset state.
     * This method swallows errors and returns NULL in the event of a failure.
     *
     * @return The device's current HandsetState if successful, null if not.
     */
    public static HandsetState getHandsetStatus() {
        int result = 0;

        // The first call builds and loads the cached state. Later calls save it and reload it via
        // saveAndReload, so changes made to the returned object are persisted on the next call.
        if (handsetStatus == null) {
            handsetStatus = new HandsetState(instance);
            result = handsetStatus.loadCurrentState();
        } else {
            result = handsetStatus.saveAndReload();
        }

        // On failure the cached object stays assigned, so the next call takes the saveAndReload
        // path instead of building a new one.
        if (result != 0) {
            Log.e("CityIdApplication", "Failed to read handset state (" + describeLicenseError(result) + ")");
            return null;
        }

        String mdn = getPhoneNumber();
        // The phone number is refreshed on every successful call, overwriting whatever mdn value
        // was saved or loaded.
        handsetStatus.mdn = mdn;
        return handsetStatus;
    }

    public static void enableUserLaunch() {
        PackageManager manager = instance.getPackageManager();
        // DONT_KILL_APP changes the component's state without stopping the running process.
        manager.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.cityid.activity.UserLaunch"),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
    }

    /**
     * Basic lifetime methods.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences appPrefs = getSharedPreferences("CityID", 0);

        // Build constants are initialised before anything else, because initGlobalParams and the
        // broadcast receiver read them.
        TalmelixBuild.initalize();

        // Read the telephony identifiers and the stored IMSI list at startup
        String dummy;
        // The telephony values and the stored IMSI list are read into a throwaway variable.
        // Nothing keeps them.
        dummy = getSubscriberId2();
        dummy = getDeviceId2();
        dummy = getPhoneNumber();
        dummy = appPrefs.getString("IMSI_LIST", "");
    }

    @Override
    public void onTerminate() {
        // After this, the preference helpers return their defaults and the other static helpers
        // throw, because they all dereference instance.
        instance = null;
    }
}// CityIdApplication
