/*
 * Spinner listener for TestOneActivity. Picking an environment stores its position and display
 * text on the activity, selects the same position in MonitorController, and then resets the
 * monitor.
 */
package com.talmelix.ecid.monitor;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

public class TestOneItemSelectedListener implements AdapterView.OnItemSelectedListener{

	final TestOneActivity activity;
	Activity hostActivity;
	
	@SuppressWarnings("rawtypes")
	ArrayAdapter adapter;
	public TestOneItemSelectedListener(TestOneActivity activity,
			Activity hostActivity, ArrayAdapter adapter)
	{
		this.activity = activity;
		this.hostActivity = hostActivity;
		this.adapter = adapter;
	}
	
	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		activity.envIndex = position;
		activity.envName = parent.getItemAtPosition(position).toString();
		MonitorController.getInstance().selectEnvironment(position);
		activity.resetMonitor();
	}

	/**
	 * Clearing the selection leaves envIndex, envName and the controller's environment as they
	 * were.
	 */
	@Override
	public void onNothingSelected(AdapterView parent) {
	}
}
