/*
 * Drives license removal. Entering turns CityID off and sends a type-2 request, and each interval
 * event resends it until retryCount reaches 31, after which the handset moves to state 8. Progress
 * lives in the shared HandsetState, and onExit clears it again. The other events mirror
 * ExpiredState: they show the expiry dialog with the current price or a removal screen.
 */
package com.talmelix.cityid.state;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdEvent;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.activity.D19_CityIDFreeTrialExpire;
import com.talmelix.cityid.activity.D54_ConfirmRemoval;
import com.talmelix.cityid.activity.D61_RemovingCityID;
import com.talmelix.cityid.activity.PlaceholderActivity;

// Removal state: requests license removal and retries it on interval events.
public class RetryState extends StateHandler {
  @Override
  int onEnter(HandsetState s) {
    s.retryCount = 0;
    s.retryDeadline = 0;
    s.cityIdEnabled = false;
    // pendingAction 2 matches the request type just sent.
    s.pendingAction = 2;

    CityIdApplication.requestLicense(2, s.sku, s.licenseId,
        s.notifyCode);

    return 0;
  }

  @Override
  public int handle(HandsetState s, CityIdEvent e, CityIdResponse r) {
    switch (e.input) {
    // ## 2 - Interval Event
    case 2:
      // Uses the same cap as the subscribe flow: counts 0 through 30 each resend, and the 32nd
      // interval event gives up. Unlike that flow, notifyCode is left as it is when giving up, and
      // no timeout screen is chosen.
      s.retryDeadline = 0;
      // A default code is set only when none was set before.
      if (s.notifyCode == 0)
        s.notifyCode = 5157;
      // Give up after too many retries
      if (s.retryCount >= 31) {
        s.setState(8);
      } else {
        CityIdApplication.requestLicense(2, s.sku,
            s.licenseId, s.notifyCode);
        s.retryCount++;
        s.pendingAction = 2;
      }
      // Both branches end on the placeholder, so the current activity simply closes.
      r.activityClass = PlaceholderActivity.class;
      s.dirty = true;
      break;

    // ## 15 - License Denied
    case 15:
      // Only a request coming from D54_ConfirmRemoval sends another removal request and shows
      // D61_RemovingCityID. Otherwise the response is left unchanged.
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
      r.activityClass = D19_CityIDFreeTrialExpire.class;
      r.remindMeLater = false;
      r.price = CityIdApplication.getLicensePrice();
      break;

    // ## 40 - Retry Trigger Event
    case 40:
      // remindMeLater is left untouched here, unlike inputs 20 and 26.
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
    case 7:
    case 8:
    case 9:
    case 10:
    case 13:
    case 29:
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
    // Reset so that a later entry begins counting from zero.
    s.retryCount = 0;
    s.retryDeadline = 0;
    return 0;
  }
}
