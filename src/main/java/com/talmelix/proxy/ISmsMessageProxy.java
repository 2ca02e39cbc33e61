/*
 * Version-neutral SMS PDU parsing, with the message passed as Object.
 */
package com.talmelix.proxy;

public interface ISmsMessageProxy {
   	Object createMessage(byte[] bytes);
   	String getMessageBody(Object message);
   	String getOriginatingAddress(Object message);
}
