/*
 * Error screen shown after the database could not be saved. Its single OK button sends input 21 to
 * the handset state machine and navigates to the response. This screen does not refresh the charge
 * notice.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D05_DBErrorSave extends CityIdActivity implements View.OnClickListener {
  
  /**
   * Handle button clicks.
   * 
   * @param source View that was clicked by the user 
   */
  @Override
  public void onClick(View source) {
    // Only btnOK has this listener, so r is always set when a click arrives here.
    CityIdResponse r = null;
    switch (source.getId()) {
    // ## 21 - Download Database Now
    case R.id.btnOK:
      r = CityIdApplication.getHandsetStatus().sendActivityEvent(
          21, this);
      break;
    }
    navigate(r);
  }

  /**
   * Called when the activity transitions from the nonexistent state 
   * to the prepared state. Inflate the layout, set it as the content 
   * of the activity, and add event handlers.
   * 
   * @param savedInstanceState A mapping from View IDs to the View's saved state.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.d05_error_dbsave);
    layoutId = R.layout.d05_error_dbsave;
    findViewById(R.id.btnOK).setOnClickListener(this);
  }
}
