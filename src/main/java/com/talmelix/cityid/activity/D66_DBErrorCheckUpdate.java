/*
 * Error screen offering two ways out: Try again reopens D36_DBCheckUpdates and Cancel returns to
 * D20_Landing, both through the inherited navigate with a CityIdResponse naming the target class.
 * onCreate must register this activity as the click listener for both buttons, or onClick never
 * runs.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

/**
 * Error screen shown when checking for database updates fails.
 **/
public class D66_DBErrorCheckUpdate extends  CityIdActivity implements View.OnClickListener {

    /**
     * Handle Button Clicks for current Activity
     */
    @Override
	public void onClick(View v) {
        CityIdResponse response = null;
        switch(v.getId()) {
        case R.id.btnTryagain:
        	response = new CityIdResponse(D36_DBCheckUpdates .class);
        	break;
        case R.id.btnCancel:
        	response = new CityIdResponse(D20_Landing.class);
        	break;

            
        }
        // Navigation happens once after the switch, whichever button was pressed.
        this.navigate(response);

    }

    /**
     * Sets the layout and the button listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.d66_db_errorcheckupdate);
        super.layoutId = R.layout.d66_db_errorcheckupdate;
        findViewById(R.id.btnTryagain).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);

        super.refreshChargeDisplay();

    }
}
