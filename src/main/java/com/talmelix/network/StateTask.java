/*
 * Background half of StateRunnable: activates the stored state off the calling thread.
 */
package com.talmelix.network;

import android.os.AsyncTask;

class StateTask extends AsyncTask<Void,Void,Void> {
	final StateRunnable owner;
	
	StateTask(StateRunnable owner) {
		this.owner = owner;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		owner.state.activate();
		return null;
	}
	
}
