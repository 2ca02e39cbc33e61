/*
 * Runnable that, when run, writes 15 into the Ecid.LicDefs.[1].LicLengthDays property and logs the
 * reset under the DbgService tag.
 */
package com.talmelix.ecid;

import android.util.Log;

class ResetLicenseLengthTask implements Runnable {
	
	final DbgService service;
	final PropertySet settings;
	
	ResetLicenseLengthTask(DbgService service, PropertySet props) {
		this.service = service;
		this.settings = props;
	}
	
	@Override
	public void run() {
		settings.setInt("Ecid.LicDefs.[1].LicLengthDays", 15);
		Log.d("DbgService", "Property Ecid.LicDefs.[1].LicLengthDays reset to 15");
	}
}
