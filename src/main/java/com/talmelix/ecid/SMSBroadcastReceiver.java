package com.talmelix.ecid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talmelix.proxy.SmsMessageProxy;

import java.util.Calendar;

/**
 * Receives SMS messages and hands supported ECID messages to the message service.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver implements Constants {

	protected static final byte[] prefixMarker = { 0x06, 0x05, 0x04, 0x0F, (byte)0xEA };

	protected void handleSms(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		
		if(bundle == null) {
			Log.d("SMSBroadcastReceiver","Discard intent with no extras");
			return;
		}
		
		Object[] pdus = (Object[])bundle.get("pdus");
		if(pdus == null) {
			Log.d("SMSBroadcastReceiver","Discard intent with no pdus");
			return;
		}

		App.resetTimers();
		App.receivedTime = Calendar.getInstance().getTimeInMillis();
		App.startTime = System.currentTimeMillis();

		SmsMessageProxy msg = new SmsMessageProxy();
        boolean handled = false;
		for (int i = 0; i < pdus.length; i++) {
			byte[] pdu = (byte[])pdus[i];
			
			boolean senderCheck = false;
			String body = null;
			if (msg.parsePdu(pdu)) {
				body = msg.getMessageBody();
				String sender = msg.getSender();
				if (sender != null && sender.matches("47205|34493|10958")) {
					senderCheck = true;
				}
			}

			if (senderCheck) {
				if (body == null) {
					// Fall back to manually parsing the PDU for the body
					// that follows the marker bytes
					int searchStart = -1;
					int matchCount = 0;
					byte lastByte = 0;
					for (int j = 0; j < pdu.length; j++) {
						if (pdu[j] != prefixMarker[matchCount]) {
							matchCount = 0;
							lastByte = pdu[j];
						} else {
							matchCount++;
							if (matchCount >= prefixMarker.length) {
								// Skip the marker and the two bytes after it
								searchStart = j + 1 + 2;
								break;
							}
						}
					}

					if (searchStart >= 0) {
						// The marker has matched
						if (searchStart >= pdu.length	||
							(lastByte > pdu.length - searchStart + prefixMarker.length + 2)) {
							// Invalid length - ignore
						} else {
							body = null;
							try {
								body = new String(pdu,	searchStart, 
									lastByte - (prefixMarker.length+2),	"UTF-8");
							} catch (Exception e) {
								body = null;
							}
						}
					}
				}

				if (body != null && ECIDMessageService.isSupportedMessage(body)) {
					Intent hdlrIntent = new Intent(context, ECIDMessageService.class);
					hdlrIntent.putExtra("message", body);
					context.startService(hdlrIntent);
	                handled = true;
				}
			}
		}
        if (handled) {
            abortBroadcast();
        }
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if (!EcidLicenseState.isShutdown(PropertySet.getInstance())) {
			if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
				handleSms(context, intent);
			}
			else {
				Log.w("SMSBroadcastReceiver","Discard broadcast action \"" + action + "\" (unknown)");
			}
		}
	}
}
