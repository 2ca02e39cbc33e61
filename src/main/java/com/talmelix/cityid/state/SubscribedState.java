/*
 * Keeps the handset enabled on a paid subscription, with a periodic check deadline stored in
 * h.pollDeadline. onEnter clears the license end time, enables user launch and arms the deadline
 * only when it is negative; onExit resets it to 0. Inputs 15 and 16 leave the state, moving to 7
 * and 9 with notify codes 5152 and 5100, and input 4 sends a license request with the fixed code
 * 5201.
 */
package com.talmelix.cityid.state;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdComponent;
import com.talmelix.cityid.CityIdEvent;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.activity.D20_Landing;
import com.talmelix.cityid.activity.D25_SubStatusSubscribed;
import com.talmelix.cityid.activity.D33_UnsubscribeConfirm;
import com.talmelix.cityid.activity.PlaceholderActivity;

import java.util.Calendar;

public class SubscribedState extends StateHandler implements CityIdComponent {
    
	/**
	 * 60 * 60 * 24 * 14 = 1,209,600 seconds; the L suffix makes the product a long.
	 */
	private static final long DELAYEDCHECK_DURATION = 60*60*24*14L; // 2 weeks

	@Override
	int onEnter(HandsetState h) {
		h.cityIdEnabled = true;
		// Only a negative deadline is replaced, so both 0 and an existing future deadline are kept
		// as they are.
		if ( h.pollDeadline < 0 ) {
			h.pollDeadline = Calendar.getInstance().getTimeInMillis()/1000 + DELAYEDCHECK_DURATION;
		}
		h.licenseExpireTime = 0;
		CityIdApplication.enableUserLaunch();
		return 0;
	}
        
	@Override
	int onExit(HandsetState h) {
        h.pollDeadline = 0;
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
		case 33:
		case 34:
		case 35:
		case 36:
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
        case 19:
            {
                rsp.activityClass = D25_SubStatusSubscribed.class;
                // This state lets the status screen offer unsubscribe; RenewalState passes false.
                rsp.allowUnsubscribe = true;
            }   break;
			
		default:
			break;
			
		case 4: 
			CityIdApplication.requestLicense(4,h.sku,h.licenseId,5201);
			h.pendingAction = 1;
			h.dirty = true;
			break;

        case 26:
            rsp.activityClass = D20_Landing.class;
            break;
			
            case 15:	//Unsubscribe
            h.notifyCode = 5152;
            h.setState(7);
            h.dirty = true;
            if (evt.activity != null) {}
            rsp.activityClass = PlaceholderActivity.class;
            break;

        case 38:    // Unsubscribe or Purchase available in D33
            rsp.activityClass = D33_UnsubscribeConfirm.class;
            break;

        case 16:
            {
                h.notifyCode = 5100;
                // The notify code is set before moving to state 9, and the landing screen is shown
                // instead of the placeholder.
                h.setState(9);
                h.dirty = true;
                rsp.activityClass = D20_Landing.class;
            }   break;

		}
		return 0;
	}
}
