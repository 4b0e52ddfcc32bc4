/*
 * Wraps the first X509TrustManager that the default TrustManagerFactory yields and passes every
 * check to it, so certificate chains are judged against the platform's certificate store. The
 * constructor is private, so instances come only from getTrustManager.
 */
package com.cyrerix.SugarDrone.HttpClient;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the server certificates the platform's certificate store trusts.
 */
public class MyTrustManager implements X509TrustManager {
	private final X509TrustManager platformTrustManager;

	private MyTrustManager(X509TrustManager platformTrustManager) {
		this.platformTrustManager = platformTrustManager;
	}

	public static TrustManager getTrustManager() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the platform's default trusted certificates.
		factory.init((KeyStore) null);
		// The first X509TrustManager found is used; if there is none, a GeneralSecurityException
		// is thrown rather than null being returned.
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return new MyTrustManager((X509TrustManager) manager);
			}
		}
		throw new GeneralSecurityException("No X509TrustManager");
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return platformTrustManager.getAcceptedIssuers();
	}
}
