package com.talmelix.network;

import android.content.Intent;

import com.talmelix.ecid.R;

class NoConnectionState extends ConnectionState {

	NoConnectionState(MobileHipriConnectionManager owner) {
		super(owner);
	}
	
	@Override
	public String getCode() {
		return "NC";
	}
	
	@Override
	boolean handleIntent(Intent intent) {
		// With no connections, control goes back to the idle state. Mobile connected goes to
		// active. Another network connected goes to wait, but only when the feature is available.
		if (owner.connections.size() == 0) return owner.idleState.activate();
		if (owner.isMobileConnected()) return owner.activeState.activate();
		if (owner.isOtherConnected()) {
			if (owner.available) return owner.retryState.activate();
		}
		return false;
	}
	
	@Override
	protected boolean performAction() {
		// The result of handleIntent is ignored here, and the action always reports false.
		owner.disconnectAll();
		handleIntent(null);
		return false;
	}

	@Override
	public int getIconRes() {
		return R.drawable.red_dot;
	}
}
