/*
 * OK handler for D37_About that sends the user to D20_Landing through the about screen's navigate.
 */
package com.talmelix.cityid.activity;

import android.view.View;

import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

/** Returns to the landing screen. */
class AboutOkClickListener implements View.OnClickListener {
	final D37_About about;
	AboutOkClickListener(D37_About about) { this.about = about; }
	@Override
	public void onClick(View v) {
		CityIdResponse response = null;
		switch (v.getId()) {
		case R.id.btnOK: response = new CityIdResponse(D20_Landing.class); break;
		}
		about.navigate(response);
	}
}
