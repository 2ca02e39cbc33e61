/*
 * Holds a server's name and URL along with an attempt counter that caps retries.
 */
package com.talmelix.cityid;

/**
 * The server entry implementation for city id 
 *
 */
public class ServerEntry {

	private String name;
	private String url;
	private int attempts;

	public ServerEntry(String name, String url) {
		this.name = name;
		this.url = url;
		this.attempts = 0;
	}

	public String getName() {
		return name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void reset() {
		attempts = 0;
	}

	/**
	 * Counts one attempt per call: after a reset the first two calls return true and the third
	 * returns false.
	 */
	public boolean retryAllowed() {
		attempts++;
		return (attempts < 3);
	}
}
