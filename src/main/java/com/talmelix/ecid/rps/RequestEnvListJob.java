package com.talmelix.ecid.rps;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talmelix.ecid.App;
import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.HttpTransfer;
import com.talmelix.ecid.monitor.MonitorAction;
import com.talmelix.ecid.monitor.MonitorController;

import org.w3c.dom.Element;

// get environment param into the request
public class RequestEnvListJob extends RequestJob {

	// ================================================================================================================
	// Internal variables.
	protected String envPara;           // parameter for environment query
	protected String requestor;

	public RequestEnvListJob(Context context) {
		super(context);

		urlTemplate = "NOBIZ";			// Meaning, don't send anything to the server.
	}

	@Override
	public void readIntentExtras(Intent intent) {

		super.readIntentExtras(intent);

		envPara = intent.getStringExtra("envPara");
		requestor = intent.getStringExtra("requestor");
	}

	// The normal processing is to send and receive request/response.
	@Override
	protected int sendRequest() {

		int result;

		HttpTransfer transfer;                  // Utility for Internet I/O.
		String url = "http://freki.example:8083/environments.xml?carrier=" + "tmo".toUpperCase();

		if (envPara != null)
			url += "&" + envPara;

		transfer = new HttpTransfer();


		// Set up to do receive the request.
		transfer.setMethod("GET");
		transfer.setHeader("MDN", App.getMdn());
		if (!transfer.openUrl(url)) {
			result = -4;
		} else {
			// Send the request and receive result from the server.
			result = transfer.execute();
			if (result != 0) {
				Log.e("RequestEnvListJob", "Error sending request - failed to request from URL \"" + url + "\" (" + EcidUtils.errorMessage(result) + ")");

				result = -4;
			}
		}

		// Got a good request response?
		if (result == 0) {

			Element root = EcidUtils.parseXml(transfer.getResponseBody());
			if (root == null) {
				result = -8;
			}
			else if (!root.getTagName().equals("environments")) {
				result = -8;
			}
			else {
				// success
				MonitorController contl = MonitorController.getInstance();
				contl.loadEnvironments(root);
				if(requestor != null && requestor.equals("smsTrigger"))
				{
					contl.monitorState = MonitorAction.MONITOR_ALL;
					contl.openMonitorAll();

				}
			}
		}


		return result;
	}


}
