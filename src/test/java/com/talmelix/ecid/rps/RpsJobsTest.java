package com.talmelix.ecid.rps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.StandIns;
import com.talmelix.ecid.CallerIdEntry;
import com.talmelix.ecid.EcidCache;
import com.talmelix.ecid.PictureStore;
import com.talmelix.ecid.PropertySet;

import stubs.CasServer;
import stubs.StubServers;

/** The server jobs as the app starts them through ECIDRequestService, against the stand-in servers of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RpsJobsTest {
	StubServers servers;
	Application app;
	PropertySet props;
	JobRunner rps;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		servers = StandIns.start();
		props = PropertySet.getInstance();
		rps = new JobRunner(app);
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop(servers);
	}

	@Test
	public void registrationStoresAccountTokensAndServerProperties() throws Exception {
		assertEquals(0, rps.register().getIntExtra("jobResult", 99));
		CasServer.Account a = servers.cas.account(props.getString("State.CasAccountID"));
		assertEquals(a.hsAuth, props.getString("Private.st.ha"));
		assertEquals(a.lease, props.getString("Private.st.la"));
		assertEquals(a.pushAuth, props.getString("Private.st.pa"));
		assertEquals("127.0.0.0/8", props.getString("Ops.Servers[0]"));
		// INITPROPERTIES was confirmed by a NoBiz status; nothing stays queued
		assertEquals("[REGISTER " + a.id + ", NOBIZ " + a.id + "]", servers.cas.requests.toString());
		assertNull(props.getString("RPS.RequestList.1.Type"));
	}

	@Test
	public void propertiesUploadGetsTheServersUpdate() throws Exception {
		Path changed = Files.createTempFile("client-properties", ".xml");
		Files.write(changed, new String(Files.readAllBytes(servers.cas.propertiesFile), "UTF-8")
				.replace("Caller details", "Caller details plus").getBytes("UTF-8"));
		rps.register();
		servers.cas.propertiesFile = changed;
		assertEquals(0, rps.run(rps.job("UploadPropertiesJob")));
		assertEquals("Caller details plus", props.getString("Ecid.LicDefs.[0].ProductName"));
		CasServer.Account a = servers.cas.account(props.getString("State.CasAccountID"));
		assertTrue(a.uploadedProperties.contains("Caller details"));
		Files.delete(changed);
	}

	@Test
	public void lookupWritesTheCacheRow() throws Exception {
		rps.register();
		Intent lookup = rps.job("LookupJob").putExtra("telno", "2065550101").putExtra("extendedOnly", "false")
				.putExtra("retry", true);
		assertEquals(0, rps.run(lookup));
		CallerIdEntry row = EcidCache.getInstance(app).findRow("2065550101");
		assertEquals("DOE JANE", row.name);
		assertEquals("Jane", row.firstName);
		assertEquals("Doe", row.lastName);
	}

	@Test
	public void ownPictureIsSetAndFetchedBack() throws Exception {
		rps.register();
		byte[] png = Files.readAllBytes(servers.dataDir.resolve("pictures/alex.png"));
		Files.write(new File(app.getFilesDir(), "me.png").toPath(), png);
		assertEquals(0, rps.run(rps.job("SetPictureJob").putExtra("picturefilename", "me.png").putExtra("mimetype", "image/png")));
		PictureStore.deleteImages("self");
		assertEquals(0, rps.run(rps.job("PictureFetchJob")));
		assertArrayEquals(png, Files.readAllBytes(PictureStore.findImage("self").toPath()));
		assertEquals(1, props.getIntOr("State.Prefs.EnablePictureME", 0));
	}

	@Test
	public void licenceRequestIsRefused() throws Exception {
		rps.register();
		props.setInt("BP.Ecid.PendingActionType", 0);
		assertEquals(-13, rps.run(rps.job("RequestLicenseJob").putExtra("licenseid", 101)));
		assertEquals(1, servers.cas.refusedLicenceRequests.size());
		assertEquals(Integer.valueOf(0), props.getInteger("BP.Ecid.PendingActionType"));
	}

	@Test
	public void databaseDownloadReplacesTheCityDatabase() throws Exception {
		assertEquals(0, rps.run(rps.job("UpdateDBJob")));
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/cityid.cdl").toPath()),
				Files.readAllBytes(new File(app.getFilesDir(), "cityid.cdl").toPath()));
		assertFalse(new File(app.getFilesDir(), "tempdb.cdl").exists());
	}
}
