/*
 * Builds TLS socket factories for HTTPS connections. The three-argument createFactory picks a
 * certificate source, either a file path or a classpath resource, and hands the stream to
 * createFactory(InputStream). That method loads every certificate in the stream into an in-memory
 * key store, which becomes the trust source for the factory. init sets the JVM-wide
 * jsse.enableSNIExtension property at most once.
 */
package com.dalvelia.web.updater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtil {

	protected static boolean disabledSNI = false;
	
	public static void init()
	{
		// The flag is set after the first call, so later calls leave the system property untouched
		// even if dalvelia.enableSNIExtension has changed since; when that property is unset, the
		// value written is "false".
		if(disabledSNI)
		{
			return;
		}
		
		System.setProperty("jsse.enableSNIExtension", System.getProperty("dalvelia.enableSNIExtension", "false"));
		disabledSNI = true;
	}
	
	public static SSLSocketFactory createFactory(String externalSSL, String internalSSL, boolean fallback) throws Exception
	{
		InputStream inCert;
		// A path that is empty or equals "NULL" in any letter case counts as absent. The code then
		// reads the classpath resource internalSSL, or internalSSL with "_old" appended when
		// fallback is true.
		if(externalSSL != null && externalSSL.length() > 0 && !externalSSL.toUpperCase().equals("NULL"))
		{
			inCert = new BufferedInputStream(new FileInputStream(new File(externalSSL)));
		}
		else
		{
			if(!fallback)
			{
				inCert = new BufferedInputStream(HttpsUtil.class.getClassLoader().getResourceAsStream(internalSSL));
			}
			else
			{
				inCert = new BufferedInputStream(HttpsUtil.class.getClassLoader().getResourceAsStream(internalSSL+"_old"));
			}
		}
		
		return HttpsUtil.createFactory(inCert);
	}

	public static SSLSocketFactory createFactory(InputStream inCert) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with nulls initializes an empty key store, which has to happen before entries
		// can be added.
		ks.load(null, null);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		int certIndex = 0;
		
		// Reads certificates one after another until the stream reports no more bytes available,
		// storing them under the aliases cert0, cert1 and so on.
		while (inCert.available() > 0) 
		{
			ks.setCertificateEntry("cert" + certIndex++, cf.generateCertificate(inCert));
		}

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);

		SSLContext ctx = SSLContext.getInstance("TLS");
		// No key managers are passed, so no client certificate is offered, and the default random
		// source is used.
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx.getSocketFactory();
	}

	private static class TrustAllManager implements X509TrustManager
	{
		public X509Certificate[] getAcceptedIssuers()
		{
			return null;
		}
	
		public void checkClientTrusted(X509Certificate[] certificates, String authenticationType)
		{
		}
		
		public void checkServerTrusted(X509Certificate[] certificates, String authenticationType)
		{
		}
	}
	
	public static SSLSocketFactory createTrustAllFactory() throws Exception
	{
		TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllManager() };

		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, trustAllCerts, new SecureRandom());
		return ctx.getSocketFactory();
	}


	private static class TrustAllVerifyer implements HostnameVerifier
	{
		public boolean verify(String string, SSLSession session)
		{
			return true;
		}
	}
	
	public static HostnameVerifier createTrustallVerifyer()
	{
		return new TrustAllVerifyer();
	}
}
