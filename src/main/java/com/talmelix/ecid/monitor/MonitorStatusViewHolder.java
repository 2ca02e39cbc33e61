/*
 * Caches the views of one monitor status row, so MonitorStatusAdapter can refill recycled rows
 * without looking the views up again.
 */
package com.talmelix.ecid.monitor;

import android.widget.ImageView;
import android.widget.TextView;

public class MonitorStatusViewHolder
{	
	final MonitorAllActivity activity;
	public MonitorStatusViewHolder(MonitorAllActivity activity)
	{
		this.activity =  activity;
	}
	TextView title;
	TextView status;
	TextView tokens;
	ImageView hipriStatusDot;
	TextView hipriStatusText;
	ImageView wssStatusDot;
	TextView wssStatusText;
	TextView licenses;
	TextView logView;
}
