/*
 * Delivers the outcome of a background database update check to the screen that started it, as a
 * CityIdResponse naming the next activity. Results that arrive after stopCheckUpdate has cleared
 * or cancelled the task are discarded. Each delivered result ends the check by clearing the task.
 */
package com.talmelix.cityid.state;

import android.os.Handler;
import android.os.Message;

import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.activity.D04_DBErrorUpdate;
import com.talmelix.cityid.activity.D20_Landing;
import com.talmelix.cityid.activity.D29_DBAskRedownload;
import com.talmelix.cityid.activity.D65_DBUpdateAvailable;
import com.talmelix.cityid.activity.D66_DBErrorCheckUpdate;
import com.talmelix.cityid.activity.PlaceholderActivity;

class DbUpdateHandler extends Handler
{

    final HandsetState handsetState;

    DbUpdateHandler(HandsetState handsetstate)
    {
        super();
        handsetState = handsetstate;
    }

    // Forwards the result of the database update check to the activity that started it.
    @Override
    public void handleMessage(Message message)
    {
        if(handsetState.checkUpdateTask == null || handsetState.checkUpdateTask.cancelled)
            return;
        Message message1 = handsetState.checkUpdateTask.activity.handler.obtainMessage();
        message1.what = 0;
        // A what of 0 with arg1 1 means an update exists, shown as a redownload prompt when arg2
        // is 304. A what of 3 or 4 signals an error. Other codes still send a message, with no
        // response object.
        switch(message.what)
        {
        case 0:
            if(message.arg1 == 1)
            {
                if(message.arg2 == 304)
                {
                    message1.obj = new CityIdResponse(D29_DBAskRedownload.class);
                    break;
                }
                message1.obj = new CityIdResponse(D65_DBUpdateAvailable.class);
                break;
            }
            message1.obj = new CityIdResponse(handsetState.userLaunched ? D20_Landing.class : PlaceholderActivity.class);
            break;

        case 3:
            message1.obj = new CityIdResponse(D04_DBErrorUpdate.class);
            break;

        case 4:
            if(message.arg1 == 1)
            {
                message1.obj = new CityIdResponse(D66_DBErrorCheckUpdate.class);
                break;
            }
            message1.obj = new CityIdResponse(D04_DBErrorUpdate.class);
            break;

        default:
            break;
        }
        message1.sendToTarget();
        handsetState.checkUpdateTask = null;
    }
}
