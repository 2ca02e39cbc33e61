/*
 * Shared base for the monitor screens: it tears down and reloads the app's request, socket and
 * property state, and reads a MonitorStatus snapshot from the current PropertySet. readStatus
 * calls prepareStatus, then fillStatusDisplay, then reads the register status, the token entries
 * and the license entries, turning each into a display string. resetMonitor and restartMonitor
 * both cancel pending requests, shut the warm socket and reload properties. After that,
 * resetMonitor re-enables the SMS receiver and sends boot registration, while restartMonitor
 * returns the controller to MONITOR_START. envNames is static, so all subclasses see the list
 * loaded by the latest onCreate.
 */
package com.talmelix.ecid.monitor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.talmelix.network.MobileHipriConnectionManager;
import com.talmelix.ecid.App;
import com.talmelix.ecid.DelayedActionService;
import com.talmelix.ecid.WarmSocketService;
import com.talmelix.ecid.PropertyNode;
import com.talmelix.ecid.EcidLicenseState;
import com.talmelix.ecid.Constants;
import com.talmelix.ecid.ArrayProperty;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.rps.RequestProcessor;

import java.util.ArrayList;

public class BaseMonitorActivity extends Activity implements Constants {
	/**
	 * Environment names from MonitorController in property-array order, reassigned in each
	 * onCreate.
	 */
	protected static ArrayList envNames;
	protected Handler handler = new Handler();

	/**
	 *  Simple 2-col array for ordered list of token aliases
	 *  Will be used with MonitorStatus objects
	 */
	private static String [][] tokenAliases = {
			{"PUSHAUTH", "pa"},
			{"HSAUTH", "ha"},
			{"LEASE", "la"},
			{"AUTHSEQ", "sq"},
			{"TEMP1", "t1"},
			{"TEMP2", "t2"},
	};

	public void resetMonitor() {
		Log.d("BaseMonitorActivity", "xxxxxxxxxxxxxxxxxxxxxxxx reset test");

		RequestProcessor.getInstance().cancelAll();
		WarmSocketService.startWithAction(this, "com.talmelix.ws.ConnLost", "wlShutdown");

		PropertySet.clearAndReload();

		PropertySet testProps = PropertySet.getInstance();
		// The flag is set and validated inside one lock on the PropertySet, the same object
		// readStatus locks for its read.
		synchronized(testProps) {
			testProps.setInt("State.EnableTextSMSReceiver", 1);
			testProps.validate();
		}
		App.setSmsReceiverEnabled(true);

		DelayedActionService.sendBootRegistration(this);
	}

	/**
	 * Hook called first by readStatus; it is empty here, so a subclass can fill fields before the
	 * shared ones are set.
	 */
	public void prepareStatus(final MonitorStatus status) {

	}

	public void fillStatusDisplay(final MonitorStatus status) {
		status.hipriStatus = MobileHipriConnectionManager.getStatusText();
		status.hipriStatusIcon = MobileHipriConnectionManager.getStatusIcon();
	}

	public void restartMonitor() {
		RequestProcessor.getInstance().cancelAll();
		WarmSocketService.startWithAction(this, "com.talmelix.ws.ConnLost", "wlShutdown");
		PropertySet.clearAndReload();
		MonitorController.getInstance().monitorState = MonitorAction.MONITOR_START;
	}

	/**
	 * Returns null instead of a partial status when any step throws. A missing license type does
	 * not throw; StringBuilder appends it as the text "null".
	 */
	public MonitorStatus readStatus() {
		MonitorStatus status = new MonitorStatus();
		try {
			prepareStatus(status);

			fillStatusDisplay(status);

			PropertySet testProps = PropertySet.getInstance();
			Log.d("BaseMonitorActivity", "zzzzzzzzzzzzzzzzzzzzzzzzzzzzz start to read from State.MonitorLastRegisterStatus");
			synchronized(testProps) {
				status.status = testProps.getString("State.MonitorLastRegisterStatus");
			}
			// A missing register status becomes NoStatus, so status.status is never null when a
			// status is returned.
			if (status.status == null) {
				status.status = "NoStatus";
				Log.d("BaseMonitorActivity", "zzzzzzzzzzzzzzzzzzzzzzzzzzz State.MonitorLastRegisterStatus is null");
			}

			StringBuilder sb = new StringBuilder();
			PropertyNode stNode = testProps.getRootNode().findChild("Private.st.");
			int i;
			if (stNode != null) {
				// Walks tokenAliases in table order and lists the long name of each short key
				// present under Private.st.; with only pa and sq present the result is
				// "PUSHAUTH,AUTHSEQ", and with neither present it is "none".
				for (i = 0; i < tokenAliases.length; i++) {
					if (stNode.findChild(tokenAliases[i][1]) != null) {
						if (sb.length() > 0)
							sb.append(',');
						sb.append(tokenAliases[i][0]);
					}
				}
			}
			if (sb.length() == 0)
				sb.append("none");
			status.tokens = sb.toString();

			sb.setLength(0);
			PropertyNode licensesNode = testProps.getRootNode().findChild("ActiveLicenses");
			if (licensesNode != null) {
				// The cast assumes ActiveLicenses is backed by an ArrayProperty; a
				// ClassCastException lands in the catch and the method returns null.
				ArrayProperty allLicenses = (ArrayProperty)licensesNode.getBackend();
				PropertyNode licNode;
				for (i = 0; i < allLicenses.getChildCount(); i++) {
					licNode = allLicenses.getChildAt(i);
					int licId = licNode.getIntProperty("LicId", -1);
					String licProdKey = licNode.getLocalizedValue("LicProductKey");
					String licEndDate = licNode.getLocalizedValue("LicEndDate");
					String licDefKey = EcidLicenseState.findLicenseDefKey(testProps, licProdKey, licId);
					String licType = testProps.getString(licDefKey + ".LicType");
					String licSubstate = testProps.getString("ActiveLicenseSubstates." + licId + ".LicSubstate");
					// Each license is one line "substate type id", optionally followed by "Ends:
					// date". Entries after the first start on a new line, and all but the last end
					// with a comma. For example, two licenses give "S1 T 7\nEnds: D,\nS2 T 9",
					// which MonitorAllActivity.buildReportXml splits back apart.
					if (sb.length() != 0)
						sb.append('\n');
					if (licSubstate != null)
						sb.append(licSubstate).append(' ');
					sb.append(licType).append(' ').append(licId);
					if (licEndDate != null)
						sb.append("\nEnds: ").append(licEndDate);
					if (i < allLicenses.getChildCount() - 1)
						sb.append(",");
				}
			}
			status.licenses = sb.toString();
		} catch (Exception ex) {
			Log.d("BaseMonitorActivity", "updateStatus() ", ex);
			status = null;
		}
		return status;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Names are read only at creation, so environments loaded later appear only in a newly
		// created screen.
		envNames = MonitorController.getInstance().getEnvNames();
	}
}
