/*
 * Background service that answers a caller ID lookup request: it reads the number and flags from
 * the intent, looks up a CnamEntry and returns its extras through the caller's PendingIntent with
 * result code 200. Nothing is sent back when the freshly loaded HandsetState has cityIdEnabled
 * false.
 */
package com.talmelix.ecid;

import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.cityid.AsyncService;
import com.talmelix.cityid.CityIdComponent;
import com.talmelix.cityid.CnamEntry;
import com.talmelix.cityid.NetworkUtils;
import com.talmelix.cityid.state.HandsetState;

public class CallerIdLookupAsync extends AsyncService implements CityIdComponent {

	public CallerIdLookupAsync() {
		super("CallerIDLookupAsync");
	}

	@Override
	protected void handleIntent(Intent intent) {

		Log.d("CallerIdLookupAsync", "onHandleIntent");

		PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("pending");
		String ph = intent.getStringExtra("pCallerID");

		// handle flags
		int flags = intent.getIntExtra("nFlags", 0);
		// Bit 1 turns cache use on, bit 4 turns network use off and bit 0x20 sets noCntt; for
		// example, nFlags 5 means cache only with no network.
		boolean useCache = (flags & 1) != 0;
		boolean useNetwork = (flags & 4) == 0;
		boolean noCntt = (flags & 0x20) != 0;

		HandsetState state = new HandsetState(this);
		state.loadCurrentState();
		if (state.cityIdEnabled) {
			// Only non-empty numbers are reduced to their network portion and normalized; an empty
			// or null number goes to lookup unchanged.
			if (!TextUtils.isEmpty(ph)) {
				ph = NetworkUtils.normalizePhoneNumber(PhoneNumberUtils.extractNetworkPortion(ph));
			}

			CnamEntry ce = CnamEntry.lookup(this, ph, null, null, useCache, useNetwork, noCntt,
					false);
			
			// return results
			try {
				Log.d("CallerIdLookupAsync", "Sending Data");
				pendingIntent.send(this, 200,
						ce.putExtrasInto(null));
			} catch (PendingIntent.CanceledException e) {
				Log.d("CallerIdLookupAsync", "PendingIntent Canceled: " + e);
			}
		}
	}
}
