/*
 * Callback that MonitorController fires each time it starts a monitor screen.
 */
package com.talmelix.ecid.monitor;

interface StatusListener {
	public void onStatusChanged();
}
