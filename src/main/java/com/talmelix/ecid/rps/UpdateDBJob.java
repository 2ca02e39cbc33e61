package com.talmelix.ecid.rps;

import android.content.Context;
import android.util.Log;

import com.talmelix.ecid.App;
import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.HttpTransfer;
import com.talmelix.ecid.PropertySet;

import java.io.File;
import java.io.FileOutputStream;

public class UpdateDBJob extends RequestJob {

	public UpdateDBJob(Context context) {
		super(context);

		urlTemplate = "NOBIZ";			// Meaning, don't send anything to the server.
	}


	// The normal processing is to send and receive request/response.
	@Override
	protected int sendRequest() {

		int result;

		String url = PropertySet.getInstance().getString("Ops.CdlUrl");

		if (url != null) {
			url = EcidUtils.urlFromParts(url, "ecid.example");
		} else {
			url = "http://server.example/cdldb/vzw/cityid.cdl";
		}

		FileOutputStream outputStream = EcidUtils.openFileOutput("tempdb.cdl");
		if (outputStream != null) {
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
				if (result != 0) {
					Log.e("UpdateDBJob", "Error sending request - failed to request from URL \"" + url + "\" (" + EcidUtils.errorMessage(result) + ")");
					result = -4;
				}
			}
			try { outputStream.close(); } catch (Exception e) {}
			cancelable = false;

			// Job canceled?
			if (cancelled)
				result = -17;


			// If no errors so far, install the database.
			if (result == 0) {

				File oldName = App.instance.getFileStreamPath("tempdb.cdl");
				File newName = App.instance.getFileStreamPath("cityid.cdl");
				if (newName.exists()) {
					newName.delete();
				}
				if (!oldName.renameTo(newName)) {
					result = -6;
				}

			}

			// Remove the temporary file, if it is still there.
			EcidUtils.deleteInternalFile("tempdb.cdl");

		}
		else {
			result = -6;
		}

		return result;
	}

}
