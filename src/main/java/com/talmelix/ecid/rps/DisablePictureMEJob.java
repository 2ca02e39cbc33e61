/*
 * Request job that sends a bare Business element with bizOp REMOVEPICTURE and bizId defaulting to
 * "0". It runs outside conversation mode by default and needs an auth token.
 */
package com.talmelix.ecid.rps;

import android.content.Context;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class DisablePictureMEJob extends RequestJob {
	public DisablePictureMEJob(Context context) {
		super(context);
		urlTemplate = "REMOVEPICTURE";
		conversationModeByDefault = false;
		needsAuthToken = true;
	}
	
	@Override
	protected void writeBody(XmlSerializer serializer) throws IOException {
		// BUSINESS tag
		serializer.startTag(null, "Business");
		serializer.attribute(null, "bizOp", urlTemplate);
		serializer.attribute(null, "bizId", bizId != null ? bizId : "0");
		serializer.endTag(null, "Business");
	}

	/**
	 * Any other DisablePictureMEJob is superseded.
	 */
	@Override
	public boolean supersedes(RequestJob other)
	{
		return other.getClass() == DisablePictureMEJob.class;
	}
}
