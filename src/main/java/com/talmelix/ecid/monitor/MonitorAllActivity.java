/*
 * Cycles through every environment one at a time, collecting a MonitorStatus for each into a list
 * shown by MonitorStatusAdapter. resetList starts a pass at index 0. Each pollNextEnv call selects
 * the next environment, resets the monitor, appends its status and queues pollTask a minute later;
 * it stops queuing once the index passes the last name. currentEnv and statuses are static, so all
 * instances share them. Network, status and refresh callbacks act only while the shared controller
 * state is MONITOR_ALL, and buildReportXml turns the current environment's status into an XML
 * report.
 */
package com.talmelix.ecid.monitor;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.talmelix.network.MobileHipriConnectionManager;
import com.talmelix.network.NetworkListener;
import com.talmelix.ecid.App;
import com.talmelix.ecid.DelayedActionService;
import com.talmelix.ecid.R;
import com.talmelix.ecid.Reloadable;
import com.talmelix.ecid.Refreshable;
import com.talmelix.ecid.Constants;

import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class MonitorAllActivity extends BaseMonitorActivity implements View.OnClickListener, NetworkListener, Reloadable, Constants, Refreshable, StatusListener {
	/**
	 * Index of the environment being polled: -1 before a pass starts and envNames.size() after it
	 * ends.
	 */
	protected static int currentEnv;
	protected static ArrayList statuses;
	
	/**
	 * At most one copy is pending, because pollNextEnv removes it before posting it again.
	 */
	private Runnable pollTask = new MonitorAllRefreshRunnable(this);
	
	protected void resetList()
	{
		ListView view = (ListView)findViewById(R.id.listView);
		// A new list and adapter drop every status from an earlier pass.
		statuses = new ArrayList();
		view.setAdapter(new MonitorStatusAdapter(this, this, statuses));
		
		currentEnv = -1;
		pollNextEnv();

		((MonitorStatusAdapter)view.getAdapter()).notifyDataSetChanged();
	}
	
	protected void pollNextEnv() {
		currentEnv++;
		if (currentEnv < envNames.size()) {
			MonitorController.getInstance().selectEnvironment(currentEnv);
			resetMonitor();
			
			statuses.add(readStatus());
			handler.removeCallbacks(pollTask);
			// 60 * 1000 ms, so pollTask runs one minute after this environment was read.
			handler.postDelayed(pollTask, 60 * 1000);
		} else
			handler.removeCallbacks(pollTask);
	}
	
	public void updateCurrentEnv()
	{
		// After a pass ends, currentEnv equals statuses.size(), so nothing is replaced. With 3
		// environments, currentEnv is 3 while the list holds indices 0 to 2.
		if (currentEnv < statuses.size()) {
			MonitorStatus status = readStatus();
			statuses.set(currentEnv, status);
			ListView view = (ListView)findViewById(R.id.listView);
			((MonitorStatusAdapter)view.getAdapter()).notifyDataSetChanged();
		}
	}
	
	protected void uploadStatusReport()
	{
		String data = buildReportXml();
		if (data != null) {
			// The upload runs on a new thread rather than the UI thread, and nothing is sent when
			// the XML could not be built.
			UploadStatusTask task = new UploadStatusTask();
			task.url = "http://reports.example:8083" + "/status_reports.xml";
			task.body = data;
			(new Thread(task)).start();
		}
	}
	
	/**
	 * Needs currentEnv to be a valid index into both envNames and statuses; otherwise the
	 * exception is logged and null returned. A null status field gives an empty element.
	 */
	protected String buildReportXml()
	{
		try {
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			StringWriter writter = new StringWriter();
			serializer.setOutput(writter);
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, "env-status");
			serializer.attribute(null, "MDN", App.getMdn());
			serializer.attribute(null, "envName", (String)envNames.get(currentEnv));
			
			serializer.startTag(null, "status");
			MonitorStatus status = (MonitorStatus)statuses.get(currentEnv);
 			if (status.status != null)
 				serializer.text(status.status);
			serializer.endTag(null, "status");
			
			serializer.startTag(null, "tokens");
 			if (status.tokens != null)
 				serializer.text(status.tokens);
			serializer.endTag(null, "tokens");
	
			serializer.startTag(null, "licenses");
			String entries[];
			int i;
 			if (status.licenses != null) {
 				// Reverses the format readStatus builds: "S1 T 7\nEnds: D,\nS2 T 9" splits into
 				// two entries, and trim drops the newline before S2. The first line must be
 				// exactly substate, type and id, so a license without a substate has two fields
 				// and is skipped. The ends attribute keeps the "Ends: " prefix.
 				entries = status.licenses.split(",");
 				for (i = 0; i < entries.length; i++) {
 					String items[] = entries[i].trim().split("\n");
 					String fields[] = items[0].split(" ");
 					if (fields.length != 3)
 						continue;

					serializer.startTag(null, "license");
					serializer.attribute(null, "id", fields[2]);
					serializer.attribute(null, "type", fields[1]);
					serializer.attribute(null, "substate", fields[0]);
 					if (items.length == 2)
 						serializer.attribute(null, "ends", items[1]);
					serializer.endTag(null, "license");
 				}
 			}
			serializer.endTag(null, "licenses");
			
			serializer.startTag(null, "hipriStatusText");
 			if (status.hipriStatus != null)
 				serializer.text(status.hipriStatus);
			serializer.endTag(null, "hipriStatusText");
			
			serializer.startTag(null, "wssStatusText");
 			if (status.wssStatus != null)
 				serializer.text(status.wssStatus);
			serializer.endTag(null, "wssStatusText");
			
			serializer.endTag(null, "env-status");
			serializer.endDocument();
			
			writter.flush();
			return writter.toString();
		} catch (Exception e) {
			Log.e("MonitorAllActivity", "GetUploadData error " + e);
		}
		return null;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnReset:
			resetList();
			break;
		default:
			break;
		}
	}
	
	public void refreshList() {
		handler.post(new MonitorAllCheckRunnable(this));
	}
	
	@Override
	public void onStatusChanged() {
		// Every callback checks the mode because TestOneActivity uses the same controller state.
		if (MonitorController.getInstance().monitorState == MonitorAction.MONITOR_ALL)
			refreshList();
	}
	
	@Override
	public void refresh() {
		if (MonitorController.getInstance().monitorState == MonitorAction.MONITOR_ALL)
			refreshList();
	}
	
	@Override
	public void onNetworkChanged() {
		if (MonitorController.getInstance().monitorState == MonitorAction.MONITOR_ALL)
			refreshList();
	}
	
	@Override
	public void reload() {
		if (MonitorController.getInstance().monitorState == MonitorAction.MONITOR_ALL) {
			// Skips the refresh once the pass has run past the last environment.
			if (currentEnv < envNames.size())
				scheduleRefresh();
		}
	}
	
	public void scheduleRefresh() {
		handler.post(new MonitorAllStatusRefreshRunnable(this));
	}
	
	@Override
	public void onBackPressed()
	{
		// Polling is cancelled before restartMonitor sets the state back to MONITOR_START.
		handler.removeCallbacks(pollTask);
		restartMonitor();
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		// Clears the three listeners registered in onCreate.
		handler.removeCallbacks(pollTask);
		MobileHipriConnectionManager.setListener(null);
		MonitorController.getInstance().setListener(null);
		DelayedActionService.setListener(null);
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monitor_all_activity);
		Button button = (Button)findViewById(R.id.btnReset);
        button.setOnClickListener(this);
		
        MobileHipriConnectionManager.setListener(this);
        
		MonitorController controller = MonitorController.getInstance();
		controller.setListener(this);
        
        DelayedActionService.setListener(this);
        
		// restartMonitor sets MONITOR_START, so MONITOR_ALL must be assigned after it or every
		// callback here would ignore this screen.
		restartMonitor();
		controller.monitorState = MonitorAction.MONITOR_ALL;
		resetList();
	}
}
