/*
 * Implements ISmsMessageProxy with the android.telephony.gsm SmsMessage class, used below SDK
 * level 4; message arguments must be that type.
 */
package com.talmelix.proxy;

import android.telephony.gsm.SmsMessage;

public class SmsMessageProxyV1 implements ISmsMessageProxy {

	@Override
	public Object createMessage(byte[] pdu) {
		return SmsMessage.createFromPdu(pdu);
	}

	@Override
	public java.lang.String getMessageBody(Object message) {
		return ((SmsMessage) message).getMessageBody();
	}

	@Override
	public java.lang.String getOriginatingAddress(Object message) {
		return ((SmsMessage) message).getOriginatingAddress();
	}

}
