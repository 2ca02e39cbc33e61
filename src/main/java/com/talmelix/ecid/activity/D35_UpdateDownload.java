/*
 * Runs the database-update job through ECIDRequestService, using a one-shot pending result with
 * request code 0, and navigates on the code it reports. Cancel sends the same action with a cancel
 * flag and returns to the root screen. Recreation with a retained instance does not restart the
 * job.
 */
package com.talmelix.ecid.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.talmelix.ecid.ECIDRequestService;
import com.talmelix.ecid.FlowAction;
import com.talmelix.ecid.PictureController;
import com.talmelix.ecid.UpdateAction;

public class D35_UpdateDownload extends Screen 
{
    @Override
    public void onCancel()
    {
        // Respond to Cancel click
        Intent intent = new Intent(this, ECIDRequestService.class);
        intent.setAction("UpdateDBJob");
        intent.putExtra("cancel", true);
        startService(intent);
        finishToRootScreen(this);
    }

    protected void startDbDownload()
    {
        Intent intent = new Intent(this, ECIDRequestService.class);
        intent.setAction("UpdateDBJob");
        intent.putExtra("notifyintent", createPendingResult(0, new Intent(), PendingIntent.FLAG_ONE_SHOT));
        startService(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the result code matters and the request code is ignored. 0 goes to the main menu,
        // -6 to the save-error flow, -17 to the cancelled flow, and every other code to the
        // network-error flow.
        switch (resultCode)
        {
        default:
            PictureController.navigate(this, UpdateAction.UPDATEDBNETWORKERROR);
            break;
            
        case -6:
            PictureController.navigate(this, UpdateAction.UPDATEDBSAVEERROR);
            break;
            
        case -17:
            PictureController.navigate(this, FlowAction.ACTIONCANCELLED);
            break;
            
        case 0:
            PictureController.navigate(this, FlowAction.MAINMENU);
            break;
        }
    }
    
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // The job starts only when there is no retained instance, which avoids a second download
        // after recreation.
        if (getLastNonConfigurationInstance() == null)
        {
            startDbDownload();
        }
    }
}
