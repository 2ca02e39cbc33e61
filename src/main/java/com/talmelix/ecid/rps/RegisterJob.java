package com.talmelix.ecid.rps;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class RegisterJob extends RequestJob {

	public RegisterJob(Context context) {
		super(context);

		urlTemplate = "REGISTER";
		conversationModeByDefault = true;		// Most do this, but some don't.
	}

	@Override
    protected void writeBody(XmlSerializer serializer) throws IOException {

        serializer.startTag(null, "Business");
        serializer.attribute(null, "bizOp", "REGISTER");                           // Business Op code.
        serializer.attribute(null, "bizId", bizId != null ? bizId : "0");      // Business ID.

        Log.d("RegisterJob", "================================================every register job should have action source");
        if(actionSource!=0)
        {
        	Log.d("RegisterJob", "===============================================this register job has action source"+actionSource);
	        serializer.startTag(null, "Register");
	        writeReport(serializer);
	        serializer.endTag(null, "Register");
        }
        serializer.endTag(null,"Business");
    }

	/**
	 * A Register exactly equals another Register ("self").
	 *
	 * @param job		The existing job.
	 *
	 * @return		true if this job replaces 'job' in the queue.
	 */
	@Override
	public boolean supersedes(RequestJob job) {
		return ((job.getClass() == RegisterJob.class));
	}

}
