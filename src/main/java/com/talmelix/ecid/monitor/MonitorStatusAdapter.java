/*
 * Adapter that draws one row per environment for MonitorAllActivity. The title comes from
 * BaseMonitorActivity.envNames and the status fields from the static MonitorAllActivity.statuses,
 * both indexed by row position. Each row is inflated once, and its views are cached in a
 * MonitorStatusViewHolder kept as the row's tag, which bindRow then fills.
 */
package com.talmelix.ecid.monitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmelix.ecid.R;

import java.util.List;

final class MonitorStatusAdapter extends ArrayAdapter {
	final MonitorAllActivity activity;
	LayoutInflater inflater;
	
	public MonitorStatusAdapter(MonitorAllActivity activity, Context context, List entries) {
		super(context, 0, entries);
		this.activity = activity;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Copies the text fields and the two dot icons from the status into the cached views; the icon
	 * fields are drawable resource ids passed to setImageResource.
	 */
	public void bindRow(MonitorStatus status, MonitorStatusViewHolder vh)
	{
		vh.status.setText(status.status);
		vh.tokens.setText(status.tokens);
		vh.licenses.setText(status.licenses);
		vh.wssStatusText.setText(status.wssStatus);
		vh.wssStatusDot.setImageResource(status.wssStatusIcon);
		vh.hipriStatusText.setText(status.hipriStatus);
		vh.hipriStatusDot.setImageResource(status.hipriStatusIcon);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		MonitorStatusViewHolder viewHolder = new MonitorStatusViewHolder(activity);
		// A new row has its views looked up once and cached as its tag; a recycled row reuses the
		// cached holder instead.
		if (row == null) {
			row = inflater.inflate(R.layout.monitor_status_list_layout, parent, false);
			
			viewHolder.title = (TextView) row.findViewById(R.id.title);
			viewHolder.status = (TextView) row.findViewById(R.id.status);
			viewHolder.tokens = (TextView) row.findViewById(R.id.tokens);
			viewHolder.hipriStatusDot = (ImageView) row.findViewById(R.id.hipriStatusDot);
			viewHolder.hipriStatusText = (TextView) row.findViewById(R.id.hipriStatusText);
			viewHolder.wssStatusDot = (ImageView) row.findViewById(R.id.wssStatusDot);
			viewHolder.wssStatusText = (TextView) row.findViewById(R.id.wssStatusText);
			viewHolder.licenses = (TextView) row.findViewById(R.id.licenses);
			viewHolder.logView = (TextView) row.findViewById(R.id.logView);
			
			row.setTag(viewHolder);
		}	
		else
		{
			viewHolder = (MonitorStatusViewHolder) row.getTag();
		}
		
		// Only rows up to the current environment have a status to bind. With currentEnv 2, rows 0
		// to 2 get status fields and row 3 gets only its title.
		if(MonitorAllActivity.currentEnv >= position)
		{
			MonitorStatus status = (MonitorStatus)MonitorAllActivity.statuses.get(position);
			bindRow(status, viewHolder);
		}
		viewHolder.title.setText((CharSequence) BaseMonitorActivity.envNames.get(position));
		
		return row;
	}
}
