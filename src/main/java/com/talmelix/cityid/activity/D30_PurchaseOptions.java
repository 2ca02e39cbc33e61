/*
 * Lists up to three purchase options, one for each license record read under "1-1" at indexes 0 to
 * 2. Each button is labelled from its record's type, duration and price. A click sends activity
 * event 13 with the option's index as its count, so the button order must match the record
 * indexes; Cancel sends event 20.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.LicenseRecord;
import com.talmelix.cityid.state.HandsetState;
import com.talmelix.ecid.R;

public class D30_PurchaseOptions extends CityIdActivity
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        HandsetState handsetstate = CityIdApplication.getHandsetStatus();
        CityIdResponse cityidresponse = null;
        switch(view.getId())
        {
        case R.id.btnCancel:
            cityidresponse = handsetstate.sendActivityEvent(20, this);
            break;
        case R.id.btnOption1:
            // The count is the option's index, the same index used to read its license record in
            // onCreate.
            cityidresponse = handsetstate.sendActivityEventWithCount(13, this, 0);
            break;
        case R.id.btnOption2:
            cityidresponse = handsetstate.sendActivityEventWithCount(13, this, 1);
            break;
        case R.id.btnOption3:
            cityidresponse = handsetstate.sendActivityEventWithCount(13, this, 2);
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
        setContentView(R.layout.d30_purch_options);
        layoutId = R.layout.d30_purch_options;
        int ai[] = {
            R.id.btnOption1, R.id.btnOption2, R.id.btnOption3
        };
        for(int i = 0; i < ai.length; i++)
        {
            View view = findViewById(ai[i]);
            LicenseRecord licenserecord = CityIdApplication.readLicense("1-1", i);
            // When there is no record for an index, that button is set to GONE and gets no
            // listener.
            if(licenserecord == null)
            {
                view.setVisibility(8);
            } else
            {
                view.setOnClickListener(this);
                // Converts priceCents to dollars: 499 becomes 4.99 and is shown as "$4.99".
                double d = (double)licenserecord.priceCents / 100D;
                String s;
                // Type 1 with duration 1 uses the option1 text with the price only. Type 1 with
                // any other duration uses option2 with price, duration and "months", for example
                // "$4.99", "12", "months".
                if(licenserecord.licenseType == 1)
                {
                    if(licenserecord.duration == 1)
                    {
                        s = getString(R.string.dlg30_option1);
                        ((Button)view).setText(String.format(s, new Object[] {
                            (new StringBuilder("$")).append(d).toString()
                        }));
                    } else
                    {
                        s = getString(R.string.dlg30_option2);
                        ((Button)view).setText(String.format(s, new Object[] {
                            (new StringBuilder("$")).append(d).toString(), (new StringBuilder()).append(licenserecord.duration).toString(), "months"
                        }));
                    }
                } else
                if(licenserecord.duration >= 10000)
                {
                    // For other types, a duration of 10000 or more uses option3 with the price
                    // only. Anything shorter uses option2 with the duration in "days".
                    s = getString(R.string.dlg30_option3);
                    ((Button)view).setText(String.format(s, new Object[] {
                        (new StringBuilder("$")).append(d).toString()
                    }));
                } else
                {
                    s = getString(R.string.dlg30_option2);
                    ((Button)view).setText(String.format(s, new Object[] {
                        (new StringBuilder("$")).append(d).toString(), (new StringBuilder()).append(licenserecord.duration).toString(), "days"
                    }));
                }
            }
        }

        // Cancel is always wired, even when every option button is hidden.
        findViewById(R.id.btnCancel).setOnClickListener(this);
        super.refreshChargeDisplay();
    }
}
