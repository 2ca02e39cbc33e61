/*
 * Asks the user to confirm stopping the free trial. Confirm sends activity event 15, Cancel returns to D20_Landing.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D58_ConfirmStopTrial extends CityIdActivity
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        CityIdResponse cityidresponse = null;
        switch(view.getId())
        {
        case R.id.btnConfirm:
            cityidresponse = CityIdApplication.getHandsetStatus().sendActivityEvent(15, this);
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
        setContentView(R.layout.d58_confirm_stop_trial);
        layoutId = R.layout.d58_confirm_stop_trial;
        findViewById(R.id.btnConfirm).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }
}
