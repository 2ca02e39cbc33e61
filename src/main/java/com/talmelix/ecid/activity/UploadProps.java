/*
 * Starts ECIDRequestService with the UploadPropertiesJob action and finishes immediately, so
 * nothing is shown.
 */
package com.talmelix.ecid.activity;

import android.content.Intent;
import android.os.Bundle;

import com.talmelix.ecid.Constants;
import com.talmelix.ecid.ECIDRequestService;

public class UploadProps extends AppActivity implements Constants
{
    /*
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = new Intent(this, ECIDRequestService.class);
        intent.setAction("UploadPropertiesJob");
        startService(intent);
        
        // Finishing in onCreate leaves the started service to do the work after the activity is
        // gone.
        finish();
    }
}
