package com.talmelix.network;

import android.content.Intent;

import com.talmelix.ecid.R;

class ConnectedState extends ConnectionState {

	ConnectedState(MobileHipriConnectionManager owner) {
		super(owner);
	}

	@Override
	public String getCode() {
		return "C";
	}

	/**
	 * With no connections it returns to the idle state. Losing the connection resets everything
	 * first.
	 */
	@Override
	boolean handleIntent(Intent intent) {
		if (owner.connections.size() == 0) {
			owner.switchState(owner.idleState);
			return false;
		}
		if (!owner.isConnected()) {
			owner.resetAll();
			owner.switchState(owner.idleState);
			return false;
		}
		return true;
	}

	@Override
	public int getIconRes() {
		return R.drawable.green_dot;
	}

	@Override
	protected boolean performAction() {
		return owner.checkAllRoutes();
	}

}
