/*
 * Handles a subscription in renewal: the feature stays enabled, user launch is turned on, and a
 * two-week check deadline is set in h.pollDeadline. Inputs 3 and 4 both send the same license
 * request with the fixed notify code 5201 and pendingAction 1. Input 33 clears the license end
 * time and moves to state 6, and the status screen here never offers unsubscribe.
 */
package com.talmelix.cityid.state;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdEvent;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.activity.D20_Landing;
import com.talmelix.cityid.activity.D21_SubStatusEndOfTerm;
import com.talmelix.cityid.activity.D25_SubStatusSubscribed;
import com.talmelix.cityid.activity.PlaceholderActivity;

import java.util.Calendar;

public class RenewalState extends StateHandler {
	@Override
	int onEnter(HandsetState h) {
		h.cityIdEnabled = true;
		// A deadline of 0 or below is replaced with now + 1,209,600 seconds; a positive one is
		// kept. onExit does not reset it, so it carries into the next state.
		if ( h.pollDeadline <= 0 )
			h.pollDeadline = Calendar.getInstance().getTimeInMillis()/1000 + 1209600; // 2 weeks license check
		
		CityIdApplication.enableUserLaunch();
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
		case 21:
		case 22:
		case 23:
		case 29:
		case 30:
		case 31:
		case 32:
		case 34:
		case 35:
		case 36:
		case 39:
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

		case 19:
            {
                rsp.activityClass = D25_SubStatusSubscribed.class;
                rsp.allowUnsubscribe = false;
            }   break;
            
            case 3:
            {
        		CityIdApplication.requestLicense(4,h.sku,h.licenseId,5201);	
        		h.pendingAction = 1;
        		h.dirty = true;
        		rsp.activityClass = PlaceholderActivity.class;
        }   break;

        case 40:
            rsp.activityClass = D21_SubStatusEndOfTerm.class;
            break;
        case 4:
            CityIdApplication.requestLicense(4,h.sku,h.licenseId,5201);	
            h.pendingAction = 1;
            h.dirty = true;
            rsp.activityClass = PlaceholderActivity.class;
    		break;
                
        case 26:
            rsp.activityClass = D20_Landing.class;
            break;

		case 33:
			// Sets no activity class, so rsp keeps whatever it held before.
			h.licenseExpireTime = 0;
			h.setState(6);
			h.dirty = true;
			break;
		}

		return 0;
	}
}
