package com.talmelix.ecid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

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
		assertNotNull(CityIdApplication.getHandsetStatus());
	}
}
