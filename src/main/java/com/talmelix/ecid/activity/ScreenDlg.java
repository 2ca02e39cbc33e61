/*
 * Screen subclass that adds no behavior of its own.
 */
package com.talmelix.ecid.activity;

import android.os.Bundle;

public class ScreenDlg extends Screen {
    @Override
    protected void onCreate (Bundle icicle)
    {
        super.onCreate(icicle);
    }
}
