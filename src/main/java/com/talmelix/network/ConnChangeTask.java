/*
 * Background half of ConnChangeRunnable: doInBackground passes the runnable's refresh flag and
 * intent to notifyChange, then calls TraceLog.releaseStatic with a fixed tag.
 */
package com.talmelix.network;

import android.os.AsyncTask;

import com.talmelix.ecid.TraceLog;

class ConnChangeTask extends AsyncTask<Void,Void,Void> {
	final ConnChangeRunnable owner;
	
	ConnChangeTask(ConnChangeRunnable owner) {
		this.owner = owner;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		owner.manager.notifyChange(owner.refresh, owner.intent);
		TraceLog.releaseStatic("wlHPConnChange");		
		return null;
	}
	
}
