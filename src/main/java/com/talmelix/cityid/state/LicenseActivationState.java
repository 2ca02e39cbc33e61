/*
 * Requests license activation and waits for the result. onEnter sets pendingAction 3 and sends the
 * first request through requestLicenseWithFlag, including h.virginLicense; it also sets a call
 * threshold of 5 only when skuCounter is 0. Input 2 retries with plain requestLicense until
 * retryCount reaches 31, then moves to state 7 and shows the timeout screen. onExit clears the
 * retry fields so the next state starts fresh.
 */
package com.talmelix.cityid.state;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdComponent;
import com.talmelix.cityid.CityIdEvent;
import com.talmelix.cityid.CityIdLookup;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.activity.D02_DBReq_FreeTrial;
import com.talmelix.cityid.activity.D14_TimeoutDisable;
import com.talmelix.cityid.activity.D20_Landing;
import com.talmelix.cityid.activity.D26_Lic_Waiting;
import com.talmelix.cityid.activity.PlaceholderActivity;

public class LicenseActivationState extends StateHandler implements CityIdComponent {
	@Override
	int onEnter(HandsetState h) {
		h.retryCount = 0;
		h.retryDeadline = 0;
		if ( h.skuCounter == 0 )
			h.callCounterThreshold = 5;
		h.pendingAction = 3;
		CityIdApplication.requestLicenseWithFlag(3,1,0,h.notifyCode,h.virginLicense);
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
    int onExit(HandsetState h) {
        h.retryCount = 0;
        h.retryDeadline = 0;
        return 0;
    }
	@Override
	public int handle(HandsetState h, CityIdEvent evt, CityIdResponse rsp) {

		switch (evt.input) {
		default:
			break;

		case 2:
            {
                h.retryDeadline = 0;
                // Retries pass the same type and notify code as the first request but not the
                // virginLicense flag. retryCount starts at 0, so 31 retries are sent before the
                // out-of-retries path is taken.
                if (h.retryCount < 31) {
                    CityIdApplication.requestLicense(3,1,0,h.notifyCode);
                    h.retryCount++;
                    h.pendingAction = 3;
                    rsp.activityClass = PlaceholderActivity.class;
                } else {
                    // Out of retries
                    h.notifyCode = 5156;
                    h.setState(7);
                    h.dirty = true;
                    rsp.activityClass = D14_TimeoutDisable.class;
                }
                h.dirty = true;
            }   break;

        case 26:
            {
                // The landing screen needs the database; otherwise the database-request screen is
                // shown. The lookup is closed on both outcomes.
                CityIdLookup mCityIdLookup = new CityIdLookup(h.getContext());

                if ( mCityIdLookup.openDatabase() ) {
                        rsp.activityClass = D20_Landing.class;
                } else {
                        rsp.activityClass = D02_DBReq_FreeTrial.class;
                }
                mCityIdLookup.close();

            }
			break;

		case 19:
            {
                // Passes the recorded pendingAction (3 here) to the waiting screen.
                rsp.pending = h.pendingAction;
                rsp.activityClass = D26_Lic_Waiting.class;
            }   break;
		}
		return 0;
	}
}
