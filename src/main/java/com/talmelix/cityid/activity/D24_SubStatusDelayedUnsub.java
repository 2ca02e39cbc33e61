/*
 * Screen for a subscription that is set to end later, showing the remaining days from the current
 * response. Renew sends activity event 37, and No returns to D20_Landing without sending an event.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D24_SubStatusDelayedUnsub extends CityIdActivity
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        CityIdResponse cityidresponse = null;
        switch(view.getId())
        {
        case R.id.btnNo:
            cityidresponse = new CityIdResponse(D20_Landing.class);
            break;
        case R.id.btnRenew:
            cityidresponse = CityIdApplication.getHandsetStatus().sendActivityEvent(37, this);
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
        setContentView(R.layout.d24_sub_delay_unsub);
        layoutId = R.layout.d24_sub_delay_unsub;
        findViewById(R.id.btnRenew).setOnClickListener(this);
        findViewById(R.id.btnNo).setOnClickListener(this);
        CityIdResponse cityidresponse = readResponse();
        String s = getString(R.string.dlg24_content);
        int i;
        String s1;
        // The plural string is used only when days is above 1, so 1 is shown with the singular
        // unit and 0 also takes the singular. The format receives the count first, then the unit.
        if(cityidresponse.days > 1)
            i = R.string.days;
        else
            i = R.string.day;
        s1 = getString(i);
        ((TextView)findViewById(R.id.text)).setText(String.format(s, new Object[] {
            Integer.valueOf(cityidresponse.days), s1
        }));
    }
}
