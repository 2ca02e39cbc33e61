/*
 * Confirmation screen shown before a database update check: Confirm opens D36_DBCheckUpdates and
 * Cancel returns to D20_Landing. onCreate wires both buttons to this activity's onClick, which
 * maps the clicked view id to a CityIdResponse and passes it to the inherited navigate.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

/**
 * Asks the user to confirm checking for database updates.
 **/

public class D67_DBConfirmCheckUpdates extends  CityIdActivity implements View.OnClickListener {

    /**
     * Handle Button Clicks for current Activity
     */
    @Override
	public void onClick(View v) {
        CityIdResponse response = null;
        switch(v.getId()) {
        case R.id.btnConfirm:
        	response = new CityIdResponse(D36_DBCheckUpdates .class);
        	break;
        case R.id.btnCancel:
        	response = new CityIdResponse(D20_Landing.class);
        	break;

            
        }
        // The chosen response goes to navigate after the switch, so each button press causes one
        // screen change.
        this.navigate(response);

    }

    /**
     * Sets the layout and the button listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.d67_db_confirmcheckupdates);
        super.layoutId = R.layout.d67_db_confirmcheckupdates;
        findViewById(R.id.btnConfirm).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);

        super.refreshChargeDisplay();

    }
}
