/*
 * Repeats a license request of type 5 until an event reports the outcome or the retry budget runs
 * out. onEnter sends the first request with the current notify code and sets pendingAction 2. Each
 * input 2 clears the retry deadline and either sends another request or gives up and moves to
 * state 8.
 */
package com.talmelix.cityid.state;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdEvent;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.activity.D20_Landing;
import com.talmelix.cityid.activity.D26_Lic_Waiting;
import com.talmelix.cityid.activity.PlaceholderActivity;

public class LicenseRetryState extends StateHandler {
	@Override
	int onEnter(HandsetState h) {
		h.retryCount = 0;
		h.retryDeadline = 0;
		h.cityIdEnabled = true;
		h.pendingAction = 2;
		CityIdApplication.requestLicense(5,h.sku,h.licenseId,h.notifyCode);
		return 0;
	}
	@Override
	int onExit(HandsetState h) {
		return 0;
	}

	@Override
	boolean acceptsEvent(int event) {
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
		case 40:
			return true;
		default:
			return false;
		}
	}

	@Override
	public int handle(HandsetState h, CityIdEvent evt, CityIdResponse rsp) {

		switch (evt.input) {
		default:
			break;

		case 2:
			h.retryDeadline = 0;
			// retryCount starts at 0 from onEnter, so counts 0 through 30 each send a retry (31 in
			// all, after the first request); the next input 2 after that takes the out-of-retries
			// path.
			if (h.retryCount < 31) {
				// Retry the license request
                h.notifyCode = 5100;
				CityIdApplication.requestLicense(5,h.sku,h.licenseId,h.notifyCode);
				h.retryCount++;
				h.pendingAction = 2;
                rsp.activityClass = PlaceholderActivity.class;
				h.dirty = true;
			}
			else {
				// Out of retries
				h.notifyCode = 5156;
				h.setState(8);
				h.dirty = true;
                rsp.activityClass = PlaceholderActivity.class;
			}
			break;

		case 26:
			rsp.activityClass = D20_Landing.class;
			break;

		case 19:
            {
                // Passes the recorded pendingAction to the waiting screen.
                rsp.pending = h.pendingAction;
                rsp.activityClass = D26_Lic_Waiting.class;
            }
			break;
		}
		return 0;
	}
	
}
