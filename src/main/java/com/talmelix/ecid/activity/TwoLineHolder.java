package com.talmelix.ecid.activity;

import android.widget.TextView;

/**
 * Row holder stored as the view tag so recycled pick_list_item rows skip findViewById.
 */
class TwoLineHolder {
    /**
     * WIDGET: from pick_list_item
     */
    TextView primaryText;

    /**
     * WIDGET: from pick_list_item
     */
    TextView secondaryText;
}
