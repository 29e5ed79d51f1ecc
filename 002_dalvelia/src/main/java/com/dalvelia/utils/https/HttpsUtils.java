package com.dalvelia.utils.https;

import com.dalvelia.web.updater.HttpsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The HTTPS helpers of HttpsUtil plus socket factories from a password protected key store.
 */
public class HttpsUtils extends HttpsUtil {

	/**
	 * The key store (JKS or PKCS12) supplies both the own key for client authentication and the
	 * trusted certificates.
	 */
	public static SSLSocketFactory createFactory(File keyStore, String password) throws Exception {
		char[] pwd = password != null ? password.toCharArray() : null;
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(keyStore);
		try {
			ks.load(in, pwd);
		} finally {
			in.close();
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pwd);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);

		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx.getSocketFactory();
	}
}
