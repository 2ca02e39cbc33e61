/*
 * When run, starts a StateTask that activates the stored state on a background thread.
 */
package com.talmelix.network;

class StateRunnable implements Runnable {
	final MobileHipriConnectionManager manager;
	final ConnectionState state;

	StateRunnable(MobileHipriConnectionManager manager, ConnectionState state) {
		this.manager = manager;
		this.state = state;
	}

	@Override
	public void run() {
		new StateTask(this).execute((Void[])null);
	}
	
}
