/*
 * Request job that fetches a caller-given http redirect URL with a GET, over a connection from
 * MobileHipriConnectionManager. When the GET returns 0, it asks ECIDRequestService to register
 * with retry and persistent set. The URL comes from the "redirecturl" intent extra or from saved
 * state, and is written back under RPS.RequestList.<jobNumber>.URL.
 */
package com.talmelix.ecid.rps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talmelix.network.DnsLookup;
import com.talmelix.network.MobileHipriConnectionManager;
import com.talmelix.ecid.DelayedActionService;
import com.talmelix.ecid.ECIDRequestService;
import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.HttpTransfer;
import com.talmelix.ecid.PropertySet;

// An AuthRedirect is not a request - it is the contact of specified redirect URL from the caller.
public class AuthRedirectJob extends RequestJob {
	protected String redirectUrl = "";

	public AuthRedirectJob(Context context) {
		super(context);
		urlTemplate = "NOBIZ";
	}

	@Override
	protected int restoreExtraState(PropertySet ps, String propertyPrefix) {
		redirectUrl = ps.getString(propertyPrefix + ".URL");
		// Saved state without a URL fails the restore with -8.
		return redirectUrl != null ? 0 : -8;
	}

	@Override
	public void readIntentExtras(Intent intent) {
		super.readIntentExtras(intent);

		redirectUrl = intent.getStringExtra("redirecturl");
	}

	@Override
	protected void writeExtraState(PropertySet ps) {
		String propertyPrefix = "RPS.RequestList." + jobNumber + '.';
		if (redirectUrl != null)
			ps.setString(propertyPrefix + "URL", redirectUrl);
	}

	@Override
	protected void appendDescription(StringBuilder text) {
		if (redirectUrl != null) {
			text.append(", URL \"");
			text.append(redirectUrl);
			text.append('"');
		}
	}

	/**
	 * Any other AuthRedirectJob counts as superseded, whatever its URL.
	 */
	@Override
	public boolean supersedes(RequestJob other) {
		return other.getClass() == AuthRedirectJob.class;
	}
	
	@Override
	protected int sendRequest() {
		int connectResult = 0;
		// The result stays -4 unless the GET succeeds: a missing connection manager, a null
		// DnsLookup, a failed openUrl or a nonzero execute code all return -4.
		int result = -4;

		Uri redirectUri = Uri.parse(redirectUrl);
		String scheme = redirectUri.getScheme();
		if (scheme != null && scheme.equalsIgnoreCase("http")) {
			MobileHipriConnectionManager connectionManager = MobileHipriConnectionManager.getInstance(context);
			if (connectionManager == null) {
				Log.e("AuthRedirectJob", "Could not get MobileHipriConnectionManager");
			}
			else {
				DnsLookup usedDnsLookup = connectionManager.connectToUrl(redirectUrl);
				if (usedDnsLookup != null) {
					// Send request via HttpTransfer class and then handle success/failure.
					HttpTransfer ht = new HttpTransfer();
					ht.setMethod("GET");
					if (ht.openUrl(redirectUrl)) {
						connectResult = ht.execute();
						// The execute error code is only logged; the job still reports -4.
						if (connectResult != 0) {
							Log.e("AuthRedirectJob", "Error sending request - failed to request from URL \""+redirectUrl+"\" (" + EcidUtils.errorMessage(connectResult) + ')');
						}
						else {
							result = connectResult;
						}
					}
					
					if (result == 0) {
						// Registration goes through ECIDRequestService with action source 10301
						// and carries a DelayedActionService "registerComplete" intent as
						// notifycontainer.
						Intent intent = new Intent(context, ECIDRequestService.class);
						intent.setAction("RegisterJob");
						intent.putExtra("actionsource", 10301);
						intent.putExtra("retry", true);
						intent.putExtra("persistent", true);
						intent.putExtra("notifycontainer", DelayedActionService.createActionIntent(context, "registerComplete"));
						context.startService(intent);
					}
					// Once connectToUrl returned a lookup, the lookup is released whether or not
					// the GET succeeded.
					connectionManager.release(usedDnsLookup);
				}
			}
		}
		else {
			result = -2;
		}
		
		return result;
	}	
}
