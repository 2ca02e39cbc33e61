/*
 * Marker type: implementers take on ConstantHolder's members and add no methods.
 */
package com.talmelix.cityid;

public interface CityIdComponent extends ConstantHolder {
}
