/*
 * Checks certificate chains by handing each call to the platform's default X509TrustManager, which
 * relies on the system trust store, so a chain that manager rejects is rejected here too. A fresh
 * default manager is looked up on every call.
 */
package com.norsato.ui.app;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
	final AppUtil.TrustSocketFactory callback;
	
	TrustAllManager(final AppUtil.TrustSocketFactory callback) {
		this.callback = callback;
	}

	public final void checkClientTrusted(X509Certificate[] cert,
			String authType) throws CertificateException {
		defaultTrustManager().checkClientTrusted(cert, authType);
	}

	public final void checkServerTrusted(X509Certificate[] cert,
			String authType) throws CertificateException {
		defaultTrustManager().checkServerTrusted(cert, authType);
	}

	public final X509Certificate[] getAcceptedIssuers() {
		try {
			return defaultTrustManager().getAcceptedIssuers();
		} catch (CertificateException e) {
			// A failed lookup reports no accepted issuers instead of throwing.
			return new X509Certificate[0];
		}
	}

	/**
	 * Initializing the factory with a null KeyStore selects the default trust store, and the first
	 * X509TrustManager it yields is used. Security errors are wrapped in CertificateException, and
	 * one is also thrown when no such manager exists.
	 */
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			TrustManager[] managers = factory.getTrustManagers();
			for (int i = 0; i < managers.length; i ++) {
				if (managers[i] instanceof X509TrustManager) {
					return (X509TrustManager) managers[i];
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No X509TrustManager available");
	}
}
