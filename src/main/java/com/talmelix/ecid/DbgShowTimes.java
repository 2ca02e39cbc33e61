package com.talmelix.ecid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Calendar;

public class DbgShowTimes extends Activity implements Constants
{
	TextView timesView;
	
	void showTimes()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(App.receivedTime);
		timesView.append(String.format("%s Received: %02d:%02d:%02d.%03d\n", App.logPrefix,
			cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
			cal.get(Calendar.MILLISECOND)));

		if (App.appStartedTime != 0)
			timesView.append(String.format("%5d: App Started\n", App.appStartedTime - App.startTime));

		if (App.parsedTime != 0)
			timesView.append(String.format("%5d: MSG Parsed\n", App.parsedTime - App.startTime));

		if (App.httpStartTime != 0)
			timesView.append(String.format("%5d: Start HTTP\n", App.httpStartTime - App.startTime));

		if (App.contactUpdateTime != 0)
			timesView.append(String.format("%5d: Contact upd MSG\n", App.contactUpdateTime - App.startTime));

		if (App.firstDataTime != 0)
			timesView.append(String.format("%5d: First Data\n", App.firstDataTime - App.startTime));

		if (App.httpDoneTime != 0)
			timesView.append(String.format("%5d: HTTP Done\n", App.httpDoneTime - App.startTime));

		if (Stats.xmlParsedTime != 0)
			timesView.append(String.format("%5d: XML Parsed\n", Stats.xmlParsedTime - App.startTime));

		if (Stats.xmlProcessTime != 0)
			timesView.append(String.format("%5d: XML Process\n", Stats.xmlProcessTime - App.startTime));

		if (App.xmlUpdateTime != 0)
			timesView.append(String.format("%5d: Contact upd XML\n", App.xmlUpdateTime - App.startTime));

		if (Stats.pictureUpdatedTime != 0)
			timesView.append(String.format("%5d: Picture updated\n", Stats.pictureUpdatedTime - App.startTime));

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dbgshowtimes);
		timesView = (TextView)findViewById(R.id.text);
		showTimes();
	}
}
