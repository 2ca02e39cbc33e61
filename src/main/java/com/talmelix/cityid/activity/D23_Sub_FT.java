/*
 * Offers a subscription while the free trial runs. The text shows the remaining days and the price
 * from the current response. Subscribe sends activity event 37, and Continue Trial returns to
 * D20_Landing without sending any event.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D23_Sub_FT extends CityIdActivity
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        CityIdResponse cityidresponse = null;
        switch(view.getId())
        {
        case R.id.btnSubscribe:
            cityidresponse = CityIdApplication.getHandsetStatus().sendActivityEvent(37, this);
            break;
        case R.id.btnContinueTrial:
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
        setContentView(R.layout.d23_sub_ft);
        layoutId = R.layout.d23_sub_ft;
        findViewById(R.id.btnSubscribe).setOnClickListener(this);
        findViewById(R.id.btnContinueTrial).setOnClickListener(this);
        CityIdResponse cityidresponse = readResponse();
        // The price is in cents, so 499 shows as "$4.99"; zero is left as it is.
        double d = cityidresponse.price;
        if(d != 0.0D)
            d /= 100D;
        int i;
        String s;
        // The plural unit is used only for more than one day, so both 0 and 1 get the singular
        // string. The format arguments go in the order days, unit, price.
        if(cityidresponse.days > 1)
            i = R.string.days;
        else
            i = R.string.day;
        s = getString(i);
        ((TextView)findViewById(R.id.text)).setText(String.format(getString(R.string.dlg23_content_1), new Object[] {
            Integer.valueOf(cityidresponse.days), s, (new StringBuilder("$")).append(d).toString()
        }));
    }
}
