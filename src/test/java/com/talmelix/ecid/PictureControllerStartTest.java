package com.talmelix.ecid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PictureControllerStartTest {

	@After
	public void tearDown() throws Exception {
		StandIns.reset();
	}

	/** Screen id START opens; the action of the job it starts (or null) goes to job[0]. */
	private static int start(String[] job) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		Activity launcher = Robolectric.buildActivity(Activity.class).create().get();
		int screen = PictureController.buildIntent(launcher, FlowAction.START, null).getIntExtra("screenid", 0);
		Intent s = shadowOf(app).getNextStartedService();
		job[0] = s == null ? null : s.getAction() + " " + s.getIntExtra("actionsource", 0);
		return screen;
	}

	@Test
	public void startChoosesShutdownUnregisteredOrTheLandingMenu() {
		PropertySet props = PropertySet.getInstance();
		String[] job = new String[1];
		assertEquals(2, start(job));
		assertEquals("RegisterJob 10307", job[0]);
		props.setString("Private.st.t1", "t1");
		assertEquals(2, start(job));
		assertEquals(null, job[0]);
		props.setString("Private.st.ha", "ha");
		assertEquals(6, start(job));
		props.setString("State.CasAccountID", "acc");
		assertEquals(6, start(job));
		assertEquals("RegisterJob 10308", job[0]);
		props.setInt("BP.IsShutdown", 1);
		assertEquals(46, start(job));
	}

	@Test
	public void landingCodeIsTheUnlicensedMenuForEachUnlicensedLandingScreen() {
		PropertySet props = PropertySet.getInstance();
		assertEquals(6, PictureController.getLandingScreenCode());
		props.setString("BP.Ecid.LandingScreen", "Landing_PRE");
		assertEquals(6, PictureController.getLandingScreenCode());
	}
}
