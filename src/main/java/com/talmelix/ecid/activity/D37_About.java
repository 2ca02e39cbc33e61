/*
 * About screen that adds a row of status dots to its layout. When the ShowD37WSStatus preference
 * is set, it registers as MobileHipriConnectionManager's listener, hides the WSS status and shows
 * the hipri status text and icon. Otherwise all four status views are hidden. Network changes and
 * refresh calls are not handled inline; each is posted as a task to this screen's handler. The
 * listener is cleared in onDestroy.
 */
package com.talmelix.ecid.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmelix.network.MobileHipriConnectionManager;
import com.talmelix.network.NetworkListener;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.R;
import com.talmelix.ecid.Refreshable;

public class D37_About extends Screen implements NetworkListener, Refreshable
{
    /**
     * Created with the activity, so it posts to the looper of the thread that builds the screen.
     * Callbacks therefore run their UI work on that thread.
     */
    protected Handler handler = new Handler();

    public void hideWssStatus()
    {
        findViewById(R.id.wssStatusText).setVisibility(View.INVISIBLE);
        findViewById(R.id.wssStatusDot).setVisibility(View.INVISIBLE);
    }

    @Override
    public void refresh()
    {
        handler.post(new AboutRefreshTask(this));
    }

    @Override
    public void onNetworkChanged()
    {
        // The callback only queues AboutReloadTask, so the view changes happen later on the
        // handler's thread.
        handler.post(new AboutReloadTask(this));
    }

    public void updateHipriStatus()
    {
        TextView textView = (TextView) findViewById(R.id.hipriStatusText);
        textView.setText(MobileHipriConnectionManager.getStatusText());
        ImageView imgView = (ImageView) findViewById(R.id.hipriStatusDot);
        // Update the status icon
        imgView.setImageResource(MobileHipriConnectionManager.getStatusIcon());
    }

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Add status dots to the screen
        ViewGroup parent = (ViewGroup) findViewById(R.id.screen);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because parent is non-null, the inflated dots are attached under R.id.screen.
        inflater.inflate(R.layout.d37_status_dots, parent);

        // Only populate if the preference is set
        if (PropertySet.getInstance().getBoolean("State.Prefs.ShowD37WSStatus"))
        {
            // From here on the manager can call onNetworkChanged until onDestroy clears the
            // listener.
            MobileHipriConnectionManager.setListener((NetworkListener) this);
            hideWssStatus();
            updateHipriStatus();
        }
        else
        {
            // Hide data status dots
            findViewById(R.id.wssStatusText).setVisibility(View.INVISIBLE);
            findViewById(R.id.wssStatusDot).setVisibility(View.INVISIBLE);
            findViewById(R.id.hipriStatusText).setVisibility(View.INVISIBLE);
            findViewById(R.id.hipriStatusDot).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The listener is cleared before the screen goes away, even when it was never set, so the
        // manager stops calling into a destroyed screen.
        MobileHipriConnectionManager.setListener(null);
        super.onDestroy();
    }
}
