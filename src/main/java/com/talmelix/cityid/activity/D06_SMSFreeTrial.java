/*
 * Shown from the free-trial notification. Opening it dismisses notification 0 and fills the
 * message with the trial days from the incoming response. OK simply closes the screen.
 */
package com.talmelix.cityid.activity;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D06_SMSFreeTrial extends CityIdActivity implements View.OnClickListener {

  /**
   * Handle button clicks with CityIDResponse.
   * 
   * @param source View that was clicked by the user 
   */
  @Override
  public void onClick(View source) {
    CityIdResponse r = null;
    switch (source.getId()) {
    // ## No event - Just return to recents list
    case R.id.btnOK:
      // The placeholder makes navigate finish this screen without starting another and without
      // involving the state machine.
      r = new CityIdResponse(PlaceholderActivity.class);
      break;
    }
    navigate(r);
  }

  /**
   * Called when activity transitions from nonexistent to prepared state. Inflate the
   * layout, set it as the content of the activity, and add event handlers.
   * 
   * @param savedInstanceState A mapping from View IDs to the view's saved state.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Bring down the bulletin-board notification
    super.onCreate(savedInstanceState);
    // Cancels the notification posted with id 0, so the bulletin disappears once the user opens
    // this screen.
    NotificationManager notification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    notification.cancel(0);

    setContentView(R.layout.d06_sms_freetrial);
    layoutId = R.layout.d06_sms_freetrial;
    findViewById(R.id.btnOK).setOnClickListener(this);

    // Reads the response passed by navigate. Its days value fills the dlg06_content template.
    CityIdResponse r = readResponse();
    
    String template = getString(R.string.dlg06_content);
    TextView text = (TextView) findViewById(R.id.text);
    text.setText(String.format(template, r.days));
    super.refreshChargeDisplay();
  }
}
