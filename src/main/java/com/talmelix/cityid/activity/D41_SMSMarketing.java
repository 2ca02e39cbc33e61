/*
 * Shown from the marketing free-trial notification. Opening it dismisses notification 0 and fills
 * the message with the trial days from the incoming response. OK simply closes the screen.
 */
package com.talmelix.cityid.activity;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D41_SMSMarketing extends CityIdActivity implements View.OnClickListener {

  @Override
  public void onClick(View source) {
    CityIdResponse r = null;
    switch (source.getId()) {
    // ## No event - Just return to recents list
    case R.id.btnOK:
      r = new CityIdResponse(PlaceholderActivity.class);
      break;
    }
    navigate(r);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NotificationManager notification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    notification.cancel(0);

    setContentView(R.layout.d41_sms_marketing);
    layoutId = R.layout.d41_sms_marketing;
    findViewById(R.id.btnOK).setOnClickListener(this);

    CityIdResponse r = readResponse();
    TextView text = (TextView) findViewById(R.id.text);
    text.setText(String.format(getString(R.string.d41_content), r.days));
  }
}
