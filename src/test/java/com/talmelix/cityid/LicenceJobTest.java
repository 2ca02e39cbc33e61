package com.talmelix.cityid;

import static com.talmelix.cityid.CityIdPlatform.app;
import static com.talmelix.cityid.CityIdPlatform.open;
import static com.talmelix.cityid.CityIdPlatform.openStarted;
import static com.talmelix.cityid.CityIdPlatform.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talmelix.StandIns;
import com.talmelix.cityid.activity.D14_TimeoutDisable;
import com.talmelix.cityid.activity.D19_CityIDFreeTrialExpire;
import com.talmelix.cityid.activity.D54_ConfirmRemoval;
import com.talmelix.cityid.activity.D61_RemovingCityID;
import com.talmelix.cityid.activity.ScreenReview;
import com.talmelix.cityid.activity.UserLaunch;
import com.talmelix.cityid.state.HandsetState;
import com.talmelix.ecid.R;

import stubs.StubServers;

/** Where failed and refused licence requests lead: retry deadline, watchdog retries, time-out, removal. */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobTest {

	@Before
	public void newProcess() {
		CityIdPlatform.newProcess();
	}

	@Test
	public void failedRequestIsRetriedByTheWatchdogAndGivesUpWithTheTimeoutNotice() throws Exception {
		try (StubServers servers = StandIns.start()) {
			String url = CityIdApplication.getAppString("LICENSE_URL");
			int closed;
			try (ServerSocket s = new ServerSocket(0)) {
				closed = s.getLocalPort();
			}
			CityIdApplication.setAppString("LICENSE_URL", "https://license.lookup-service.example:" + closed + "/x");
			HandsetState hs = CityIdApplication.getHandsetStatus();
			hs.sendEvent(26, 1); // user launch: trial activation request
			long now = System.currentTimeMillis() / 1000;
			runServices();
			hs = CityIdApplication.getHandsetStatus();
			assertEquals(1, hs.state); // no answer, no event
			assertTrue(hs.retryDeadline >= now + 11 * 3600);
			assertTrue(CityIdApplication.getAppBoolean("LICENSE_RETRY"));

			// the network comes back: the receiver starts the watchdog, which resends (retry 1 of 31), failing again
			app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			hs = CityIdApplication.getHandsetStatus();
			assertEquals(1, hs.retryCount);
			assertTrue(servers.cityIdLicense.requests.isEmpty());

			// the 31st retry is due: the watchdog gives up with state 7 (unsubscribe request, refused -> 8) and D14
			CityIdApplication.setAppString("LICENSE_URL", url);
			hs.retryCount = 31;
			hs.retryDeadline = now - 1;
			hs.saveState();
			app().startService(new Intent(app(), NotifyService.class));
			runServices();
			assertEquals("Operation=2 License-ID=0 SKU=1-1 Action-Source=5156",
					servers.cityIdLicense.requests.get(servers.cityIdLicense.requests.size() - 1));
			assertEquals(8, CityIdApplication.getHandsetStatus().state);
			Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotification(0);
			assertEquals("City ID - " + app().getString(R.string.dlg14_notification_content), n.tickerText.toString());
			Activity notice = open(shadowOf(n.contentIntent).getSavedIntent());
			assertTrue(notice instanceof D14_TimeoutDisable);
			notice.findViewById(R.id.btnOK).performClick();
			assertTrue(notice.isFinishing());
		}
	}

	@Test
	public void noThanksOnTheExpiredScreenLeadsToRemovalWhichWaitsForTheRefusalAndTurnsTheCityIdPartOff() throws Exception {
		try (StubServers servers = StandIns.start()) {
			Robolectric.buildActivity(UserLaunch.class, new Intent(Intent.ACTION_MAIN)).setup();
			openStarted(); // the menu; the trial request is refused: state 8, D19 over the menu
			runServices();
			Activity expired = openStarted();
			assertTrue(expired instanceof D19_CityIDFreeTrialExpire);
			expired.findViewById(R.id.btnNo).performClick();
			assertTrue(expired.isFinishing());
			Activity confirm = openStarted();
			assertTrue(confirm instanceof D54_ConfirmRemoval);
			confirm.findViewById(R.id.btnCancel).performClick(); // closes, nothing else
			assertTrue(confirm.isFinishing());
			assertNull(shadowOf(app()).getNextStartedActivity());
			assertEquals(1, servers.cityIdLicense.requests.size());
			assertEquals(8, CityIdApplication.getHandsetStatus().state);

			Robolectric.buildActivity(UserLaunch.class, new Intent(Intent.ACTION_MAIN)).setup();
			openStarted().findViewById(R.id.btnNo).performClick();
			openStarted().findViewById(R.id.btnConfirm).performClick();
			Activity removing = openStarted();
			assertTrue(removing instanceof D61_RemovingCityID);
			runServices(); // the unsubscribe request is refused too; the handler does the removal
			assertTrue(servers.cityIdLicense.requests.get(1).startsWith("Operation=2 "));
			assertTrue(removing.isFinishing());
			assertNull(shadowOf(app()).getNextStartedActivity());
			PackageManager pm = app().getPackageManager();
			for (Class<?> c : new Class<?>[] { UserLaunch.class, ScreenReview.class, CityIdContentProvider.class,
					CityIdBroadcastReceiver.class, SMSReceiver.class })
				assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						pm.getComponentEnabledSetting(new ComponentName(app(), c)));
			assertTrue(CityIdApplication.getAppBoolean("SMS_REENABLE_APP"));
			assertFalse(CityIdApplication.getHandsetStatus().cityIdEnabled);
		}
	}
}
