/*
 * Retry state for the mobile HIPRI route: each check asks the manager to start HIPRI, switching to
 * no-connection on failure, and moves to active once connected.
 */
package com.talmelix.network;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talmelix.ecid.R;

class RetryState extends ConnectionState {

	RetryState(MobileHipriConnectionManager owner) {
		super(owner);
	}

	@Override
	public String getCode() {
		return "RR";
	}

	@Override
	boolean handleIntent(Intent intent) {
		if (owner.connections.size() == 0) return owner.idleState.activate();
		// Only connectivity broadcasts are inspected; those about non-mobile networks are ignored,
		// and a mobile network neither connected nor connecting triggers resetAll first.
		if (intent != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			int type = info.getType();
			if (type != ConnectivityManager.TYPE_MOBILE && type != ConnectivityManager.TYPE_MOBILE_HIPRI) {
				return false;
			}
			if (!info.isConnected()) {
				if (!info.isConnectedOrConnecting()) owner.resetAll();
				return false;
			}
		}
		if (!owner.startHipri()) {
			owner.switchState(owner.noConnectionState);
		}
		if (owner.isConnected()) return owner.activeState.activate();
		return false;
	}

	@Override
	public int getIconRes() {
		return R.drawable.yellow_dot;
	}

	@Override
	protected boolean performAction() {
		return handleIntent(null);
	}

}
