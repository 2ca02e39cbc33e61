package com.talmelix.ecid.activity;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the widgets of a row inflated by MenuAdapter.
 */
public class MenuItemViewHolder {

    /**
     * WIDGET: image
     */
    public ImageView icon;

    /**
     * WIDGET: text1
     */
    public TextView primaryText;

    /**
     * COLOR: default text color of primaryText
     */
    public int primaryColor;

    /**
     * WIDGET: text2
     */
    public TextView secondaryText;

    /**
     * COLOR: default text color of secondaryText
     */
    public int secondaryColor;

    /**
     * WIDGET: checkbox
     */
    public CheckBox checkBox;

    /**
     * Protected so that only the package or subclasses create holders.
     */
    protected MenuItemViewHolder() {
    }
}
