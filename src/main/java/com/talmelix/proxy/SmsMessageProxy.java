/*
 * Parses SMS PDUs through an ISmsMessageProxy implementation chosen once, when the class loads.
 * SDK level 4 or above uses SmsMessageProxyV4 and lower levels use V1; the class is loaded by
 * name, so only the chosen one is loaded. Callers call parsePdu first, and getSender and
 * getMessageBody then read the stored message.
 */
package com.talmelix.proxy;

import android.os.Build;
import android.util.Log;

public class SmsMessageProxy {

	static ISmsMessageProxy impl = createImpl();

	/**
	 * Any failure, including an unparsable SDK string, is logged and leaves impl null.
	 */
	static ISmsMessageProxy createImpl() {
		int sdkVersion = 0;
		ISmsMessageProxy obj = null;
		try {

			sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			String name = "com.talmelix.proxy.";
			if (sdkVersion >= 4) {
				name += "SmsMessageProxyV4";
			} else {
				name += "SmsMessageProxyV1";
			}
			Class<? extends ISmsMessageProxy> clazz = Class.forName(name)
					.asSubclass(ISmsMessageProxy.class);
			obj = clazz.newInstance();
		} catch (Throwable t) {
			Log.d("SmsMessageProxy",
					"Could not instantiate SmsMessageProxy for SDK level "
							+ sdkVersion);
			t.printStackTrace();
		}
		return obj;
	}

	Object message;

	/**
	 * Returns false when parsing yields null, or when impl is null and no message was set before.
	 */
	public boolean parsePdu(byte[] pdu) {

		if (impl != null) {
			message = impl.createMessage(pdu);
		}
		return (message != null);

	}

	public String getSender() {
		return impl != null ? impl.getOriginatingAddress(message) : null;
	}

	public String getMessageBody() {
		return impl != null ? impl.getMessageBody(message) : null;
	}

}
