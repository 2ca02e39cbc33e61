/*
 * Asks the server to end the current license and checks its reply. writeBody sends the license ID
 * held by EcidLicenseState inside TerminateLicense, along with a report. checkPreflight clears
 * done and any Status element sets it. onResponseComplete returns -8 unless a Status arrived. A
 * Status result of "0" clears a pending action of type 1.
 */
package com.talmelix.ecid.rps;

import android.content.Context;

import com.talmelix.ecid.EcidLicenseState;
import com.talmelix.ecid.PictureController;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.UnsubscribeAction;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class TerminateLicenseJob extends RequestJob {

	// ================================================================================================================
	// Internal variables.

	protected boolean done;


	public TerminateLicenseJob(Context context) {
		super(context);

		urlTemplate = "TERMINATELICENSE";
		conversationModeByDefault = true;
		needsAuthToken = true;

		done = false;
	}

	@Override
	protected int checkPreflight() {

		done = false;
		return 0;
	}

	@Override
	protected int handleChildElement(Element node) {

		// See what we got back from the server.
		String name = node.getTagName();
		// Any Status element counts as a reply. A result other than "0" returns -13, and other
		// tags return 0.
		if (name.equals("Status")) {
			done = true;
			String result = node.getAttribute("result");
			if (result.equals("0")) {

				// If there's a pending cancel action and Freki granted a terminate license, reset pending cancel action. Must be super-cautious.
				PropertySet props = PropertySet.getInstance();
				// Only type 1 is cleared, and the property set's lock is held while clearing it.
				// Type 0 is left for RequestLicenseJob, and a missing key reads as -1.
				if (props.getIntOr("BP.Ecid.PendingActionType", -1) == 1) {
					synchronized(props) {
						EcidLicenseState.clearPendingActionState(props);
					}
				}

			} else {
				// Invalid response.
				return -13;
			}
		}

		return 0;
	}

	@Override
	protected void writeBody(XmlSerializer serializer) throws IOException {

		PropertySet props = PropertySet.getInstance();

		serializer.startTag(null, "Business");
		serializer.attribute(null, "bizOp", "TERMINATELICENSE");
		serializer.attribute(null, "bizId", bizId != null ? bizId : "0");
		serializer.startTag(null, "TerminateLicense");

		serializer.startTag(null, "LicenseId");
		// The ID is read when the body is written and is not stored with the job, so a restored
		// job sends the current value.
		serializer.text(EcidLicenseState.getUiLicenseId(props)+"");
		serializer.endTag(null, "LicenseId");
		writeReport(serializer);

		serializer.endTag(null, "TerminateLicense");
		serializer.endTag(null, "Business");
	}

	@Override
	public boolean supersedes(RequestJob job) {
		// Replaces any queued TerminateLicenseJob with this one.
		return ((job.getClass() == TerminateLicenseJob.class));
	}

	@Override
	protected int onResponseComplete() {
		int result;

		// Did we terminate the license?
		if (!done)
			result = -8;
		else
			result = 0;

		return result;
	}

	@Override
	public void onPrepare() {

		// Navigates with UNSUBSCRIBERETRIESEXHAUSTED.
		PictureController.navigate(context, UnsubscribeAction.UNSUBSCRIBERETRIESEXHAUSTED);
	}

}
