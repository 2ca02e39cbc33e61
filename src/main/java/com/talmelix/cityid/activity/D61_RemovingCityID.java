/*
 * Progress screen while the service is removed. It waits for the server's answer to the
 * unsubscribe request: LicenseRequestService then posts to the static handler, and RemovalHandler
 * disables the components and closes the screen.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.talmelix.ecid.R;

public class D61_RemovingCityID extends CityIdActivity
{
    /** Set while this screen is open; LicenseRequestService posts to it. */
    public static Handler handler = null;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.d61_removing_cityid);
        layoutId = R.layout.d61_removing_cityid;
        progressBar = (ProgressBar)findViewById(R.id.progress);
        progressBar.setProgress(25);
        handler = new RemovalHandler(this);
    }

    @Override
    protected void onDestroy()
    {
        handler = null;
        super.onDestroy();
    }
}
