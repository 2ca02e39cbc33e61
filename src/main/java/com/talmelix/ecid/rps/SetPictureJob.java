/*
 * Uploads a picture from internal storage as base64 text. Once the server accepts it, the same
 * bytes are stored as the "self" picture. The file name and MIME type come from Intent extras or
 * the saved property set. writeBody reads the file into imageData and handleChildElement later
 * saves that buffer, so the body must be written before the response is handled. pictureSent is
 * cleared in checkPreflight and set by any Status element. If no Status arrives,
 * onResponseComplete returns -8.
 */
package com.talmelix.ecid.rps;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.PictureStore;
import com.talmelix.ecid.PropertySet;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class SetPictureJob extends RequestJob {

	// ================================================================================================================
	// Internal variables.

	protected String imageFilename;
	protected String mimeType;
	protected boolean pictureSent;
	protected byte[] imageData;


	public SetPictureJob(Context context) {
		super(context);

		urlTemplate = "SETPICTURE";
		conversationModeByDefault= false;
		needsAuthToken = true;
		imageFilename = null;
		mimeType = null;
		pictureSent = false;
		imageData = null;
	}

	@Override
	protected int checkPreflight() {

		pictureSent = false;
		return 0;
	}

	/**
	 * Both keys are required, and a missing one ends the restore with -8. imageData is not saved,
	 * because writeBody reads it from the file again.
	 */
	@Override
	protected int restoreExtraState(PropertySet props, String base) {

		imageFilename = props.getString(base + ".ImageFilename");
		if (imageFilename == null)
			return -8;

		mimeType = props.getString(base + ".MimeType");
		if (mimeType == null)
			return -8;

		return 0;
	}

	@Override
	protected int handleChildElement(Element node) {

		// See what we got back from the server.
		String name = node.getTagName();
		// Any Status element marks the picture as sent. A result of "0" saves the image and
		// returns the store's result. Any other result returns -13.
		if (name.equals("Status")) {
			pictureSent = true;
			String result = node.getAttribute("result");
			if (result.equals("0")) {

				// Save the new, working picture as "self".
				int saveResult = PictureStore.saveImage("self", imageData, "image/jpeg");
				return saveResult;
				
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

		// Extract our parameters.
		imageFilename = intent.getStringExtra("picturefilename");
		mimeType = intent.getStringExtra("mimetype");
	}

	@Override
	protected void writeExtraState(PropertySet props) {

		String base = "RPS.RequestList."+jobNumber+".";

		props.setString(base+"ImageFilename", imageFilename);
		props.setString(base+"MimeType", mimeType);
	}

	@Override
	protected void writeBody(XmlSerializer serializer) throws IOException {

		String encodedImageData;

		// Read the image from internal storage.
		imageData = EcidUtils.readInternalFile(imageFilename);

		// If image was not read, send error. Otherwise, encode the image to base64.
		if (imageData == null) {
			// When the read fails, the body is still built, with encodedImageData left null.
			Log.w("SetPictureJob", "Failed to read image file \""+imageFilename+"\" for SETPICTURE");
			encodedImageData = null;
		} else {
			// CRLF ends the encoded lines with CR LF.
			byte[] temp = Base64.encode(imageData, Base64.CRLF);
			// Base64 output is ASCII only, so decoding with the default charset keeps the text
			// unchanged.
			encodedImageData = new String(temp);
		}

		// Build the XML body.
		serializer.startTag(null, "Business");
		serializer.attribute(null, "bizOp", "SETPICTURE");
		serializer.attribute(null, "bizId", bizId != null ? bizId : "0");
		serializer.startTag(null, "SetPicture");
		// The MIME type from the extras or saved state is sent as given.
		serializer.attribute(null, "type", mimeType);		// image/jpeg
		serializer.attribute(null, "showPicture", "true");
		serializer.startTag(null, "Picture");
		serializer.text(encodedImageData);
		serializer.endTag(null, "Picture");
		serializer.endTag(null, "SetPicture");
		serializer.endTag(null, "Business");
	}

	/**
	 * Replaces any queued SetPictureJob, so only the newest picture upload stays in the queue.
	 */
	@Override
	public boolean supersedes(RequestJob job) {
		return ((job.getClass() == SetPictureJob.class));
	}

	@Override
	protected int onResponseComplete() {
		int result;

		// Did we transact the picture?
		if (!pictureSent)
			result = -8;
		else
			result = 0;

		return result;
	}

}
