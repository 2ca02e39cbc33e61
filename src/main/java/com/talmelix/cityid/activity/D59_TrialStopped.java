/*
 * Tells the user that the free trial has been stopped. OK sends activity event 22.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D59_TrialStopped extends CityIdActivity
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
        setContentView(R.layout.d59_trial_stopped);
        layoutId = R.layout.d59_trial_stopped;
        findViewById(R.id.btnOK).setOnClickListener(this);
    }
}
