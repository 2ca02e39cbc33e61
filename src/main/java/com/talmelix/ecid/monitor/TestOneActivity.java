/*
 * Shows the status of one selected environment in text and image views and lets the user refresh
 * it. onCreate binds the views, fills a spinner with the environment names, registers for network
 * and status callbacks and then resets the monitor. The resetMonitor override re-reads and shows
 * the status after each reset, so both the update button and any reset refresh the display.
 * Callbacks act only while the shared controller state is MONITOR_TEST_ONE, and they post a
 * TestOneRefreshRunnable to the handler.
 */
package com.talmelix.ecid.monitor;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talmelix.network.MobileHipriConnectionManager;
import com.talmelix.network.NetworkListener;
import com.talmelix.ecid.R;
import com.talmelix.ecid.Constants;
import com.talmelix.ecid.Refreshable;

public class TestOneActivity extends BaseMonitorActivity implements View.OnClickListener, NetworkListener, Constants, Refreshable, StatusListener {
    Spinner envSpinner;
    TextView statusText;
    TextView tokensText;
    ImageView hipriStatusDot;
    TextView hipriStatusText;
    ImageView wssStatusDot;
    TextView wssStatusText;
    TextView licensesText;
    
    TextView logView;
    Button updateButton;
    
	protected int envIndex;
    protected String envName;
    
    /**
     * Null names are skipped, so spinner positions match environment indices only when no name is
     * null.
     */
    protected void populateEnvAdapter(ArrayAdapter adapter) {
  	  int i;
  	  String envName;
  	  for (i = 0; i < envNames.size(); i++) {
  		  envName =(String)envNames.get(i);
  		  if (envName != null)
  			  adapter.add(envName);
  	  }
    }
    
    @Override
    public void resetMonitor() {
    	super.resetMonitor();
    	refreshStatus();
    }

	/**
	 * Expects a non-null status, and the views must already be bound by onCreate.
	 */
	public void showStatus(MonitorStatus status) {
		statusText.setText(status.status);
		tokensText.setText(status.tokens);
		licensesText.setText(status.licenses);
		
		wssStatusText.setText(status.wssStatus);
		wssStatusDot.setImageResource(status.wssStatusIcon);
		
		hipriStatusText.setText(status.hipriStatus);
		hipriStatusDot.setImageResource(status.hipriStatusIcon);
	}
	
	public void refreshStatus() {
		showStatus(readStatus());
	}
	
	public void scheduleRefresh() {
		handler.post(new TestOneRefreshRunnable(this));
	}

	@Override
	public void onStatusChanged() {
		// The mode check stops this screen from refreshing once the shared state has moved to
		// another mode, such as MONITOR_ALL.
		if (MonitorController.getInstance().monitorState == MonitorAction.MONITOR_TEST_ONE)
			scheduleRefresh();
	}
	
	@Override
	public void refresh() {
		if (MonitorController.getInstance().monitorState == MonitorAction.MONITOR_TEST_ONE)
			scheduleRefresh();
	}
	
	@Override
	public void onNetworkChanged() {
		if (MonitorController.getInstance().monitorState == MonitorAction.MONITOR_TEST_ONE)
			scheduleRefresh();
	}
	
	@Override
	public void onBackPressed() {
		// Returns the shared state to MONITOR_START before leaving.
		restartMonitor();
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		// DelayedActionService is not cleared here because this screen never registers with it.
		MobileHipriConnectionManager.setListener(null);
		MonitorController.getInstance().setListener(null);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		resetMonitor();
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monitor_test_one_activity);
		
		// restartMonitor sets MONITOR_START, so MONITOR_TEST_ONE must be assigned after it.
		restartMonitor();
		MonitorController controller = MonitorController.getInstance();
		controller.monitorState = MonitorAction.MONITOR_TEST_ONE;
		envSpinner = (Spinner)findViewById(R.id.spinner1);
        
        statusText = (TextView)findViewById(R.id.status);
        tokensText = (TextView)findViewById(R.id.tokens);
        
        hipriStatusDot = (ImageView)findViewById(R.id.hipriStatusDot);
        hipriStatusText = (TextView)findViewById(R.id.hipriStatusText);
        
        wssStatusDot = (ImageView)findViewById(R.id.wssStatusDot);
        wssStatusText = (TextView)findViewById(R.id.wssStatusText);

        licensesText = (TextView)findViewById(R.id.licenses);
        
        logView = (TextView)findViewById(R.id.logView);
        updateButton = (Button)findViewById(R.id.btnUpdate);
        updateButton.setOnClickListener(this);
                
        // Called only after the views are bound, since showStatus writes to them.
        refreshStatus();
        
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		populateEnvAdapter(adapter);
		
		envSpinner.setAdapter(adapter);
		
		// Starts on the environment the controller has selected; that index lines up with the
		// spinner only when no name was skipped.
		envSpinner.setSelection(controller.selectedEnv);
		TestOneItemSelectedListener listener = new TestOneItemSelectedListener(this, this, adapter);
		envSpinner.setOnItemSelectedListener(listener);

        MobileHipriConnectionManager.setListener(this);
		controller.setListener(this);
        
        // This final reset also refreshes the display through the resetMonitor override.
        resetMonitor();
	}

}
