/*
 * Declares one no-argument reload method for implementers to provide.
 */
package com.talmelix.ecid;

public interface Reloadable
{
	public void reload();
}
