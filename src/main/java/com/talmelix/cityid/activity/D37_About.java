/*
 * About screen: shows the application version and the database version passed in the response's
 * details. OK returns to D20_Landing through AboutOkClickListener.
 */
package com.talmelix.cityid.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.talmelix.ecid.R;

public class D37_About extends CityIdActivity
{

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.d37_about);
        layoutId = R.layout.d37_about;
        findViewById(R.id.btnOK).setOnClickListener(new AboutOkClickListener(this));
        ((TextView)findViewById(R.id.text)).setText(String.format(getString(R.string.d37_content), new Object[] {
            getString(R.string.Version), readResponse().details
        }));
    }
}
