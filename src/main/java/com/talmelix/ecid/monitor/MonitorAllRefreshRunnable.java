/*
 * Runnable that works on the held MonitorAllActivity: it uploads the status report, polls the next
 * environment, then redraws the status list through its adapter.
 */
package com.talmelix.ecid.monitor;

import android.widget.ListView;

import com.talmelix.ecid.R;

class MonitorAllRefreshRunnable implements Runnable {
		final MonitorAllActivity activity;
		MonitorAllRefreshRunnable(MonitorAllActivity activity)
		{
			this.activity = activity;
		}
		@Override
		public void run() {
			activity.uploadStatusReport();
			activity.pollNextEnv();

			// The listView's adapter is cast to MonitorStatusAdapter, and notifyDataSetChanged
			// makes it rebind the visible rows from the static statuses.
			ListView listView = (ListView)activity.findViewById(R.id.listView);
			MonitorStatusAdapter adapter = (MonitorStatusAdapter)listView.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}
