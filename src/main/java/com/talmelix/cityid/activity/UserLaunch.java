/*
 * Launch entry point that hands event 26 and itself to the current HandsetState and navigates to
 * the response that comes back; with no handset state the activity just finishes.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdComponent;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.state.HandsetState;

/*
 * Passes the user launch event to the handset state and navigates to the
 * screen it returns.
 */
public class UserLaunch extends  CityIdActivity  implements CityIdComponent {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		HandsetState state = CityIdApplication.getHandsetStatus();
		layoutId = 1;
		if (state != null) {
			CityIdResponse responseObject = state.sendActivityEvent(
					26, this);
			// A null response leaves this activity open without navigating.
			if (responseObject != null) {
				this.navigate(responseObject);
			}
		} else {
			this.finish();
		}
	}
}
