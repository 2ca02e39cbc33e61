/*
 * Queues a report-abuse request naming a phone number, a picture ID and a reason code. The three
 * fields are filled from Intent extras or restored from the property set, and saved back under the
 * job's RPS.RequestList entry. They are sent as attributes of a ReportAbuse element inside the
 * Business element.
 */
package com.talmelix.ecid.rps;

import android.content.Context;
import android.content.Intent;

import com.talmelix.ecid.PropertySet;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class ReportAbuseJob extends RequestJob {


	// ================================================================================================================
	// Internal variables.

	protected String mdn;
	protected String pictureId;
	protected int reason;

	/**
	 * Starts the fields as empty strings and 0, so appendDescription and writeBody have values
	 * before any extras are read.
	 */
	public ReportAbuseJob(Context context) {
		super(context);

		urlTemplate = "REPORTABUSE";
		conversationModeByDefault = true;
		needsAuthToken = true;

		mdn = "";
		pictureId = "";
		reason = 0;
	}

	/**
	 * Every key must exist. The first one missing ends the restore with -8 and leaves the later
	 * fields unchanged.
	 */
	@Override
	protected int restoreExtraState(PropertySet props, String base) {

		mdn = props.getString(base + ".MDN");
		if (mdn == null)
			return -8;

		pictureId = props.getString(base + ".PictureID");
		if (pictureId == null)
			return -8;

		Integer aReason = props.getInteger(base + ".Reason");
		if (aReason == null)
			return -8;
		reason = aReason;

		return 0;
	}

	@Override
	public void readIntentExtras(Intent intent) {

		super.readIntentExtras(intent);

		// getStringExtra returns null for a missing extra, so mdn and pictureId can be null after
		// this call. A missing reason becomes 0.
		mdn = intent.getStringExtra("mdn");
		pictureId = intent.getStringExtra("pictureid");
		reason = intent.getIntExtra("reason", 0);
	}

	@Override
	protected void writeExtraState(PropertySet props) {

		String base = "RPS.RequestList."+jobNumber+".";

		props.setString(base+"MDN", mdn);
		props.setString(base+"PictureID", pictureId);
		props.setInt(base+"Reason", reason);
	}

	@Override
	protected void appendDescription(StringBuilder b) {

		// The null checks here cover values left null by readIntentExtras.
		if (mdn != null) {
			b.append(", mdn \"");
			b.append(mdn);
			b.append("\"");
		}

		if (pictureId != null) {
			b.append(", picture ID \"");
			b.append(pictureId);
			b.append("\"");
		}

		b.append(", reason "+reason);
	}

	@Override
	protected void writeBody(XmlSerializer serializer) throws IOException {

		serializer.startTag(null, "Business");
		serializer.attribute(null, "bizOp", "REPORTABUSE");
		serializer.attribute(null, "bizId", bizId != null ? bizId : "0");
		serializer.startTag(null, "ReportAbuse");

		serializer.attribute(null, "mdn", mdn);
		serializer.attribute(null, "pictureId", pictureId);
		// The reason code is sent as decimal text, so a reason of 3 becomes "3".
		serializer.attribute(null, "reasonCode", ""+reason);
		serializer.endTag(null, "ReportAbuse");
		serializer.endTag(null, "Business");
	}

}
