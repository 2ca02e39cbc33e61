package com.talmelix.ecid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.StandIns;

/** SMS wake-up: SMS_RECEIVED → SMSBroadcastReceiver → ECIDMessageService → RowPushHandler → cache_rows. */
@RunWith(RobolectricTestRunner.class)
public class SmsWakeUpTest {

	@After
	public void tearDown() throws Exception {
		StandIns.reset();
	}

	/** A GSM SMS-DELIVER PDU (no SMSC) from a numeric sender with a UCS-2 text. */
	static byte[] pdu(String sender, String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0); // no SMSC
		b.write(0x04); // SMS-DELIVER
		b.write(sender.length());
		b.write(0x81);
		String s = sender.length() % 2 == 0 ? sender : sender + "F";
		for (int i = 0; i < s.length(); i += 2)
			b.write(Character.digit(s.charAt(i + 1), 16) << 4 | Character.digit(s.charAt(i), 16));
		b.write(0); // PID
		b.write(0x08); // UCS-2
		b.writeBytes(new byte[] { 0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00 }); // time stamp
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		b.write(ud.length);
		b.writeBytes(ud);
		return b.toByteArray();
	}

	@Test
	public void rowPushesBySmsAreStoredInTheCache() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		App.setSmsReceiverEnabled(true);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] {
				pdu("47205", "//brew:01095caa:09<1<2065550101<1<00000000<0000abcd"),
				pdu("47205", "//brew:0x01095CAA:09<FFF<4155550142<0<0000abcd<0000abce"),
				pdu("47205", "//brew:01095caa:09<2<20655<1<0000abce<0000abcf"), // not ten digits: dropped
				pdu("5551234", "//brew:01095caa:09<3<2125550187<1<0000abce<0000abcf") }); // unknown sender
		app.sendOrderedBroadcast(sms, null);
		shadowOf(Looper.getMainLooper()).idle();

		EcidCache cache = EcidCache.getInstance(app);
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
			if (started.getComponent().getClassName().equals(ECIDMessageService.class.getName()))
				Robolectric.buildService(ECIDMessageService.class, started).create().startCommand(0, 1);
		for (int i = 0; i < 100 && (cache.findRow("2065550101") == null || cache.findRow("4155550142") == null); i++)
			Thread.sleep(100);

		CallerIdEntry first = cache.findRow("2065550101");
		assertNotNull(first);
		assertEquals(1, first.rowNumber);
		assertEquals(true, first.inNetwork);
		CallerIdEntry scratch = cache.getRow(200);
		assertEquals("4155550142", scratch.phoneNumber);
		assertEquals(false, scratch.inNetwork);
		assertNull(cache.getRow(2));
		assertNull(cache.findRow("2125550187"));
		assertEquals(2, cache.countRows()); // rows 1 and 200
	}
}
