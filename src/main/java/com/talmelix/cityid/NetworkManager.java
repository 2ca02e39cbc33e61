/*
 * Performs one HTTP(S) request per instance and reports its progress and result to an Android
 * Handler. A caller opens a connection with openConnection, may then set the method and headers,
 * and runs execute directly or through run on a worker thread. performRequest reads the response
 * code and, for a 200 response, reads the whole body through readStream into data. Progress goes
 * out as what=1 messages on a 0 to 100 scale, and run finishes with a what=0 message carrying
 * data. The first instance installs process-wide HTTPS defaults through allowAllSsl, and the two
 * classes it installs defer to the platform's own checks.
 */
package com.talmelix.cityid;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class NetworkManager implements CityIdComponent, Runnable {
	/**
	 * Shared by every instance and non-null once allowAllSsl has run, so later constructors skip
	 * installing the process-wide defaults again.
	 */
	private static TrustManager[] trustManagers;

	protected URL url;
	protected HttpURLConnection connection = null;
	protected String urlString = null;
	protected int responseCode = -1;
	protected int contentLength = -1;

	protected byte[] data;
	protected Handler handler;
	protected int messageId;
	/**
	 * Set by readStream: the length it was given (-1 when unknown) and the bytes stored so far, so
	 * callers can poll them while a read is in progress.
	 */
	public int expectedLength;
	public int bytesRead;
	/**
	 * Share of the 0 to 100 progress range used up before the body is read: 20 when performRequest
	 * reads the body and 100 when it does not, so readStream spreads the remaining 20 to 100 over
	 * the download.
	 */
	int progressScale;
	public boolean cancelled = false;

	public NetworkManager() {
		if (trustManagers == null)
			allowAllSsl();
	}

	public void run() {
		// execute catches every request error, so the finish message is still sent whenever a
		// handler is set; data holds whatever the last successful read stored, and a non-OK
		// response leaves it unchanged.
		execute();
		if (handler != null) {
			Message m = handler.obtainMessage();
			// 0: request finished, obj carries the received data
			m.what = 0;
			m.arg1 = messageId;
			m.obj = data;
			m.sendToTarget();
		}
	}

	public static void sendProgress(Handler handler, int msgId, int progress) {
		Message m = handler.obtainMessage();
		// 1: progress update, arg2 carries the progress value
		m.what = 1;
		m.arg1 = msgId;
		m.arg2 = progress;
		m.sendToTarget();
	}

	public static void allowAllSsl() {
		// The verifier is constructed before it becomes the default, so its class captures the
		// previous default verifier and delegates to it.
		HttpsURLConnection.setDefaultHostnameVerifier(new AllowAllHostnameVerifier());

		if (trustManagers == null)
			trustManagers = new TrustManager[] { new AllowAllTrustManager() };

		SSLContext context = null;
		try {
			context = SSLContext.getInstance("TLS");
			// Every connection opened afterwards without its own factory uses this context, whose
			// trust manager defers to the platform's default checks.
			context.init(null, trustManagers, new SecureRandom());
		}
		catch (NoSuchAlgorithmException e) {
			Log.e("allowAllSSL", e.toString());
		}
		catch (KeyManagementException e) {
			Log.e("allowAllSSL", e.toString());
		}
		
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	public int execute() {
		return performRequest(true);
	}

	public void setHandler(Handler handler, int messageId) {
		this.messageId = messageId;
		this.handler = handler;
	}

	public void setRequestHeader(String key, String value) {
		if (connection != null)
			connection.setRequestProperty(key, value);
	}

	public void setCancelled(boolean cancelled) {
		// Cancellation is sticky: once true it cannot be cleared, and readStream stops at its next
		// loop check and returns the bytes read so far.
		if (this.cancelled == false)
			this.cancelled = cancelled;
	}
	
	/**
	 * Must run before setRequestMethod, setRequestHeader and execute, which do nothing or fail
	 * quietly while connection is null. Returns false, leaving connection unchanged, when the URL
	 * is malformed or opening fails.
	 */
	public boolean openConnection(String urlStr) {
		boolean retval = false;
		try {
			url = new URL(urlStr);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("Content-Language", "en-US");
			connection.setRequestProperty("connection", "close");
			retval = true;
		}
		catch (IOException e) {
		}
		return retval;
	}

	
	
	public byte[] readStream(InputStream in, int expectedLength) throws IOException {
		byte[] returnData;
		int bSize = 256;
		byte[] buffer = new byte[bSize];

		int progressRange = 100 - progressScale;
		this.expectedLength = expectedLength;
		bytesRead = 0;
		if (expectedLength == -1) {
			// if content length is unknown loop until the InputStream gives us - 1.
			ByteArrayOutputStream bo = new ByteArrayOutputStream();

			int inputBuffer = 100 * 1000; // initial buffer size - in bytes
			// loop and read until the stream returns -1
			while (!cancelled) {
				int i = in.read(buffer, 0, bSize);
				if (i == -1) // -1 means stream EOF
					break;
				bo.write(buffer, 0, i);
				bytesRead += i;
				// check if we are exceeding the original buffer size
				if (bytesRead > inputBuffer * 9 / 10) {
					// The estimate doubles once 90% of it is used; for example, 30,000 bytes
					// against the initial 100,000 with readBody set gives 30000*80/100000+20 = 44.
					inputBuffer *= 2;
				}
				// progress is unknown as well in this case so this will be displayed as proportional to the growing buffer
				if (handler != null)
					sendProgress(handler, messageId, (bytesRead * progressRange / inputBuffer) + progressScale);
			}

			returnData = bo.toByteArray();

			// update the number of bytes read
			bytesRead = returnData.length;

			bo.close();
		}
		else {
			// if the expectedLength is known we write directly in to the end of the primitive returnData byte array
			int maxLength = 0;

			// If the stream ends early, the tail of this array stays zero and bytesRead tells how
			// much of it is real.
			returnData = new byte[expectedLength];
			int i = 0, remaining = 0;
			// we are limited by the expectedLength but we are also limited by what the stream gives us back. If the stream us ends early then our maxLength will not be met
			while (!cancelled && bytesRead < expectedLength) {
				remaining = expectedLength - bytesRead;
				// Reads at most 256 bytes per call and never past the array end; with 1,000
				// expected bytes and 500 read, progress is 500*80/1000+20 = 60.
				maxLength = remaining < bSize ? remaining : bSize;
				i = in.read(returnData, bytesRead, maxLength);
				if (i == -1)
					break;

				bytesRead += i;

				if (handler != null)
					sendProgress(handler, messageId, (bytesRead * progressRange / expectedLength) + progressScale);
			}
		}

		// The stream is closed on a normal return; when read throws, performRequest closes it.
		in.close();

		return returnData;

	}

	public int performRequest(boolean readBody) {
		try {
			if (readBody)
				progressScale = 20;
			else
				progressScale = 100;

			// With readBody set this posts 10, then 20 once the response code arrives; without it, 50
			// and then 100.
			if (handler != null)
				sendProgress(handler, messageId, progressScale / 2);

			responseCode = getResponseCode();
			
			if (handler != null)
				sendProgress(handler, messageId, progressScale);

			// Without readBody only the status is fetched and the body is left unread.
			if (responseCode == HttpURLConnection.HTTP_OK && readBody) {
				contentLength = getContentLength();
				InputStream in = getInputStream();
				try {
					data = readStream(in, contentLength);
				}
				catch (IOException e) {
					in.close();
					throw e;
				}
			}

		}
		catch (Exception e) {
			// Any failure, including a null stream from getInputStream, is logged here, and the
			// method returns whatever response code was obtained (-1 if none).
			Log.e("NetworkManager", "Exception while reading URL " + urlString);
			Log.e("NetworkManager", Log.getStackTraceString(e));
		}

		return responseCode;

	}

	//////////////////////// Everything below here are wrapper methods for calls to the connection class. ///////////////////////
	
	public InputStream getInputStream() {
		InputStream result = null;
		try {
			// Returns null instead of throwing when the server's stream cannot be opened.
			result = connection.getInputStream();
		}
		catch (IOException e) {
		}
		return result;
	}

	public void setRequestMethod(String requestMethod) {
		try {
			if (connection != null)
				connection.setRequestMethod(requestMethod);
		}
		catch (IOException e) {
		}
	}

	public int getResponseCode() {
		int result = -1;
		try {
			// A null connection or an I/O failure yields -1, which performRequest treats as not
			// OK.
			result = connection.getResponseCode();
		}
		catch (Exception e) {
		}
		return result;
	}

	public int getContentLength() {
		int result = -1;
		try {
			// Also -1 when the server sends no length, which makes readStream read until EOF.
			result = connection.getContentLength();
		}
		catch (Exception e) {
		}
		return result;
	}

	public void disconnect() {
		try {
			// The codes are reset first, so they are cleared even when connection is null and the
			// disconnect call throws.
			responseCode = -1;
			contentLength = -1;
			connection.disconnect();
			connection = null;
		}
		catch (Exception e) {
		}
	}

}
