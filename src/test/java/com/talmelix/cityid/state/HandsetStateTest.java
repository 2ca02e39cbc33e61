package com.talmelix.cityid.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.activity.*;

/** The state machine's transitions, grouped by the events that cause them. */
@RunWith(RobolectricTestRunner.class)
public class HandsetStateTest {

	private HandsetState hs;

	@Before
	public void firstRun() {
		hs = new HandsetState(RuntimeEnvironment.getApplication());
		assertEquals(0, hs.loadCurrentState());
	}

	private HandsetState in(int state) {
		hs.setState(state);
		return hs;
	}

	private static Class<?> screen(CityIdResponse r) {
		return r == null ? null : r.activityClass;
	}

	@Test
	public void serverRefusalAndShutdownSetTheState() {
		// the licence server's refusal (no grant is ever fed in: the tests stay behind the licence)
		in(1).sendDetailedEvent(33, 2, 0, "", "", "");
		assertEquals(8, hs.state);
		assertFalse(hs.cityIdEnabled);
		in(1).sendDetailedEvent(35, 2, -1, "", "", "Closed for good");
		assertEquals(11, hs.state);
		assertEquals("Closed for good", CityIdApplication.getAppString("SHUTDOWN_MESSAGE"));
	}

	@Test
	public void launchAnswersWithTheScreenOfTheState() {
		assertEquals(D20_Landing.class, screen(hs.sendEvent(26, 1)));
		assertEquals(1, hs.state); // first run: the trial is requested
		assertTrue(hs.virginLicense);
		assertEquals(hs.virginLicense, loaded().virginLicense); // kept in the handset's prefs
		hs.sendEvent(19, 1);
		assertFalse(hs.virginLicense); // only until the next other input
		Object[][] cases = { { 7, D19_CityIDFreeTrialExpire.class }, { 8, D19_CityIDFreeTrialExpire.class },
				{ 11, D46_SystemShutdown.class } };
		for (Object[] c : cases)
			assertEquals("state " + c[0], c[1], screen(in((Integer) c[0]).sendEvent(26, 1)));
		assertEquals(PlaceholderActivity.class, screen(in(1).sendEvent(40, 4))); // Back when not user-launched
		assertEquals(D19_CityIDFreeTrialExpire.class, screen(in(8).sendEvent(40, 4))); // but the offer once expired
	}

	@Test
	public void watchdogRetriesUntilTheLimit() {
		assertEquals(PlaceholderActivity.class, screen(in(1).sendEvent(2, 4)));
		assertEquals(1, hs.retryCount);
		hs.retryCount = 31;
		assertEquals(D14_TimeoutDisable.class, screen(hs.sendEvent(2, 4)));
		assertEquals(7, hs.state);
		assertEquals(5156, hs.notifyCode);
		hs.retryCount = 31;
		hs.sendEvent(2, 4);
		assertEquals(8, hs.state);
		assertNull(screen(hs.sendEvent(2, 4))); // state 8 retries nothing
	}

	@Test
	public void adminEventsAndPurchaseFollowTheState() {
		assertNull(screen(hs.sendEvent(6, 3))); // marketing trial: not in state 0
		assertEquals(0, hs.state);
		assertEquals(D41_SMSMarketing.class, screen(in(8).sendEvent(6, 3)));
		assertEquals(1, hs.state);
		assertEquals(D09_SMSUnsubscribe.class, screen(hs.sendEvent(8, 3)));
		assertEquals(7, hs.state);

		CityIdResponse r = hs.sendEvent(37, 1); // one licence offer (the database title's): confirm its price
		assertEquals(D31_PurchaseConfirm.class, screen(r));
		assertEquals(199, r.price);
		CityIdResponse chosen = hs.dispatchNewEvent(purchase(0));
		assertEquals(D32_PurchaseThankYou.class, screen(chosen));
		assertEquals(101, hs.licenseId);
		assertEquals(D44_WorldPhoneError.class, screen(in(8).dispatchNewEvent(purchase(2)))); // no third offer
	}

	private static com.talmelix.cityid.CityIdEvent purchase(int option) {
		com.talmelix.cityid.CityIdEvent e = new com.talmelix.cityid.CityIdEvent();
		e.input = 13;
		e.source = 1;
		e.licenseId = option;
		return e;
	}

	private static HandsetState loaded() {
		HandsetState h = new HandsetState(RuntimeEnvironment.getApplication());
		h.loadCurrentState();
		return h;
	}
}
