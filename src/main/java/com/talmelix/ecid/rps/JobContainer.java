package com.talmelix.ecid.rps;

import android.content.Context;
import android.util.Log;

import com.talmelix.ecid.PropertySet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A RequestJob that contains (owns) other RequestJob objects.
 */

public abstract class JobContainer extends RequestJob
{
	/**
	 * Log tag for container-level messages.
	 */
	private final String tag = "JobContainer";
	
	protected String name = "";				// the container's name
	/**
	 * Guarded by synchronizing on this list; every read and write below holds that lock.
	 */
	protected ArrayList jobs = null;		// our RequestJob children
	protected RequestJob activeJob = null;  // the currently active job

	public JobContainer(Context ctx)
	{
		super(ctx);
		// Created here so restore and insert can add without a null check.
		jobs = new ArrayList();
	}
	
	public void setName(String name) { this.name = name; }
	public boolean isActiveJob(RequestJob job) { return (activeJob == job); }
	// A container is busy while one of its children runs
	public int getActiveCount() { return (activeJob != null) ? 1 : 0; }
	
	/***
	 * Restore our state from a job list XML element. Returns 0 if successful,
	 * otherwise returns an error code.
	 */
	public int restore(PropertySet props, String path, HashMap jobsById)
	{
		// A missing name fails the whole restore with -8 before any child is touched.
		name = props.getString(path + ".Name");
		if (name == null) {
			return -8;
		}
		
		// Subclass state is restored before children so a failure there leaves the child list
		// unchanged.
		int rc = restoreExtraState(props, path);
		if (rc != 0) {
			return rc;
		}
		
		synchronized (jobs) {
			String childKey = path + ".RequestID";
			// Children are stored as RequestID[0..n-1]; for example n=3 reads RequestID[0], [1]
			// and [2] in list order.
			int childCount = props.getSize(childKey);
			for (int idx = 0; idx < childCount; idx++) {
				Integer childId = props.getInteger(childKey + "[" + idx + "]");
				if (childId == null) {
					Log.e(tag, "RPS - failed to read ID " + (idx+0) + " for sequential job");
					// Returning here leaves children read so far attached and still in jobsById
					// only up to the failing index.
					return -8;
				}
				RequestJob childJob = (RequestJob)jobsById.get(childId);
				if (childJob == null) {
					Log.e(tag, "RPS - failed to read sequential job (list job #" + childId + " not found)");
					return -8;
				}
				// Each child gets this container as its owner before joining the list.
				childJob.container = this;
				jobs.add(childJob);
				// Persistence and retry flags only ever turn on from children here; they are never
				// cleared.
				if (childJob.getPersistent()) { persistent = true; }
				if (childJob.getRetryEnabled()) { retryEnabled = true; }

				// Remove the child job from the master list
				jobsById.remove(childId);
			}
		} // end synchronized
		// Each restored child is removed from jobsById so it is not also restored as a top-level
		// job.
		return 0;
	}
	
	/***
     * Check if we contain a job belonging to the specified class.
     */
	public RequestJob findJobOfClass(Class jobClass)
	{
		synchronized (jobs) {
			int cnt = jobs.size();
			for (int idx = 0; idx < cnt; idx++) {
	        	RequestJob job = (RequestJob)jobs.get(idx);
	        	// Exact class match only; subclasses of jobClass are not found.
	        	if (job.getClass() == jobClass) {
	        		return job;
	        	}
	        }
			return null;
		}
    }
	
	/***
	 * Remove all contained jobs belonging to the specified class.
	 * Returns true if we cancelled any jobs; otherwise false.
	 */
	public boolean removeJobsOfClass(Class jobClass)
	{
		// Matches are gathered first so the list is not changed while it is being scanned.
		ArrayList doomedJobs = new ArrayList();
		int cnt;
		synchronized (jobs) {
            cnt = jobs.size();
            for (int idx = 0; idx < cnt; idx++) {
                RequestJob job = (RequestJob)jobs.get(idx);
                if (job.getClass() == jobClass) {
                    doomedJobs.add(job);
                }
            }
            cnt = doomedJobs.size();
            for (int idx = 0; idx < cnt; idx++) {
                RequestJob job = (RequestJob)doomedJobs.get(idx);
                // Each matched job is cancelled before it is dropped from the list.
                job.cancelJob();
                jobs.remove(job);
            }
		}
		// cnt here is the number of removed jobs, not the original list size.
		return (cnt > 0);
	}

	/***
	 * Append a summary of this job to a log string.
	 */
	public String appendJobSummary(StringBuilder msg)
	{
		synchronized (jobs) {
			int cnt = jobs.size();
			msg.append(", job count " + cnt);
			if (cnt > 0) {
				msg.append(" {");
				for (int idx = 0; idx < cnt; idx++) {
					RequestJob job = (RequestJob)jobs.get(idx);
					msg.append(" [");
					msg.append(job.toString());
					msg.append("]");
				}
				msg.append(" }");
			}
		}
		
		// Returns the whole builder text, including anything the caller had appended before.
		return msg.toString();
	}
	
	/***
	 * Prepares each contained job that has retries enabled.
	 */
	@Override
	public void onPrepare()
	{
		synchronized (jobs) {
			int cnt = jobs.size();
			for (int idx = 0; idx < cnt; idx++) {
				RequestJob job = (RequestJob)jobs.get(idx);
				if (job.getRetryEnabled()) {
					// Jobs without retries are skipped and stay unprepared.
					job.onPrepare();
				}
			}
		}
	}

	/***
	 * Add a job to the end of our list.
	 */
	public void addJob(RequestJob job)
	{
		insertJob(job, null);
	}
	
	/***
	 * Add a job to the start of our list.
	 */
	public void addJobFirst(RequestJob newJob)
	{
		RequestJob curFirstJob = null;
		synchronized (jobs) {
			// The first job is read under the lock, but insertion takes the lock again, so another
			// thread may change the head in between.
			if (jobs.size() > 0) { curFirstJob = (RequestJob)jobs.get(0); }
		}
		insertJob(newJob, curFirstJob);
	}
	
	/***
	 * Insert a new job, before the specified existing job. If "before" is not in
	 * our list, or is null, we add the new job at the end.
	 */
	public void insertJob(RequestJob newJob, RequestJob before)
	{
		// first do the insertion, noting if the list was empty
		boolean wasEmpty;
		synchronized (jobs) {
			// Emptiness is noted under the same lock as the insert so only the first job added
			// sets the URL parts.
			wasEmpty = (jobs.size() <= 0);
			int insertIdx = (before != null) ? jobs.indexOf(before) : -1;
			// A null or absent "before" appends at the end; otherwise the new job goes before it.
			if (insertIdx < 0) {
				jobs.add(newJob);
			} else {
				jobs.add(insertIdx, newJob);
			}
		} // end synchronized
		
	    if (wasEmpty) {
	    	// The container takes its URL from its first job; a negative port is passed as null.
	    	setUrlParts(newJob.urlHost, (newJob.urlPort >= 0) ? ("" + newJob.urlPort) : null, newJob.urlSuffix);
	    }
	    
		if (newJob.getPersistent()) { persistent = true; }
		if (newJob.getRetryEnabled()) { retryEnabled = true; }
	}
	
	/***
	 * Test if the specified job supersedes any of our existing jobs. If so,
	 * return the existing job. Otherwise return null.
	 */
	public RequestJob findEquivalentJob(RequestJob job)
	{
		synchronized (jobs) {
			int cnt = jobs.size();
			for (int idx = 0; idx < cnt; idx++) {
				RequestJob testJob = (RequestJob)jobs.get(idx);
				if (job.supersedes(testJob)) {
					return testJob;
				}
			}
			return null;
		}
	}
	
	/***
     * Remove the specified job.
     */
	public void removeJob(RequestJob job)
	{
		synchronized (jobs) {
			jobs.remove(job);
		}
    }
	
	/***
	 * Cancel all contained jobs.
	 */
	@Override
	public void cancelJob()
	{
		synchronized (jobs) {
			int cnt = jobs.size();
			for (int idx = 0; idx < cnt; idx++) {
				RequestJob job = (RequestJob)jobs.get(idx);
				job.cancelJob();
			}
			// After cancelling, the list is emptied so no child outlives the container's cancel.
			jobs.clear();
		}
	}

	/***
	 * Writes our state, and the state of all contained jobs, to the job list.
	 */
	@Override
	public void saveState(PropertySet props)
	{
		// Keys share the RPS.RequestList.<jobNumber>. prefix that restore reads back through its
		// path.
		String keyPrefix = "RPS.RequestList." + jobNumber + ".";
		props.setString(keyPrefix + "Type", getJobType());
		props.setString(keyPrefix + "Name", name);
		writeExtraState(props);
		synchronized (jobs) {
			int cnt = jobs.size();
			for (int idx = 0; idx < cnt; idx++) {
				RequestJob job = (RequestJob)jobs.get(idx);
				// Child IDs are written in list order so restore rebuilds the same order.
				props.setInt(keyPrefix + "RequestID[" + idx + "]", job.getJobNumber());
				job.saveState(props);
			}
		}
	}
	
	/***
	 * Returns our container's name.
	 */
	public String getName()
	{
		return name;
	}
	
	/***
	 * Returns the number of contained jobs.
	 */
	public int getJobCount()
	{
		synchronized (jobs) {
			return jobs.size();
		}
	}

	/***
	 * Notify listeners of all our child jobs that they are ready to process.
	 */
	protected void notifyListeners()
	{
		synchronized (jobs) {
			int cnt = jobs.size();
			for (int idx = 0; idx < cnt; idx++) {
				RequestJob job = (RequestJob)jobs.get(idx);
				JobListener listener = job.getListener();
				if (listener != null) {
					// Jobs with no listener are skipped.
					listener.onJobReady(job);
				}
			}
		}
	}

	/***
	 * Removes any contained jobs that have retries disabled.
	 */
	protected void removeInactiveJobs()
	{
		// get the list of doomed jobs
		ArrayList doomedJobs = new ArrayList();
		synchronized (jobs) {
			int cnt = jobs.size();
			for (int idx = 0; idx < cnt; idx++) {
				RequestJob job = (RequestJob)jobs.get(idx);
				// Jobs with retries enabled are kept; all others are dropped without being
				// cancelled.
				if (!job.getRetryEnabled()) {
					doomedJobs.add(job);
				}
			}
			
			cnt = doomedJobs.size();
			for (int idx = 0; idx < cnt; idx++) {
				RequestJob job = (RequestJob)doomedJobs.get(idx);
				jobs.remove(job);
			}
		}
	}
	
	/***
	 * Called after a job joined the container.
	 */
	protected void onJobsChanged()
	{
	}

	/***
	 * Called when execute() has run through the children: the container's own result is ready.
	 */
	protected void onExecuteFinished()
	{
		result = 0;
		hasResult = true;
		notifyListener();
	}

	/***
	 * Resets the container.
	 */
	public void reset()
	{
		// the base class implementation does nothing
	}
}
