/*
 * Holds process-wide state as static members of the Application object: timing marks for one
 * message-handling run, a lock-guarded queue of pending message strings, a SIM-ready flag, and
 * helpers for the private "ECID" preferences and for switching the app's manifest components on or
 * off. The identity getters read IMSI, MEID and MDN from TelephonyManager and compare them with
 * the copies stored in PropertySet. On a first read, syncIdentity stores them. On a mismatch,
 * handleSimSwap sends a clearrps action to ECIDRequestService, reloads the properties while
 * keeping the server host settings, and starts re-registration. Every static helper reaches the
 * platform through instance, which the constructor sets, so the Application must exist first.
 */
package com.talmelix.ecid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.ecid.rps.RequestProcessor;
import com.talmelix.network.MobileHipriConnectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class App extends com.talmelix.cityid.CityIdApplication implements Constants {

	/**
	 * Printed first on the Received line of logTimings, ahead of the wall-clock time.
	 */
	public static String logPrefix;
	public static long receivedTime;
	/**
	 * Base for every mark below: logTimings prints each nonzero mark as its offset in milliseconds
	 * from this value.
	 */
	public static long startTime;

	public static long appStartedTime;
	public static long parsedTime;
	public static long httpStartTime;
	public static long contactUpdateTime;

	public static long firstDataTime;
	public static long httpDoneTime;

	public static long xmlUpdateTime;

	/**
	 * Set by the constructor and cleared in onTerminate; each static helper that calls
	 * getPackageManager, getSharedPreferences or getSystemService through it needs it set.
	 */
	static public App instance = null;

	static public HashMap cache = new HashMap();
	/**
	 * Queue of message strings; every access in this class holds lock.
	 */
	static protected ArrayList pendingMessages = new ArrayList();
	protected static Object lock = new Object();
	/**
	 * Only getImsi consults this flag, to decide whether an IMSI change runs handleSimSwap.
	 */
	public static boolean simReady = false;

	/**
	 * Zeroes every mark, including the three kept in Stats, so the next logTimings prints only
	 * marks set after this call, since it skips zero values.
	 */
	static public void resetTimers() {
		receivedTime = 0;
		startTime = 0;

		appStartedTime = 0;
		parsedTime = 0;
		httpStartTime = 0;
		contactUpdateTime = 0;

		firstDataTime = 0;
		httpDoneTime = 0;

		xmlUpdateTime = 0;

		Stats.xmlParsedTime = 0;
		Stats.xmlProcessTime = 0;
		Stats.pictureUpdatedTime = 0;
	}

	public App() {
		instance = this;
	}

	public static void setSimReadyState(boolean ready) {
		Log.d("App","setSIMReadyState : "+ready);
		App.simReady = ready;
	}

	/**
	 * Return true if the specified activity is enabled; false if disabled. A setting made at run
	 * time wins over the manifest's enabled flag.
	 */
	static boolean isActivityEnabled(PackageManager pm, ComponentName act) {
		// Stays false when any call throws, for example when getActivityInfo cannot find the
		// component.
		boolean enabled = false;
		try {
			ActivityInfo ai = pm.getActivityInfo(act, 0);
			int setting = pm.getComponentEnabledSetting(act);
			// An explicit run-time ENABLED gives true and any other explicit state gives false;
			// only DEFAULT falls back to the manifest flag in ai.enabled.
			enabled = (setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) ? ai.enabled
					: (setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		}
		catch (Exception ex) {
		}
		return enabled;
	}

	/**
	 * Get a boolean preference.
	 */
	static public boolean getBooleanPref(String name) {
		// Returns false both for a missing key and when reading fails, so callers can't tell an
		// unset pref from a stored false.
		boolean value = false;

		try {
			SharedPreferences prefs = instance.getSharedPreferences("ECID", Context.MODE_PRIVATE);
			if (prefs != null) {
				value = prefs.getBoolean(name, false);
			}
		}
		catch(Exception ex) {
			Log.d("App", "Exception reading app boolean preference " + name);
		}
		return value;
	}

	/**
	 * Set a boolean preference.
	 */
	static public boolean setBooleanPref(String name, boolean b) {
		boolean success = false;

		try {
			SharedPreferences prefs = instance.getSharedPreferences("ECID", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putBoolean(name, b);
			// commit writes synchronously, but its return value isn't checked, so success only
			// means no exception was thrown.
			editor.commit();

			success = true;
		}
		catch(Exception ex) {
			Log.d("App", "Exception setting app boolean preference " + name + " to " + b);
		}
		return success;
	}


	static public void logTimings() {
		Calendar cal = Calendar.getInstance();
		// Example: a receivedTime at 14:03:07.250 local time prints as the prefix followed by
		// "Received: 14:03:07.250".
		cal.setTimeInMillis(receivedTime);
		Log.d("App", String.format("%s Received: %02d:%02d:%02d.%03d", logPrefix,
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND)));
		if (appStartedTime != 0) {
			// Each mark prints as a five-wide millisecond offset; with startTime 1000 and
			// appStartedTime 1350 the line reads "  350: App Started". Zero marks count as unset
			// and are skipped.
			Log.d("App", String.format("%5d: App Started", appStartedTime - startTime));
		}
		if (parsedTime != 0) {
			Log.d("App", String.format("%5d: MSG Parsed ", parsedTime - startTime));
		}
		if (httpStartTime != 0) {
			Log.d("App", String.format("%5d: Start HTTP ", httpStartTime - startTime));
		}
		if (contactUpdateTime != 0) {
			Log.d("App", String.format("%5d: Contact upd MSG", contactUpdateTime - startTime));
		}
		if (firstDataTime != 0) {
			Log.d("App", String.format("%5d: First Data ", firstDataTime - startTime));
		}
		if (httpDoneTime != 0) {
			Log.d("App", String.format("%5d: HTTP Done  ", httpDoneTime - startTime));
		}
		if (Stats.xmlParsedTime != 0) {
			Log.d("App", String.format("%5d: XML Parsed ", Stats.xmlParsedTime - startTime));
		}
		if (Stats.xmlProcessTime != 0) {
			Log.d("App", String.format("%5d: XML Process", Stats.xmlProcessTime - startTime));
		}
		if (xmlUpdateTime != 0) {
			Log.d("App", String.format("%5d: Contact upd XML", xmlUpdateTime - startTime));
		}
		if (Stats.pictureUpdatedTime != 0) {
			Log.d("App", String.format("%5d: Picture updated", Stats.pictureUpdatedTime - startTime));
		}
	}

	static public void addPendingMessage(String message) {
		synchronized (lock) {
			pendingMessages.add(message);
		}
	}

	static public boolean hasPendingMessages() {
		synchronized (lock) {
			return  pendingMessages.size() > 0;
		}
	}

	/**
	 * Copies the queue into an array without removing anything; the messages stay queued until
	 * clearPendingMessages. An empty queue yields a zero-length array, never null.
	 */
	static public String[] takePendingMessages() {
		String[] results;

		synchronized (lock) {
			int count = pendingMessages.size();
			if (count > 0) {
				results = (String[]) pendingMessages.toArray(new String[count]);
			} else {
				results = new String[0];
			}
		}
		return results;
	}

	static public void clearPendingMessages() {
		synchronized (lock) {
			pendingMessages.clear();
		}
	}

        public static boolean isSimReady() {
		Log.d("App","IsSIMstateReady : "+simReady);
                return simReady;
        }
	/**
	 * Switches the SMS receiver at run time; DONT_KILL_APP keeps the running process alive through
	 * the change.
	 */
	static public void setSmsReceiverEnabled(boolean enabled) {
		PackageManager pm = instance.getPackageManager();

		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid",
				"com.talmelix.ecid.SMSBroadcastReceiver"),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : 
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
 	}
	/**
	 * Enable the ECID components that need to be enabled
	 */
	static public void enableComponents() {
		// Enables five components. SMSBroadcastReceiver, UploadProps and ScreenReview are left as
		// they are; setSmsReceiverEnabled and updateUploadVisibility switch those.
		PackageManager pm = instance.getPackageManager();

		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.ecid.activity.UserLaunch"),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.ecid.ECIDBroadcastReceiver"),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.ecid.CallerIdContentProvider"),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.ecid.WarmSocketReceiver"),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid","com.talmelix.ecid.CallerIdLookupAsync"),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);
	}

	/**
	 * Disable to the ECID components that need to be disabled
	 */
	static public void disableComponents() {
		// Disables seven components, including the SMS receiver and both optional activities, but
		// leaves WarmSocketReceiver as it is.
		PackageManager pm = instance.getPackageManager();

		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.ecid.activity.UserLaunch"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.ecid.activity.UploadProps"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.ecid.activity.ScreenReview"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.ecid.ECIDBroadcastReceiver"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.ecid.SMSBroadcastReceiver"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid", "com.talmelix.ecid.CallerIdContentProvider"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(new ComponentName("com.talmelix.ecid","com.talmelix.ecid.CallerIdLookupAsync"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
	}

	static public boolean isSmsReceiverEnabled() {
 		PackageManager pm = instance.getPackageManager();
		ComponentName comp = new ComponentName("com.talmelix.ecid","com.talmelix.ecid.SMSBroadcastReceiver");

		// Only an explicit run-time ENABLED counts here. The DEFAULT state returns false even if
		// the manifest enables the receiver, unlike isActivityEnabled.
		return (pm.getComponentEnabledSetting(comp) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	
	}
	/**
	 * Stores the current identity when it differs from PropertySet and returns true if it wrote.
	 * All three values must be non-null, or nothing is compared or written. The MDN is stripped of
	 * its country code first so it matches what getMdn compares. If any one of the three differs,
	 * all three are rewritten together and validated while holding the PropertySet lock.
	 */
	static private boolean syncIdentity() {
		boolean swap = false;
		TelephonyManager pm = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
		String IMSI = pm.getSubscriberId();
		String MEID = pm.getDeviceId();
		String MDN = pm.getLine1Number();
	
		if (IMSI != null && MEID != null && MDN != null) {
			MDN = EcidUtils.stripCountryCode(MDN);
			PropertySet ps = PropertySet.getInstance();
			synchronized (ps) {
				if (!IMSI.equals(ps.getString("State.IMSI"))
						|| !MEID.equals(ps.getString("State.MEID"))
						|| !MDN.equals(ps.getString("State.MDN")))
				{
					ps.setString("State.IMSI", IMSI);
					ps.setString("State.MEID", MEID);
					ps.setString("State.MDN", MDN);
					ps.validate();
					swap = true;
				}
			}
		}
		return swap;
	}

	static public String getImsi() {
		TelephonyManager pm = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
		String IMSI = pm.getSubscriberId();
		// A missing IMSI is returned as an empty string and is never compared or stored.
		if (IMSI == null) {
			IMSI = "";			
		}
		else {
			String last = PropertySet.getInstance().getString("State.IMSI");
			// Nothing stored yet: record the identity rather than treat it as a swap.
			if (last == null) {
				syncIdentity();
			}
			else if (!IMSI.equals(last)) {
				// A changed IMSI triggers the swap only when isSimReady reports true; getMeid and
				// getMdn trigger it without that check.
				if(isSimReady()) handleSimSwap();
			}
		}
		return IMSI;
	}
	static public String getMeid() {
		TelephonyManager pm = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
		String MEID = pm.getDeviceId();
		if (MEID == null) {
			MEID = "";
		}
		else {
			String last = PropertySet.getInstance().getString("State.MEID");
			if (last == null) {
				syncIdentity();
			}
			else if (!MEID.equals(last)) {
				handleSimSwap();
			}
		}
		return MEID;
	}
	static public String getMdn() {
		TelephonyManager pm = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
		String MDN = pm.getLine1Number();
		// An empty or null number becomes ten zeros, returned without comparing or storing
		// anything.
		if (TextUtils.isEmpty(MDN)) {
			MDN = "0000000000";
		}
		else {
			// Stripped before comparing, which matches the form syncIdentity stores.
			MDN = EcidUtils.stripCountryCode(MDN);
			String last = PropertySet.getInstance().getString("State.MDN");
			if (last == null) {
				syncIdentity();
			}
			else if (!MDN.equals(last)) {
				handleSimSwap();
			}
		}
		return MDN;
	}
	/**
	 * Handle a change to the phone's identity -- probably a sim swap.
	 */
	static private void handleSimSwap() {
		Log.i("App","SIM Swap!  Registering new customer information.");
		Context context = instance;

		// make RPS clear its state
		Intent clearrps = new Intent();
		clearrps.setClassName("com.talmelix.ecid","com.talmelix.ecid.ECIDRequestService");
		clearrps.setAction("clearrps");
		context.startService(clearrps);

		// save the server host settings
		PropertySet pset = PropertySet.getInstance();

		// Host settings are read before clearAndReload so they survive the reset and can be
		// written back to the fresh set.
		String defName = pset.getString("Ops.Host.DefName");
		String wsName = pset.getString("Ops.Host.WsName");
		// A missing port reads as 0, and only a positive port is written back below.
		int defPort = pset.getIntOr("Ops.Host.DefPort", 0);

		// After the reload, syncIdentity stores the new IMSI, MEID and MDN, so later getter calls
		// find a match and don't swap again.
		PropertySet.clearAndReload();
		// store the current identity again
		syncIdentity();

		// Fetched again so the restored host settings go to whatever instance getInstance returns
		// after the reload.
		pset = PropertySet.getInstance();
		synchronized(pset) {
			pset.setString("Ops.Host.DefName", defName);
			pset.setString("Ops.Host.WsName", wsName);
			if (defPort > 0) {
				pset.setInt("Ops.Host.DefPort", defPort);
			}
		}

		// re-register with the server
		Intent register = new Intent();
		register.setClassName("com.talmelix.ecid","com.talmelix.ecid.ECIDRequestService");
		register.setAction("RegisterJob");
		register.putExtra("retry",true);
		register.putExtra("actionsource", 10309);
		context.startService(register);
	}

	/**
	 * Removes the app-private file cityid.cdl when present; onCreate calls this only when the
	 * updatingApp property is set.
	 */
	void deleteCityDb() {
		File cityFile = instance.getFileStreamPath("cityid.cdl");
		if (cityFile.exists()) {
			cityFile.delete();
		}
	}
	public void deleteEcidApk() {
		EcidUtils.deleteInternalFile("ecid.apk");
	}

	/**
	 * Syncs the UploadProps and ScreenReview activities with their two show-icon properties. Each
	 * has its own try block, so a failure with one still lets the other be handled. A component
	 * setting is changed only when isActivityEnabled disagrees with the wanted state.
	 */
	public void updateUploadVisibility() {
		boolean visible = false;
		try {
			visible = PropertySet.getInstance().getBoolean("State.Prefs.ShowUploadIcon");

			PackageManager pm = getPackageManager();
			ComponentName comp = new ComponentName("com.talmelix.ecid", "com.talmelix.ecid.activity.UploadProps");
			if (isActivityEnabled(pm, comp) != visible) {
				Log.d("App", "Setting visibility of Upload Properties to " + visible);

				pm.setComponentEnabledSetting(comp,
						visible? PackageManager.COMPONENT_ENABLED_STATE_ENABLED: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
								PackageManager.DONT_KILL_APP);
			}
		}
		catch(Exception ex) {
			Log.w("App", "Unable to set upload visibility to " + visible + " " + ex);
			ex.printStackTrace();
		}


		// Reset so the warning below reports the value for ScreenReview, not the one left over
		// from UploadProps.
		visible = false;
		try {
			visible = PropertySet.getInstance().getBoolean("State.Prefs.ShowScreenReviewIcon");

			PackageManager pm = getPackageManager();
			ComponentName comp = new ComponentName("com.talmelix.ecid", "com.talmelix.ecid.activity.ScreenReview");
			if (isActivityEnabled(pm, comp) != visible) {
				Log.d("App", "Setting visibility of ScreenReview to " + visible);

				pm.setComponentEnabledSetting(comp,
						visible? PackageManager.COMPONENT_ENABLED_STATE_ENABLED: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
								PackageManager.DONT_KILL_APP);
			}
		}
		catch(Exception ex) {
			Log.w("App", "Unable to set screen review visibility to " + visible + " " + ex);
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// WS_ENABLE is forced to false on every process start, before the other setup below.
		setBooleanPref("WS_ENABLE", false);
		PictureController.getInstance();
		MobileHipriConnectionManager.getInstance(this);
		TraceLog.getInstance(this);

		TalmelixBuild.initalize();

		deleteEcidApk();

		// This must be called once so it synchronizes the IMSI/MDN.
		getImsi();

		// clean up after an app update
		PropertySet props = PropertySet.getInstance();
		// When the updatingApp property is set, the city database is deleted and the row file
		// upgraded before the request processor loads its state.
		boolean upgrade = props.getBoolean("State.updatingApp");

		if(upgrade) {
			deleteCityDb();
			EcidCache.getInstance(this).upgradeRowFile();
			synchronized(props) {
				props.hasKey("State.updatingApp");
			}
		}

		RequestProcessor rps = RequestProcessor.getInstance();

		// A nonzero result from loadState means the saved state couldn't be read, so the processor
		// is reset rather than used.
		int error = rps.loadState();

		if (error != 0) {
			Log.w("App","Failed to read RPS state, cleared");
			rps.reset();
		}

		// Runs last, after any upgrade handling, so the icons match the properties as they then
		// stand.
		updateUploadVisibility();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		TraceLog.releaseAllStatic();
		instance = null;
	}
}
