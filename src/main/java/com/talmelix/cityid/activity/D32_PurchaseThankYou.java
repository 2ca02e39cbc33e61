/*
 * Thanks the user after a purchase option was chosen and the subscribe request was sent. OK sends
 * activity event 22.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D32_PurchaseThankYou extends CityIdActivity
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
        setContentView(R.layout.d32_purchase_thankyou);
        layoutId = R.layout.d32_purchase_thankyou;
        findViewById(R.id.btnOK).setOnClickListener(this);
    }
}
