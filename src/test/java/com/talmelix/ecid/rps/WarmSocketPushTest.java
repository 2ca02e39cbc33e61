package com.talmelix.ecid.rps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.talmelix.StandIns;
import com.talmelix.ecid.CallerIdEntry;
import com.talmelix.ecid.EcidCache;
import com.talmelix.ecid.PictureStore;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.WarmSocketService;

import stubs.CasServer;
import stubs.StubServers;

/** A row pushed over the warm socket lands in the caller-ID cache with its picture. */
@RunWith(RobolectricTestRunner.class)
public class WarmSocketPushTest {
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

	@Test
	public void pushedRowIsWrittenToTheCacheWithItsPicture() throws Exception {
		new JobRunner(app).register();
		CasServer.Account account = servers.cas.account(PropertySet.getInstance().getString("State.CasAccountID"));
		InetSocketAddress handset = new InetSocketAddress(InetAddress.getLoopbackAddress(), StandIns.appWarmSocketPort());

		// connectivity came up (WarmSocketReceiver)
		WarmSocketService.startWithAction(app, "com.talmelix.ws.ConnGained", "wlConnChange");
		Intent start = shadowOf(app).getNextStartedService();
		ServiceController<WarmSocketService> ws = Robolectric.buildService(WarmSocketService.class, start).create()
				.startCommand(0, 1);
		try {
			CallerIdEntry row = null;
			for (long end = System.currentTimeMillis() + 10000, i = 0; System.currentTimeMillis() < end; Thread.sleep(50), i++) {
				shadowOf(Looper.getMainLooper()).idle();
				row = EcidCache.getInstance(app).findRow("2065550101");
				if (row != null && row.pictureId != null && PictureStore.hasImage(row.pictureId)) break;
				if (i % 10 == 0) // the push is resent until the app's socket is listening
					servers.warmSocket.pushRow(account, "2065550101", -1, handset);
			}
			assertNotNull(row);
			assertArrayEquals(Files.readAllBytes(servers.dataDir.resolve("pictures/jane.png")),
					Files.readAllBytes(PictureStore.findImage(row.pictureId).toPath()));
		} finally {
			ws.withIntent(new Intent(app, WarmSocketService.class).setAction("com.talmelix.ws.ConnLost")).startCommand(0, 2);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
