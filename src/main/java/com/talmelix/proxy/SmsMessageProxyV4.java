/*
 * Implements ISmsMessageProxy with android.telephony.SmsMessage for SDK level 4 and above; message
 * arguments must be that type.
 */
package com.talmelix.proxy;

import android.telephony.SmsMessage;

public class SmsMessageProxyV4 implements ISmsMessageProxy {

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
