/*
 * Holds one shared zero-length int array for implementing classes.
 */
package com.talmelix.ecid;

public interface Constants {
   int[] EMPTY_INT_ARRAY = new int[0];
}
