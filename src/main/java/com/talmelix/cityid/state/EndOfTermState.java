/*
 * Keeps the feature disabled and sets wakeOnCall for as long as the handset stays in this state;
 * onExit clears wakeOnCall again. Events either show the end-of-term status screen or the
 * placeholder, and input 17 moves to state 7 with notify code 5154.
 */
package com.talmelix.cityid.state;

import com.talmelix.cityid.CityIdEvent;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.activity.D20_Landing;
import com.talmelix.cityid.activity.D21_SubStatusEndOfTerm;
import com.talmelix.cityid.activity.PlaceholderActivity;

public class EndOfTermState extends StateHandler {
	@Override
	int onEnter(HandsetState h) {
		h.cityIdEnabled = false;
        h.wakeOnCall = true;
		return 0;
	}
	@Override
	int onExit(HandsetState h) {
		h.wakeOnCall = false;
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
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 37:
			return true;
		default:
			return false;
		}
	}

	@Override
	public int handle(HandsetState h, CityIdEvent event, CityIdResponse rsp) {

		switch (event.input) {
		default:
			break;

		case 17:
	    	h.notifyCode = 5154;
            h.setState(7);
            h.dirty = true;
            rsp.activityClass = PlaceholderActivity.class;
			break;

        case 22:
        	// The landing screen is shown only if the user launched the app; otherwise the
        	// placeholder is shown.
        	rsp.activityClass = h.userLaunched ? D20_Landing.class : PlaceholderActivity.class;
		    break;

		case 1:
			rsp.activityClass = D21_SubStatusEndOfTerm.class;
			break;


		case 26:
			rsp.activityClass = D21_SubStatusEndOfTerm.class;
			break;

		case 20:
		case 40:
            rsp.activityClass = PlaceholderActivity.class;
            break;
		}
		return 0;
	}
}
