/*
 * Screen that FreeTrialState2 chooses when its license retries run out. It clears notification 0,
 * and OK closes it without sending an event. No charge-notice refresh is done here.
 */
package com.talmelix.cityid.activity;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D14_TimeoutDisable extends CityIdActivity implements View.OnClickListener {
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
      // With the placeholder, navigate just finishes this activity.
      r = new CityIdResponse(PlaceholderActivity.class);
      break;
    }
    navigate(r);
  }

  /**
   * Called when activity transitions from nonexistent to the prepared
   * state. Inflate the layout, and add event handlers.
   * 
   * @param savedInstanceState A mapping from View IDs to the view's
   * save state. 
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Bring down the bulletin-board notification
    super.onCreate(savedInstanceState);
    NotificationManager notification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Dismisses notification id 0 once the screen opens.
    notification.cancel(0);

    setContentView(R.layout.d14_timeout_disable);
    layoutId = R.layout.d14_timeout_disable;
    findViewById(R.id.btnOK).setOnClickListener(this);
  }
}
