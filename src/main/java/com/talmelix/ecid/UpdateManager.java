/*
 * Drives the app and city-database update flow. getUpdateIntent maps each UpdateAction to the next
 * screen. refreshUpdateNotification compares server versions held in PropertySet ("Ops.*") against
 * the installed app, the local CityIdLookup database and the last notified versions ("State.*").
 * Both screen handling and refresh use notification id 5, so opening the update check clears the
 * alert posted by refresh.
 */
package com.talmelix.ecid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.talmelix.ecid.activity.Screen;

public class UpdateManager implements Constants {
	static Intent getUpdateIntent(Context c, Action k, Bundle p) {
		Intent i = null;
		PropertySet ps = PropertySet.getInstance();
		
		switch ((UpdateAction)k) {
		case CHECKFORDBUPDATE:
			i = IntentFactory.createScreenIntent(c, 38);
			break;
		case CHECKFORUPDATES:
			{
				NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels the update notification that refreshUpdateNotification posts under the
				// same id 5.
				nm.cancel(5);
				i = IntentFactory.createScreenIntent(c, 95);
			}
			break;
		case DOWNLOADAPPUPDATENOTIFIED:
			if (isAppUpdateReady(c)) {
				i = IntentFactory.createScreenIntent(c, 34);
			} else {
				i = IntentFactory.createScreenIntent(c, 35);
			}
			break;
		case DOWNLOADAPPUPDATE:
			i = IntentFactory.createScreenIntent(c, 34);
			break;
		case DECLINEAPPUPDATE:
		{
			String statusBranch = ps.getString("BP.Ecid.StatusBranch");
			// The null check comes before equals() so that a missing status branch falls through
			// to closing the screens.
			if (isCdlUpdateAvailable(c) && statusBranch != null && statusBranch.equals("Subscribed")) {
				// After declining the app update, a subscriber is offered the DB update check.
				i = IntentFactory.createScreenIntent(c, 38);
			} else {
				Screen.finishToRootScreen(c);
			}
		}
			break;
		case DOWNLOADDBUPDATENOTIFIED:
			i = IntentFactory.createScreenIntent(c, 35);
			break;
		case DOWNLOADDBUPDATE:
			i = IntentFactory.createScreenIntent(c, 35);
			break;
		case UPDATEAPPNETWORKERROR:
		case UPDATEDBNETWORKERROR:
			i = IntentFactory.createScreenIntent(c, 4);
			break;
		case UPDATEAPPSAVEERROR:
		case UPDATEDBSAVEERROR:
			i = IntentFactory.createScreenIntent(c, 5);
			break;
		case UPDATEERROR:
			i = IntentFactory.createScreenIntent(c, 9);
			break;
		default:
			break;
		}
		
		return i;
	}

	/**
	 * Records the server app version as seen, so hasNewAppVersion reports false until the server
	 * value changes.
	 */
	private static void markAppVersionSeen() {
		PropertySet ps = PropertySet.getInstance();
		String version = ps.getString("Ops.AppVersion");
		
		if (version != null) {
			synchronized(ps) {
				ps.setString("State.AppVersion", version);
			}
		}
	}
	
	/**
	 * Only subscribers record a database version, matching the subscriber-only check in
	 * isCdlUpdateAvailable.
	 */
	private static void markCdlVersionSeen() {
		PropertySet ps = PropertySet.getInstance();
	
		if (EcidLicenseState.isSubscribed(ps)) {
			String version = ps.getString("Ops.CdlVersion");
			
			if (!TextUtils.isEmpty(version)) {
				synchronized(ps) {
					ps.setString("State.CdlVersion", version);
				}
			}
		}
	}
	
	/**
	 * True for subscribers when the local database version differs in any way from the server
	 * version; an older server value also counts. For example, database 3.7 formats as "03.07",
	 * and a server value of "03.08" gives true. If the database cannot be opened, the local value
	 * is "00.00".
	 */
	public static boolean isCdlUpdateAvailable(Context context) {
		boolean ret = false;
		
		PropertySet ps = PropertySet.getInstance();
		
		if (EcidLicenseState.isSubscribed(ps)) {
			String serverversion = ps.getString("Ops.CdlVersion");
			
			if (!TextUtils.isEmpty(serverversion)) {
				// fetch from DB
				String db = "00.00";
				CityIdLookup cl = new CityIdLookup(context);
		        if (cl.open()) {
		        	db = cl.formatVersion("%02d.%02d");
		        	cl.close();
		        }
				
		        ret = db.compareTo(serverversion) != 0;
			}
		}
		
		return ret;
	}

	/**
	 * Ready only when the client id differs from the server app version and the device SDK level
	 * equals the parsed Ops.AppOSVersion. An update built for another OS level is never offered.
	 */
	public static boolean isAppUpdateReady(Context context) {
		boolean ret = false;
		
		PropertySet ps = PropertySet.getInstance();

		String serverversion = ps.getString("Ops.AppVersion");
		String currentversion = EcidUtils.buildClientId(context);
		if (currentversion != null && serverversion != null && !currentversion.equals(serverversion)) {
			int api = Build.VERSION.SDK_INT;
			String serverapi = ps.getString("Ops.AppOSVersion");
			if (serverapi != null && api == EcidUtils.parseIntOrDefault(serverapi, 10, 0)) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Every branch marks both versions as seen. The third branch evaluates hasNew* before marking,
	 * so a notification is posted at most once for each new server version, and a later refresh
	 * with unchanged versions posts nothing. A terminating license, or no update at all, cancels
	 * any pending alert.
	 */
	public static void refreshUpdateNotification(Context c) {
		boolean appupdate = isAppUpdateReady(c);
		boolean cdlupdate = isCdlUpdateAvailable(c);
		
		PropertySet ps = PropertySet.getInstance();
		
		String statusBranch = ps.getString("BP.Ecid.StatusBranch");
		if (statusBranch != null && statusBranch.equals("TerminatingLicense")) {
			markAppVersionSeen();
			markCdlVersionSeen();

			NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(5);
		} else if (!appupdate && !cdlupdate) {
			// always reset our state if nothing new and supported
			markAppVersionSeen();
			markCdlVersionSeen();
			
			NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(5);
		} else if ((appupdate && hasNewAppVersion()) || (cdlupdate && hasNewCdlVersion() && statusBranch != null && statusBranch.equals("Subscribed"))) {
			markAppVersionSeen();
			markCdlVersionSeen();

			// Server-supplied texts take priority; each missing one falls back to an expanded
			// resource string.
			String ticker = ps.getString("Ops.AppNoteTicker");
			if (ticker == null)
				ticker = ps.expand(c.getString(R.string.AppNoteTicker));
			
			String title = ps.getString("Ops.AppNoteTitle");
			if (title == null)
				title = ps.expand(c.getString(R.string.AppNoteTitle));
			
			String text = ps.getString("Ops.AppNoteText");
			if (text == null)
				text = ps.expand(c.getString(R.string.AppNoteTicker));
			
			Intent i = IntentFactory.createScreenIntent(c, 95);
			// NEW_TASK is required to start the activity from a non-activity context; CLEAR_TOP
			// reuses an existing update screen.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			EcidUtils.postNotification(c, 5, title, text, ticker, i, PendingIntent.FLAG_ONE_SHOT, Notification.FLAG_AUTO_CANCEL, -1, null);
		} 
		
	}
	
	/**
	 * True when the server has a non-empty version and no matching version has been recorded,
	 * including when none has ever been recorded.
	 */
	private static boolean hasNewCdlVersion() {
		boolean ret = true;

		PropertySet ps = PropertySet.getInstance();

		String serverversion = ps.getString("Ops.CdlVersion");
		
		// has a cdl version
		if (TextUtils.isEmpty(serverversion)) {
			ret = false;
		} else {
			String cdlversion = ps.getString("State.CdlVersion");
			if (cdlversion != null && cdlversion.compareTo(serverversion) == 0) {
				ret = false;
			}
		}

		return ret;
	}
	
	/**
	 * Same rule as hasNewCdlVersion, except that an empty server string still counts as a version
	 * here; only null means none.
	 */
	private static boolean hasNewAppVersion() {
		boolean ret = true;

		// A version has been set by the server
		PropertySet ps = PropertySet.getInstance();
		
		String version = ps.getString("Ops.AppVersion");
		if (version == null) {
			ret = false;
		} else {
			// the current version is different from the one we last notified the user about
			String lastversion = ps.getString("State.AppVersion");
			if (lastversion != null && lastversion.equals(version)) {
				ret = false;
			}
		}

		return ret;
	}

}
