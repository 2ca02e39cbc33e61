/*
 * Holds one shared zero-length int array for reuse.
 */
package com.talmelix.cityid;

public interface ConstantHolder {
    final public static int EMPTY [] = new int[0];
}
