/*
 * Handles the handset once its license has lapsed. Entering turns CityID off and zeroes the
 * expiry, poll and call-threshold fields, and most events only choose which screen to show. The
 * expiry dialog is sent with the current license price, and a confirmed removal sends a type-2
 * license request before showing D61_RemovingCityID.
 */
package com.talmelix.cityid.state;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdEvent;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.activity.D19_CityIDFreeTrialExpire;
import com.talmelix.cityid.activity.D54_ConfirmRemoval;
import com.talmelix.cityid.activity.D61_RemovingCityID;
import com.talmelix.cityid.activity.PlaceholderActivity;

// Expired state: CityID is disabled and the expiry dialog is shown.
public class ExpiredState extends StateHandler {
  @Override
  int onEnter(HandsetState s) {
    // Every time-based and call-count field is zeroed, so no deadline from an earlier state
    // carries over.
    s.cityIdEnabled = false;
    s.licenseExpireTime = 0;
    s.pollDeadline = 0;
    s.callCounterThreshold = 0;
    s.wakeOnCall = false;
    return 0;
  }

  @Override
  public int handle(HandsetState s, CityIdEvent e, CityIdResponse r) {
    switch (e.input) {
    // ## 15 - License Denied Error
    case 15:
      // Acts only when the event came from the D54_ConfirmRemoval screen. From any other screen
      // the response is left unchanged.
      if (e.activity instanceof D54_ConfirmRemoval) {
        CityIdApplication.requestLicense(2, s.sku,
            s.licenseId, s.notifyCode);
        r.activityClass = D61_RemovingCityID.class;
      }
      break;
    case 17:
      if (e.activity instanceof D19_CityIDFreeTrialExpire) {
        r.activityClass = D54_ConfirmRemoval.class;
        break;
      }
      r.activityClass = PlaceholderActivity.class;
      break;
    // ## 20 - Notify Free Trial Ended Event
    case 20:
      r.activityClass = D19_CityIDFreeTrialExpire.class;
      r.remindMeLater = false;
      r.price = CityIdApplication.getLicensePrice();
      break;
    case 22:
      r.activityClass = PlaceholderActivity.class;
      break;
    // ## 26 - License Expired Event
    case 26:
      // Shown with remindMeLater false, the same as for input 20.
      r.activityClass = D19_CityIDFreeTrialExpire.class;
      r.remindMeLater = false;
      r.price = CityIdApplication.getLicensePrice();
      break;
    // ## 40 - Retry Trigger Event
    case 40:
      // Unlike inputs 20 and 26, remindMeLater is not touched here, so it keeps whatever value the
      // response already had.
      r.price = CityIdApplication.getLicensePrice();
      r.activityClass = D19_CityIDFreeTrialExpire.class;
      break;
    default:
      break;
    }

    return 0;
  }

  @Override
  boolean acceptsEvent(int input) {
    switch (input) {
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 13:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
      return true;
    }
    return false;
  }

  @Override
  int onExit(HandsetState s) {
    // Leaves all HandsetState fields as they are.
    return 0;
  }
}
