/*
 * Puts the handset in a terminal shutdown state: onEnter zeroes every deadline and the license end
 * time and turns off the feature, call counting and wakeOnCall. acceptsEvent admits only event 6.
 * handle maps user-facing inputs to the shutdown screen or the placeholder and changes nothing
 * else.
 */
package com.talmelix.cityid.state;

import com.talmelix.cityid.CityIdEvent;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.activity.D46_SystemShutdown;
import com.talmelix.cityid.activity.PlaceholderActivity;

public class SystemShutdownState extends StateHandler {

	@Override
	int onEnter(HandsetState h) {
		// Clear all timers
		h.pollDeadline = 0;
		h.checkDeadline = 0;
		h.syncDeadline = 0;
		h.retryDeadline = 0;
		h.licenseExpireTime = 0;

		h.callCounterThreshold = 0;
		h.wakeOnCall = false;
		h.cityIdEnabled = false;
		return 0;
	}

	@Override
	boolean acceptsEvent(int event) {
		switch (event) {
		case 6:
			return true;
		default:
			return false;
		}
	}

    @Override
    public int handle(HandsetState h, CityIdEvent evt, CityIdResponse rsp) {

        switch (evt.input) {
        // Inputs not listed leave rsp untouched.
        default:
            break;

        case 13:
        case 14:
        case 15:
        case 16:
        case 19:
        case 23:
        case 26:
        case 29:
        case 36:
        case 37:
        case 38:
        case 39:
            rsp.activityClass = D46_SystemShutdown.class;
            break;

        case 17:
        case 20:
        case 22:
        case 40:
            rsp.activityClass = PlaceholderActivity.class;
            break;

        }

        return 0;
    }

}
