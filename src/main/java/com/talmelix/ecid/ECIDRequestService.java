package com.talmelix.ecid;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.ecid.rps.JobListener;
import com.talmelix.ecid.rps.RegisterJob;
import com.talmelix.ecid.rps.RequestJob;
import com.talmelix.ecid.rps.RequestProcessor;

import java.util.HashMap;

public class ECIDRequestService extends AsyncService implements Constants,
	JobListener {
	protected static ECIDRequestService instance = null;

	/**
	 * Maps a job number to a pending intent that should be sent when the job
	 * finishes.
	 */
	protected HashMap pendingIntents = null;

	/**
	 * Maps a job number to a placeholder for all foreground jobs. Value
	 * unused.
	 */
	protected HashMap foregroundJobs = null;

	public ECIDRequestService() {
		super("ECIDRequest");
		logTag = "wlRps";
		instance = this;
		pendingIntents = new HashMap();
		foregroundJobs = new HashMap();
	}

	/**
	 * Handle the top level request intent. Handles common fields and
	 * dispatches action/job specific fields.
	 */
	protected RequestJob runRequestIntent(RequestProcessor rps, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			action = "";
		}
		RequestJob job = null;
		if (action.equals("updaterps")) {
			// Scheduled retry alarm
			String reason = intent.getStringExtra("updateRpsReason");
			if (reason != null && reason.equals("retryTimerFired")) {
				rps.incrementRetryCount();
				rps.requeueStalled();
			}
		} else if (action.equals("retryall")) {
			rps.requeueStalled();
		} else if (action.equals("clearrps")) {
			rps.cancelAll();
		} else {
			job = RequestJob.newJobInstanceByName(action, this);
			if (job != null) {
				job.readIntentExtras(intent);
			}
			else {
				Log.w("ECIDRequestService", "Discard intent with unknown action \""+action+"\"");
			}
		}

		if (job != null) {
			int requestId = rps.nextRequestId();
			job.setJobNumber(requestId);
			if (intent.getBooleanExtra("cancel", false)) {
				rps.removeJobsOfClass(job.getClass());
			} else {
				PendingIntent notifyIntent = (PendingIntent) intent.getParcelableExtra("notifyintent");
				if (notifyIntent != null) {
					synchronized (pendingIntents) {
						pendingIntents.put(new Integer(job.getJobNumber()), notifyIntent);
					}
					job.setListener(this);
				}
				PropertySet props = PropertySet.getInstance();
				// Force high priority on first time registration
				if (job instanceof RegisterJob) {
					String ha = props.getString("Private.st.ha");
					if (TextUtils.isEmpty(ha)) {
						job.setForceHipri(true);
					}
				}
				if (intent.getBooleanExtra("foreground", false)) {
					//
					// Run this job in the foreground.
					//
					startForeground(6, new Notification());
					synchronized (foregroundJobs) {
						foregroundJobs.put(new Integer(job.getJobNumber()), new Integer(0));
					}
					job.setListener(this);
				}
				//
				// Can shed retry data if the license is in DISABLED state.
				//
				if (!(EcidLicenseState.isShutdown(props) || EcidLicenseState.isApplicationDisabled(props))) {
					job.setRetryEnabled(intent.getBooleanExtra("retry", false));
					job.setPersistent(intent.getBooleanExtra("persistent", false));
				}
				job.setUrlParts(intent.getStringExtra("urlMachine"), 
					intent.getStringExtra("urlPort"), 
					intent.getStringExtra("urlPath"));
				job.setBizId(intent.getStringExtra("bizid"));
				RequestJob queued = rps.enqueue(job);
				PendingIntent intent2 = (PendingIntent)intent.getParcelableExtra("notifycontainer");
				if (intent2 != null) {
					RequestJob parent = job.getContainer();
					if (parent != null) {
						synchronized (pendingIntents) {
							pendingIntents.put(new Integer(parent.getJobNumber()), intent2);
						}
						parent.setListener(this);
					}
				}
				job = queued;
			}
		}
		return job;
	}

	/**
	 * Implementation method for this intent service.
	 */
	@Override
	protected void handleIntent(Intent intent) {
		String wlName = intent.getStringExtra("wlName");
		if (wlName != null) {
			TraceLog.releaseStatic(wlName);
		}
		RequestProcessor rps = RequestProcessor.getInstance();
		RequestJob job = runRequestIntent(rps, intent);
		boolean loop = true;
		while (loop && rps.processQueue(job)) {
			job = null;
			boolean singleJob;
			synchronized (this) {
				singleJob = getActiveCount() == 1;
			}
			if (singleJob) {
				boolean anySuccess;
				synchronized (rps) {
					anySuccess = rps.anySuccess;
					rps.anySuccess = false;
				}
				if (anySuccess) {
					loop = rps.requeueStalled();
				} else {
					rps.scheduleRetryAlarm();
					loop = false;
				}
			} else {
				loop = false;
			}
		}
	}

	/**
	 * Implementation method for JobListener.
	 */
	@Override
	public void onJobReady(RequestJob job) {
		Integer req = new Integer(job.getJobNumber());
		PendingIntent notifyIntent = null;
		synchronized (pendingIntents) {
			notifyIntent = (PendingIntent) pendingIntents.get(req);
		}
		if (notifyIntent != null) {
			Intent intent = new Intent();
			job.putResultExtras(intent);
			try {
				notifyIntent.send(this, job.getResult(), intent);
			} catch (Exception e) {
			}
			synchronized (pendingIntents) {
				pendingIntents.remove(req);
			}
		}
		synchronized (foregroundJobs) {
			if (foregroundJobs.containsKey(req)) {
				foregroundJobs.remove(req);
				if (foregroundJobs.size() <= 0) {
					stopForeground(true);
				}
			}
		}
	}
}
