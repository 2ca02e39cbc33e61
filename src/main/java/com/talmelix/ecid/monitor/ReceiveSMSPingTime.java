/*
 * Lists the entries of the static pingTimes list through PingTimeAdapter and closes itself
 * whenever the list is empty. The Clear All button empties the list and closes the screen. On
 * destroy, the cached notification is updated with false.
 */
package com.talmelix.ecid.monitor;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.talmelix.ecid.R;
import com.talmelix.ecid.activity.AppActivity;
import com.talmelix.ecid.EcidCache;

import java.util.ArrayList;

public class ReceiveSMSPingTime extends AppActivity implements View.OnClickListener {

	/**
	 * Static, so the list outlives this activity and keeps its entries across openings until
	 * cleared.
	 */
	public static ArrayList pingTimes = new ArrayList();

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btnClearAll:
			pingTimes.clear();
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null or empty list closes the screen before any layout is set.
		if (pingTimes == null || pingTimes.size() <= 0) {
			finish();
		} else {
			setContentView(R.layout.receive_sms_ping_time);

			PingTimeAdapter adapter = new PingTimeAdapter(this, pingTimes);
			ListView list = (ListView) findViewById(R.id.list);
			list.setAdapter(adapter);

			Button button = (Button) findViewById(R.id.btnClearAll);
			button.setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		EcidCache cache = EcidCache.getInstance(this);
		cache.updateNotification(this, false);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus)
			if (pingTimes == null || pingTimes.size() <= 0) {
				finish();
			} else {
				ListView list = (ListView) findViewById(R.id.list);
				PingTimeAdapter adapter = new PingTimeAdapter(this, pingTimes);
				list.setAdapter(adapter);
			}
		super.onWindowFocusChanged(hasFocus);
	}
}
