/*
 * Caches the text and time views of one ping time row.
 */
package com.talmelix.ecid.monitor;

import android.widget.TextView;

final class PingTimeViewHolder
{
    TextView text;
    TextView time;
}
