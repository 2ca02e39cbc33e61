/*
 * Runs the application-update job through ECIDRequestService and reacts to how it ends. The
 * service reports back through a one-shot pending result with request code 1. A nonzero code
 * routes to the cancelled or error flows. Code 0 records State.updatingApp and opens the
 * downloaded ecid.apk with the package installer under request code 2. Cancel sends the same
 * action with a cancel flag and returns to the root screen.
 */
package com.talmelix.ecid.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talmelix.ecid.ECIDRequestService;
import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.FlowAction;
import com.talmelix.ecid.PictureController;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.UpdateAction;

public class D34_UpdatingInformation extends Screen 
{
    @Override
    public void onCancel()
    {
        // Cancellation input
        Intent intent = new Intent(this, ECIDRequestService.class);
        intent.setAction("UpdateAppJob");
        intent.putExtra("cancel", true);
        startService(intent);
        finishToRootScreen(this);
    }

    protected void startAppDownload()
    {
        Intent intent = new Intent(this, ECIDRequestService.class);
        intent.setAction("UpdateAppJob");
        intent.putExtra("notifyintent", createPendingResult(1, new Intent(), PendingIntent.FLAG_ONE_SHOT));
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        PropertySet props = PropertySet.getInstance();

        switch (requestCode)
        {
        case 1:
            // -17 leads to the cancel flow, -6 to the save-error flow, and any other nonzero code
            // to the network-error flow. 0 is the only code treated as success.
            if (resultCode == -17)
            {
                PictureController.navigate(this, FlowAction.ACTIONCANCELLED);
            }
            else if (resultCode != 0)
            {
                if (resultCode == -6)
                    PictureController.navigate(this, UpdateAction.UPDATEAPPSAVEERROR);
                else
                    PictureController.navigate(this, UpdateAction.UPDATEAPPNETWORKERROR);
            }
            else
            {
                // The shared PropertySet is locked so the write and validate happen as one step
                // against other users of the singleton.
                synchronized (props)
                {
                    props.setInt("State.updatingApp", 1);
                    props.validate();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(EcidUtils.getFile("ecid.apk")), "application/vnd.android.package-archive");

                // Request code 2 sends the installer's outcome to the second case below.
                startActivityForResult(intent, 2);
            }
            break;

        case 2:
            // For the installer's result, 0 is Activity.RESULT_CANCELED, and that is the only code
            // that returns to the root screen.
            if (resultCode == 0)
            {
                synchronized (props)
                {
                    props.hasKey("State.updatingApp");
                }

                finishToRootScreen(this);
            }
            break;
        }
    }
    
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // The download starts only when there is no retained instance from a previous incarnation,
        // so recreating the screen does not start the job a second time.
        if (getLastNonConfigurationInstance() == null)
        {
            startAppDownload();
        }
    }
}
