/*
 * Drives the subscribe flow: entering the state marks CityID enabled and sends a type-1 license
 * request, and each interval event resends it until a retry cap moves the handset to state 7 with
 * the D14_TimeoutDisable screen. Progress lives in the shared HandsetState (retryCount,
 * retryDeadline, pendingAction, notifyCode), and the next screen is handed back through the
 * CityIdResponse. onExit clears the retry counters so a later entry starts from zero.
 */
package com.talmelix.cityid.state;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdComponent;
import com.talmelix.cityid.CityIdEvent;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.activity.D14_TimeoutDisable;
import com.talmelix.cityid.activity.D20_Landing;
import com.talmelix.cityid.activity.D26_Lic_Waiting;
import com.talmelix.cityid.activity.D33_UnsubscribeConfirm;
import com.talmelix.cityid.activity.PlaceholderActivity;

// Subscribing state: requests a license and retries it on interval events.
public class FreeTrialState2 extends StateHandler implements CityIdComponent {
  /**
   * Resets the retry bookkeeping before the first request, and records pendingAction 1 to match
   * the request type just sent, so a later network-available event can report it.
   */
  @Override
  int onEnter(HandsetState s) {
    s.retryCount = 0;
    s.retryDeadline = 0;
    s.cityIdEnabled = true;
    s.pendingAction = 1;

    CityIdApplication.requestLicense(1, s.sku, s.licenseId,
        s.notifyCode);

    CityIdApplication.enableUserLaunch();

    return 0;
  }

  @Override
  public int handle(HandsetState s, CityIdEvent e, CityIdResponse r) {
   
    switch (e.input) {
    // ## 2 - Interval Event
    case 2:
      // retryCount starts at 0, so counts 0 through 30 each trigger a resend. The interval event
      // that finds 31 gives up, which means one initial request plus 31 resends go out before the
      // timeout screen.
      s.retryDeadline = 0;
      // A default code is filled in only when none was set.
      if (s.notifyCode == 0)
        s.notifyCode = 5057;
      // Give up after too many retries
      if (s.retryCount >= 31) {
        s.notifyCode = 5156;
        s.setState(7);
        s.dirty = true;
        r.activityClass = D14_TimeoutDisable.class;
      } else {
        CityIdApplication.requestLicense(1, s.sku, s.licenseId,
            s.notifyCode);
        s.retryCount++;
        s.pendingAction = 1;
        r.activityClass = PlaceholderActivity.class;
      }
      s.dirty = true;
      break;

    // ## 15 - License Denied
    case 15:
      // Denial ends the flow at once with no further retries. The placeholder screen makes
      // CityIdActivity.navigate finish the current activity without opening another.
      s.notifyCode = 5152;
      s.setState(7);
      s.dirty = true;

      if (e.activity != null) {
      }
      r.activityClass = PlaceholderActivity.class;
      break;

    // ## 16 - Server Business Processing Error
    case 16:
      s.notifyCode = 5100;
      s.setState(9);
      s.dirty = true;
      r.activityClass = PlaceholderActivity.class;
      break;

    // ## 19 - Event_Network Available Event
    case 19:
      // Copies the outstanding request type (1 in this state) into the response for the
      // D26_Lic_Waiting screen.
      r.pending = s.pendingAction;
      r.activityClass = D26_Lic_Waiting.class;
      break;

    // ## 26 - CityID License Expired
    case 26:
      r.activityClass = D20_Landing.class;
      break;

    // ## 38 - Unsubscribe CityID Event
    case 38:
      r.activityClass = D33_UnsubscribeConfirm.class;
      break;

    default:
      break;
    }

    return 0;
  }

  @Override
  boolean acceptsEvent(int input) {
    // Returns true only for the listed inputs. Every other input returns false, including the ones
    // handled in handle.
    switch (input) {
    case 5:
    case 7:
    case 8:
    case 9:
    case 10:
    case 21:
    case 22:
    case 23:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 36:
    case 39:
    case 40:
      return true;
    }
    return false;
  }

  @Override
  int onExit(HandsetState s) {
    // Clears the retry counters on the way out so they do not carry into the next state.
    s.retryCount = 0;
    s.retryDeadline = 0;
    return 0;
  }
}
