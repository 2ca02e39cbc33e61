/*
 * Drives the handset through this state: each event input is answered by picking the activity
 * class for rsp and, for some inputs, by sending a license request or moving to another state.
 * Most branches measure the seconds left in the term (h.licenseExpireTime minus the current time
 * in whole seconds) and choose the landing screen, the expiry dialog or the placeholder from its
 * sign. onEnter resets the retry fields and enables the feature.
 */
package com.talmelix.cityid.state;

import android.util.Log;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdEvent;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.activity.D19_CityIDFreeTrialExpire;
import com.talmelix.cityid.activity.D20_Landing;
import com.talmelix.cityid.activity.D24_SubStatusDelayedUnsub;
import com.talmelix.cityid.activity.PlaceholderActivity;

import java.util.Calendar;

public class DelayUnsubState extends StateHandler {
	@Override
	int onEnter(HandsetState h) {
		h.retryCount = 0;
		h.retryDeadline = 0;
		h.cityIdEnabled = true;
		return 0;
	}
	@Override
	int onExit(HandsetState h) {
		return 0;
	}

	@Override
	boolean acceptsEvent(int event) {
		// Fixed allow-list: true only for the listed event codes, false for every other code.
		switch (event) {
		case 5:
		case 7:
		case 8:
		case 9:
		case 10:
		case 13:
		case 20:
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
		case 37:
		case 39:
			return true;
		default:
			return false;
		}
	}

	@Override
	public int handle(HandsetState h, CityIdEvent evt, CityIdResponse rsp) {

		switch (evt.input) {
		case 4:
            {
    			// Sends the request with the fixed notify code 5201 rather than h.notifyCode, and
    			// records pendingAction 1; the screen stays on the placeholder.
    			CityIdApplication.requestLicense(4, h.sku, h.licenseId, 5201);
    			h.pendingAction = 1;
    			h.dirty = true;
                rsp.activityClass = PlaceholderActivity.class;
            }
			break;

		case 3:
            {
    			// The notify code is set before the state change, so it is already in place when
    			// the state switches to 8.
    			h.notifyCode = 5153;
    			h.setState(8);
    			h.dirty = true;
                rsp.activityClass = PlaceholderActivity.class;
            }
			break;

		case 17:
		case 40:
            {
                long now = Calendar.getInstance().getTimeInMillis()/1000;
                long tm = h.licenseExpireTime - now;
                Log.d("DelayUnsubHandState", "tm=" + tm);
                if (tm < 0) {
                    // A license request of type 2 is sent only when the term has lapsed and the
                    // event came from the D19 dialog; any other lapsed case just shows the
                    // placeholder.
                    if(evt.activity instanceof D19_CityIDFreeTrialExpire){
                        CityIdApplication.requestLicense(2, h.sku, h.licenseId, h.notifyCode);
                        Log.d("DelayUnsubHandState", "back/decline key pressed from D19 dialog,unsubscribe it");
                    }
                    rsp.activityClass = PlaceholderActivity.class;
                } else {
                    rsp.activityClass = D20_Landing.class;
                }
            }
			break;

        default:
			break;

        case 19:
            {
                long now = Calendar.getInstance().getTimeInMillis()/1000;
                long tm = h.licenseExpireTime - now;
                // Days left, rounded up and never below 1: tm = 90000 gives 1 with a 3600 s
                // remainder, so 2; a lapsed term such as tm = -5000 truncates to 0 with a negative
                // remainder and is raised to 1.
                int days = (int) (tm/(long)(24*3600));
                
                // Round up a partial day
                if ( tm%(long)(24*3600) > 0 )
                    days++;
                    
                if ( days < 1)
                    days = 1;
                    
                rsp.activityClass = D24_SubStatusDelayedUnsub.class;
                rsp.days = days;
                rsp.price = CityIdApplication.getLicensePrice();
            }   break;
		case 26:
            {
                long now = Calendar.getInstance().getTimeInMillis()/1000;
                long tm = h.licenseExpireTime - now;
                // Exactly zero seconds left counts as lapsed here, while inputs 17 and 40 still
                // show the landing screen at zero.
                if (tm > 0) {
                    rsp.activityClass = D20_Landing.class;
                } else {
                    rsp.activityClass = D19_CityIDFreeTrialExpire.class;
                    // This is end of term... we don't need remind me later after this
                    rsp.remindMeLater = false;
                    rsp.price = CityIdApplication.getLicensePrice();
                }
            }   break;

		}

		return 0;
	}

}
