/*
 * Request job that sends a CLIENTHIDDEN Business element and needs an auth token. It checks the
 * response for a Status element with result "0".
 */
package com.talmelix.ecid.rps;

import android.content.Context;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class HideClientJob extends RequestJob {
	protected boolean statusReceived = false;
	
	public HideClientJob(Context context) {
		super(context);
		urlTemplate = "CLIENTHIDDEN";
		needsAuthToken = true;
	}
	
	/**
	 * Each attempt starts with no Status seen, so onResponseComplete returns -8 when the response
	 * lacks one.
	 */
	@Override
	protected int checkPreflight() {
		// Reset validation flags
		statusReceived = false;
		
		return 0;
	}	
	
	@Override
	protected int handleChildElement(Element child) {
		int result = 0;
		
		// Take actions based on the type of child element being processed
		String tagName = child.getTagName();
		if (tagName.equals("Status")) {
			statusReceived = true;
			
			String resultValue = child.getAttribute("result");
			// Any other result, including a missing attribute read as an empty string, gives -13.
			if (!resultValue.equals("0")) {
				result = -13;
			}
		}
		return result;
	}
	
	@Override
	protected void writeBody(XmlSerializer serializer) throws IOException {
		// BUSINESS tag
		serializer.startTag(null, "Business");
		serializer.attribute(null, "bizOp", "CLIENTHIDDEN");
		serializer.attribute(null, "bizId", bizId != null ? bizId : "0");
		serializer.endTag(null, "Business");
	}

	@Override
	protected int onResponseComplete() {
		if (!statusReceived)
			return -8;
		
		return 0;
	}
}
