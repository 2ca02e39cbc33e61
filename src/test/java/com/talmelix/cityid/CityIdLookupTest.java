package com.talmelix.cityid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the city lookup normalises a number into its modes. */
@RunWith(RobolectricTestRunner.class)
public class CityIdLookupTest {

	@Test
	public void lookupModesFollowTheNumberForm() {
		CityIdLookup db = new CityIdLookup(RuntimeEnvironment.getApplication());
		db.openDatabase();
		Object[][] cases = { // number, flags of the result (1 NANP, 3 VoIP), or null (not looked up / not found)
				{ "+1 (206) 555-0101", 1 }, { "1 206 555 0101", 1 }, { "01112065550101", 1 }, { "2065550101", 1 },
				{ "0000123456", 3 }, { "206*5550101", null }, { "#2065550101", null } };
		for (Object[] c : cases) {
			PhoneLocation l = db.lookup((String) c[0], false, true, null);
			assertEquals((String) c[0], c[1], l == null ? null : l.flags);
		}
		db.close();
	}

	@Test
	public void gsmLookupsRunOnlyInNanpCountries() {
		CityIdLookup db = new CityIdLookup(RuntimeEnvironment.getApplication());
		assertTrue(db.isNanpCountry("US"));
		assertTrue(db.isNanpCountry("as")); // American Samoa dials +1
		assertFalse(db.isNanpCountry("ws")); // Samoa does not
		assertFalse(db.isNanpCountry("gb"));
	}
}
