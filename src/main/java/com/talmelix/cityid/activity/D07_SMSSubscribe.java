/*
 * Subscription notice reached from a notification. It clears notification 0 and shows the
 * dlg07_content text. OK closes the screen without any state-machine event.
 */
package com.talmelix.cityid.activity;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D07_SMSSubscribe extends CityIdActivity implements View.OnClickListener {
  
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
      // With the placeholder, navigate finishes this activity and starts nothing.
      r = new CityIdResponse(PlaceholderActivity.class);
      break;
    }
    navigate(r);
  }

  /**
   * Called when activity transitions from nonexistent to the 
   * prepared state. Inflate the layout, set it as the content of 
   * the activity, and add event handlers.
   * 
   * @param savedInstanceState A mapping from View IDs to the View's save state.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Bring down the bulletin-board notification
    super.onCreate(savedInstanceState);
    NotificationManager notification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Dismisses the notification with id 0 once this screen is open.
    notification.cancel(0);

    setContentView(R.layout.d07_sms_subscribe);
    layoutId = R.layout.d07_sms_subscribe;
    findViewById(R.id.btnOK).setOnClickListener(this);

    TextView text = (TextView) findViewById(R.id.text);
    // The text is set here from the string resource. The charge refresh below then strips its '*'
    // marker if the parameter is set.
    text.setText(getString(R.string.dlg07_content));
    super.refreshChargeDisplay();
  }
}
