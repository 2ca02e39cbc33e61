/*
 * Confirms the purchase when exactly one license is offered, showing its price from the current
 * response. Confirm sends activity event 13 for license record 0, Cancel sends event 20.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.state.HandsetState;
import com.talmelix.ecid.R;

public class D31_PurchaseConfirm extends CityIdActivity
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        HandsetState handsetstate = CityIdApplication.getHandsetStatus();
        CityIdResponse cityidresponse = null;
        switch(view.getId())
        {
        case R.id.btnConfirm:
            cityidresponse = handsetstate.sendActivityEventWithCount(13, this, 0);
            break;
        case R.id.btnCancel:
            cityidresponse = handsetstate.sendActivityEvent(20, this);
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
        setContentView(R.layout.d31_purchase_confirm);
        layoutId = R.layout.d31_purchase_confirm;
        findViewById(R.id.btnConfirm).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        // The price is in cents, shown as in D19_CityIDFreeTrialExpire.
        double d = readResponse().price;
        if(d != 0.0D)
            d /= 100D;
        ((TextView)findViewById(R.id.text)).setText(String.format(getString(R.string.d31_content), new Object[] {
            (new StringBuilder("$")).append(d).toString()
        }));
        super.refreshChargeDisplay();
    }
}
