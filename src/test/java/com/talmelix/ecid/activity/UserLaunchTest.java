package com.talmelix.ecid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.talmelix.StandIns;
import com.talmelix.ecid.BackStack;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PendingResultShadow.class)
public class UserLaunchTest {
	private StubServers servers;

	@Before
	public void setUp() throws Exception {
		Screens.reset();
		servers = StandIns.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop(servers);
	}

	@Test
	public void firstRunShowsUnregisteredThenTheUnlicensedMenu() throws Exception {
		Activity first = Screens.launch(UserLaunch.class.getName());
		assertEquals(2, first.getIntent().getIntExtra("screenid", 0));
		assertEquals("RegisterJob", Screens.started.get(0).getAction());
		assertEquals(10307, Screens.started.get(0).getIntExtra("actionsource", 0));
		Activity menu = Screens.registered();
		String shown = Screens.describe(menu);
		assertTrue(shown, shown.startsWith("D20_Landing screen 6\n"));
		assertTrue(shown, shown.contains("See who is calling") && shown.contains("  row: Subscribe\n  row: About\n"));
		assertEquals(1, BackStack.getInstance().size());
	}
}
