/*
 * Sends every handset property to the server, shaped as a reply to a GETPROPERTIES request. The
 * body holds an empty NOBIZ Business element followed by a Status element that carries the
 * property set as XML.
 */
package com.talmelix.ecid.rps;

import android.content.Context;

import com.talmelix.ecid.PropertySet;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class UploadPropertiesJob extends RequestJob {

	public UploadPropertiesJob(Context context) {
		super(context);

		urlTemplate = "NOBIZ";			// Meaning, don't send anything to the server.
		conversationModeByDefault = true;
		needsAuthToken = true;
	}


	@Override
	protected void writeBody(XmlSerializer serializer) throws IOException {

		// Create the dummy request for server feedback that triggers this request.

		serializer.startTag(null, "Business");
		serializer.attribute(null, "bizOp", "NOBIZ");
		serializer.attribute(null, "bizId", bizId != null ? bizId : "0");
		serializer.endTag(null, "Business");
		
		// Status is a sibling of Business, not a child, and always reports bizId 0 and result 0.
		serializer.startTag(null, "Status");
		serializer.attribute(null, "bizOp", "GETPROPERTIES");
		serializer.attribute(null, "bizId", "0");
		serializer.attribute(null, "result", "0");
		
		serializer.startTag(null, "HandsetProperties");
		PropertySet ps = PropertySet.getInstance();

		String propString = ps.toXml();
		// The property XML goes in a CDATA section, so its markup reaches the server as text and
		// is not escaped.
		serializer.cdsect(propString);

		serializer.endTag(null, "HandsetProperties");
		serializer.endTag(null,"Status");
	}

}
