/*
 * Asks the user to confirm removing the service. Confirm sends activity event 15, Cancel closes the screen.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D54_ConfirmRemoval extends CityIdActivity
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
            cityidresponse = new CityIdResponse(PlaceholderActivity.class);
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
        setContentView(R.layout.d54_confirm_removal);
        layoutId = R.layout.d54_confirm_removal;
        findViewById(R.id.btnConfirm).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }
}
