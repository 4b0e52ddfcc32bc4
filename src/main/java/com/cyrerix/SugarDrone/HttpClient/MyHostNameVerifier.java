package com.cyrerix.SugarDrone.HttpClient;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * Checks that a server certificate names the host, browser style: a wildcard matches any
 * sub-domain depth. Serves both HttpsURLConnection (as a javax HostnameVerifier) and Apache's
 * SSLSocketFactory (as an X509HostnameVerifier).
 */
public class MyHostNameVerifier extends AbstractVerifier {
	public final void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
		verify(host, cns, subjectAlts, false);
	}
}
