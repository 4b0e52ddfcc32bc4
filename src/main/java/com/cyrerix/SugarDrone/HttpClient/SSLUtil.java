/*
 * Builds a TLS SSLContext whose only trust manager comes from MyTrustManager, with no explicit key
 * managers or random source.
 */
package com.cyrerix.SugarDrone.HttpClient;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SSLUtil {
	public static SSLContext getSSLContext() throws GeneralSecurityException{
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(null, new TrustManager[] { MyTrustManager.getTrustManager() }, null);
		return c;
	}	
}
