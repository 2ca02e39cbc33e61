/*
 * Subscribed-status screen. Both OK buttons go back to D20_Landing, and Unsubscribe sends activity
 * event 38 through the shared handset state. Which buttons are shown depends on the current
 * response's allowUnsubscribe flag.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D25_SubStatusSubscribed extends CityIdActivity
    implements android.view.View.OnClickListener
{

    /**
     * Copied from the response in onCreate; it is false until then.
     */
    private boolean unsubscribeAllowed;

    public D25_SubStatusSubscribed()
    {
        unsubscribeAllowed = false;
    }

    @Override
    public void onClick(View view)
    {
        CityIdResponse cityidresponse = null;
        switch(view.getId())
        {
        case R.id.btnOK1:
            cityidresponse = new CityIdResponse(D20_Landing.class);
            break;
        case R.id.btnOK2:
            cityidresponse = new CityIdResponse(D20_Landing.class);
            break;
        case R.id.btnUnsubscribe:
            cityidresponse = CityIdApplication.getHandsetStatus().sendActivityEvent(38, this);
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
        setContentView(R.layout.d25_subscribed);
        layoutId = R.layout.d25_subscribed;
        findViewById(R.id.btnUnsubscribe).setOnClickListener(this);
        findViewById(R.id.btnOK1).setOnClickListener(this);
        findViewById(R.id.btnOK2).setOnClickListener(this);
        unsubscribeAllowed = readResponse().allowUnsubscribe;
        Button button = (Button)findViewById(R.id.btnOK1);
        Button button1 = (Button)findViewById(R.id.btnOK2);
        Button button2 = (Button)findViewById(R.id.btnUnsubscribe);
        // When unsubscribing is allowed, OK1 and Unsubscribe are shown and OK2 is hidden.
        // Otherwise all three buttons keep the layout's visibility, and listeners are set on all
        // three either way.
        if(unsubscribeAllowed)
        {
            button.setVisibility(0);
            button1.setVisibility(8);
            button2.setVisibility(0);
        }
    }
}
