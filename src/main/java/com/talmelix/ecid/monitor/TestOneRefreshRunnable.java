/*
 * Runnable that makes the held TestOneActivity refresh its status each time it runs.
 */
package com.talmelix.ecid.monitor;

class TestOneRefreshRunnable implements Runnable {
		final TestOneActivity activity;
		TestOneRefreshRunnable(TestOneActivity activity)
		{
			this.activity = activity;
		}
		@Override
		public void run() {
			activity.refreshStatus();
		}
	}
