package com.talmelix.cityid;

import static com.talmelix.cityid.CityIdPlatform.app;
import static com.talmelix.cityid.CityIdPlatform.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talmelix.StandIns;
import com.talmelix.cityid.state.HandsetState;

import stubs.StubServers;

/** CityIdBroadcastReceiver on calls and network changes, and the NotifyService watchdog it starts. */
@RunWith(RobolectricTestRunner.class)
public class WatchdogJobTest {

	@Before
	public void newProcess() {
		CityIdPlatform.newProcess();
	}

	private static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void call(String number) {
		Intent ring = new Intent("android.intent.action.PHONE_STATE").putExtra("state", "RINGING");
		broadcast(number == null ? ring : ring.putExtra("incoming_number", number));
		broadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "IDLE"));
	}

	@Test
	public void fifthCountedCallStartsTheTrialAndNetworkUpRetriesOnce() throws Exception {
		try (StubServers servers = StandIns.start()) {
			CityIdApplication.getHandsetStatus(); // installed, never launched: state 0
			call(null); // a ring without a number is not counted, its end starts nothing
			broadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "IDLE")); // end of an outgoing call
			assertEquals(0, runServices());
			for (int i = 1; i <= 4; i++) {
				call("206555010" + i);
				assertEquals(1, runServices()); // the watchdog after each call
				assertEquals(0, CityIdApplication.getHandsetStatus().state);
			}
			call("2065550105");
			assertEquals(2, runServices()); // the watchdog, then the trial request (refused)
			HandsetState hs = CityIdApplication.getHandsetStatus();
			assertEquals(5, hs.incomingCallCounter);
			assertEquals("[Operation=3 License-ID=0 SKU=1-1 Action-Source=5000]", servers.cityIdLicense.requests.toString());
			assertEquals(8, hs.state);
			call("2065550106"); // CityID is off now: not counted
			runServices();
			assertEquals(5, CityIdApplication.getHandsetStatus().incomingCallCounter);

			broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
			assertEquals("retryall", shadowOf(app()).getNextStartedService().getAction());
			broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
			assertNull(shadowOf(app()).getNextStartedService()); // once per network-up
			broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("noConnectivity", true));
			CityIdApplication.setAppBoolean("LICENSE_RETRY", true);
			broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
			assertEquals(NotifyService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
			assertEquals("retryall", shadowOf(app()).getNextStartedService().getAction());
		}
	}
}
