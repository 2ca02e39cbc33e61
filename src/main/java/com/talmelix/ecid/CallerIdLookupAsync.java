/*
 * Background service that answers a caller ID lookup request: it reads the number and flags from
 * the intent, looks up a CnamEntry and returns its extras through the caller's PendingIntent with
 * result code 200. Nothing is sent back when the freshly loaded HandsetState has cityIdEnabled
 * false. A number without a fresh row in the ECID cache is kept as pending: when its row is
 * pushed, sendPendingResult answers with the cached entry, and if no push came, the end of the
 * call starts a lookup for it.
 */
package com.talmelix.ecid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.talmelix.cityid.AsyncService;
import com.talmelix.cityid.CityIdComponent;
import com.talmelix.cityid.CnamEntry;
import com.talmelix.cityid.NetworkUtils;
import com.talmelix.cityid.state.HandsetState;

import java.util.HashMap;

public class CallerIdLookupAsync extends AsyncService implements CityIdComponent {

	/**
	 * Requests waiting for a pushed row, keyed by the number without its country code.
	 */
	private static final HashMap<String, ReminderState> pending = new HashMap<String, ReminderState>();

	public CallerIdLookupAsync() {
		super("CallerIDLookupAsync");
	}

	public static ReminderState getPending(String number) {
		synchronized (pending) {
			return pending.get(number);
		}
	}

	public static void removePending(String number) {
		synchronized (pending) {
			pending.remove(number);
		}
	}

	/**
	 * Answers a waiting request with the cached entry once its row has been stored. The reminder
	 * is kept without its PendingIntent: the number stays known as asked for during the call, and
	 * the end of the call starts no lookup for it.
	 */
	public static void sendPendingResult(Context context, String number) {
		PendingIntent pendingIntent = null;
		synchronized (pending) {
			ReminderState reminder = pending.get(number);
			if (reminder != null) {
				pendingIntent = reminder.pendingIntent;
				reminder.pendingIntent = null;
			}
		}
		if (pendingIntent != null) {
			CallerIdEntry entry = CallerIdEntry.lookup(context, number, null, true, true, true, false);
			try {
				Log.d("CallerIdLookupAsync", "Sending pending data");
				pendingIntent.send(context, 200, entry.fillIntent(null));
			} catch (PendingIntent.CanceledException e) {
				Log.d("CallerIdLookupAsync", "PendingIntent Canceled: " + e);
			}
		}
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

			CnamEntry ce = CnamEntry.lookupCached(this, ph, null, null, useCache, useNetwork, noCntt,
					false);
			
			// return results
			if (pendingIntent != null) try {
				Log.d("CallerIdLookupAsync", "Sending Data");
				pendingIntent.send(this, 200,
						ce.putExtrasInto(null));
			} catch (PendingIntent.CanceledException e) {
				Log.d("CallerIdLookupAsync", "PendingIntent Canceled: " + e);
			}
		}

		// A number without a fresh row in the ECID cache waits for its pushed row.
		String number = intent.getStringExtra("pCallerID");
		if (!TextUtils.isEmpty(number) && pendingIntent != null) {
			number = EcidUtils.stripCountryCode(PhoneNumberUtils.extractNetworkPortion(number));
			CallerIdEntry row = EcidCache.getInstance(this).findRow(number);
			if (row == null || row.isStale()) {
				ReminderState reminder = new ReminderState();
				reminder.pendingIntent = pendingIntent;
				// The time becomes the row's last call time when the number is added to contacts.
				reminder.time = new Time();
				reminder.time.setToNow();
				// No network name comes with the request, so the end-of-call lookup asks for the
				// name too (extendedOnly false).
				reminder.active = false;
				synchronized (pending) {
					pending.put(number, reminder);
				}
			}
		}
	}
}
