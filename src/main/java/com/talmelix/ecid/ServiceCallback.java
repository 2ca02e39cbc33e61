/*
 * Callback for property-set add and remove events and for label get and set by name.
 */
package com.talmelix.ecid;

public interface ServiceCallback {

	void onAdded(PropertySet property);
	void onRemoved(PropertySet property);

	String getLabel(String name, PropertySet parent);
	void setLabel(String name, PropertySet parent);
}
