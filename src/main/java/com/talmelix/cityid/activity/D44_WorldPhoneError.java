/*
 * Tells the user that no purchase option is available. OK sends activity event 22.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D44_WorldPhoneError extends CityIdActivity
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        CityIdResponse cityidresponse = null;
        switch(view.getId())
        {
        case R.id.btnOK:
            cityidresponse = CityIdApplication.getHandsetStatus().sendActivityEvent(22, this);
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
        setContentView(R.layout.d44_worldphone_error);
        layoutId = R.layout.d44_worldphone_error;
        findViewById(R.id.btnOK).setOnClickListener(this);
    }
}
