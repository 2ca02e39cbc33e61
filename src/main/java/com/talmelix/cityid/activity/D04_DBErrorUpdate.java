/*
 * Error screen shown after a failed database update, offering a retry or a later attempt. btnLater
 * sends input 21 through the handset state machine and opens the screen it returns. btnRetryNow
 * opens D35_DBDownload directly.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D04_DBErrorUpdate extends CityIdActivity implements View.OnClickListener {
  
  /**
   * Handle button clicks with the CityIDEvent.
   * @param source View that was clicked by the user 
   */
  @Override
  public void onClick(View source) {
    // Any other view leaves r null, and navigate keeps the screen open.
    CityIdResponse r = null;
    switch (source.getId()) {
    // ## 21 - Download Database Now
    case R.id.btnLater:
      r = CityIdApplication.getHandsetStatus().sendActivityEvent(
          21, this);
      break;
    // ## 35 - Retry Download Database
    case R.id.btnRetryNow:
      r = new CityIdResponse(D35_DBDownload.class);
      break;
    }
    navigate(r);
  }

  /**
   * Called when activity transitions from nonexistent to the prepared
   * state. Inflate the layout, set it as the content of the activity,
   * and add event handlers.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.d04_error_dbupdate);
    layoutId = R.layout.d04_error_dbupdate;
    findViewById(R.id.btnRetryNow).setOnClickListener(this);
    findViewById(R.id.btnLater).setOnClickListener(this);
    // Called after the layout is set so that the views it looks up exist.
    super.refreshChargeDisplay();
  }
}
