/*
 * Downloads the application package into the private file "ecid.apk" with a plain GET, not an XML
 * exchange. The URL comes from the Ops.AppUrl property, completed by EcidUtils.urlFromParts, or
 * from a fixed default. Returns 0 on success, -6 when the file can't be opened and -4 for any
 * transfer failure.
 */
package com.talmelix.ecid.rps;

import android.content.Context;
import android.util.Log;

import com.talmelix.ecid.App;
import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.HttpTransfer;
import com.talmelix.ecid.PropertySet;

import java.io.FileOutputStream;

public class UpdateAppJob extends RequestJob {

	public UpdateAppJob(Context context) {
		super(context);

		urlTemplate = "NOBIZ";			// Meaning, don't send anything to the server.
	}


	// The normal processing is to send and receive request/response.
	@Override
	protected int sendRequest() {

		int result;

		String url = PropertySet.getInstance().getString("Ops.AppUrl");
		
		if (url != null) {
			url = EcidUtils.urlFromParts(url, "ecid.example");
			
		} else {
			url = "http://upgrade.example/ECID.apk";
		}

		FileOutputStream outputStream = null;
		try {
			// Any exception while opening the file is logged, and outputStream stays null, which
			// gives -6 below.
			outputStream = context.openFileOutput("ecid.apk", Context.MODE_WORLD_READABLE);
		} catch (Exception e) {
			Log.e("UpdateAppJob", "Error opening output file \"ecid.apk\"", e);
		}
		if (outputStream == null) {
			result = -6;

		} else {
			HttpTransfer transfer;                  // Utility for Internet I/O.

			transfer = new HttpTransfer();

			transfer.binaryResponse = true;
			transfer.setMethod("GET");
			transfer.setHeader("IMSI", App.getImsi());
			transfer.setHeader("Item-ID", EcidUtils.buildClientId(context));
			transfer.setOutputStream(outputStream);
			if (!transfer.openUrl(url)) {
				result = -4;
			} else {
				// Send the request and receive result from the server.
				result = transfer.execute();
				// Any non-zero transfer code is logged with its message and then replaced by -4.
				if (result != 0) {
					Log.e("UpdateAppJob", "Error sending request - failed to request from URL \"" + url + "\" (" + EcidUtils.errorMessage(result) + ")");
					result = -4;
				}
			}
			// Once the stream is opened, it is closed on every path. A failure to close is ignored
			// and does not change result.
			try { outputStream.close(); } catch (Exception e) {}
		}

		return result;
	}

}
