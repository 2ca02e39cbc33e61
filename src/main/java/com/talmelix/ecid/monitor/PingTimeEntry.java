/*
 * Holds one ping row: its text and its time in epoch milliseconds.
 */
package com.talmelix.ecid.monitor;

public class PingTimeEntry
{
    public long timeMillis;
    public String text;
}
