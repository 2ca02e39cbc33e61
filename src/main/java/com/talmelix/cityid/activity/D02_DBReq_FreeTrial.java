/*
 * Free-trial download prompt, shown when the database does not open. Now opens D35_DBDownload;
 * Later sends input 21 to the handset state machine and follows its response.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D02_DBReq_FreeTrial extends CityIdActivity implements View.OnClickListener {
  @Override
  public void onClick(View source) {
    CityIdResponse r = null;
    switch (source.getId()) {
    case R.id.btnNow:
      r = new CityIdResponse(D35_DBDownload.class);
      break;
    case R.id.btnLater:
      r = CityIdApplication.getHandsetStatus().sendActivityEvent(21, this);
      break;
    }
    navigate(r);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.d02_dbreq_freetrial);
    layoutId = R.layout.d02_dbreq_freetrial;
    findViewById(R.id.btnNow).setOnClickListener(this);
    findViewById(R.id.btnLater).setOnClickListener(this);
    super.refreshChargeDisplay();
  }
}
