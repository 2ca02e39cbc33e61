/*
 * Delayed-unsubscribe notice. Opening it clears notification 0 and refreshes the charge notice,
 * and OK closes it without sending any event.
 */
package com.talmelix.cityid.activity;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D08_SMSDelayedUnsub extends CityIdActivity implements View.OnClickListener {
  /**
   * Handle button clicks
   * 
   * @param source View that was clicked by the user
   */
  @Override
  public void onClick(View source) {
    CityIdResponse r = null;
    switch (source.getId()) {
    // ## None
    case R.id.btnOK:
      // The placeholder means finish only; no new screen opens.
      r = new CityIdResponse(PlaceholderActivity.class);
      break;
    }
    navigate(r);
  }

  /**
   * Called when activity transitions from nonexistent to the prepared
   * state. Inflate the layout, add event handlers.
   * 
   * @param savedInstanceState A mapping from View IDs to the View's 
   * save state.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Bring down the bulletin-board notification
    super.onCreate(savedInstanceState);
    NotificationManager notification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Dismisses the notification with id 0 now that its screen is showing.
    notification.cancel(0);

    setContentView(R.layout.d08_sms_delayunsub);
    layoutId = R.layout.d08_sms_delayunsub;
    findViewById(R.id.btnOK).setOnClickListener(this);
    super.refreshChargeDisplay();
  }
}
