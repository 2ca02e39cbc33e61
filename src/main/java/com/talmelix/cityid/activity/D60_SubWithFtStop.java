/*
 * Subscription status during the free trial: the text shows the remaining days (0 once the trial
 * has run out) and the price from the current response. Subscribe sends activity event 37,
 * Continue Trial returns to D20_Landing and Stop Trial opens D58_ConfirmStopTrial.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D60_SubWithFtStop extends CityIdActivity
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
        case R.id.btnStopTrial:
            cityidresponse = new CityIdResponse(D58_ConfirmStopTrial.class);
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
        setContentView(R.layout.d60_sub_with_ft_stop);
        layoutId = R.layout.d60_sub_with_ft_stop;
        findViewById(R.id.btnSubscribe).setOnClickListener(this);
        findViewById(R.id.btnContinueTrial).setOnClickListener(this);
        findViewById(R.id.btnStopTrial).setOnClickListener(this);
        CityIdResponse cityidresponse = readResponse();
        // The price is in cents, shown as in D23_Sub_FT.
        double d = cityidresponse.price;
        if(d != 0.0D)
            d /= 100D;
        String s = (new StringBuilder("$")).append(d).toString();
        TextView textview = (TextView)findViewById(R.id.text);
        if(cityidresponse.days > 0)
            textview.setText(String.format(getString(R.string.d60_content), new Object[] {
                Integer.valueOf(cityidresponse.days), getString(cityidresponse.days > 1 ? R.string.days : R.string.day), s
            }));
        else
            textview.setText(String.format(getString(R.string.d60_content_ended), new Object[] {
                s
            }));
    }
}
