/*
 * End-of-term subscription screen with two buttons. Renew sends activity event 37 and No sends 17
 * through the shared handset state, and the returned response decides where navigate goes next.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.state.HandsetState;
import com.talmelix.ecid.R;

public class D21_SubStatusEndOfTerm extends CityIdActivity
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        HandsetState handsetstate = CityIdApplication.getHandsetStatus();
        CityIdResponse cityidresponse = null;
        switch(view.getId())
        {
        case R.id.btnNo:
            cityidresponse = handsetstate.sendActivityEvent(17, this);
            break;
        case R.id.btnRenew:
            cityidresponse = handsetstate.sendActivityEvent(37, this);
            break;
        default:
            break;
        }
        // An unmatched view id leaves the response null, and it is still passed to navigate.
        navigate(cityidresponse);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.d21_sub_eot);
        layoutId = R.layout.d21_sub_eot;
        findViewById(R.id.btnRenew).setOnClickListener(this);
        findViewById(R.id.btnNo).setOnClickListener(this);
    }
}
