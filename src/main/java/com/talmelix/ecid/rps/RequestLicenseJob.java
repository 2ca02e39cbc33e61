/*
 * Asks the server to grant a license by ID and checks its reply. The license ID comes from an
 * Intent extra, defaulting to -1, or from the saved property set. writeBody sends it inside
 * RequestLicense along with a report. checkPreflight clears the licensed flag, handleChildElement
 * sets it when a Status element arrives, and onResponseComplete returns -8 unless the flag was
 * set. A Status result of "0" also clears a pending action of type 0.
 */
package com.talmelix.ecid.rps;

import android.content.Context;
import android.content.Intent;

import com.talmelix.ecid.EcidLicenseState;
import com.talmelix.ecid.PictureController;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.SubscribeAction;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class RequestLicenseJob extends RequestJob {

	// ================================================================================================================
	// Internal variables.

	protected int licenseId;

	protected boolean licensed;


	public RequestLicenseJob(Context context) {
		super(context);

		urlTemplate = "REQUESTLICENSE";
		conversationModeByDefault = true;
		needsAuthToken = true;

		licenseId = -1;
		licensed = false;
	}

	@Override
	protected int checkPreflight() {

		licensed = false;
		return 0;
	}

	/**
	 * Only LicenseID is required. If it is missing the restore returns -8 and licenseId keeps its
	 * current value.
	 */
	@Override
	protected int restoreExtraState(PropertySet props, String base) {

		Integer aLicenseId = props.getInteger(base + ".LicenseID");
		if (aLicenseId == null)
			return -8;
		licenseId = aLicenseId;

		return 0;
	}

	@Override
	protected int handleChildElement(Element node) {

		// See what we got back from the server.
		String name = node.getTagName();
		// Any Status element marks the reply as received, even when its result is not "0". In that
		// case the method returns -13. Other tags are ignored and return 0.
		if (name.equals("Status")) {
			licensed = true;
			String result = node.getAttribute("result");
			if (result.equals("0")) {

				// If there's a pending pay action and Freki granted a license, reset pending pay action. Must be super-cautious.
				PropertySet props = PropertySet.getInstance();
				// Only a pending action of type 0 is cleared, and the property set's lock is held
				// while clearing it. A missing key reads as -1. Type 1 is left for
				// TerminateLicenseJob.
				if (props.getIntOr("BP.Ecid.PendingActionType", -1) == 0) {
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
	public void readIntentExtras(Intent intent) {

		super.readIntentExtras(intent);

		licenseId = intent.getIntExtra("licenseid", -1);
	}

	@Override
	protected void writeExtraState(PropertySet props) {

		String base = "RPS.RequestList."+jobNumber+".";

		props.setInt(base+"LicenseID", licenseId);
	}

	@Override
	protected void appendDescription(StringBuilder b) {

		b.append(", license ID "+licenseId);
	}

	@Override
	protected void writeBody(XmlSerializer serializer) throws IOException {

		PropertySet props = PropertySet.getInstance();
		serializer.startTag(null, "Business");
		serializer.attribute(null, "bizOp", "REQUESTLICENSE");
		serializer.attribute(null, "bizId", bizId != null ? bizId : "0");
		serializer.startTag(null, "RequestLicense");

		serializer.startTag(null, "LicenseId");
		// The ID is sent as decimal text, so the -1 default is sent as "-1".
		serializer.text("" + licenseId);
		serializer.endTag(null, "LicenseId");
		writeReport(serializer);
		serializer.endTag(null, "RequestLicense");
		serializer.endTag(null, "Business");
	}

	/**
	 * Replaces any queued RequestLicenseJob, whatever its license ID. Subclasses do not match,
	 * because the class is compared exactly.
	 */
	@Override
	public boolean supersedes(RequestJob job) {

		return ((job.getClass() == RequestLicenseJob.class));
	}

	@Override
	protected int onResponseComplete() {
		int result;

		// Did we license the thing?
		if (!licensed)
			result = -8;
		else
			result = 0;

		return result;
	}

	@Override
	public void onPrepare() {

		// Reports the action source, then navigates with SUBSCRIBERETRIESEXHAUSTED.
		reportActionSource();

		PictureController.navigate(context, SubscribeAction.SUBSCRIBERETRIESEXHAUSTED);
	}

}
