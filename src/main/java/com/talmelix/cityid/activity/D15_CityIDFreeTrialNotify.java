/*
 * Free-trial reminder offering to subscribe or continue. Subscribe sends input 37 through the
 * handset state machine and follows its response; Continue just closes the screen. The message
 * template is filled with the trial days and the price from the incoming response.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D15_CityIDFreeTrialNotify extends CityIdActivity implements
    View.OnClickListener {
  
  /**
   * Handle button clicks
   * 
   * @param source View that was clicked by the user
   * */
  @Override
  public void onClick(View source) {
    CityIdResponse r = null;
    switch (source.getId()) {
    // ## 37 - Purchase CityID Event
    case R.id.btnSubscribe:
      r = CityIdApplication.getHandsetStatus().sendActivityEvent(
          37, this);
      break;
    // ## None - Just return to recents list
    case R.id.btnContinueTrial:
      r = new CityIdResponse(PlaceholderActivity.class);
      break;
    }
    navigate(r);
  }

  /**
   * Called when activity transitions from nonexistent to the prepared
   * state. Inflate layout and set as the content of the activity.
   *  
   * @param savedInstanceState A mapping from View IDs to the View's
   * save state.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.d15_cityid_ftnotify);
    layoutId = R.layout.d15_cityid_ftnotify;
    findViewById(R.id.btnSubscribe).setOnClickListener(this);
    findViewById(R.id.btnContinueTrial).setOnClickListener(this);

    CityIdResponse r = readResponse();
    
    String template = getString(R.string.dlg15_content);
    TextView text = (TextView) findViewById(R.id.text);
    
    // The price is divided by 100 before display. For example, 499 becomes 4.99 and shows as
    // "$4.99", while 500 becomes 5.0 and shows as "$5.0". Zero is not divided and shows as "$0.0".
    double price = r.price;
    if (price != 0)
    	price = price/100;
    
    text.setText(String.format(template, r.days,"$"+price));
  }
}
