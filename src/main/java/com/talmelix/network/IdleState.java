/*
 * Resting state: with open connections it chooses the next state from current network conditions,
 * otherwise it stops the mobile HIPRI feature; performAction runs the same checks without an
 * intent.
 */
package com.talmelix.network;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.talmelix.ecid.R;

class IdleState extends ConnectionState {
	
	IdleState(MobileHipriConnectionManager owner) {
		super(owner);
	}
	
	@Override
	public String getCode() {
		return "-";
	}
	
	@Override
	boolean handleIntent(Intent intent) {
		// Mobile connected goes to active; no other network or feature unavailable goes to
		// no-connection; anything else goes to retry.
		if (owner.connections.size() > 0) {
			if (owner.isMobileConnected()) return owner.activeState.activate();
			if (!owner.isOtherConnected() || !owner.available) return owner.noConnectionState.activate();
			if (owner.available) return owner.retryState.activate();
		} else {
			owner.connectivityManager.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
		}
		return false;
	}

	@Override
	public int getIconRes() {
		return owner.available ? R.drawable.yellow_dot : R.drawable.red_dot;
	}

	@Override
	protected boolean performAction() {
		return handleIntent(null);
	}
}
