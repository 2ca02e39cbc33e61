package com.talmelix.cityid;

import static com.talmelix.cityid.CityIdPlatform.app;
import static com.talmelix.cityid.CityIdPlatform.awaitFinish;
import static com.talmelix.cityid.CityIdPlatform.open;
import static com.talmelix.cityid.CityIdPlatform.openStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talmelix.StandIns;
import com.talmelix.cityid.activity.D04_DBErrorUpdate;
import com.talmelix.cityid.activity.D29_DBAskRedownload;
import com.talmelix.cityid.activity.D35_DBDownload;
import com.talmelix.cityid.activity.D36_DBCheckUpdates;
import com.talmelix.cityid.activity.D65_DBUpdateAvailable;
import com.talmelix.cityid.activity.D66_DBErrorCheckUpdate;
import com.talmelix.cityid.activity.D67_DBConfirmCheckUpdates;
import com.talmelix.ecid.R;

import stubs.StubServers;

/** D36 check and D35 download of cityid.cdl from the download stand-in, with the 304 and error paths. */
@RunWith(RobolectricTestRunner.class)
public class DbUpdateJobTest {

	private Path served;

	@Before
	public void newerDatabaseOnTheServer() throws Exception {
		CityIdPlatform.newProcess();
		byte[] db;
		try (InputStream in = app().getAssets().open("cityid.cdl")) {
			db = in.readAllBytes();
		}
		db[11] = 3; // version 1.2 -> 1.3
		served = Files.createTempFile("cityid", ".cdl");
		Files.write(served, db);
		System.setProperty("stubs.cdl", served.toString());
	}

	@After
	public void removeIt() throws Exception {
		System.clearProperty("stubs.cdl");
		Files.delete(served);
	}

	private static String version() {
		Cursor c = app().getContentResolver().query(Uri.parse("content://com.talmelix.cityid/version"), null, null, null, null);
		c.moveToFirst();
		return c.getString(2);
	}

	/** Lets the screen's downloader run; returns the screen it answered with. */
	private static Activity answer(Activity screen) throws Exception {
		assertTrue(awaitFinish(screen));
		return openStarted();
	}

	@Test
	public void checkFindsTheNewerFileDownloadReplacesItAndTheNextCheckSaysNotModified() throws Exception {
		try (StubServers servers = StandIns.start()) {
			assertEquals("1.2", version());
			// the confirm screen the landing's Updates button opens (that button shows only while subscribed)
			Activity confirm = open(D67_DBConfirmCheckUpdates.class, new CityIdResponse());
			confirm.findViewById(R.id.btnConfirm).performClick();
			Activity available = answer(openStarted());
			assertTrue(available instanceof D65_DBUpdateAvailable);
			available.findViewById(R.id.btnDownload).performClick();
			Activity download = openStarted();
			assertTrue(download instanceof D35_DBDownload);
			assertNull(answer(download)); // done: not user-launched, so no screen follows
			assertEquals("1.3", version());
			assertFalse(app().getFileStreamPath("tempcityid.cdl").exists());
			assertTrue(CityIdApplication.getAppString("DB_TIME").endsWith(" GMT"));

			assertTrue(answer(open(D36_DBCheckUpdates.class, new CityIdResponse())) instanceof D29_DBAskRedownload);

			try (ServerSocket s = new ServerSocket(0)) {
				CityIdApplication.setAppString("DB_URL", "http://download.example:" + s.getLocalPort() + "/cdldb/cityid.cdl");
			}
			assertTrue(answer(open(D36_DBCheckUpdates.class, new CityIdResponse())) instanceof D66_DBErrorCheckUpdate);
			assertTrue(answer(open(D35_DBDownload.class, new CityIdResponse())) instanceof D04_DBErrorUpdate);
			assertEquals("1.3", version());
		}
	}

	@Test
	public void eachCarrierDownloadsFromItsOwnDatabaseServer() {
		assertEquals(CarrierServer.USC.getDownloadUrl(), CarrierServer.USCC.getDownloadUrl());
		assertTrue(CarrierServer.USCC.getServerUrl().contains("carrier-b"));
	}
}
