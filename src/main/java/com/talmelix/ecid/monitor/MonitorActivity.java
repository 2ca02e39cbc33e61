/*
 * Start screen of the monitor: it shows three buttons and requests the environment list from
 * ECIDRequestService when created. The two mode buttons store the chosen MonitorAction in the
 * shared MonitorController before navigating, so the opened screen's callbacks can check it. The
 * reset button only repeats the environment-list request.
 */
package com.talmelix.ecid.monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talmelix.ecid.App;
import com.talmelix.ecid.ECIDRequestService;
import com.talmelix.ecid.R;
import com.talmelix.ecid.Constants;
import com.talmelix.ecid.PictureController;

public class MonitorActivity extends Activity implements View.OnClickListener, Constants {

	@Override
	public void onClick(View v) {
		MonitorController controller = MonitorController.getInstance();
		switch(v.getId()) {
		case R.id.btnMonitorAll:
			controller.monitorState = MonitorAction.MONITOR_ALL;
			PictureController.navigate(this, MonitorAction.MONITOR_ALL);
			break;
		case R.id.btnTestOne:
			controller.monitorState = MonitorAction.MONITOR_TEST_ONE;
			PictureController.navigate(this, MonitorAction.MONITOR_TEST_ONE);
			break;
		case R.id.btnReset:
			// Started through the application context with the action RequestEnvListJob, the same
			// request onCreate issues.
			Intent reqEnvList = new Intent(App.instance, ECIDRequestService.class);
			reqEnvList.setAction("RequestEnvListJob");
            App.instance.startService(reqEnvList);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monitor_main_activity);
		
		View propsLabel = findViewById(R.id.MonitorName);
		((TextView)propsLabel).setText("Monitor for ExampleTel environments");
		
		Button button = (Button)findViewById(R.id.btnMonitorAll);
        button.setOnClickListener(this);
        
        button = (Button)findViewById(R.id.btnTestOne);
        button.setOnClickListener(this);
        
        button = (Button)findViewById(R.id.btnReset);
        button.setOnClickListener(this);
        
        
        // Requested on every creation, so returning to this screen fetches the list again.
        Intent reqEnvList = new Intent(App.instance, ECIDRequestService.class);
		reqEnvList.setAction("RequestEnvListJob");
        App.instance.startService(reqEnvList);
	}
	
}
