/*
 * Runs queued intents on a worker thread that ask the carrier license server for the handset's
 * license state and act on the answer. onHandleIntent may first bring up a HIPRI mobile route
 * while on Wi-Fi. It then sends an HTTPS request whose headers carry device and license data, and
 * turns the response headers into a detailed event, stored licenses, global params and a retry
 * deadline on the shared HandsetState. A ServerRedirectURL header triggers performRedirect, which
 * posts device info through a gateway picked by selectGateway. Redirects that cannot finish go
 * onto the application-wide queue, which a "retryall" intent drains.
 */
package com.talmelix.cityid;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.ConditionVariable;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.talmelix.cityid.state.HandsetState;
import com.talmelix.cityid.activity.D19_CityIDFreeTrialExpire;
import com.talmelix.cityid.activity.D61_RemovingCityID;
import com.talmelix.ecid.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

/**
 * IntentService handles each intent in turn on one background thread, so the long sleeps and
 * blocking waits below stay off the main thread.
 */
public class LicenseRequestService extends IntentService implements CityIdComponent {
	public LicenseRequestService() {
		super("LicenseRequestService");
	}

	/**
	 * Resolves the URL's host, starts the mobile HIPRI feature and requests a HIPRI route to every
	 * resolved address. Returns 0 when every route is granted, -2 for a URL with no host, and -4
	 * when resolution, feature start, connection or any route request fails.
	 */
	int routeToHost(URL url) {
		String host = url.getHost();

		if (host == null)
			return -2;

		InetAddress ad[] = null;
		try {
			// Resolution errors are swallowed: ad stays null and the check below turns that into
			// -4.
			ad = InetAddress.getAllByName(host);
		} catch (Exception e) {
		}

		if ((ad == null) || (ad.length <= 0))
			return -4;

		Context context = CityIdApplication.getHandsetStatus().getContext();
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Start the network up.
		ConditionVariable connectionCondition = new ConditionVariable();
		// The condition variable is handed to CityIdBroadcastReceiver before the feature starts,
		// and cleared again on every exit after this point.
		CityIdBroadcastReceiver.setConnectionCondition(connectionCondition);

		// startUsingNetworkFeature returns -1 when the feature cannot be started.
		if (connectivityManager.startUsingNetworkFeature(
				ConnectivityManager.TYPE_MOBILE,
				"enableHIPRI") == -1) {
			// Indicates that the HIPRI feature could not start.
			CityIdBroadcastReceiver.setConnectionCondition(null);
			return -4;
		}

		// Wait for the connection to get established.
		boolean established = NetworkUtils.isWimaxConnected(context);

		// Wait up to 30 seconds for the connection.
		if (!established) {
			// block returns when the variable is opened or after the timeout, so the state is read
			// again instead of being assumed.
			connectionCondition.block(30000);
			established = NetworkUtils.isWimaxConnected(context);
		}

		// Toss the condition variable, we don't need it any more!
		CityIdBroadcastReceiver.setConnectionCondition(null);

		if (!established)
			return -4;

		// Request a HIPRI route to each of the host's addresses.
		boolean is_big_endian = (ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder()) ? false
				: true;

		int status = 0;
		for (int i = 0; i < ad.length; i++) {
			byte[] ip_bytes = ad[i].getAddress();

			int addr;
			if (is_big_endian)
				addr = ((((((ip_bytes[0] & 0xff) << 8) | (ip_bytes[1] & 0xff)) << 8)
						| (ip_bytes[2] & 0xff)) << 8) | (ip_bytes[3] & 0xff);
			else
				addr = ((((((ip_bytes[3] & 0xff) << 8) | (ip_bytes[2] & 0xff)) << 8)
						| (ip_bytes[1] & 0xff)) << 8) | (ip_bytes[0] & 0xff);

			// The first refused route ends the loop, and later addresses are not tried.
			if (!connectivityManager.requestRouteToHost(
					ConnectivityManager.TYPE_MOBILE_HIPRI, addr)) {
				status = -4;
				break;
			}
		}

		return status;
	}

	/**
	 * Picks which gateway header to use for the redirect proxy based on the build's HS_PARAM_TYPE.
	 * Type "1" always uses the 3G gateway. Type "2" uses 3G on UMTS and HSPA+ otherwise. Type "3"
	 * uses 3G on UMTS and LTE otherwise. A missing header becomes "none", which performRedirect
	 * reads as a direct connection. Any other type returns null.
	 */
	String selectGateway(String hs_gw, String three_g_gw, String lte_gw,
			int network_type) {
		String url = null;

		if (TalmelixBuild.HS_PARAM_TYPE == "1") {
			url = three_g_gw;
			url = (url != null) ? url : "none";
		} else {
			if (TalmelixBuild.HS_PARAM_TYPE == "2") {
				if (network_type == TelephonyManager.NETWORK_TYPE_UMTS) {
					url = three_g_gw;
					url = (url != null) ? url : "none";
				} else {
					url = hs_gw;
					url = (url != null) ? url : "none";
				}
			} else {
				if (TalmelixBuild.HS_PARAM_TYPE == "3") {
					if (network_type == TelephonyManager.NETWORK_TYPE_UMTS) {
						url = three_g_gw;
						url = (url != null) ? url : "none";
					} else {
						url = lte_gw;
						url = (url != null) ? url : "none";
					}
				} else
					Log.d("LicenseRequestService",
							"need a proper HS_PARAM_TYPE!");
			}
		}

		return url;
	}

	protected void retryQueuedRedirects() {
		// The size is taken once, so entries that performRedirect puts back on the queue during
		// this pass wait for the next "retryall" instead of looping here.
		int size = CityIdApplication.instance.queue.size();

		if (size == 0)
			return; // Nothing to do

		CityIdApplication.instance.queue.iterator();
		for (int j = 0; j < size; j++) {
			Log.d("LicenseRequestService", "size=" + size + " counter=" + j);
			// Each entry is removed before it is retried; only performRedirect or requeueRedirect
			// can put it back.
			ServerEntry obj = (ServerEntry) CityIdApplication.instance.queue
					.remove();
			if (performRedirect(obj) == 0)
				Log.d("LicenseRequestService",
						"Retry on redirect URL successful: " + obj.getName());
		}
	}

	/**
	 * Decides whether a failed redirect goes back on the queue. If the entry's name is not "none",
	 * its gateway is set to "none" and its state reset before queuing. Otherwise the entry is
	 * re-queued only when retryAllowed returns false, and dropped when it returns true.
	 */
	protected void requeueRedirect(ServerEntry obj) {
		if (obj.getName().compareTo("none") != 0) {
			// Try again without a gateway URL
			Log.e("LicenseRequestService", "Retrying without gateway");
			obj.setUrl("none");
			obj.reset();
			CityIdApplication.instance.queue.add(obj);
		} else {
			if (obj.retryAllowed() != true) {
				Log.d("LicenseRequestService", "Adding redirect job back to queue");
				CityIdApplication.instance.queue.add(obj);
			} else {
				Log.e("LicenseRequestService",
						"Giving up redirect request after retries.");
			}
		}
	}

	/**
	 * Sends device info to the entry's redirect URL, either directly or through an HTTP proxy, and
	 * returns 0 on HTTP 200. Other results: -13 for a bad URL or unexpected exception, -19 with
	 * the entry queued when no route exists, and -20 after a socket timeout or when sendDeviceInfo
	 * reports it. Any other non-zero sendDeviceInfo status is passed through. Otherwise the raw
	 * HTTP code comes back.
	 */
	int performRedirect(ServerEntry obj) {
		int status = -13;
		URL server_url = null;
		HttpURLConnection redirectConnection = null;
		String gateway_url = null;
		int gateway_port = 80;

		Log.d("LicenseRequestService",
				"Server Redirect operation. Redirect URL = " + obj.getName());
		String redirect_url = obj.getName();
		String gateway_url_withport = obj.getUrl();
		try {
			server_url = new URL(redirect_url);
		} catch (Exception e) {
			// An unparsable redirect URL is dropped without being queued.
			return status;
		}

		// Without a HIPRI route the request is not attempted at all.
		if (routeToHost(server_url) == 0) {
			try {
				if (gateway_url_withport.equals("none") != true) {
					// The gateway value is split at its last colon, so "proxyhost:8080" gives host
					// "proxyhost" and port 8080. A non-numeric port throws and ends as -13.
					int index = gateway_url_withport.lastIndexOf(':');
					if (index == -1)
						// Assume port 80
						gateway_url = gateway_url_withport;
					else {
						gateway_url = gateway_url_withport.substring(0, index);
						gateway_port = Integer
								.parseInt(gateway_url_withport
										.substring(index + 1));
					}
					Log.d("LicenseRequestService", "Using gateway URL=" + gateway_url + ":" + gateway_port);
					redirectConnection = (HttpURLConnection) server_url
							.openConnection(new Proxy(Proxy.Type.HTTP,
									new InetSocketAddress(gateway_url,
											gateway_port)));
				} else {
					Log.d("LicenseRequestService", "Not using gateway");
					redirectConnection = (HttpURLConnection) server_url
							.openConnection();
				}
				status = DeviceInfoReporter.sendDeviceInfo(redirectConnection);
				if (status == -20) {
					// Re-queued here so a later "retryall" can try again.
					requeueRedirect(obj);
				}

				else {
					if (status != 0) {
						Log.d("LicenseRequestService",
								"Redirect failed. code = " + status);
					} else {

						int redirect_status = redirectConnection
								.getResponseCode();
						Log.d("LicenseRequestService", "HTTP response code = "
								+ redirect_status);
						status = redirect_status;
						// 502, 504 and 404 are treated as temporary and queued for another try,
						// while status keeps the HTTP code so the caller still sees a failure.
						if (redirect_status == 502
								|| redirect_status == 504
								|| redirect_status == 404) {
							// Try again later
							requeueRedirect(obj);
						} else if (redirect_status != 200) {
							Log.e("LicenseRequestService",
									"Request failed, server returned non-success code "
											+ redirect_status + " "
											+ redirectConnection.getResponseMessage());
						} else {
							status = 0;
						}
					}
				}

			} catch (SocketTimeoutException e) {
				// Timeouts are also queued, so a slow gateway does not lose the redirect.
				requeueRedirect(obj);
				status = -20;
			} catch (Exception e) {
				status = -13;
			} finally {
				// Runs on every path through the try, so the connection is released even after an
				// exception.
				if (redirectConnection != null)
					redirectConnection.disconnect();
			}
		}
		else {
			//No connectivity - add Redirect URL to queue
			Log.d("LicenseRequestService", "No connectivity. Adding URL to queue: " + redirect_url);
			// Queued as is, gateway unchanged, unlike requeueRedirect.
			CityIdApplication.instance.queue.add(obj);
			status = -19; //No connectivity available
		}

		return status;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A "retryall" intent only drains the redirect queue and carries no license params.
		String action = intent.getAction();

		//Process retry intent first
		if (action != null && action.equals("retryall")) {
			Log.d("LicenseRequestService", "Received retry_all event");
			retryQueuedRedirects();
			return;
		}

		// Params travel under the extra key "1"; the -13 reset retry near the end reuses the same
		// key.
		LicenseRequestParams params = intent.getParcelableExtra("1");
		HttpsURLConnection customConnection = null;
		URL server_url = null;
		String body = "";
		int status = 0;
		long now;
		String gateway_url = null;

		if (params == null) {
			Log.e("LicenseRequestService",
					"Intent contained no params, abort");
			return;
		}

		Log.d("LicenseRequestService",
				"The para list contains: " + params);

		Context context = CityIdApplication.getHandsetStatus().getContext();

		// Only the Wi-Fi case tries HIPRI; usingHipri stays true otherwise, so disableHipri is
		// still called at the end.
		boolean is_wifi = NetworkUtils.isWifiConnected(context);

		// The return value is not used.
		NetworkUtils.isMobileAvailable(context);

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// now is in seconds, matching the second-based retry delays added to it below.
		now = Calendar.getInstance().getTimeInMillis() / 1000L;
		HandsetState state = CityIdApplication.getHandsetStatus();

		boolean usingHipri = true;
		if (is_wifi) {

			if (!NetworkUtils.enableHipri(context)) {
				Log.d("LicenseRequestService",
						"startHipriAndPing failed since we can't request HipriMode feature.");
				usingHipri = false;
			}

			if (usingHipri) {
				// Wait for Wimax connecting.
				try {
					int connectCount = 0;

					// Polls once a second for up to 30 seconds, refreshing the network state
					// between checks. The loop counter reaches 30 only when no check succeeded.
					for (connectCount = 0; connectCount < 30; connectCount++)

					{
						if (NetworkUtils.isWimaxConnected(context)
								|| NetworkUtils.wimaxConnected == true) {
							Log.d("LicenseRequestService",
									"startHipriAndPing succeed.");
							break;
						}
						NetworkUtils.refreshNetworkState(context);

						Thread.sleep(1000);
					}

					if (connectCount == 30) {
						Log.d("LicenseRequestService",
								"forceHipri failed because of 30 second time out.");
						usingHipri = false;
					}
				} catch (InterruptedException e) {
					// If the wait is interrupted, Wi-Fi is made the preferred network again and
					// the request still goes ahead.
					cm.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
				}
			}
		}

		// Ensure we have the latest state
		boolean needToWait = true;
		int timeout = 10;
		// Waits up to ten one-second rounds for any mobile, Wi-Fi or WiMAX link. After the tenth
		// round it carries on anyway, so the request can still fail to connect below.
		while (needToWait && timeout-- > 0) {
			try {
				Thread.sleep(1000);

				if (NetworkUtils.isMobileConnected(context)
						|| NetworkUtils.isWifiConnected(context)
						|| NetworkUtils.isWimaxConnected(context)) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("LicenseRequestService", "Waiting failed - "
						+ e.toString());
				needToWait = false;
			}
		}

		try {
			String val = CityIdApplication.getAppString("LICENSE_URL");
			Log.d("LicenseRequestService", "we have val:  " + val);
			// An empty LICENSE_URL falls back to the carrier's built-in server. TalmelixBuild.CAR
			// must name a CarrierServer constant, or valueOf throws and the catch below handles
			// it.
			if (val.length() <= 0) {
				// default
				val = CarrierServer.valueOf(
						TalmelixBuild.CAR.toUpperCase()).getServerUrl();
			}

			server_url = new URL(val);
			Log.d("LicenseRequestService", "we have url :" + server_url
					+ "  val  " + val);
			customConnection = (HttpsURLConnection) server_url
					.openConnection();
			Log.d("LicenseRequestService", "url is "
					+ customConnection);

		} 
		 
		catch (Exception e) {
			e.printStackTrace();
			Log.e("LicenseRequestService", "Request failed - "
					+ e.toString());
			// Toggle the retry flag
			if (CityIdApplication
					.getAppBoolean("LICENSE_RETRY") == false) {

				CityIdApplication.setAppBoolean(
						"LICENSE_RETRY", true);
			} else {
				CityIdApplication.setAppBoolean(
						"LICENSE_RETRY", false);
			}

			long retryDelay = 60 * 60 * 11; // 11 hours
			state.retryDeadline = now + retryDelay;
			state.saveState();
			return;
		}

		// Send the license request.
		try {
			customConnection.setRequestProperty("Operation",
					"" + params.operation);
			customConnection.setRequestProperty("Phone-Number",
					"" + CityIdApplication.getPhoneNumber());
			customConnection.setRequestProperty("IMSI",
					"" + CityIdApplication.getSubscriberId2());
			customConnection.setRequestProperty("IMEI",
					"" + CityIdApplication.getDeviceId2());
			customConnection.setRequestProperty("Client-Version",
					getString(R.string.Version));
			customConnection.setRequestProperty("SKU", params.sku);
			// Add in the UTC offset
			Time now1 = new Time();
			now1.switchTimezone(Time.getCurrentTimezone());
			customConnection.setRequestProperty("UTC-Offset", ""
					+ now1.gmtoff / 60);
			customConnection.setRequestProperty("License-ID",
					"" + params.licenseId);
			customConnection.setRequestProperty("Item-ID",
					NetworkUtils.getClientInfo(this));
			customConnection.setRequestProperty("Handset-OEM",
					TalmelixBuild.MAN);
			customConnection.setRequestProperty("Handset-Model",
					TalmelixBuild.MOD);
			customConnection.setRequestProperty("Param-Type",
					TalmelixBuild.HS_PARAM_TYPE);
			customConnection.setRequestProperty("Protocol-Version", "2");
			customConnection.setRequestProperty("Core-Version", "2.2");
			CityIdLookup event = new CityIdLookup(
					CityIdApplication.instance);
			String dbVersion = "";
			// An empty DB-Version is sent when the lookup database cannot be opened.
			if (event.openDatabase()) {
				dbVersion = event.getVersion();
			}
			event.close();
			customConnection.setRequestProperty("DB-Version", dbVersion);
			// Add in action source
			customConnection.setRequestProperty("Action-Source", ""
					+ params.actionSource);
			// Its status is ignored here; the response code below decides the outcome.
			DeviceInfoReporter.sendDeviceInfo(customConnection);

			int code = customConnection.getResponseCode();
			Log.d("LicenseRequestService", "HTTP response code = " + code);
			// A non-200 reply sets -18, which skips all header processing and leads to the 11-hour
			// retry deadline.
			if (code != 200) {
				Log.e("LicenseRequestService",
						"Request failed, server returned non-success code "
								+ code + " "
								+ customConnection.getResponseMessage());
				status = -18;
			}

			else {
				int len = customConnection.getContentLength();
				
				// Bodies are read only when Content-Length is positive, and at most 8192 bytes (16
				// * 512). A response without a length leaves body empty.
				if ( len > 0)
				{
					if (len > 16 * 512)
					   len = 16 * 512;
					
					byte[] arr = new byte[len];
					int offset = 0;
					InputStream is = customConnection.getInputStream();
					// read may return fewer bytes than asked, so the loop keeps filling arr until
					// len bytes arrive or the stream ends.
					while (len > 0) {
						int n = is.read(arr, offset, len);
						if (n <= 0)
							break;
						offset += n;
						len -= n;
					}
					is.close();
					body = new String(arr);

					Log.d("LicenseRequestService",
							"HTTP response body = " + body);
				}
			}

			// Clear the retry flag
			if (CityIdApplication
					.getAppBoolean("LICENSE_RETRY") == true) {

				CityIdApplication
						.setAppBoolean(
								"LICENSE_RETRY",
								false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LicenseRequestService", "Request failed - "
					+ e.toString());
			// -1 also skips header processing and the redirect, but does not trigger the reset
			// retry, which needs -13.
			status = -1;

			// Toggle the retry flag
			if (CityIdApplication
					.getAppBoolean("LICENSE_RETRY") == false) {
				CityIdApplication.setAppBoolean(
						"LICENSE_RETRY", true);
			} else {

				CityIdApplication.setAppBoolean(
						"LICENSE_RETRY", false);
			}
		}

		if (status == 0) {
			Log.d("LicenseRequestService", "Receive body: \"" + body + "\"");
		}

		// Operation 127 is the reset retry queued at the end of a -13 run, so this branch stops
		// that chain after one request. Nothing below runs for it, including the state save and
		// the HIPRI teardown.
		if (params.operation == 127) {
			// A reset retry needs no further processing.
			customConnection.disconnect();
			return;
		}

		// Process the headers.
		String sku = null;
		String state_string = null;
		String license_end_date = "";
		int state_value = -1;
		int event_type = -1;

		if (status == 0) {
			// Get the SKU and strip off its prefix.
			sku = customConnection.getHeaderField("SKU");
			if (sku == null) {
				status = -13;
			} else {

				// Trip off the SKU prefix (if it exists)
				int index = sku.indexOf("-");
				if (index < 0) {
					status = -13;
				} else {

					// See if the remining portion is an integer value.
					try {
						String strSku = sku.substring(index + 1);
						state.sku = Integer.decode(strSku);
					} catch (Exception e) {
						status = -13;
					}
				}
			}
		}

		if (status == 0) {

			// Read the next state value
			state_string = customConnection.getHeaderField("HS-State");

			if (state_string == null) {
				status = -13;
			} else {
				try {
					state_value = Integer.decode(state_string)
							.intValue();
				} catch (Exception e) {
				}

				// HS-State maps to events: 2 to 30, 4 to 32 with an end date or 31 without one, 6
				// to 33, 8 to 34, 9 to 35. An undecodable value stays -1 and, like any other
				// value, leaves event_type negative, giving -13.
				switch (state_value) {
				case 2:
					event_type = 30;
					break;
				case 4:
					// Get the license end date.
					license_end_date = customConnection
							.getHeaderField("License-End-Date");
					if (license_end_date != null
							&& license_end_date.length() > 0) {
						event_type = 32;
					} else { // no license end date provided
						event_type = 31;
						license_end_date = "";
					}
					break;
				case 6:
					event_type = 33;
					break;
				case 8:
					// Get the license end date.
					license_end_date = customConnection
							.getHeaderField("License-End-Date");
					if (license_end_date == null) {
						license_end_date = "";
					}

					event_type = 34;
					break;
				case 9: {
					event_type = 35;
				}
					break;
				default:
					break;
				}

				if (event_type < 0) {
					status = -13;
				} else {
					int big_license_id = -1;
					String strLicenseId = customConnection
							.getHeaderField("License-ID");
					if (strLicenseId != null) {
						try {
							big_license_id = Integer.decode(strLicenseId)
									.intValue();
						} catch (Exception e) {
						}
					}

					// A missing or undecodable License-ID leaves -1, which is accepted only for
					// event 35.
					if (big_license_id < 0
							&& event_type != 35) {
						// Reject a negative license ID unless the event is 35
						status = -13;
					} else {
						// Get the next poll date.
						String next_poll_date = customConnection
								.getHeaderField("Next-Poll-Date");
						if (next_poll_date == null) {
							next_poll_date = "";
						}
						state.sendDetailedEvent(event_type,
								2,
								big_license_id, license_end_date,
								next_poll_date, body);
					}
				}
			}
		} else {
			// Indicates that there was an error in fetching the state.
			event_type = -1;
		}

		if (status == 0) {
			// Load the licenses from the headers.
			LicenseManager licenseManager = new LicenseManager(CityIdApplication.instance);
			// Licenses are saved only when every header parsed cleanly. The other parameters below
			// are stored either way.
			int err = licenseManager.loadLicensesFromHeaders(customConnection);

			if (err != 0) {
				Log.w("LicenseRequestService",
						"Failed to set license data ("
								+ CityIdApplication.describeLicenseError(err)
								+ ")");
			} else {
				// license loaded. save it.
				licenseManager.saveLicenses();
			}

			// Save the other server parameters
			String saveParams[] = {
					"Zero-Rated-Data",
					"Blind-Trial-Mode",
					"NameId-Upsell",
					"NameId-Free-Trial",
					"CityId-Trial-Length",
					"NameId-Trial-Length", };

			for (int i = 0; i < saveParams.length; i++) {
				// Only headers the server actually sent overwrite the stored global values.
				String val = customConnection.getHeaderField(saveParams[i]);
				if (val != null)
					CityIdApplication.setGlobalParam(saveParams[i], val);
			}

			// Clear the retry deadline if the server state matches ours.
			state = CityIdApplication.getHandsetStatus();

			// The raw header text is compared with the local state's decimal string, so "4"
			// matches state 4 but "0x4" does not, even though it decoded to 4 above. A mismatch
			// keeps the pending action and retries in 11 hours.
			if (customConnection.getHeaderField("HS-State").equals(
					String.valueOf(state.state)) == true) {
				state.pendingAction = 0;
				state.retryDeadline = 0L;
			} else {
				// Otherwise, request a retry in the future
				long retryDelay = 60 * 60 * 11; // 11 hours
				state.retryDeadline = now + retryDelay;
			}

		} else {
			long retryDelay = 60 * 60 * 11; // 11 hours
			state.retryDeadline = now + retryDelay;
		}

		// Persists the SKU, deadline and pending-action changes made on both branches above.
		state.saveState();
		
		if (status == 0) {
			String serverRedirectURL = null;

			serverRedirectURL = customConnection
					.getHeaderField("ServerRedirectURL");

			if (null != serverRedirectURL) {

				// Get Telephony network type
				TelephonyManager tempTelephonyManager = (TelephonyManager) getApplicationContext()
						.getSystemService(Context.TELEPHONY_SERVICE);
				// The network type decides between the 3G gateway and the HSPA+ or LTE gateway in
				// selectGateway.
				int network_type = tempTelephonyManager.getNetworkType();
				Log.d("LicenseRequestService", "NetworkType = " + network_type);

				// Get gateway headers
				String hs_gateway = customConnection
						.getHeaderField("HSPAPlusGatewayServer");
				String three_g_gateway = customConnection
						.getHeaderField("threeGGatewayServer");
				String lte_gateway = customConnection
						.getHeaderField("LTEGatewayServer");

				// Select the gateway based on network type and carrier param
				gateway_url = selectGateway(hs_gateway, three_g_gateway,
						lte_gateway, network_type);

				ServerEntry obj = new ServerEntry(serverRedirectURL,
						gateway_url);

				// Runs synchronously on this worker thread; failures are already queued or logged
				// inside performRedirect.
				if(performRedirect(obj) != 0)
					Log.d("LicenseRequestService", "Redirect failed");	
			}
		}

		// Request a reset retry if the server response was invalid.
		if (status == -13) {
			Intent new_intent = new Intent(this, LicenseRequestService.class);
			// params is changed in place, but this run no longer reads operation after this point.
			params.operation = 127;
			new_intent.putExtra("1", params);
			startService(new_intent);
		}

		// Event 33 comes from server state 6.
		if (event_type == 33) {
			if (params.showTrialPrompt) {
				state.sendEvent(36, 2);
				
				// Show the free trial expire screen
				if (CityIdApplication.activityCount > 0) {
					// Set the alert onscreen.
					CityIdResponse response = new CityIdResponse();
					response.activityClass = D19_CityIDFreeTrialExpire.class;
					response.remindMeLater = false;
					response.price = CityIdApplication.getLicensePrice();

					Intent expire = new Intent(this,
							D19_CityIDFreeTrialExpire.class);
					expire.putExtra(
							"1",
							response);
					expire.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(expire);
				}
			}
			
			// Notify the Removing City ID screen.
			if (D61_RemovingCityID.handler != null) {
				// An empty message is sent only when the screen has registered a handler.
				Message msg = D61_RemovingCityID.handler.obtainMessage();
				msg.sendToTarget();
			}
		}

		customConnection.disconnect();

		// Prefer WiFi again if HIPRI could not be disabled
		if (usingHipri && !NetworkUtils.disableHipri(context)) {
			cm.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
		}
	}
}
