package com.talmelix.ecid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.talmelix.StandIns;
import com.talmelix.ecid.BackStack;
import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.PropertySet;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PendingResultShadow.class)
public class LandingMenuTest {
	private StubServers servers;

	private Activity menu(String moreClientProperties) throws Exception {
		Screens.reset();
		servers = moreClientProperties == null ? StandIns.start() : StandIns.start(moreClientProperties);
		return Screens.registered();
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop(servers);
	}

	@Test
	public void aboutShowsTheVersionsAndBackUnwinds() throws Exception {
		Activity menu = menu(null);
		Activity about = Screens.tap(menu, "About");
		String shown = Screens.describe(about);
		assertTrue(shown, shown.startsWith("D37_About screen 37\n") && shown.contains("App version 1.0.0\nDatabase version 01.02"));
		assertSame(menu, Screens.back(about));
		assertNull(Screens.back(menu));
		assertEquals(0, BackStack.getInstance().size());
	}

	@Test
	public void getProductIsRefusedAndReturnsToTheMenu() throws Exception {
		Activity menu = menu(null);
		Activity confirm = Screens.tap(menu, "Subscribe");
		assertEquals(119, confirm.getIntent().getIntExtra("screenid", 0));
		Activity progress = Screens.tap(confirm, "Confirm");
		assertEquals(43, progress.getIntent().getIntExtra("screenid", 0));
		assertTrue(Screens.await(() -> Screens.top() != progress));
		Activity failed = Screens.top();
		assertEquals(22, failed.getIntent().getIntExtra("screenid", 0));
		assertTrue(servers.cas.refusedLicenceRequests.get(0).endsWith("licence 101"));
		assertSame(menu, Screens.tap(failed, "OK"));
		assertEquals(1, BackStack.getInstance().size());
	}

	@Test
	public void updateOfferedByTheServerIsDownloaded() throws Exception {
		Activity menu = menu("<PropDictionary name=\"Ops\"><PropString name=\"AppVersion\">ECID;AND;2.0</PropString>"
				+ "<PropString name=\"AppOSVersion\">35</PropString></PropDictionary>");
		Activity offer = Screens.tap(menu, "Get update");
		assertEquals(95, offer.getIntent().getIntExtra("screenid", 0));
		Activity download = Screens.tap(offer, "Download");
		assertEquals(34, download.getIntent().getIntExtra("screenid", 0));
		assertTrue(Screens.await(() -> !Screens.external.isEmpty()));
		assertEquals("application/vnd.android.package-archive", Screens.external.get(0).getType());
		assertTrue(EcidUtils.getFile("ecid.apk").length() > 0);
		assertEquals(1, PropertySet.getInstance().getIntOr("State.updatingApp", 0));
	}
}
