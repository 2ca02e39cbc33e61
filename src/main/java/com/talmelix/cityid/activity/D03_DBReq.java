/*
 * Asks whether to download the database now or later. The Later button sends input 21 to the handset
 * state machine and follows its response. Now goes straight to D35_DBDownload without consulting
 * the state machine.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D03_DBReq extends CityIdActivity implements View.OnClickListener {
  
  /**
   * Handle button clicks
   * 
   * @param source View that was clicked by the user.
   */
  @Override
  public void onClick(View source) {
    // An unrecognized view leaves r null, so navigate does nothing and the screen stays open.
    CityIdResponse r = null;
    switch (source.getId()) {
    // ## 21 - Download Database Later
    case R.id.btnLater:
      r = CityIdApplication.getHandsetStatus().sendActivityEvent(
          21, this);
      break;
    // ## 35 - Download Database Now
    case R.id.btnNow:
      r = new CityIdResponse(D35_DBDownload.class);
      break;
    }
    navigate(r);
  }

  /**
   * Called when activity transitions from nonexistent to the prepared state. 
   * Inflate the layout, sets it as the content of the activity, and add event
   * handlers.
   * 
   * @param savedState A mapping from View IDs to the View's saved state.
   */
  @Override
  protected void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    setContentView(R.layout.d03_dbreq);
    layoutId = R.layout.d03_dbreq;
    findViewById(R.id.btnNow).setOnClickListener(this);
    findViewById(R.id.btnLater).setOnClickListener(this);
    // Runs after setContentView so that the charges and text views exist.
    super.refreshChargeDisplay();
  }
}
