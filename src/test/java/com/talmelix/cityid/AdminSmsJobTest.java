package com.talmelix.cityid;

import static com.talmelix.cityid.CityIdPlatform.app;
import static com.talmelix.cityid.CityIdPlatform.open;
import static com.talmelix.cityid.CityIdPlatform.openStarted;
import static com.talmelix.cityid.CityIdPlatform.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talmelix.StandIns;
import com.talmelix.cityid.activity.D06_SMSFreeTrial;
import com.talmelix.cityid.activity.D19_CityIDFreeTrialExpire;
import com.talmelix.cityid.activity.D20_Landing;

import stubs.StubServers;

/** Admin SMS: SMSReceiver -> AdminMessageService -> state event, notification, licence request. */
@RunWith(RobolectricTestRunner.class)
public class AdminSmsJobTest {

	@Before
	public void newProcess() {
		CityIdPlatform.newProcess();
	}

	/** An SMS-DELIVER PDU (GSM 7-bit text) as the radio hands it over. */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0); // no service centre address
		b.write(4); // SMS-DELIVER
		b.write(from.length());
		b.write(0x81);
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2)
			b.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		b.writeBytes(new byte[] { 0, 0, 0x52, 0x21, 0x11, 0x21, 0x43, 0x00, 0x00 }); // PID, DCS, time stamp
		b.write(text.length());
		int acc = 0, bits = 0;
		for (char c : text.toCharArray()) {
			acc |= (c & 0x7f) << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) b.write(acc & 0xff);
		}
		if (bits > 0) b.write(acc);
		return b.toByteArray();
	}

	private static void receive(String from, String text) {
		app().sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu(from, text) }), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void adminSmsStartsTheTrialWithItsNoticeAndAMalformedOneAsksTheServer() throws Exception {
		try (StubServers servers = StandIns.start()) {
			CityIdApplication.setAppString("ADMIN_SMS_ORIGIN", "5551234");
			receive("5559999", "Welcome(Msg #010103)"); // not from the admin origin: ignored
			receive("5551234", "Hello, see you at 5"); // no admin form: ignored
			assertEquals(0, runServices());

			receive("5551234", "Welcome(Msg #010103)");
			assertEquals(2, runServices()); // the message, then the trial request it caused (refused)
			assertEquals("[Operation=3 License-ID=0 SKU=1-1 Action-Source=3000]", servers.cityIdLicense.requests.toString());
			Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotification(0);
			assertEquals("City ID - Welcome", n.tickerText.toString());
			assertTrue(open(shadowOf(n.contentIntent).getSavedIntent()) instanceof D06_SMSFreeTrial);

			open(D20_Landing.class, new CityIdResponse()); // a CityID screen in front
			receive("5551234", "Bye(Msg#010102)"); // unsubscribe: state 7 and the expired screen at once
			runServices();
			assertTrue(servers.cityIdLicense.requests.get(1).startsWith("Operation=2 "));
			assertTrue(openStarted() instanceof D19_CityIDFreeTrialExpire);

			receive("5551234", "Oops(Msg #0101)"); // too short: a resync request
			runServices();
			assertTrue(servers.cityIdLicense.requests.get(2).startsWith("Operation=127 "));
		}
	}

	/** Sends the text to AdminMessageService; returns the licence operation it requested. */
	private static int handle(String message) {
		Robolectric.buildIntentService(AdminMessageService.class).create().get()
				.onHandleIntent(new Intent().putExtra("message", message));
		return ((LicenseRequestParams) shadowOf(app()).getNextStartedService().getParcelableExtra("1")).operation;
	}

	@Test
	public void parsesTypeVersionAndCommand() {
		CityIdApplication.getHandsetStatus();
		assertEquals(127, handle("x(Msg #020101)")); // type not 01
		assertEquals(127, handle("x(Msg #010201)")); // version not 01
		assertEquals(127, handle("x(Msg #010108)")); // "08" is no octal number
		assertEquals(127, handle("x(Msg #010107)")); // unknown command
		assertEquals(127, handle("x(Msg #010101"));  // no ')'
		assertEquals(4, handle("x(Msg #010104)"));   // validate: a status request
		assertEquals(5, handle("(Msg #010105)"));    // delayed unsubscribe: state 9 requests it
		assertEquals(1, handle("x(Msg #01010199)")); // subscribe, extra characters ignored
		assertNull(shadowOf(app()).getNextStartedService());
	}
}
