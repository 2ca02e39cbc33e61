/*
 * Checks whether a newer database exists. Opening the screen sends activity event 29,
 * which starts the database downloader for this screen; its progress arrives as message 1 and its
 * outcome as a response that ActivityHandler navigates to. Cancel and Back send event 36.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class D36_DBCheckUpdates extends CityIdActivity
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        CityIdResponse cityidresponse = null;
        switch(view.getId())
        {
        case R.id.btnCancel:
            cityidresponse = CityIdApplication.getHandsetStatus().sendActivityEvent(36, this);
            break;
        default:
            break;
        }
        navigate(cityidresponse);
    }

    @Override
    public void onBackPressed()
    {
        navigate(CityIdApplication.getHandsetStatus().sendActivityEvent(36, this));
    }

    // Message 1 carries the download progress (0 to 100) in arg2.
    @Override
    protected void onMessage(Message message)
    {
        if(message.what == 1)
            ((ProgressBar)findViewById(R.id.progress)).setProgress(message.arg2);
    }

    // This source layout makes the downloader only ask whether the file changed (HEAD).
    protected int screenLayout()
    {
        return R.layout.d36_db_checkupdates;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(screenLayout());
        // The source layout tells the downloader what to do (see screenLayout).
        layoutId = screenLayout();
        findViewById(R.id.btnCancel).setOnClickListener(this);
        super.refreshChargeDisplay();
        navigate(CityIdApplication.getHandsetStatus().sendActivityEvent(29, this));
    }
}
