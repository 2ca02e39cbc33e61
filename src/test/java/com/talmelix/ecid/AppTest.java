package com.talmelix.ecid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.cityid.CityIdApplication;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void createsAppJoinedToTheCityIdPart() {
		App app = (App) RuntimeEnvironment.getApplication();
		assertSame(app, App.instance);
		// App.onCreate wrote its preference, and CityIdApplication.onCreate (its super) ran the cityid build set-up
		SharedPreferences prefs = app.getSharedPreferences("ECID", 0);
		assertTrue(prefs.contains("WS_ENABLE"));
		assertFalse(prefs.getBoolean("WS_ENABLE", true));
		assertEquals("ERROR", com.talmelix.cityid.TalmelixBuild.CAR); // no platform class in this build
		// the cityid statics have their instance: a fresh handset starts in state 0
		assertEquals(0, CityIdApplication.getHandsetStatus().state);
	}
}
