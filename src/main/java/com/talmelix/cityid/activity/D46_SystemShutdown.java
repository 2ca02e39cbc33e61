/*
 * Tells the user that the service has been shut down, with the server's message saved as
 * SHUTDOWN_MESSAGE or a default text. OK closes the screen.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.ecid.R;

public class D46_SystemShutdown extends CityIdActivity
{

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.d46_system_shutdown);
        layoutId = R.layout.d46_system_shutdown;
        findViewById(R.id.btnOK).setOnClickListener(new ShutdownDismissListener(this));
        String s = CityIdApplication.getAppString("SHUTDOWN_MESSAGE");
        if(s == null || s.length() == 0)
            s = getString(R.string.dlg46_content);
        ((TextView)findViewById(R.id.text)).setText(s);
    }
}
