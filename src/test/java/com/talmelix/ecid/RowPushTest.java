package com.talmelix.ecid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.StandIns;
import com.talmelix.ecid.rps.JobRunner;

import stubs.CasServer;
import stubs.StubServers;

/**
 * RowPushHandler storing the rows the warm-socket stand-in pushes into cache_rows (the picture reaching
 * PictureStore is checked by rps/WarmSocketPushTest). The socket job itself (WarmSocketService) is tested in rps/ by the server jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class RowPushTest {
	StubServers servers;
	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		servers = StandIns.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop(servers);
	}

	/** Has the stand-in push a number's row to a local socket and returns the packet as the app reads it. */
	TlvPacket push(CasServer.Account a, String number) throws Exception {
		try (DatagramSocket handset = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			handset.setSoTimeout(10000);
			servers.warmSocket.pushRow(a, number, -1, (InetSocketAddress) handset.getLocalSocketAddress());
			DatagramPacket d = new DatagramPacket(new byte[1500], 1500);
			handset.receive(d);
			TlvPacket p = new TlvPacket(null, d);
			p.container = new TlvContainer();
			assertTrue(p.container.parsePacket(p.payload, 0, p.payload.length));
			return p;
		}
	}

	@Test
	public void pushedRowsAreStoredOnceAndAskForANameCacheSync() throws Exception {
		new JobRunner(app).register();
		CasServer.Account a = servers.cas.account(PropertySet.getInstance().getString("State.CasAccountID"));
		TlvPacket jane = push(a, "2065550101");
		new RowPushHandler().applyTlv(app, jane);
		EcidCache cache = EcidCache.getInstance(app);
		int janeRow = cache.findRow("2065550101").rowNumber;
		// the same push again right after (same token) is ignored
		cache.clearRow(janeRow);
		new RowPushHandler().applyTlv(app, jane);
		assertNull(cache.findRow("2065550101"));
		new RowPushHandler().applyTlv(app, push(a, "2065550101"));
		new RowPushHandler().applyTlv(app, push(a, "2125550187"));

		CallerIdEntry row = cache.findRow("2065550101");
		assertEquals("DOE JANE", row.name);
		assertEquals("Jane", row.firstName);
		assertEquals("Doe", row.lastName);
		assertTrue(row.inNetwork);
		assertEquals(janeRow, row.rowNumber);
		row = cache.findRow("2125550187");
		assertEquals("Example Hardware Co", row.businessName);
		assertNull(row.pictureId);
		// no name-cache id was synced yet, so the push's old id does not match: a full sync is asked for
		assertNull(cache.getExtraString());
		assertEquals(1, PropertySet.getInstance().getIntOr("State.NameCacheSyncNeeded", 0));
	}
}
