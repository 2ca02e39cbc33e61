/*
 * Hands control to PictureController.navigate with FlowAction.START once AppActivity's
 * creation has run, and adds nothing else.
 */
package com.talmelix.ecid.activity;

import android.os.Bundle;

import com.talmelix.ecid.PictureController;
import com.talmelix.ecid.FlowAction;

/**
 * Launch activity that navigates to the start destination.
 */
public class UserLaunch extends AppActivity {

    /*
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PictureController.navigate(UserLaunch.this, FlowAction.START);
    }

}
