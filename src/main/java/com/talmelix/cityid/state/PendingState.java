/*
 * Holds the handset until at least five incoming calls are counted, then starts the trial. In
 * blind-trial mode it moves to state 2; otherwise it moves to state 1 with notify code 5000. Input
 * 26 forces the same switch immediately and re-dispatches the event so the new state handles it.
 */
package com.talmelix.cityid.state;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdComponent;
import com.talmelix.cityid.CityIdEvent;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.activity.PlaceholderActivity;

import java.util.Calendar;

// Pending state: waits until enough calls are counted before starting the trial.
public class PendingState extends StateHandler implements CityIdComponent {
  @Override
  public int handle(HandsetState s, CityIdEvent e, CityIdResponse r) {
    int result = 0;
    switch (e.input) {
    // Leave this state once the call counter reaches the threshold
    case 0:
    case 1:
      boolean blindMode = CityIdApplication.isBlindTrialMode();
      int trialLength = CityIdApplication.getTrialLength();
      // Below five calls nothing changes, except that the placeholder is returned and the state is
      // marked dirty.
      if (s.incomingCallCounter >= 5) {
        if (blindMode) {
          boolean expiredBlind = false;
          // A threshold of 5 also sets the expiry in epoch seconds. For example, a 30-day trial
          // gives now plus 30*24*3600 = 2,592,000 seconds.
          if (s.callCounterThreshold == 5) {
            long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
            s.licenseExpireTime = currentTime + trialLength * 24 * 3600;
            expiredBlind = true;
          }
          s.setState(2);
          // The threshold is cleared only after setState(2), and only when the expiry was set
          // here.
          if (expiredBlind)
            s.callCounterThreshold = 0;
        } else {
          s.notifyCode = 5000;
          s.setState(1);
        }
      }
      r.activityClass = PlaceholderActivity.class;
      s.dirty = true;
      break;
    // Forward event to new state
    case 26:
      if (CityIdApplication.isBlindTrialMode()) {
        s.setState(2);
      } else {
        s.notifyCode = 5000;
        s.setState(1);
      }
      // The event is handed to the state just set, and its return value becomes this handler's
      // result.
      result = s.dispatchEvent(e, r);
      s.dirty = true;
      break;
    default:
      break;
    }
    return result;
  }

  @Override
  boolean acceptsEvent(int input) {
    switch (input) {
    case 5:
    case 7:
    case 8:
    case 9:
    case 10:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 36:
    case 40:
      return true;
    }
    return false;
  }
}
