/*
 * X509 trust manager that forwards client and server certificate checks to the platform's default
 * X509 trust manager, looked up afresh on every check, so a chain is accepted only when that
 * default accepts it.
 */
package com.talmelix.cityid;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AllowAllTrustManager implements X509TrustManager {
	
	private static final X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[0];

	// looks up the platform's default X509 trust manager
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default trust store; lookup
			// failures surface as CertificateException, which rejects the chain being checked.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager)
					return (X509TrustManager) manager;
			}
		}
		catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager");
	}

	public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException {
		defaultTrustManager().checkClientTrusted(xcs, string);
	}

	public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException {
		defaultTrustManager().checkServerTrusted(xcs, string);
	}

	public X509Certificate[] getAcceptedIssuers() {
		// Reports no accepted issuers; the actual checks still go through the default manager.
		return EMPTY_CERTIFICATES;
	}

}
