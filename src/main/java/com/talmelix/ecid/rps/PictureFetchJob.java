/*
 * Fetches one caller picture with a GETPICTURE request built from entry's row id, phone number and
 * picture id. From a Status reply with result "0", the first PictureResponse is Base64-decoded and
 * stored through PictureStore. Row number -1 marks the user's own picture: it is stored under
 * "self", and the EnablePictureME preference is set to 1, or cleared to 0 when the body is empty.
 */
package com.talmelix.ecid.rps;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.talmelix.ecid.App;
import com.talmelix.ecid.CallerIdEntry;
import com.talmelix.ecid.EcidLicenseState;
import com.talmelix.ecid.PictureStore;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class PictureFetchJob extends RequestJob
{
	/**
	 * Public, and readIntentExtras fills it only when it is null, so an entry set beforehand takes
	 * precedence over the intent.
	 */
	public CallerIdEntry entry;
	protected boolean responded = false;		// true if we got a Status response
	
	public PictureFetchJob(Context ctx)
	{
		super(ctx);
		
		urlTemplate   = "GETPICTURE";
		conversationModeByDefault = false;
		needsAuthToken = true;
		cancelableFlag = true;
	}
	
	private int savePicture(Element elem)
	{
		String pictureId = elem.getAttribute("pictureId");
		String mime = elem.getAttribute("mime");
		String body = elem.getTextContent();
		if (TextUtils.isEmpty(body)) {
			// An empty body deletes the self picture for row -1 and returns 0; for any other row
			// it returns -1.
			if (entry.rowNumber == -1) {
				// Clear self-picture
				PictureStore.deleteImages("self");
				EcidLicenseState.setPrefInt("EnablePictureME", 0);
				return 0;
			} else {
				// Unexpected bad contents
				return -1;
			}
		}
		if (TextUtils.isEmpty(pictureId) || TextUtils.isEmpty(mime)) {
			return -1;
		}
		// The body is trimmed before decoding, and a picture that decodes to zero bytes returns
		// -1.
		byte[] contents = Base64.decode(body.trim().getBytes(), Base64.DEFAULT);
		if (contents == null || contents.length <= 0) {
			return -1;
		}
		// For row -1 the server's picture id is replaced by "self".
		if (entry.rowNumber == -1) {
			pictureId = "self";
			EcidLicenseState.setPrefInt("EnablePictureME", 1);
		}
		int ret = PictureStore.saveImage(pictureId, contents, mime);
		return ret;
	}

	@Override
	protected int checkPreflight()
	{
		responded = false;
		return 0;
	}

	@Override
	protected int handleChildElement(Element elem) {
		int ret = 0;

		// only process Status elements
		if (elem.getTagName().equals("Status")) {
			responded = true;
			String statusStr = elem.getAttribute("result");
			// A non-"0" result returns -13 after responded has been set.
			if (!statusStr.equals("0")) {
				ret = -13;
			} else {
				NodeList l = elem.getElementsByTagName("PictureResponse");
				for (int i = 0; i < l.getLength(); ++i) {
					Node node = l.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						ret = savePicture((Element) node);
						// handle just one picture response block
						break;
					}
				}
			}
			
		}
		return ret;
	}

	/***
	 * Read our private extras from the received job intent.
	 */
	@Override
	public void readIntentExtras(Intent jobIntent)
	{
		super.readIntentExtras(jobIntent);
		if (entry == null) {
			entry = new CallerIdEntry();
			// A missing rowId gives -1, which selects the self-picture path, and an empty mdn
			// falls back to App.getMdn().
			entry.rowNumber = jobIntent.getIntExtra("rowId", -1);
			entry.phoneNumber = jobIntent.getStringExtra("mdn");
			if (TextUtils.isEmpty(entry.phoneNumber)) {
				entry.phoneNumber = App.getMdn();
			}
			entry.pictureId = jobIntent.getStringExtra("pictureId");
			if (entry.pictureId == null) {
				// A missing pictureId becomes an empty string, so writeBody always has a non-null
				// value for the attribute.
				entry.pictureId = "";
			}
		}
	}

	@Override
	protected void writeBody(XmlSerializer s) throws IOException
	{
		// writeBody needs entry; readIntentExtras or the caller must have set it first.
		if (entry == null) {
			throw new RuntimeException("PictureFetchJob with null m_entryToFetch");
		}

		s.startTag(null, "Business");
			s.attribute(null, "bizOp", urlTemplate);
			s.attribute(null, "bizId", (bizId != null) ? bizId : "0");

			s.startTag(null, "PictureRequest");
				s.attribute(null, "rowId", Integer.toString(entry.rowNumber));
				s.attribute(null, "mdn", entry.phoneNumber);
				s.attribute(null, "pictureId", entry.pictureId);
			s.endTag(null, "PictureRequest");
		s.endTag(null, "Business");
	}

	@Override
	protected int onResponseComplete() {
		// Returns -8 when no Status element arrived since checkPreflight.
		return (responded ? 0 : -8);
	}
}
