/*
 * Sends a NOBIZ request that carries no business operation. When the job's container is a
 * ConversationModeJob, that container's pending status and logging are written after it, and
 * handleResultCode clears them once the server accepts the request.
 */
package com.talmelix.ecid.rps;

import android.content.Context;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class NoBizJob extends RequestJob
{

	public NoBizJob(Context ctx) {
		super(ctx);
		
		urlTemplate   = "NOBIZ";
		conversationModeByDefault = true;
		needsAuthToken = true;
	}

	/*
	 * Handles the RPS result code; clears the conversation's pending status
	 * and logging once the server has accepted them.
	 */
	@Override
	protected int handleResultCode(String rpsResultCode)
	{
		// Other result codes leave the status and logging in place for a later send; every code
		// returns 0.
		if (rpsResultCode.equals("SUCCESS") || rpsResultCode.equals("AUTHWAIT") || rpsResultCode.equals("AUTHREDIRECT")) {
			if (container != null && (container instanceof ConversationModeJob)) {
				ConversationModeJob convJob = (ConversationModeJob)container;
				convJob.clearStatus();
				convJob.clearLogging();
			}
		}
		
		return 0;
	}
	
	@Override
	protected void writeBody(XmlSerializer s) throws IOException {
		s.startTag(null, "Business");
			s.attribute(null, "bizOp", "NOBIZ");
			s.attribute(null, "bizId", (bizId != null) ? bizId : "0");
		s.endTag(null, "Business");
		
		// The status and logging go after the Business element, and each only when the container
		// reports it has some.
		if (container != null && (container instanceof ConversationModeJob)) {
			ConversationModeJob convJob = (ConversationModeJob)container;
			if (convJob.hasStatus()) { convJob.writeStatus(s); }
			if (convJob.hasLogging()) { convJob.writeLogging(s); }
		}
	}

	@Override
	public boolean supersedes(RequestJob other)
	{
		// Any other NoBizJob counts as equivalent.
		return (other.getClass() == NoBizJob.class);
	}

}
