package com.talmelix.ecid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.StandIns;

/** The dialer's other queries of content://com.talmelix.ecid: cached rows, /version, /options. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdProviderTest {
	final Application app = RuntimeEnvironment.getApplication();
	final ContentResolver resolver = app.getContentResolver();

	@After
	public void tearDown() throws Exception {
		StandIns.reset();
	}

	@Test
	public void listsCachedNumbersAndTellsVersions() throws Exception {
		Uri lookup = Uri.parse("content://com.talmelix.ecid/lookup");
		assertNull("empty cache", resolver.query(lookup, null, null, null, null));
		EcidCache cache = EcidCache.getInstance(app);
		cache.saveRow(CacheRulesTest.entry(3, "2065550101", "Jane", "Doe", 0));
		cache.saveRow(CacheRulesTest.entry(7, "4155550142", "Alex", "Morgan", 0));
		Cursor c = resolver.query(lookup, null, "", new String[] { "NOT-NANP" }, null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(2, c.getInt(c.getColumnIndexOrThrow("_COUNT")));
		assertEquals(3, c.getInt(c.getColumnIndexOrThrow("cid_iRowNumber")));
		assertNull("no NameId feature", c.getString(c.getColumnIndexOrThrow("cid_pFirstName")));
		c.close();

		c = resolver.query(Uri.parse("content://com.talmelix.ecid/version"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("1.2", c.getString(c.getColumnIndexOrThrow("version")));
		c.close();
		c = resolver.query(Uri.parse("content://com.talmelix.ecid/options"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertTrue(c.getString(c.getColumnIndexOrThrow("version")).startsWith("ECID;AND;"));
		assertEquals("1.2", c.getString(c.getColumnIndexOrThrow("cdl_version")));
		assertEquals(0, c.getInt(c.getColumnIndexOrThrow("add_contacts_override")));
		c.close();
		try {
			resolver.query(Uri.parse("content://com.talmelix.ecid/other"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try { // picture files are served read-only
			resolver.openOutputStream(Uri.parse("content://com.talmelix.ecid/img_871ad0a6.png"));
			fail();
		} catch (SecurityException expected) {
		}
	}
}
