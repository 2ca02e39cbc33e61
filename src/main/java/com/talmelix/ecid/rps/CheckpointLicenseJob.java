/*
 * Request job that reports the UI license id and the license substate, together with the report,
 * in a CHECKPOINTLICENSE business body. It then checks that the response carries a Status element
 * whose result is "0". It runs in conversation mode by default and needs an auth token.
 */
package com.talmelix.ecid.rps;

import android.content.Context;

import com.talmelix.ecid.EcidLicenseState;
import com.talmelix.ecid.PropertySet;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class CheckpointLicenseJob extends RequestJob {
	protected boolean statusReceived = false;

	public CheckpointLicenseJob(Context context) {
		super(context);
		urlTemplate = "CHECKPOINTLICENSE";
		conversationModeByDefault = true;
		needsAuthToken = true;
	}
	
	/**
	 * Clearing the flag on each attempt means a Status seen on an earlier attempt cannot satisfy
	 * onResponseComplete.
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
			// Under DOM a missing result attribute reads as an empty string, which also gives -13.
			if (!resultValue.equals("0")) {
				result = -13;
			}
		}
		return result;
	}
	
	@Override
	protected void writeBody(XmlSerializer serializer) throws IOException {
		PropertySet ps = PropertySet.getInstance();
		int licenseId = EcidLicenseState.getUiLicenseId(ps);
		String substate = EcidLicenseState.getLicenseSubstate(ps);
		
		// BUSINESS tag
		serializer.startTag(null, "Business");
		serializer.attribute(null,"bizOp", "CHECKPOINTLICENSE");
		serializer.attribute(null, "bizId", bizId != null ? bizId : "0");

		// CHECKPOINT tag
		serializer.startTag(null, "CheckpointLicense");
		
		serializer.startTag(null,"LicenseId");
		serializer.text("" + licenseId);
		serializer.endTag(null, "LicenseId");
		
		serializer.startTag(null, "SubState");
		serializer.text(substate);
		serializer.endTag(null, "SubState");
		
		// The report is written inside CheckpointLicense after LicenseId and SubState, so both of
		// the enclosing tags close after it.
		writeReport(serializer);

		// Close CHECKPOINT tag
		serializer.endTag(null, "CheckpointLicense");
		
		// BUSINESS tag
		serializer.endTag(null, "Business");
	}

	@Override
	public boolean supersedes(RequestJob other)
	{
		// Only a checkpoint from the same action source is superseded; checkpoints from other
		// sources are not.
		return other.getClass() == CheckpointLicenseJob.class && ((CheckpointLicenseJob)other).actionSource == actionSource;
	}

	@Override
	protected int onResponseComplete() {
		if (!statusReceived)
			return -8;
		
		return 0;
	}
}
