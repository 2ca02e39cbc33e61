/*
 * Sends the service request that arrives in this screen's "requestintent" extra, adding a one-shot
 * pending result that carries a copy of this screen's extras. When the result comes back, the
 * destination named by the successinput, cancelinput or failinput extra is read and navigated to.
 * Cancel forwards a cancel flag to the same service action. With immediatecancel set, it also
 * navigates away at once and marks the screen cancelled, so the later result is ignored.
 */
package com.talmelix.ecid.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.talmelix.ecid.ECIDRequestService;
import com.talmelix.ecid.PictureController;
import com.talmelix.ecid.R;

/**
 * Starts the request passed in "requestintent" and navigates on when it completes.
 */
public class D43_ContactServer extends Screen
{
    @Override
    public void onCancel()
    {
        // Does nothing when no cancelinput extra was given, or when no request was started.
        if (hasCancelInput && pendingAction != null)
        {
            // Cancellation input
            if (cancelImmediately)
            {
                // Set before the cancel is sent, so a result that arrives afterwards is dropped in
                // onActivityResult.
                cancelled = true;
            }
            Intent intent = new Intent(this, ECIDRequestService.class);
            intent.setAction(pendingAction);
            intent.putExtra("cancel", true);
            startService(intent);
            if (cancelImmediately)
            {
                PictureController.navigate(this, PictureController.readDestination(getIntent(), "cancelinput"));
            }
        }
    }

    protected void startRequest()
    {
        Intent intent = getIntent();
        Intent requestintent = (Intent) intent.getParcelableExtra("requestintent");
        if (requestintent != null)
        {
            // The action is kept so that cancel can target the same service job. Without a request
            // intent it stays null, and cancel does nothing.
            pendingAction = requestintent.getAction();
            Intent resultintent = new Intent();
            // The destination extras travel back in the result's data, which is where
            // onActivityResult reads them.
            resultintent.putExtras(intent);
            requestintent.putExtra("notifyintent", createPendingResult(0, resultintent, PendingIntent.FLAG_ONE_SHOT));
            startService(requestintent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!cancelled)
        {
            try
            {
                // Example: 0 uses successinput, and -17 uses cancelinput only when that extra
                // exists. Any other code, including -17 without cancelinput, uses failinput.
                PictureController.navigate(this, 
                        PictureController.readDestination(data, resultCode == 0 ? "successinput" 
                                : ((hasCancelInput && resultCode == -17) ? "cancelinput" 
                                        : "failinput")));
            }
            catch (Exception pcex)
            {
                // A destination that cannot be read or used is logged, and the screen stays where
                // it is.
                Log.w("D43_ContactServer", "onActivityResult Invalid " + pcex);
            }
        }
    }

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        Intent intent = getIntent();

        hasCancelInput = intent.hasExtra("cancelinput");
        if (!hasCancelInput)
        {
            // Hides the cancel button when there is no cancel destination.
            View v = findViewById(R.id.button1);
            v.setVisibility(View.GONE);
        }
        cancelImmediately = intent.getBooleanExtra("immediatecancel", false);

        // The request is sent only when there is no retained instance, so recreation does not send
        // it twice.
        if (getLastNonConfigurationInstance() == null)
        {
            startRequest();
        }
    }

    protected String pendingAction = null;
    protected boolean cancelImmediately = false;
    protected boolean cancelled = false;
    protected boolean hasCancelInput = false;
}
