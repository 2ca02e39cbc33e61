/*
 * Free-trial download prompt that only runs the base setup and the charge-notice refresh.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;

public class D02_DBReq_FreeTrial extends CityIdActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.refreshChargeDisplay();
  }
}
