/*
 * Performs one HTTP request, either through HttpURLConnection or, when useApacheClient is set,
 * through Apache HttpClient, and reports progress and the outcome to an Android Handler. A caller
 * sets the method, headers and body, then opens the URL with openUrl, which picks openConnection
 * or openApache. It then calls execute or run, which sends the body, reads the status, headers and
 * content type, and on a 200 reads the body into responseBody or the supplied output stream.
 * Headers set before opening are buffered and applied when the request is built. openApache
 * dispatches on method, so setMethod must come first on that path.
 */
package com.talmelix.ecid;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpTransfer implements Constants, Runnable
{
	protected Handler handler;
	protected int requestId;
	protected byte[] responseBody;
	HttpURLConnection connection = null;
	HttpResponse response = null;
	HttpUriRequest request = null;
	HttpClient httpClient = null;
	HeaderIterator headerIterator = null;

	protected URL url = null;
	protected String urlString = null;
	/**
	 * Filled only on the HttpURLConnection path from getHeaderFields; the Apache path exposes
	 * headers through headerIterator instead.
	 */
	public Map headers = null;
	/**
	 * -1 until a request runs. executeRequest sets it to 0 before asking for the server's code,
	 * and disconnect puts it back to -1.
	 */
	public int statusCode = -1;
	public int contentLength = -1;
	public String contentType = null;

	protected byte[] requestBody = null;
	protected String method = null;
	protected HashMap requestHeaders = null;
	protected OutputStream outputStream = null;
	int progress;
	public int totalBytes;
	public int bytesTransferred;
	public boolean timingEnabled = false;

	/**
	 * Both timeouts are in milliseconds (60000 is 60 s) and are read when the connection or client
	 * is opened, so they must be changed before openUrl.
	 */
	public int connectTimeout = 60000;
	public int readTimeout = 60000;
	public boolean connected = false;
	public boolean opened = false;
	public boolean useApacheClient = false;
	// Marks a download; bodies are bytes or go to the output stream either way
	public boolean binaryResponse = false;

	/**
	 * Static, so one verifier is shared by every instance in the process.
	 */
	private static HostnameVerifier hostnameVerifier = null;
	private static TrustManager[] trustManagers = null;

	public HttpTransfer()
	{
		// Only the first instance installs the strict verifier as the process-wide default for
		// HttpsURLConnection; later instances reuse it.
		if (null == hostnameVerifier) {
			hostnameVerifier = new StrictHostnameVerifier();
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		}
	}

	public void run()
	{
		execute();
	}

	public int execute()
	{
		return executeRequest(true);
	}

	protected static int defaultId = 1;

	/**
	 * Returns 0 on success, -13 when the server answers with any status other than 200, and -4
	 * when an exception ends the request. A HEAD request never reads a body, and a HEAD answered
	 * with 304 counts as success.
	 */
	public int executeRequest(boolean readResponse)
	{
		int error = 0;
		try {
			boolean head = (method != null) && method.equals("HEAD");
			if (head)
				readResponse = false;

			if (timingEnabled)
				App.httpStartTime = System.currentTimeMillis();

			statusCode = 0;
			if (false == useApacheClient) {
				// On this path the connection from openConnection must already exist, and input
				// must be enabled before the response is requested.
				connection.setDoInput(true);
			}
			if (requestBody != null) {
				// Only an Apache POST takes the body as an entity. Every other case writes it to
				// the connection's output stream, and this must happen before the response code is
				// requested.
				if (useApacheClient == true && method.equals("POST")) {
					try {
						((HttpPost)request).setEntity(new ByteArrayEntity(requestBody));
					} catch (Exception ex) {
						Log.e("HTTPClient", "Exception [ByteArrayEntity] : "
								+ ex.toString());
					}
				} else {
					connection.setDoOutput(true);
					OutputStream out;
					out = connection.getOutputStream();
					out.write(requestBody);
					out.flush();
					out.close();
				}
			}

			// Splits the progress bar. When a body will be read, the exchange up to the headers
			// takes 20 % and readResponse spreads the other 80 % over the body; otherwise the
			// headers finish at 100. The first report sends half of that: 10 or 50.
			progress = readResponse ? 20 : 100;
			notifyProgress(requestId, progress / 2);

			if (useApacheClient == true) {
				try {
					if (method.equals("GET")) {
						response = httpClient.execute((HttpGet)request);
					} else if (method.equals("POST")) {
						response = httpClient.execute((HttpPost)request);
					} else {
						response = httpClient.execute(request);
					}
				} catch (Exception ex) {
					Log.e("HTTPClient", "Exception during HttpClient Request: "
							+ ex.toString());
				}
				statusCode = response.getStatusLine().getStatusCode();
			} else {
				statusCode = connection.getResponseCode();
			}
			// Thread.interrupted also clears the interrupt flag. The exception lands in the catch
			// below and turns into error -4.
			if (Thread.interrupted()) {
				throw new RuntimeException("Thread interrupted during HTTP request");

			}

			if (timingEnabled) {
				App.firstDataTime = System.currentTimeMillis();
			}

			notifyProgress(requestId, progress);

			if (useApacheClient == true) {
				try {
					headerIterator = response.headerIterator();
				} catch (Exception ex) {

				}
			} else {
				headers = connection.getHeaderFields();
			}

			if (useApacheClient == true) {
				try {
					contentType = response.getEntity().getContentType()
							.getValue();
				} catch (Exception ex) {
				}
			} else {
				contentType = connection.getContentType();
			}

			// Only a 200 reads a body. Other 2xx codes such as 204 fall through to the
			// response-error branch.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				if (readResponse) {
					if (useApacheClient == true) {
						try {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							response.getEntity().writeTo(out);
							responseBody = out.toByteArray();
							contentLength = responseBody.length;

						} catch (Exception ex) {
							throw ex;
						}

					} else {
						// -1 means the length is unknown, and readResponse then estimates it as it
						// reads.
						contentLength = getContentLength();
						InputStream in = getInputStream();
						responseBody = readResponse(in, contentLength);

					}

				}
				notifyProgress(requestId, 100);
				if (timingEnabled) {
					App.httpDoneTime = System.currentTimeMillis();
				}
			} else if (head && statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				// Not Modified (response: HEAD)
			} else if (statusCode >= 0) {
				error = -13; // Response error
			} else {
				error = -4; // connection error
			}
		} catch (Exception ex) {
			error = -4; // connection error
		}

		// The connection is released after every request, so a transfer must be opened again
		// before another execute.
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}

		// Final message to the handler. obj carries responseBody, which readResponse leaves null
		// when the body went to outputStream.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			// 2 = error, 0 = response
			msg.what = error != 0 ? 2 : 0;
			msg.arg1 = requestId;
			msg.arg2 = statusCode;
			msg.obj = responseBody;
			msg.sendToTarget();
		}
		return error;
	}

	/**
	 * Sends a what=1 message carrying the request id and a 0–100 percentage; does nothing when no
	 * handler is set.
	 */
	public void notifyProgress(int id, int progress)
	{
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = 1; // progress
			msg.arg1 = id;
			msg.arg2 = progress;
			msg.sendToTarget();
		}
	}

	/**
	 * When set, readResponse copies the body here and closes the stream, and responseBody stays
	 * null. Only the HttpURLConnection path uses it.
	 */
	public void setOutputStream(OutputStream out)
	{
		outputStream = out;
	}

	/**
	 * On an open connection the header is applied at once; before opening it is buffered in
	 * requestHeaders and applied when the request is built.
	 */
	public void setHeader(String key, String value)
	{
		if (connection != null) {
			connection.setRequestProperty(key, value);
		} else {
			if (requestHeaders == null) {
				requestHeaders = new HashMap();
			}
			requestHeaders.put(key, value);
		}
	}

	public void setBody(byte[] body)
	{
		requestBody = body;
	}

	public boolean openUrl(String urlString)
	{
		if (useApacheClient == true) {
			return openApache(urlString, true);
		}
		return openConnection(urlString, true);

	}

	/**
	 * Creates a fresh client carrying the current timeouts and a request object chosen by method,
	 * which must already be set. Only POST gets the default content headers and the buffered
	 * headers. This method always returns true.
	 */
	public boolean openApache(String urlString, boolean contentType)
	{
		this.urlString = urlString;
		httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpParams connManagerParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(connManagerParams,connectTimeout);
		HttpConnectionParams.setSoTimeout(connManagerParams, readTimeout);
		
		if (method.equals("GET"))
			request = new HttpGet(this.urlString);
		
		else if(method.equals("POST"))
		{
			request  = new HttpPost(this.urlString);
			((HttpPost)request).setHeader("Content-Type",
			"application/octet-stream");
			((HttpPost)request).setHeader("Content-Language", "en-US");

			if (requestHeaders != null) {
				Set<String> keySet = requestHeaders.keySet();
				for (String key : keySet) {
					((HttpPost)request).setHeader(key, (String) requestHeaders.get(key));
				}
			}
		}
		else if(method.equals("HEAD"))
			request = new HttpHead(this.urlString);
		
		this.opened = true;
		return true;
	}

	/**
	 * Progress runs from the current value up to 100, with allocate being the share left. For
	 * example, with progress 20 and a length of 1000, reading 500 bytes reports 20 + 500*80/1000 =
	 * 60. The long cast keeps bytes times allocate from overflowing int.
	 */
	public byte[] readResponse(InputStream in, int length) throws IOException
	{
		byte[] response = null;
		int allocate = (100 - progress);
		totalBytes = length;
		bytesTransferred = 0;

		boolean useStream = (outputStream != null);
		// Unknown length: the total is guessed as 100000 and doubled each time the bytes read pass
		// 90 % of the guess, so the bar keeps moving without reaching 100. For example, after
		// 95000 bytes the guess becomes 200000 and progress is 20 + 95000*80/200000 = 58.
		if (length == -1) {
			OutputStream os = useStream ? outputStream
					: new ByteArrayOutputStream();
			byte[] tmp = new byte[256];
			int initialEstimate = 100000;
			int estimatedBytes = initialEstimate;
			int bytesRead;
			while ((bytesRead = in.read(tmp, 0, tmp.length)) != -1) {
				os.write(tmp, 0, bytesRead);
				bytesTransferred += bytesRead;
				if (bytesTransferred > (estimatedBytes * 9 / 10)) {
					estimatedBytes *= 2;
				}
				if (handler != null) {
					int p = progress + (int) ((long) bytesTransferred * allocate / estimatedBytes);
					notifyProgress(requestId, p);
				}
			}
			response = useStream ? null : ((ByteArrayOutputStream) os)
					.toByteArray();
			os.close();
		} else {
			// Known length: when streaming, a 256-byte scratch buffer is reused for each chunk;
			// otherwise a buffer of exactly length bytes is filled in order. A length of 600 is
			// read as 256, 256 and 88 bytes, and an early end of stream returns null.
			response = new byte[useStream ? 256 : length];
			while (bytesTransferred < length) {
				int bytesRead;
				int bytesRequested;
				if (length - bytesTransferred < 256) {
					bytesRequested = (length - bytesTransferred);
				} else {
					bytesRequested = 256;
				}
				if (useStream) {
					bytesRead = in.read(response, 0, bytesRequested);
					if (bytesRead == -1) {
						response = null;
						break;
					}
					outputStream.write(response, 0, bytesRead);
				} else {
					bytesRead = in.read(response, bytesTransferred,
							bytesRequested);
					if (bytesRead == -1) {
						response = null;
						break;
					}
				}
				bytesTransferred += bytesRead;
				if (handler != null) {
					int p = progress + (int) ((long) bytesTransferred * allocate / length);
					notifyProgress(requestId, p);
				}
			}
			// Streaming closes the caller's stream, so it cannot be reused for a later request.
			if (useStream) {
				outputStream.close();
				response = null;
			}
		}
		in.close();
		return response;
	}

	/**
	 * The field always changes. An open connection also gets the new method, and a
	 * ProtocolException from it is ignored.
	 */
	public void setMethod(String method)
	{
		this.method = method;
		if (connection != null) {
			try {
				connection.setRequestMethod(method);
			} catch (IOException ex) {

			}
		}
	}
	
	/**
	 * With contentType true, the octet-stream and en-US headers are set first and the buffered
	 * headers after them, so a buffered header of the same name replaces the default. Any
	 * exception is logged and returns false.
	 */
	public boolean openConnection(String urlString, boolean contentType)
	{
		try {
			this.urlString = urlString;
			url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			if (connection != null)
				this.opened = true;

			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			if (method != null) {
				connection.setRequestMethod(method);
			}
			if (contentType == true) {
				connection.setRequestProperty("Content-Type",
						"application/octet-stream");
				connection.setRequestProperty("Content-Language", "en-US");
			}
			if (requestHeaders != null) {
				Set<String> keySet = requestHeaders.keySet();
				for (String key : keySet) {
					String value = (String) requestHeaders.get(key);
					connection.setRequestProperty(key, value);
				}
			}
		} catch (Exception ex) {
			Log.e("HTTPClient", "Failed to open request - URL \"" + urlString
					+ "\", " + ex.toString());

			return false;
		}

		return true;
	}

	public byte[] getResponseBody()
	{
		return responseBody;
	}

	/**
	 * Returns null when opening the body stream throws IOException.
	 */
	public InputStream getInputStream() 
	{
		InputStream in;
		try {
			if(useApacheClient!= true)
				in = connection.getInputStream();
			else
				in = response.getEntity().getContent();
		} catch (IOException ex) {
			in = null;
		}
		return in;
	}

	/**
	 * Returns -1 when the length is unknown or reading it fails. The Apache length is a long
	 * narrowed to int.
	 */
	public int getContentLength() 
	{
		int ret = -1;
		try
		{
			if(!useApacheClient)
				ret = connection.getContentLength();
			else
				ret = (int) response.getEntity().getContentLength();
		}
		catch(Exception e)
		{

		}
		return ret;
	}

	/**
	 * Resets the status and length to -1. The HttpURLConnection path drops the connection and the
	 * Apache path shuts down the client's connection manager. Any exception is ignored, for
	 * example when nothing was opened.
	 */
	public void disconnect()
	{
		try
		{
			statusCode = -1;
			contentLength = -1;
			if(useApacheClient!=true)
			{
				connection.disconnect();
				connection = null;
			}
			else
			{
				httpClient.getConnectionManager().shutdown();	
			}
		}
		catch(Exception e)
		{

		}

	}
}
