package com.talmelix.ecid;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Plain holder for a row's three text views (title, subtitle, detail) and its picture.
 */
public final class ViewHolder {
    protected ViewHolder() {
    }

    TextView text1;
    TextView text2;
    TextView text3;
    ImageView image;
}
