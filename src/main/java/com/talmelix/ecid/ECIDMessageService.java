package com.talmelix.ecid;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class ECIDMessageService extends AsyncService implements Constants {

	public ECIDMessageService() {
		super("ECIDMessageService");
	}

	private static void putIfNotEmpty(Intent intent, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			intent.putExtra(key, value);
		}
	}

	/**
	 * Check if the specified body is a supported ECID message.
	 */
	public static boolean isSupportedMessage(String body) {
		return isType09(body)
				|| isBizMessage(body)
				|| isType0a(body)
				|| isType0b(body);
	}

	protected static boolean hasBrewPrefix(String body, String pfxType) {
		boolean result = false;

		int msgLen = body.length();
		String rplyPrefix = null;
		String altRplyPrefix = null;
		int mainPrefixLen = 0;

		rplyPrefix = "//brew:01095caa:" + pfxType + "<";
		mainPrefixLen = rplyPrefix.length();

		if (msgLen >= mainPrefixLen) {
			if (!body.substring(0, mainPrefixLen)
					.equalsIgnoreCase(rplyPrefix)) {
				// Didn't match, try again using a different prefix format
				// that uses a "0x" prefix for the instance id
				int altPrefixLen = mainPrefixLen + 2;

				if (msgLen >= altPrefixLen) {
					// The message is long enough, now try to match this new
					// alternate format
					altRplyPrefix = "//brew:0x01095caa:" + pfxType + "<";
					if (body.substring(0, altPrefixLen).equalsIgnoreCase(altRplyPrefix)) {
						// Matches this alternate format
						result = true;
					}
				}
			}
			else {
				// Matched the main prefix format
				result = true;
			}
		}

		return result;
	}

	public static boolean isBizMessage(String body) {
		return hasBrewPrefix(body, "03");
	}

	public static String[] parseFields(String body, String pfxType) {
		String rplyPrefix = "//brew:01095caa:" + pfxType + "<";
		int startOffset;

		startOffset = rplyPrefix.length();
		if (!body.substring(0, startOffset).equalsIgnoreCase(rplyPrefix)) {
			// Didn't match the standard prefix format - so skip the longer
			// prefix format that uses a "0x" prefix for the instance id
			startOffset += 2;
		}

		String[] fields = null;

		try {
			fields = body.substring(startOffset).split("<");
		} catch (Exception e) {
			// Malformed message: We don't need to handle this here - we just return null
		}

		return fields;
	}

	public static boolean isType09(String body) {
		return hasBrewPrefix(body, "09");
	}

	public static boolean isType0a(String body) {
		return hasBrewPrefix(body, "0a");
	}

	public static boolean isType0b(String body) {
		return hasBrewPrefix(body, "0b");
	}

	@Override
	protected void handleIntent(Intent intent) {
		App.appStartedTime = System.currentTimeMillis();

		String body = intent.getStringExtra("message");
		if (body == null) {
			// This shouldn't have been broadcasted by the receiver, but discard
			// it here anyway
			Log.e("ECIDMessageService", "Intent contained no message, discard");
		} else {
			PropertySet props = PropertySet.getInstance();
			int sub = props.getIntOr("Ops.DropSMSCount", 0);
			
			if(sub > 0) {
				// A drop count is set - discard this SMS and count it down.
				sub = sub - 1;
				Log.d("ECIDMessageService", "Discard SMS due to drop count (now "+sub+")");	
				synchronized (props) {
					if (sub <= 0) {
						props.hasKey("Ops.DropSMSCount"); // remove
					} else {
						props.setInt("Ops.DropSMSCount", sub);
					}
					props.validate();
				}
				
			} else if (isType09(body)) {
				handleType09Message(body);
			}
			else if(isBizMessage(body)) {
				handleBizMessage(body);
			}
				
		}
	}

	protected void handleBizMessage(String body) {
		String[] fields = parseFields(body, "03");
		if (fields == null) {
			Log.w("ECIDMessageService", "Discard biz message (failed to parse) - " + body);
		} else if (fields.length >= 4) {
			PropertySet props =  PropertySet.getInstance();
			boolean h2mode = false;
			int adSource = 10303;
			if(fields.length >= 6){
				// See if an h2 mode is included and can be validated.
				if (fields[4].length() == 32 
					&& fields[5].length() == 32) {
					// Validation of the hash.
					
					synchronized (props) {
						String incLic = props.getString("Private.st.t1");
						if (!TextUtils.isEmpty(incLic) ) {
							String hash = EcidUtils.md5Hex( new String[] { fields[4], incLic } );
							if (fields[5].equals(hash)) {
								// The hash matches the current license key - keep the h2 mode.
								props.setString("Private.st.t2", fields[4]);
								props.setFlag("Private.st.t2",true); // set
								h2mode = true; // result
								adSource = 10302;
								PropertySet.getStatus();
							} else {
								Log.w("ECIDMessageService", String.format("Invalid hash for %s", fields[4]));
							}
						}
					}
				}
				//
				if (!h2mode) {
					// Validation failed, just return
					return;
				}
			}
			
			synchronized (props) {
				props.hasKey("Ops.Flags.NetworkTestMode");
			}
			
			Intent rpsIntent = new Intent(this, ECIDRequestService.class);
			putIfNotEmpty(rpsIntent, "urlMachine", fields[0]);
			putIfNotEmpty(rpsIntent, "urlPort", fields[1]);
			putIfNotEmpty(rpsIntent, "urlPath", fields[2]);
			putIfNotEmpty(rpsIntent, "bizid", fields[3]);
			rpsIntent.putExtra("retry", true);
			rpsIntent.putExtra("persistent", true);
			rpsIntent.putExtra("notifycontainer",
				DelayedActionService.createActionIntent(
					this, 
					"registerComplete"));
			rpsIntent.setAction("RegisterJob");
			rpsIntent.putExtra("actionsource", adSource);
			startService(rpsIntent);
		}
	}
	
	protected void handleType09Message(String body)
	{
		RowPushHandler pageHandler = new RowPushHandler();
		pageHandler.applyText(this, body);
	}

}
