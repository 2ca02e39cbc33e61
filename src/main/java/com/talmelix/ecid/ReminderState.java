/*
 * Data holder for one reminder: its tag, scheduled time, flags and pending intent.
 */
package com.talmelix.ecid;

import android.app.PendingIntent;
import android.text.format.Time;

public class ReminderState {
	public String tag;
	public PendingIntent pendingIntent;
	public boolean enabled;
	public boolean active;
	public Time time;
	public boolean repeating;
}
