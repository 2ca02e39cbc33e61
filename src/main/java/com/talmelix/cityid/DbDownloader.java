/*
 * Checks for or downloads the database file on a background thread and reports the outcome to
 * handler as one Message. With headOnly it sends a HEAD request with If-Modified-Since taken from
 * the stored DB_TIME; otherwise a GET whose body replaces cityid.cdl by way of a temporary file.
 * In the message, what is 0 for done, 3 for a write error or 4 for failed, arg1 is 1 for a HEAD
 * check, and arg2 is the response code. A cancelled run sends no message, and progress goes to the
 * activity's handler.
 */
package com.talmelix.cityid;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talmelix.cityid.activity.CityIdActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the city id database.
 *
 */
public class DbDownloader implements CityIdComponent, Runnable {
	public CityIdActivity activity;
	Handler handler;

	String dbUrl;

	public DbDownloader(CityIdActivity activity, boolean headOnly, Handler handler) {
		this.headOnly = headOnly;

		// The URL comes from the DB_URL app string, then from the CarrierServer entry named by the
		// upper-cased carrier code, then from a built-in default when that lookup throws.
		dbUrl = CityIdApplication.getAppString("DB_URL");
		if (dbUrl.length() <= 0) {
			try {
				dbUrl = CarrierServer.valueOf(TalmelixBuild.CAR.toUpperCase())
						.getDownloadUrl();
			} catch (Exception e) {
				dbUrl = "http://cdl-server.example/cdldb/vzw/cityid.cdl";
			}
		}

		this.activity = activity;
		this.handler = handler;
	}

	boolean headOnly = false;

	public boolean cancelled = false;

	NetworkManager http;

	/**
	 * May be called from another thread while run() works; before run() has created the
	 * NetworkManager only the flag is set, and run() checks it before and after the request.
	 */
	public void cancel() {
		this.cancelled = true;
		if (this.http == null) {
			return;
		}
		this.http.setCancelled(cancelled);
		if (this.http.connection != null) {
			this.http.connection.disconnect();
		}
	}

	/**
	 * Writes tempcityid.cdl first, then deletes cityid.cdl and renames the temporary file over it;
	 * any exception gives false.
	 */
	boolean writeDatabaseFile(byte [] data) {
		boolean success = false;
		try {
			File f = CityIdApplication.instance.getFileStreamPath("cityid.cdl");
			File tempF = CityIdApplication.instance.getFileStreamPath("tempcityid.cdl");

			if (tempF.exists()) {
				tempF.delete();
			}
			FileOutputStream os = CityIdApplication.instance.openFileOutput("tempcityid.cdl", Context.MODE_PRIVATE);
			try {

			os.write(data);			
			os.flush();
			} finally {
				os.close();
			}

			if (f.exists()) {
				f.delete();
			}

			tempF.renameTo(f);
			success = true;
		}
		catch (Exception e) {
			Log.d("DbDownloader", "Exception writing DB" + e);
		}

		return success;
	}

	public void run() {
		Message msg = handler.obtainMessage();
		msg.arg1 = headOnly ? 1 : 0;
		// 4 = failed, 0 = done, 3 = write error
		msg.what = 4;

		http = new NetworkManager();
		if (http.openConnection(dbUrl)) {
			NetworkManager.sendProgress(activity.handler, 1, 5);
			http.setHandler(activity.handler, 1);
			http.setRequestMethod(headOnly ? "HEAD" : "GET");

			if (headOnly) {
				String db_time = CityIdApplication.getAppString("DB_TIME");
				if (db_time.length() <= 0) {
					db_time = "Fri, 30 Mar 2012 17:17:03 GMT";
					Log.d("DbDownloader", "No DB_TIMESTAMP in preference. Using one in VersionInfo - " + db_time);
				}

				http.setRequestHeader("If-Modified-Since", db_time);
			}

			String imsi = CityIdApplication.getSubscriberId2();
			http.setRequestHeader("IMSI", imsi);

			String itemId = NetworkUtils.getClientInfo(activity);
			http.setRequestHeader("Item-ID", itemId);
			
			if (cancelled) {
				http.disconnect();
				return;
			}

			
			http.performRequest(!headOnly);

			if (cancelled) {
				http.disconnect();
				return;
			}
			else {
				msg.arg2 = http.responseCode;
				if (headOnly) {
					// For a check, both 200 and 304 count as done.
					if (http.responseCode == HttpURLConnection.HTTP_OK
							|| http.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
						msg.what = 0;
					}
					else {
						msg.arg1 = headOnly ? 1 : 0;
					}
				} else {
					if (http.responseCode == HttpURLConnection.HTTP_OK) {
						// Storing Last-Modified as DB_TIME makes the next HEAD check ask only for
						// a newer file.
						CityIdApplication.setAppString("DB_TIME",
								http.connection.getHeaderField("Last-Modified"));
						if (writeDatabaseFile(http.data)) {
							msg.what = 0;
						} else {
							msg.what = 3;
						}
					} else {
						msg.arg1 = headOnly ? 1 : 0;
					}
				}
			}
			
			http.disconnect();
		}
		msg.sendToTarget();
	}
}
