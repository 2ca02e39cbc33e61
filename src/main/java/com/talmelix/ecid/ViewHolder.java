package com.talmelix.ecid;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Plain holder for a row's title, subtitle, detail and icon views.
 */
public final class ViewHolder {
    protected ViewHolder() {
    }

    TextView title;
    TextView subtitle;
    TextView detail;
    ImageView icon;
}
