/*
 * Handler that lets posted messages drive a CityIdActivity.
 */
package com.talmelix.cityid.activity;

import android.os.Handler;
import android.os.Message;

import com.talmelix.cityid.CityIdResponse;

/*
 * Passes messages on to a CityIdActivity.
 */
class ActivityHandler extends Handler {

	final CityIdActivity activity;

	/**
	 * Binds the handler to the given activity.
	 */
	ActivityHandler(CityIdActivity activity) {
		this.activity = activity;
	}

	/**
	 * Message 0 carries a response to navigate to; any other message, or a
	 * failed navigation, goes to the activity's onMessage.
	 */
	@Override
	public void handleMessage(Message msg) {

		// A message with what 0 whose obj is not a CityIdResponse throws ClassCastException and is
		// then delivered to onMessage instead, as is any exception thrown by navigate.
		try {
			if (msg.what == 0) {
				CityIdResponse response = (CityIdResponse) msg.obj;
				activity.navigate(response);
				return;
			}
		} catch (Exception e) {
			// fall through to onMessage
		}

		activity.onMessage(msg);
	}
}
