/*
 * One license held as five comma-separated fields: id, product code, type, price in cents and
 * duration.
 */
package com.talmelix.cityid;

public class LicenseRecord
{
	public int licenseId = 0;
	public String productCode = "";
	public int licenseType = 0;
	public int priceCents = 0;  // in cents!
	public int duration = 0;
	
	static public LicenseRecord parse(String rawRecord  ) {
		// Needs at least five fields and ignores any extra ones. Numbers go through
		// Integer.decode, so "0x10" reads as 16, and "7,1-1,1,199,1" parses fully; any failure
		// gives null.
		final String[] items = rawRecord.split(",");
		
		if (items.length < 5)
			return null;
		
		LicenseRecord rec = new LicenseRecord();
		try {
			rec.licenseId = Integer.decode(items[0]);
			rec.productCode = items[1];

			rec.licenseType = Integer.decode(items[2]);
			rec.priceCents = Integer.decode(items[3]);
			rec.duration = Integer.decode(items[4]);
		} catch (Exception e) {
			return null;
		}
		
		return rec;
	}
	
	public String toString() {
		String recString = licenseId + "," + productCode + ","+ licenseType + "," + priceCents + "," + duration;
		return recString;
	}
	
	
}
