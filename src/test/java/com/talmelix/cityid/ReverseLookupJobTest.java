package com.talmelix.cityid;

import static com.talmelix.cityid.CityIdPlatform.app;
import static com.talmelix.cityid.CityIdPlatform.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talmelix.cityid.activity.D27_ReverseLookup;
import com.talmelix.ecid.R;

/** D27's keypad and edit box through content://com.talmelix.cityid/lookup to the shipped cityid.cdl. */
@RunWith(RobolectricTestRunner.class)
public class ReverseLookupJobTest {

	@Before
	public void newProcess() {
		CityIdPlatform.newProcess();
	}

	@Test
	public void keypadAndEditBoxShowTheCityOrTheUnknownNumberText() throws Exception {
		Activity lookup = open(D27_ReverseLookup.class, new CityIdResponse());
		TextView edit = lookup.findViewById(R.id.edit), result = lookup.findViewById(R.id.result);
		for (int key : new int[] { R.id.Num2, R.id.Num0, R.id.Num6, R.id.Num5, R.id.Num5, R.id.Num5 })
			lookup.findViewById(key).performClick();
		assertEquals("Seattle, WA", result.getText().toString());
		edit.setText("(999) 555-1234");
		assertEquals(app().getString(R.string.unknownNumber), result.getText().toString());
		edit.setText("+44 1234 567890"); // a GSM phone looks up countries only on a network of the NANP
		assertEquals(app().getString(R.string.unknownNumber), result.getText().toString());
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
		edit.setText("+44 1234 567891");
		assertEquals("United Kingdom", result.getText().toString());
		edit.setText("0123"); // a national number can't start with 0: the help text instead of a lookup
		assertEquals(View.GONE, result.getVisibility());
		assertEquals(View.VISIBLE, lookup.findViewById(R.id.help).getVisibility());

		Cursor version = app().getContentResolver().query(Uri.parse("content://com.talmelix.cityid/version"), null,
				null, null, null);
		assertTrue(version.moveToFirst());
		assertEquals("1.2", version.getString(2));
	}
}
