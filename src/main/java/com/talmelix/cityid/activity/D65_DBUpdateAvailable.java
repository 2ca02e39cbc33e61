/*
 * Tells the user that a newer database is available. Download opens D35_DBDownload and Cancel
 * returns to D20_Landing; neither sends an activity event.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D65_DBUpdateAvailable extends CityIdActivity
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        CityIdResponse cityidresponse = null;
        switch(view.getId())
        {
        case R.id.btnDownload:
            cityidresponse = new CityIdResponse(D35_DBDownload.class);
            break;
        case R.id.btnCancel:
            cityidresponse = new CityIdResponse(D20_Landing.class);
            break;
        default:
            break;
        }
        navigate(cityidresponse);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.d65_db_update_available);
        layoutId = R.layout.d65_db_update_available;
        findViewById(R.id.btnDownload).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        super.refreshChargeDisplay();
    }
}
