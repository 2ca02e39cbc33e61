package com.talmelix.proxy;

/**
 * Messages pass as Object so callers never reference a version-specific SmsMessage type.
 */
public interface SmsMessageProxy$ISmsMessageProxy {
   	Object createMessage(byte[] bytes);
   	String getMessageBody2(Object message);
   	String getOriginatingAddress2(Object message);
}
