/*
 * Timeout notice that clears notification 0 and shows its layout. OK closes it without sending an
 * event. Unlike most screens, it does not refresh the charge notice.
 */
package com.talmelix.cityid.activity;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D13_TimeoutRestart extends CityIdActivity implements View.OnClickListener {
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
      // The placeholder makes navigate finish this screen without opening another.
      r = new CityIdResponse(PlaceholderActivity.class);
      break;
    }
    navigate(r);
  }

  /**
   * Called when activity transitions from nonexistent to the prepared
   * state. Inflate the layout, and add event handlers.
   * 
   * @param savedInstanceState A mapping from View IDs to the views
   * save state
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Bring down the bulletin-board notification
    super.onCreate(savedInstanceState);
    NotificationManager notification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification id 0 is dismissed when the screen is created.
    notification.cancel(0);

    setContentView(R.layout.d13_timeout_restart);
    layoutId = R.layout.d13_timeout_restart;
    findViewById(R.id.btnOK).setOnClickListener(this);
  }
}
