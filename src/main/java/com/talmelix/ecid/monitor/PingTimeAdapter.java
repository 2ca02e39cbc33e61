/*
 * Adapter that shows PingTimeEntry items as rows of text plus a relative time. Each row is
 * inflated once, and its two text views are cached in a PingTimeViewHolder kept as the row's tag.
 */
package com.talmelix.ecid.monitor;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talmelix.ecid.R;

import java.util.List;

// An array adapter for the ArrayList.
final class PingTimeAdapter extends ArrayAdapter
{
    LayoutInflater inflater;

    public PingTimeAdapter( Context context, List entries)
    {
        super(context, 0, entries);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        PingTimeViewHolder viewHolder;
        if (row == null) {
            row = inflater.inflate(R.layout.receive_sms_ping_time_list_item, parent, false);

            viewHolder = new PingTimeViewHolder();
            viewHolder.text = (TextView)row.findViewById(R.id.text);
            viewHolder.time = (TextView)row.findViewById(R.id.time);

            row.setTag(viewHolder);
        }
        else
        {
            viewHolder = (PingTimeViewHolder)row.getTag();
        }

        // Items must be PingTimeEntry objects, because the result of getItem is cast.
        PingTimeEntry entry = (PingTimeEntry)getItem(position);
        viewHolder.text.setText(entry.text);

        // Gives a relative time with minute resolution, switching to a date for entries older than
        // a week. The result usually joins the relative part and a clock time with a comma.
        String timeString = DateUtils.getRelativeDateTimeString(
                getContext(), entry.timeMillis, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();

        // Replace the first comma and the character after it with a line break.
        int commaPos = timeString.indexOf(',');
        // For "5 mins ago, 10:15" the comma and the space after it become a break, giving two
        // lines; a string without a comma is shown unchanged.
        if (commaPos != -1)
        {
            timeString = timeString.substring(0, commaPos) +
                '\n' +
                timeString.substring(commaPos + 2);
        }
        viewHolder.time.setText(timeString);

        return row;
    }
}
