/*
 * When run, starts a ConnChangeTask so the manager's notifyChange receives the stored refresh flag
 * and intent on a background thread.
 */
package com.talmelix.network;

import android.content.Intent;

class ConnChangeRunnable implements Runnable {
	final MobileHipriConnectionManager manager;
	final boolean refresh;
	final Intent intent;
	
	ConnChangeRunnable(MobileHipriConnectionManager manager, boolean refresh, Intent intent) {
		this.manager = manager;
		this.refresh = refresh;
		this.intent = intent;
	}
	
	@Override
	public void run() {
		new ConnChangeTask(this).execute((Void[])null);
	}

}
