/*
 * Declares a single no-argument refresh callback for implementers.
 */
package com.talmelix.ecid;

public interface Refreshable {
   void refresh();
}
