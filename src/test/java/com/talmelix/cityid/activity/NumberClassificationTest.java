package com.talmelix.cityid.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How D27 classifies what is dialled before it queries the lookup. */
@RunWith(RobolectricTestRunner.class)
public class NumberClassificationTest {

	@Test
	public void dialledTextIsClassifiedAndPaddedForTheQuery() {
		D27_ReverseLookup d27 = Robolectric.buildActivity(D27_ReverseLookup.class).get();
		String[][] cases = { // text, class (0 none, 1 look up, 2 help, 3 too short, 4 look up, blank if unknown), query
				{ "2", "3", null }, { "12", "0", "2" }, { "206", "1", "2060000000" },
				{ "206555", "1", "2065550000" }, { "1-206-555-0101", "1", "2065550101" }, { "+1 206 555", "1", "2065550000" },
				{ "0123", "2", "0120000000" }, { "011", "2", "011" }, { "01144", "4", "01144" }, { "011441", "1", "011441" },
				{ "+44", "4", "+44" }, { "+441", "1", "+441" }, { "1011", "2", "0110000000" } };
		for (String[] c : cases) {
			d27.phoneNumber = null;
			assertEquals(c[0], Integer.parseInt(c[1]), d27.classifyNumber(c[0]));
			assertEquals(c[0], c[2], d27.phoneNumber);
		}
	}
}
