/*
 * Adjusts HTTPS connections from configuration entries. checkSuppress may turn off certificate and
 * hostname checks, and checkCertificate may install a socket factory built from a configured
 * keystore. Each setting is read once per configuration key and cached in a static map for later
 * connections. A connection that is not HTTPS is returned unchanged by every public method.
 */
package com.dalvelia.query.internal;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.event.EventManager;
import com.dalvelia.utils.https.HttpsUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsLoadingUtils 
{
	/**
	 * Holder object, so a key whose keystore could not be loaded is cached with a null factory.
	 */
	static protected class SSLSocFac {public SSLSocketFactory sslFac;}
	
	static protected Map<String, Boolean> doSSLvalidations = new HashMap<String, Boolean>();
	static protected Map<String, SSLSocFac> clientSSLstores = new HashMap<String, SSLSocFac>();
	
	
	
	
	static public void checkSuppress(HttpURLConnection conn, String cfg)
	{
		if (! (conn instanceof HttpsURLConnection))
			return;
		
		Boolean doSSLvalidation = doSSLvalidations.get(cfg);
		if (doSSLvalidation == null)
		{
			String doVal = "true";
			
			try	{doVal = ConfigAccess.getConfig().getString(cfg);}
			catch(Throwable th)
			{
				System.out.println(new StringBuilder().append("{").append(EventManager.getInstance().getSessionId()).append("} WARN SSL validation not configured at \"")
						.append(cfg).append("\"! using \"true\" by default. ").toString());
			}
			
			// Validation stays on when the value is null or exactly "true". Any other value, such
			// as "false" or "TRUE", turns it off for that key.
			doSSLvalidations.put(cfg, doSSLvalidation =  (doVal == null || "true".equals(doVal)));
		}
		
		if (doSSLvalidation == true)
			return;

		suppress(conn);
	}
	
	static public void doSuppress(HttpURLConnection conn)
	{
		if (! (conn instanceof HttpsURLConnection))
			return;
		
		suppress(conn);
	}
	
	/**
	 * Installs a trust-all socket factory and hostname verifier. If creating them fails, the error
	 * is logged and the connection keeps its defaults.
	 */
	static protected void suppress(HttpURLConnection conn)
	{
		HttpsURLConnection cons = (HttpsURLConnection)conn;
		try
		{
			cons.setSSLSocketFactory(HttpsUtils.createTrustAllFactory());
			cons.setHostnameVerifier(HttpsUtils.createTrustallVerifyer());
		}
		catch (Throwable th)
		{
			System.out.println(new StringBuilder().append("{").append(EventManager.getInstance().getSessionId()).append("} ERROR: can not bypass security check: ").append(th.getMessage()).toString());
			th.printStackTrace();
		}
	}
	
	static public void checkCertificate(HttpURLConnection conn, String cfgLoc, String cfgPwd)
	{
		if (! (conn instanceof HttpsURLConnection))
			return;
		
		SSLSocFac clientSSLstore = clientSSLstores.get(cfgLoc);
		if (clientSSLstore == null)
		{
			// The entry is cached before loading, so a failed load is not retried on later calls.
			clientSSLstores.put(cfgLoc, clientSSLstore = new SSLSocFac());
			String loc = "";
			String pwd = "";
			
			try
			{
				loc = ConfigAccess.getConfig().getString(cfgLoc);
				
				// The password is read only when a keystore location is configured.
				if (! loc.isEmpty())
					pwd = ConfigAccess.getConfig().getString(cfgPwd);
			}
			catch(Throwable th)
			{
				System.out.println(new StringBuilder().append("{").append(EventManager.getInstance().getSessionId()).append("} WARN SSL validation not configured at \"")
						.append(cfgLoc).append("\"! using \"false\" by default. ").toString());
			}
			
			try
			{
				if (! "".equals(loc))
					clientSSLstore.sslFac = HttpsUtils.createFactory(new File(loc), pwd);
			}
			catch(Throwable th)
			{
				System.out.println(new StringBuilder().append("{").append(EventManager.getInstance().getSessionId()).append("} ERROR: Unable to use keystore: ").append(loc).append(" -> ").append(th).toString());
				th.printStackTrace();
			}
		}
		
		// Without a factory the connection keeps its default socket factory.
		if (clientSSLstore.sslFac == null)
			return;

		HttpsURLConnection sslConn = (HttpsURLConnection)conn;
		sslConn.setSSLSocketFactory(clientSSLstore.sslFac);
	}

}
