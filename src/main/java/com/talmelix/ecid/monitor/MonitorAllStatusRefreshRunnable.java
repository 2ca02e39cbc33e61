/*
 * Runnable that refreshes the current environment on MonitorAllActivity and, unless that
 * environment's status is missing or AUTHREDIRECT, uploads the report and moves to the next
 * environment. It then redraws the list.
 */
package com.talmelix.ecid.monitor;

import android.widget.ListView;

import com.talmelix.ecid.R;

class MonitorAllStatusRefreshRunnable implements Runnable {
		final MonitorAllActivity activity;

		MonitorAllStatusRefreshRunnable(MonitorAllActivity activity)
		{
			this.activity = activity;
		}
		@Override
		public void run() {
			activity.updateCurrentEnv();
			MonitorStatus status = (MonitorStatus)MonitorAllActivity.statuses.get(MonitorAllActivity.currentEnv);
			// The check ignores case, so "AuthRedirect" also keeps polling on the same
			// environment, as does a null status.
			if(status!=null && (!status.status.equalsIgnoreCase("AUTHREDIRECT")))
			{
				activity.uploadStatusReport();
				activity.pollNextEnv();
			}

			ListView listView = (ListView)activity.findViewById(R.id.listView);
			MonitorStatusAdapter adapter = (MonitorStatusAdapter)listView.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}
