/*
 * A broadcast receiver that scans incoming SMS for admin messages, marked by "(Msg#" or "(Msg #"
 * in the body, and hands each such body to AdminMessageService. When ADMIN_SMS_ORIGIN is set,
 * messages from any other sender are skipped. After an admin message is forwarded the broadcast is
 * aborted, so lower-priority receivers do not get it.
 */
package com.talmelix.cityid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.util.Log;

public class SMSReceiver extends BroadcastReceiver implements CityIdComponent {

    /**
     * Passes admin messages found in incoming SMS to AdminMessageService.
     * @param context 
     */
    protected void processSms(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.d("SMSReceiver", "Received intent with no extras");
            return;
        }

        // Each PDU is parsed as its own SmsMessage, so a multi-part message is checked part by
        // part and the marker must appear within a single part.
        Object[] pdusObj = (Object[])bundle.get("pdus");
        if (pdusObj == null) {
        	Log.d("SMSReceiver", "Received intent with no pdus");
        	return;
        }
        
        // When an admin SMS origin is configured, only messages from it are accepted.
       	String origin = CityIdApplication.getAppString("ADMIN_SMS_ORIGIN");
        // A null or empty origin means messages from any sender are accepted.
        boolean checkOrigin = origin != null && origin.length() > 0;

        String body;

        try {
            SmsMessage sms;
            for (int i=0; i<pdusObj.length;i++) {
                sms = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                String address = sms.getOriginatingAddress();
                if (checkOrigin && !isFromOrigin(address, origin)) {
                    Log.d("SMSReceiver", "Ignoring message from unexpected origin");
                    continue;
                }
                body = sms.getMessageBody();
                if (body != null && (body.contains("(Msg#") || body.contains("(Msg #"))) {
                    Intent adminMessageIntent = new Intent(context, AdminMessageService.class);
                    adminMessageIntent.putExtra("message", body);
    
                    // send it off to AdminMessageService to process.
                    context.startService(adminMessageIntent);
    
                    // This broadcast is abortable. Our processing has happened, so abort.
                    this.abortBroadcast();
                }
            }
        }
        catch (Exception ex) {
            Log.d("SMSReceiver", ex.toString());
        }
    }

    /**
     * A null sender address never matches. Otherwise an exact match is tried first, then
     * PhoneNumberUtils.compare, which accepts different formats of the same number.
     */
    private static boolean isFromOrigin(String address, String origin) {
        if (address == null) {
            return false;
        }
        return address.equals(origin) || PhoneNumberUtils.compare(address, origin);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        processSms(context, intent);
    }
}
