/*
 * Asks when to end the subscription. Immediately sends activity event 15, At End Of Billing Period
 * sends event 16, and Cancel returns to D20_Landing without sending any event.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D33_UnsubscribeConfirm extends CityIdActivity
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        CityIdResponse cityidresponse = null;
        switch(view.getId())
        {
        case R.id.btnImmediately:
            cityidresponse = CityIdApplication.getHandsetStatus().sendActivityEvent(15, this);
            break;
        case R.id.btnEndOfPeriod:
            cityidresponse = CityIdApplication.getHandsetStatus().sendActivityEvent(16, this);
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
        setContentView(R.layout.d33_unsubscribe_confirm);
        layoutId = R.layout.d33_unsubscribe_confirm;
        findViewById(R.id.btnImmediately).setOnClickListener(this);
        findViewById(R.id.btnEndOfPeriod).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }
}
