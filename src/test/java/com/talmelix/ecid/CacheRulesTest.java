package com.talmelix.ecid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.format.Time;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.StandIns;

/** The rules the caller-ID jobs rest on: the cache_rows record and its CRC, row expiry, number normalising. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
	final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		StandIns.reset();
	}

	static CallerIdEntry entry(int row, String number, String first, String last, long refreshed) {
		CallerIdEntry e = new CallerIdEntry();
		e.rowNumber = row;
		e.phoneNumber = number;
		e.firstName = first;
		e.lastName = last;
		if (refreshed != 0) {
			e.lastRefreshTime = new Time();
			e.lastRefreshTime.set(refreshed);
		}
		return e;
	}

	@Test
	public void rowsAreWrittenWithAChecksumAndDroppedWhenItFails() throws Exception {
		EcidCache cache = EcidCache.getInstance(app);
		CallerIdEntry e = entry(5, "2065550101", "Zoë", "Doe", 0);
		e.businessName = "Ünïcode Bäckerei";
		e.inNetwork = true;
		e.pictureId = "871ad0a6";
		assertEquals(0, cache.saveRow(e));
		assertEquals(-2, cache.saveRow(entry(201, "2065550102", null, null, 0)));
		assertEquals(-2, cache.saveRow(entry(6, null, "No", "Number", 0)));

		File rows = new File(app.getFilesDir(), "cache_rows");
		assertEquals(43220, rows.length());
		CallerIdEntry back = cache.getRow(5);
		assertEquals("2065550101", back.phoneNumber);
		assertEquals("Zoë", back.firstName);
		assertEquals("Doe", back.lastName);
		assertEquals("Ünïcode Bäckerei", back.businessName);
		assertTrue(back.inNetwork);
		assertEquals("871ad0a6", back.pictureId);
		assertEquals(1, cache.countRows());

		try (RandomAccessFile f = new RandomAccessFile(rows, "rw")) { // one bit of the last name flipped
			f.seek(215 * 5 + 76 + 2);
			int b = f.read();
			f.seek(215 * 5 + 76 + 2);
			f.write(b ^ 1);
		}
		assertNull(cache.findRow("2065550101"));
		assertEquals(0, cache.countRows());
	}

	@Test
	public void rowsExpireAfterTheConfiguredInterval() {
		EcidCache cache = EcidCache.getInstance(app);
		long now = System.currentTimeMillis();
		cache.saveRow(entry(0, "2065550101", "Old", "Row", now - 7200000));
		cache.saveRow(entry(1, "4155550142", "New", "Row", now - 60000));
		cache.saveRow(entry(2, "2125550187", "Never", "Refreshed", 0));
		cache.expireRows(); // no Ops.CacheExpireInterval: nothing expires
		assertEquals(3, cache.countRows());
		PropertySet.getInstance().setInt("Ops.CacheExpireInterval", 3600);
		cache.expireRows();
		assertNull(cache.findRow("2065550101"));
		assertNotNull(cache.findRow("4155550142"));
		assertNotNull(cache.findRow("2125550187"));
	}

	@Test
	public void numbersAreNormalisedBeforeLookup() {
		assertEquals("2065550101", EcidUtils.stripCountryCode("+12065550101"));
		assertEquals("2065550101", EcidUtils.stripCountryCode("12065550101"));
		assertEquals("+442071234567", EcidUtils.stripCountryCode("+442071234567"));
		assertEquals("1206555010", EcidUtils.stripCountryCode("1206555010"));

		CityIdLookup city = new CityIdLookup(app); // the shipped assets/cityid.cdl
		assertTrue(city.open());
		CityLocation seattle = city.lookupNumber("+1 (206) 555-0101", true, true, null);
		assertEquals("Seattle", seattle.getCity());
		assertEquals("WA", seattle.stateAbbreviation);
		assertEquals(206, seattle.npa);
		assertEquals("Seattle", city.lookupNumber("1-206-555-0101", true, true, null).getCity());
		assertNull(city.lookupNumber("", true, true, null));
		assertNull(city.lookupNumber("20655", true, true, null));
		city.close();
	}

	@Test
	public void rowsSurviveTheCacheIdAndAnAppUpdate() {
		EcidCache cache = EcidCache.getInstance(app);
		String longLast = new String(new char[43]).replace("\0", "東"); // 129 bytes of UTF-8
		assertEquals(0, cache.saveRow(entry(3, "2065550101", null, longLast, 0)));
		assertEquals(longLast, cache.getRow(3).lastName);
		assertTrue(cache.setExtraString("cacheid-1"));
		cache.upgradeRowFile();
		assertEquals("cacheid-1", cache.getExtraString());
		assertEquals(longLast, cache.findRow("2065550101").lastName);
	}
}
