/*
 * Tells the user that a license change is still pending and offers an OK button that returns to
 * D20_Landing. The pending code in the current response picks which message is shown.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D26_Lic_Waiting extends CityIdActivity
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        CityIdResponse cityidresponse = null;
        switch(view.getId())
        {
        case R.id.btnOK:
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
        setContentView(R.layout.d26_lic_waiting);
        layoutId = R.layout.d26_lic_waiting;
        findViewById(R.id.btnOK).setOnClickListener(this);
        CityIdResponse cityidresponse = readResponse();
        String s = getString(R.string.dlg26_content);
        TextView textview = (TextView)findViewById(R.id.text);
        String s1;
        // Codes 1, 2 and 3 map to the subscribe, unsubscribe and free-trial strings. Any other
        // value, including 0, fills the format with the literal "none".
        if(cityidresponse.pending == 1)
            s1 = getString(R.string.PendingSubscribe);
        else
        if(cityidresponse.pending == 2)
            s1 = getString(R.string.PendingUnsubscribe);
        else
        if(cityidresponse.pending == 3)
            s1 = getString(R.string.PendingFreeTrial);
        else
            s1 = "none";
        textview.setText(String.format(s, new Object[] {
            s1
        }));
    }
}
