/*
 * Shows the end-of-free-trial dialog, with the price taken from the current response. Each button,
 * and the back key, becomes an activity event sent through the shared handset state, and the
 * screen then navigates to whatever response that event returns. Yes sends 37, No sends 17 and
 * Remind Me Later sends 18, while back picks between 17 and 18.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talmelix.cityid.TalmelixBuild;
import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.state.HandsetState;
import com.talmelix.ecid.R;

public class D19_CityIDFreeTrialExpire extends CityIdActivity implements android.view.View.OnClickListener
{

    /**
     * Back never simply closes this screen. In states 8 and 7 it goes straight to
     * PlaceholderActivity; otherwise it sends the same event as No (17) or Remind Me Later (18).
     */
    @Override
    public void onBackPressed()
    {
        if(CityIdApplication.getHandsetStatus().state == 8 || CityIdApplication.getHandsetStatus().state == 7)
        {
            CityIdResponse response = new CityIdResponse();
            response.activityClass = PlaceholderActivity.class;
            navigate(response);
        } else
        {
            // Back counts as Remind Me Later when the response offered that button, or when the
            // user launched the app in state 2 with fewer than 10 expire notifications so far. For
            // example, userLaunched in state 2 with 9 notifications gives 18, while 10 gives 17
            // unless remindMeLater is set.
            boolean flag = readResponse().remindMeLater;
            boolean flag1 = flag;
            if(CityIdApplication.getHandsetStatus().userLaunched)
            {
                flag1 = flag;
                if(CityIdApplication.getHandsetStatus().state == 2)
                {
                    flag1 = flag;
                    if(CityIdApplication.getHandsetStatus().expireNotifications < 10)
                        flag1 = true;
                }
            }
            navigate(CityIdApplication.getHandsetStatus().sendActivityEvent(flag1 ? 18 : 17, this));
        }
    }

    @Override
    public void onClick(View view)
    {
        HandsetState handsetstate = CityIdApplication.getHandsetStatus();
        CityIdResponse cityidresponse = null;
        switch(view.getId())
        {
        case R.id.btnYes:
            cityidresponse = handsetstate.sendActivityEvent(37, this);
            break;
        case R.id.btnNo:
            cityidresponse = handsetstate.sendActivityEvent(17, this);
            break;
        case R.id.btnRemindMeLater:
            cityidresponse = handsetstate.sendActivityEvent(18, this);
            break;
        // Any other view id leaves the response null, and it is still passed to navigate.
        default:
            break;
        }
        navigate(cityidresponse);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.d19_cityid_ftexpire);
        layoutId = R.layout.d19_cityid_ftexpire;
        CityIdResponse cityidresponse = readResponse();
        String s = getString(R.string.dlg19_content);
        TextView textview = (TextView)findViewById(R.id.text);
        // The price is in cents: 299 becomes 2.99 and shows as "$2.99", while zero skips the
        // division and shows as "$0.0".
        double d = cityidresponse.price;
        if(d != 0.0D)
            d /= 100D;
        textview.setText(String.format(s, new Object[] {
            (new StringBuilder("$")).append(d).toString()
        }));
        Button button = (Button)findViewById(R.id.btnRemindMeLater);
        // The button is only made visible here. When remindMeLater is false it keeps the
        // visibility set by the layout, but its listener is attached either way.
        if(cityidresponse.remindMeLater)
            button.setVisibility(0);
        findViewById(R.id.btnYes).setOnClickListener(this);
        findViewById(R.id.btnNo).setOnClickListener(this);
        findViewById(R.id.btnRemindMeLater).setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyevent)
    {
        // The platform only calls onBackPressed from API level 5 on, so older releases route the
        // first back press (key code 4, no repeat) to it by hand.
        if(TalmelixBuild.SDK < 5 && i == 4 && keyevent.getRepeatCount() == 0)
        {
            onBackPressed();
            return true;
        } else
        {
            return super.onKeyDown(i, keyevent);
        }
    }
}
