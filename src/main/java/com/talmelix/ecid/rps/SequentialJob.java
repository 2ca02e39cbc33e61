package com.talmelix.ecid.rps;

import android.content.Context;
import android.util.Log;

public class SequentialJob extends JobContainer {

	protected int protocolVersion = -1; // failover protocol version, taken once and kept until the container is detached

	public SequentialJob(Context context) {
		super(context);
	}

	@Override
	public String resolveUrl(RequestJob childJob) {
		if(childJob == null) {
			return null;
		}
		// For sequential job, get the failover protocol version from the processor and use it until complete and detached.
		if(protocolVersion == -1) 
			protocolVersion = RequestProcessor.getInstance().failoverCount;
						
		setOverrideUrl(childJob.buildUrl(childJob.urlTemplate, protocolVersion));
        
        Log.d("SequentialJob", "new Conversation URL = " +this.overrideUrl +" for job " + this.toString());
		return overrideUrl;

	}

	@Override
	public void describe(StringBuilder b) {
		b.append("#"+jobNumber);
		b.append(' ').append("SequentialJob");
		b.append(", name \"" + name + "\"");
		b.append(", attempt count " + attemptCount);

		appendJobSummary(b);		
	}
	

	// The job container was added to the queue, initialize it
	@Override
    public void onAttached() {
		protocolVersion = -1;
	}
	
	@Override
    public void onDetached() {
		// notified the listener
		this.notifyListeners();
		
		// clean up all the jobs with executed result.
		this.removeInactiveJobs();
		
		// this must at last
		protocolVersion = -1;
		
	}
	
	
	
    // Executes the jobs in order. A job that succeeds or was canceled is removed from the list;
    // any other result aborts the sequence with a FailoverException.
	@Override	
    public synchronized void execute() throws FailoverException {     
	        boolean jobsEmpty = false;
	        RequestJob curJob = null;
	        while(!jobsEmpty) {
	        	synchronized(jobs) {
		        	if(jobs.size() > 0) {
		        		curJob = (RequestJob) jobs.get(0);
		        	}
		        	else {
		        		curJob = null;
		        	}
		        	jobsEmpty = (curJob == null); 
	        	}
	        	if(curJob != null) {
		            try {                
		                activeJob = curJob;                
		                curJob.execute();
		            } finally {
		                activeJob = null;
		            }
	            
		            result = curJob.getResult();
					synchronized(jobs) {
						if( result == 0 || result == -17) {
							jobs.remove(curJob);	
						}
						else {
							throw new FailoverException("Sequential Job failed result: " + result);
						}
					}
					
	        	}

	        }
        
	        this.onExecuteFinished();           
        }
        

}
