/*
 * Keeps one list of LicenseRecord for all products and fills it from shared preferences, from
 * global parameters or from HTTP response headers, each load clearing it first. Stored licenses
 * are newline-separated comma lines under key "1" of the "license" preferences, the format
 * saveLicenses() writes and LicenseRecord.parse() reads. Query methods then pick records by
 * product code.
 */
package com.talmelix.cityid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLConnection;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class LicenseManager {
	protected Context context = null;

	public LicenseManager(Context context) {
		this.context = context;
		licenses = new Vector();
	}

	// single list for ALL products
	protected Vector /* LicenseRecord */ licenses;

	// result is in seconds from 1 Jan 1970
	static public long parseHttpDate(String rawDate) {
		SimpleDateFormat sdf = null;
		// For carrier code "att" the pattern has no weekday, and both patterns parse in US locale.
		// The result is seconds since the epoch, or -1 when the text does not match or is null.
		if (TalmelixBuild.CAR.equalsIgnoreCase("att")) {
			sdf = new SimpleDateFormat(
					"dd MMM yyyy HH:mm:ss ZZZZ", Locale.US);
		} else {
			sdf = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss ZZZZ", Locale.US); // Fri, 30 Mar 2012
															// 17:17:03 GMT
		}
		ParsePosition pos = new ParsePosition(0);
		Date date = null;
		try {
			date = sdf.parse(rawDate, pos);
		} catch (Exception e) {
		}

		return date != null ? date.getTime() / 1000 : -1;
	}

	public int loadLicenses() {
		licenses.clear();

		SharedPreferences prefs = context.getSharedPreferences("license",
				Context.MODE_PRIVATE);
		String rawLicenses = null;
		// -8 marks a failed preference read, such as a value stored under another type; otherwise
		// the method returns 0 even when no record is loaded.
		int result = -8;
		try {
			rawLicenses = prefs.getString("1", "");
			result = 0;
		} catch (Exception e) {
		}

		if (result == 0 && rawLicenses.length() > 0) {
			String[] listLicenses = rawLicenses.split("\n");
			for (int i = 0; i < listLicenses.length; i += 1) {
				LicenseRecord rec = LicenseRecord.parse(listLicenses[i]);
				if (rec == null)
					Log.w("License", "Discard invalid record - \""
							+ listLicenses[i] + "\"");
				else
					licenses.add(rec);
			}
		}

		// Only when no stored record survives parsing are License1, License2 and so on read from
		// global parameters, stopping at the first missing or empty one.
		if (licenses.size() <= 0) {
			Log.d("License", "No server license records found, use global parameters");
			for (int i = 1;; i += 1) {
				String param = CityIdApplication.getGlobalParam("License" + i); 
				if (param == null || param.length() <= 0)
					break;
				LicenseRecord rec = LicenseRecord.parse(param);
				if (rec == null)
					Log.w("License", "Discard invalid record from global parameters - \""
							+ param + "\"");
				else
					licenses.add(rec);
			}
		}

		return result;
	}

	/**
	 * Reads headers License1, License2 and so on until one is absent. An unparsable header returns
	 * -8 at once and keeps the records before it, and no headers at all also gives -8.
	 */
	public int loadLicensesFromHeaders(URLConnection conn) {
		licenses.clear();
		for (int i = 1;; i += 1) {
			String rawLicense = conn.getHeaderField("License" + i);
			if (rawLicense == null)
				break;
			LicenseRecord rec = LicenseRecord.parse(rawLicense);
			if (rec == null)
				return -8;
			licenses.add(rec);
		}

		return licenses.size() > 0 ? 0 : -8;
	}

	/**
	 * Returns the index-th match counting from 0, and a negative index acts as 0; with product
	 * codes A, B, A, findLicense("A", 1) gives the third record.
	 */
	public LicenseRecord findLicense(String productCode, int index) {
		int count = licenses.size();

		for (int i = 0; i < count; i += 1) {
			LicenseRecord rec = (LicenseRecord) licenses.get(i);
			if (rec.productCode.equals(productCode)) {
				if (index <= 0)
					return rec;
				--index;
			}
		}
		return null;
	}

	/**
	 * Writes records in list order in the same layout as LicenseRecord.toString(); commit() writes
	 * synchronously, and the result is always 0.
	 */
	public int saveLicenses() {
		String rawLicenses = "";
		int count = licenses.size();
		for (int i = 0; i < count; i += 1) {
			LicenseRecord rec = (LicenseRecord) licenses.get(i);
			if (i > 0)
				rawLicenses += '\n';
			rawLicenses += rec.licenseId;
			rawLicenses += ',';
			rawLicenses += rec.productCode;
			rawLicenses += ',';
			rawLicenses += rec.licenseType;
			rawLicenses += ',';
			rawLicenses += rec.priceCents;
			rawLicenses += ',';
			rawLicenses += rec.duration;
		}

		SharedPreferences.Editor editor = context.getSharedPreferences(
				"license", Context.MODE_PRIVATE).edit();
		editor.putString("1", rawLicenses);
		editor.commit();

		return 0;
	}

	public int getLicenseCount() {
		return licenses.size();
	}

	/**
	 * Returns the price of the first record with product "1-1", type 1 and duration 1, or 199 when
	 * there is none.
	 */
	public int getMonthlyPrice() {
		int result = -1, count = licenses.size();
		for (int i = 0; i < count; i += 1) {
			LicenseRecord rec = (LicenseRecord) licenses.get(i);
			if (rec.productCode.equals("1-1") && rec.licenseType == 1
					&& rec.duration == 1) {
				result = rec.priceCents;
				break;
			}
		}
		if (result < 0) {
			Log.e("License", "Failed to find monthly license - set default price");
			result = 199;
		}
		return result;
	}
}

// class LicenseManager
