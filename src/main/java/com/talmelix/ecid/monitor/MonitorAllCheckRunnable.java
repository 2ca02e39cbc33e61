/*
 * Runnable that asks the held MonitorAllActivity to update its current environment when run.
 */
package com.talmelix.ecid.monitor;

class MonitorAllCheckRunnable implements Runnable{
	final MonitorAllActivity activity;
	MonitorAllCheckRunnable(MonitorAllActivity activity)
	{
		this.activity = activity;
	}
	@Override
	public void run() {
		activity.updateCurrentEnv();
	}
}
