package com.talmelix.cityid;

import static com.talmelix.cityid.CityIdPlatform.app;
import static com.talmelix.cityid.CityIdPlatform.openStarted;
import static com.talmelix.cityid.CityIdPlatform.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talmelix.StandIns;
import com.talmelix.cityid.activity.D19_CityIDFreeTrialExpire;
import com.talmelix.cityid.activity.D20_Landing;
import com.talmelix.cityid.activity.UserLaunch;
import com.talmelix.cityid.state.HandsetState;

import stubs.StubServers;

/** The CityID launcher on a first run, the licence stand-in's answer, and a second launch. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Before
	public void newProcess() {
		CityIdPlatform.newProcess();
	}

	@Test
	public void firstRunLandsOnTheMenuAndTheRefusedTrialEndsOnTheExpiredScreen() throws Exception {
		try (StubServers servers = StandIns.start()) {
			Robolectric.buildActivity(UserLaunch.class, new Intent(Intent.ACTION_MAIN)).setup();
			Activity menu = openStarted();
			assertTrue(menu instanceof D20_Landing);
			HandsetState hs = CityIdApplication.getHandsetStatus();
			assertEquals(1, hs.state); // free trial being activated
			assertTrue(hs.virginLicense);

			// a request with no parameters is dropped by the service; then the trial request is refused
			Robolectric.buildIntentService(LicenseRequestService.class).create().get().onHandleIntent(new Intent());
			assertTrue(servers.cityIdLicense.requests.isEmpty());
			long now = System.currentTimeMillis() / 1000;
			assertEquals(1, runServices());
			assertEquals("[Operation=3 License-ID=0 SKU=1-1 Action-Source=5000]", servers.cityIdLicense.requests.toString());
			hs = CityIdApplication.getHandsetStatus();
			assertEquals(8, hs.state);
			assertFalse(hs.cityIdEnabled);
			assertTrue(hs.retryDeadline >= now + 11 * 3600);
			assertTrue(openStarted() instanceof D19_CityIDFreeTrialExpire); // over the menu in front

			Robolectric.buildActivity(UserLaunch.class, new Intent(Intent.ACTION_MAIN)).setup();
			assertTrue(openStarted() instanceof D19_CityIDFreeTrialExpire);
		}
	}
}
