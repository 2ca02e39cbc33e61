/*
 * Unsubscribe notice reached from a notification. It clears notification 0, inflates its layout
 * and refreshes the charge notice. OK closes the screen without any state-machine event.
 */
package com.talmelix.cityid.activity;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D09_SMSUnsubscribe extends CityIdActivity implements View.OnClickListener {
  
  /**
   * Handle button clicks
   * 
   * @param source View that was clicked by the user 
   */
  @Override
  public void onClick(View source) {
    CityIdResponse r = null;
    switch (source.getId()) {
    // ## none - Just return to recents list
    case R.id.btnOK:
      // navigate treats the placeholder as finish-only.
      r = new CityIdResponse(PlaceholderActivity.class);
      break;
    }
    navigate(r);
  }

  /**
   * Called when activity transitions from nonexistent to the prepared 
   * state. Inflate the layout, set it as the content.
   * 
   * @param savedInstanceState A mapping from View IDs to the View's 
   * save state.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Bring down the bulletin-board notification
    super.onCreate(savedInstanceState);
    NotificationManager notification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Clears notification id 0 as soon as the screen is created.
    notification.cancel(0);

    setContentView(R.layout.d09_sms_unsub);
    layoutId = R.layout.d09_sms_unsub;
    findViewById(R.id.btnOK).setOnClickListener(this);
    // Must follow setContentView so that the views it looks up exist.
    super.refreshChargeDisplay();
  }
}
