package com.talmelix.ecid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.StandIns;

/**
 * Incoming call: PHONE_STATE ringing → pending numbers → PHONE_STATE idle → EndOfCallService → the dialer's
 * query of CallerIdContentProvider. The stand-ins grant no licence feature, so the end of the call stops behind
 * NameId and the provider answers with the number only.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	@After
	public void tearDown() throws Exception {
		StandIns.reset();
	}

	static void phoneState(Application app, String state, String number) {
		Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		i.putExtra(TelephonyManager.EXTRA_STATE, state);
		if (number != null) i.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		app.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ringingNumbersReachTheEndOfCallAndTheDialerGetsTheNumberOnly() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, "+12065550101");
		phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, "4155550142");
		phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, null); // withheld number: nothing kept
		assertEquals("[2065550101, 4155550142]", java.util.Arrays.toString(App.takePendingMessages()));
		// the dialer asks for the caller while it rings; with no cached row the request waits for a push
		Intent ask = new Intent(app, CallerIdLookupAsync.class).putExtra("pCallerID", "+1 206-555-0101")
				.putExtra("nFlags", 1).putExtra("pending", PendingIntent.getBroadcast(app, 0, new Intent("cid"), 0));
		CallerIdLookupAsync lookup = Robolectric.buildService(CallerIdLookupAsync.class, ask).create().startCommand(0, 1).get();
		for (int i = 0; i < 100 && CallerIdLookupAsync.getPending("2065550101") == null; i++) Thread.sleep(100);
		assertNotNull(CallerIdLookupAsync.getPending("2065550101"));
		for (int i = 0; i < 100 && shadowOf(lookup).getStopSelfId() != 1; i++) Thread.sleep(100);
		assertEquals("stops with its last start id, so a later start keeps it", 1, shadowOf(lookup).getStopSelfId());

		phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, null);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(EndOfCallService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(EndOfCallService.class, started).create().startCommand(0, 1);
		for (int i = 0; i < 100 && App.hasPendingMessages(); i++) Thread.sleep(100);
		assertFalse(App.hasPendingMessages());
		Thread.sleep(200);
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;)
			assertFalse("no LookupJob without the NameId feature", next.toString().contains("ECIDRequestService"));
		assertNotNull("so the request still waits", CallerIdLookupAsync.getPending("2065550101"));
		CallerIdLookupAsync.removePending("2065550101");

		Cursor c = app.getContentResolver().query(Uri.parse("content://com.talmelix.ecid/lookup"), null,
				"+1 (206) 555-0101", null, null);
		assertTrue(c.moveToFirst());
		assertEquals("2065550101", c.getString(c.getColumnIndexOrThrow("cid_pNumber")));
		assertEquals("", c.getString(c.getColumnIndexOrThrow("cid_pName")));
		assertNull(c.getString(c.getColumnIndexOrThrow("cid_pImage")));
		assertNull(c.getString(c.getColumnIndexOrThrow("cid_pCityName")));
		c.close();
	}
}
