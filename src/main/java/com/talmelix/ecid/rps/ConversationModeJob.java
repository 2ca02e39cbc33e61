/*
 * Container job that runs a registration and then its queued jobs in order, ending the whole run
 * on any result other than 0, 1 or -17. Between jobs it can carry a business status and a log.
 * Each has metadata fields persisted in PropertySet and a content file named by the job number,
 * and writeStatus and writeLogging turn them into Status and Logging XML. While a status is held,
 * a NoBizJob runs after each job before the queue continues.
 */
package com.talmelix.ecid.rps;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.PropertySet;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

// A ConversationModeJob is a container for a successfual resgister (for CAS), 
// followed by jobs that must be executed while the registration is valid.
public class ConversationModeJob extends JobContainer {
	protected String loggingType = null;
	protected String statusBizOp = null;
	protected String statusBizId = null;
	protected String statusBizResult = null;
	protected String statusElementType = null;

	public ConversationModeJob(Context context)
	{
		super(context);
	}

	/**
	 * For job number 7 this gives "casstatus-7.dat".
	 */
	public String casStatusFileName()
	{
		return "casstatus-" + jobNumber + ".dat";
	}
	
	public boolean hasStatus()
	{
		// Only setStatus fills statusBizOp, so writeStatusFile on its own does not make hasStatus
		// true.
		return statusBizOp != null;
	}
	
	// clear business status
	public void clearStatus()
	{
		statusBizOp = null;
		statusBizId = null;
		statusBizResult = null;
		statusElementType = null;
		EcidUtils.deleteInternalFile(casStatusFileName());
	}
	
	public String casLogFileName()
	{
		return "caslog-" + jobNumber + ".dat";
	}
	
	public boolean hasLogging()
	{
		return loggingType != null;
	}
	
    // clear logging
    public void clearLogging()
    {
        loggingType = null;
		EcidUtils.deleteInternalFile(casLogFileName());
    }
    
	// end the conversation: the jobs still queued are dropped, as for result 1 in execute()
	public void abortConversation()
	{
		synchronized (this.jobs) {
			this.jobs.clear();
		}
	}
	
	// nothing is left to report, so no NoBizJob follows
	public void finishConversation()
	{
		clearStatus();
		clearLogging();
	}
    
    @Override
    protected int restoreExtraState(PropertySet ps, String propertyPrefix) {
		// Reads the same five keys that writeExtraState writes, and never fails the restore.
		loggingType = ps.getString(propertyPrefix + ".LoggingType");
		statusBizOp = ps.getString(propertyPrefix + ".StatusBizOp");
		statusBizId = ps.getString(propertyPrefix + ".StatusBizID");
		statusBizResult = ps.getString(propertyPrefix + ".StatusBizResult");
		statusElementType = ps.getString(propertyPrefix + ".StatusElementType");
    	return 0;
    }	

    // Write status file
    public int writeStatusFile(String elementType, String content) {
    	byte[] byteBuffer;
		try {
			// UTF-8 is tried first; the fallback uses the platform charset, and writeStatus later
			// decodes the file as UTF-8.
			byteBuffer = content.getBytes("UTF-8");
		} catch (Exception e) {
			byteBuffer = content.getBytes();
		}
		int result = EcidUtils.writeFile(casStatusFileName(), byteBuffer);
		// The element type is kept only when the file was written, so after a failed write
		// writeStatus emits no data element.
		statusElementType = result == 0 ? elementType : null;
		return result;
    }
    
    @Override
    protected void writeExtraState(PropertySet ps) {
		String propertyPrefix = "RPS.RequestList." + jobNumber + '.';
		// Only non-null fields are written, so a cleared field is simply left out.
		if (loggingType != null)	
			ps.setString(propertyPrefix + "LoggingType", loggingType);
		if (statusBizOp != null)
			ps.setString(propertyPrefix + "StatusBizOp", statusBizOp);
		if (statusBizId != null)
			ps.setString(propertyPrefix + "StatusBizID", statusBizId);
		if (statusBizResult != null)
			ps.setString(propertyPrefix + "StatusBizResult", statusBizResult);
		if (statusElementType != null)
			ps.setString(propertyPrefix + "StatusElementType", statusElementType);
    }

    @Override
    public void insertJob(RequestJob inJob, RequestJob beforeJob) {
    	// A job whose canonical URL differs from a non-null container name is dropped without
    	// being queued.
    	if (name == null || name.equals(inJob.getCanonicalUrl()) ) {
    		super.insertJob(inJob, beforeJob);
    	}
    }
    
    public void setStatus(final String bizOp, final String bizId, int nbResult) {
    	statusBizOp = bizOp;
    	statusBizId = bizId;
    	// The result is stored as a decimal string, so 3 becomes "3".
    	statusBizResult = Integer.toString(nbResult);
    }
    
    @Override
	public void describe(StringBuilder buffer) {
		buffer.append('#');
		buffer.append(jobNumber);
		buffer.append(" ConversationModeJob, name \"");
		buffer.append(name);
		buffer.append('"');
		if (persistent) buffer.append(", persistent");
		if (loggingType != null) buffer.append(", log type \"" + loggingType + '"');
		if (statusBizOp != null) buffer.append(", status bizOp \"" + statusBizOp + '"');
		if (statusBizId != null) buffer.append(", status biz ID \"" + statusBizId + '"');
		if (statusBizResult != null) buffer.append(", status biz result \"" + statusBizResult + '"');
		appendJobSummary(buffer);
	}
    
    @Override
	public void addJob(RequestJob job) {
		// Registrations go to the front, so the queue head is the RegisterJob that execute looks
		// for.
		if (job instanceof RegisterJob) {
			addJobFirst(job);
		}
		else {
			insertJob(job, null);
		}
	}
    
    public void writeStatus(XmlSerializer xs) throws IOException {
    	// Start STATUS tag
    	xs.startTag(null, "Status");
    	// Null fields become empty attributes, so the Status tag always has all three attributes.
    	xs.attribute(null, "bizOp", statusBizOp != null ? statusBizOp : "");
    	xs.attribute(null, "bizId", statusBizId != null ? statusBizId : "");
    	xs.attribute(null, "result", statusBizResult != null ? statusBizResult : "");
    	
    	if (statusElementType != null) {
        	// Open data element
        	xs.startTag(null, statusElementType);
        	byte[] byteBuffer = EcidUtils.readInternalFile(casStatusFileName());
        	// If the file is missing, the data element is still written empty. A decode failure is
        	// only logged. Either way the start and end tags stay balanced.
        	if (byteBuffer != null) {
        		// Write status report CDATA
				try {
					xs.cdsect(new String(byteBuffer, "UTF-8"));
				} catch (Exception e) {
		    		Log.w("ConversationModeJob", "Failed to read biz status element file \"" + casStatusFileName() + '"');
				}
        	}
        	// Close data element
        	xs.endTag(null, statusElementType);
    	}
    	   	
    	// Close STATUS tag
    	xs.endTag(null, "Status");
    }
    
    public void writeLogging(XmlSerializer xs) throws IOException {
    	// Start LOGGING tag
    	xs.startTag(null, "Logging");
    	// The Logging element is written even with no type and no log file, as an empty element
    	// with an empty type.
    	xs.attribute(null, "type", loggingType != null ? loggingType : "");
    	
    	byte[] byteBuffer = EcidUtils.readInternalFile(casLogFileName());
    	if (byteBuffer != null) {
    		// Write log CDATA
			try {
				xs.cdsect(new String(byteBuffer, "UTF-8"));
			} catch (Exception e) {
	    		Log.w("ConversationModeJob", "Failed to read log file \"" + casLogFileName() + '"');
			}
    	}
   	
    	// Close LOGGING tag
    	xs.endTag(null, "Logging");
    }
    
    public void setLoggingType(String type) {
    	loggingType = type;
    }

    @Override
    public boolean getRetryEnabled() {
    	// When a failing job throws, that job is still in the list, so retry stays enabled.
    	return jobs.size() > 0;
    }
    
	@Override
	public void onAttached() {
		// Attaching clears any status and log left under this job number, including both content
		// files.
		clearStatus();
		clearLogging();
	}
	
	@Override
	public void onDetached()
	{
		notifyListeners();
		removeInactiveJobs();
	}
	
	@Override
	public void execute() throws FailoverException {
		attemptCount++;
		
		PropertySet ps = PropertySet.getInstance();
		RequestJob nextJob = null;
		
		synchronized (this.jobs)
		{
			// Only the head is inspected; a RegisterJob elsewhere in the queue does not count.
			if (this.jobs.size() > 0) {
				nextJob = (RequestJob) this.jobs.get(0);
			}
			
			// The conversation always starts with a registration
			if (!(nextJob instanceof RegisterJob)) {
				// The generated registration is never added to jobs, so removing it later leaves
				// the list unchanged; it forces HIPRI when the Private.st.ha property is empty.
				nextJob = new RegisterJob(context);
				nextJob.container = this;
				nextJob.actionSource = 10304;
				nextJob.eventTime = new Date();
				nextJob.setJobNumber(RequestProcessor.getInstance().nextRequestId());
				if (TextUtils.isEmpty(ps.getString("Private.st.ha"))) {
					nextJob.setForceHipri(true);
				}
			}
		}
		
		while (nextJob != null) {
			
			//
			// Execute next job
			//
			try {
				// activeJob names the running job only while its execute runs, and it is cleared
				// even when execute throws.
				activeJob = nextJob;
				nextJob.execute();
			}
			finally {
				activeJob = null;
			}

			int result = nextJob.getResult();

			//
			// Remove executed job from list and determine next job to execute
			//
			synchronized (this.jobs) {
				// Any result other than 0, 1 and -17 aborts the conversation
				if (result != 0 && result != 1 && result != -17) {
					// The failing job is not removed before the throw, so it stays first in the
					// queue for a later retry, and onExecuteFinished is skipped.
					String message = "Job Run resulted in error result " + EcidUtils.errorMessage(result);
					throw new FailoverException(message);
				}
				this.jobs.remove(nextJob);
			}
			
			// Results 0 and -17 continue with the next job; result 1 falls through to clear the
			// queue.
			if (result != 1) {
				if (hasStatus()) {
					// The NoBizJob runs next without being queued, so removing it is a no-op; the
					// queue head is used again once no status remains.
					nextJob = new NoBizJob(context);
					nextJob.setJobNumber(RequestProcessor.getInstance().nextRequestId());
					nextJob.container = this;
					// Start the next job at the top of the loop
					continue;
				}
				
				synchronized (this.jobs) {
					if (this.jobs.size() > 0) {
						nextJob = (RequestJob) this.jobs.get(0);
					}
					else {
						nextJob = null;
					}
				}
				continue;
			}
			
			// Result 1 drops the remaining jobs and ends the loop
			synchronized (this.jobs) {
				this.jobs.clear();
			}
			break;
		}

		// Reached after the queue empties or after result 1, never after a FailoverException.
		onExecuteFinished();
	}
}
