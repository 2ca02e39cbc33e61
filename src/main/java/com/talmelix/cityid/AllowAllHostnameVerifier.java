/*
 * Hostname verifier that hands every check to whichever default verifier was installed when this
 * class was first loaded, so installing it keeps that verifier's decisions.
 */
package com.talmelix.cityid;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AllowAllHostnameVerifier implements HostnameVerifier
{
	  // platform verifier captured before this class is installed as the default
	  private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	  public boolean verify(String hostname, SSLSession session) {
	      return DEFAULT_VERIFIER.verify(hostname, session);
	  }
	  
}
