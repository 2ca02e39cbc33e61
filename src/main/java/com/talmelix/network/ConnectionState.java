/*
 * Base of the connection state machine: activate records the state as the manager's current one,
 * notifies any registered listener, then returns the subclass's performAction result; by default
 * an intent reactivates the idle state.
 */
package com.talmelix.network;

import android.content.Intent;

abstract class ConnectionState {
	final MobileHipriConnectionManager owner;
	
	ConnectionState(MobileHipriConnectionManager owner) {
		this.owner = owner;
	}

	boolean handleIntent(Intent intent) {
		return owner.idleState.activate();
	}

	public abstract String getCode();
	
	public abstract int getIconRes();
	
	protected abstract boolean performAction();
	
	final boolean activate() {
		owner.currentState = this;
		if (MobileHipriConnectionManager.listener != null) {
			MobileHipriConnectionManager.listener.onNetworkChanged();
		}
		return performAction();
	}
}
