/*
 * Resolves the product installation folder and the local server's HTTP base URL, caching each in
 * instance fields of one shared instance. getBaseLocation first derives the folder from the
 * detected configuration file, and falls back to an HTTP request to the running server built
 * through openLocalConnection. getBaseUrl and getBasePort call init, which reads the bound port
 * from platform MBeans before any URL is formed.
 */
package com.dalvelia.web.common;

import com.dalvelia.config.ConfigResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Knoten für die REST Kommunikation der Web Clients
 *
 */
public class AppComm {

	/**
	 * Created eagerly; the private constructor makes getInstance the only way to reach it.
	 */
	protected static final AppComm instance = new AppComm();

	public static final AppComm getInstance() {
		return instance;
	}

	protected static final String CfgFileNamePri = "cfg.xml";
	protected static final String CfgFileNameSec = "archive-config.xml";

	private AppComm() {
	}

	/**
	 * -1 means init has not run; init treats any value of 0 or more as done, so a failed lookup
	 * (0) is never retried.
	 */
	protected int localPort = -1;
	protected String localAddr = null;

	/**
	 * Liefert die Home Location der Produktinstallation
	 * 
	 * @return Produkt Home
	 */
	public String getBaseLocation() throws IOException {

		// Cached after the first success from either path.
		if (baseLoc != null) {
			return baseLoc;
		}

		try {

			File configFile = ConfigResolver.detectConfig(CfgFileNamePri,
					CfgFileNameSec);
			// The configuration file sits one folder below the product home, e.g.
			// <home>/<cfgdir>/cfg.xml yields <home>.
			File configBase = configFile.getParentFile();
			File productBase = configBase.getParentFile();
			baseLoc = productBase.getAbsolutePath();
			return baseLoc;

		} catch (Throwable th) {
			System.out.println("Could not resolve config via ConfigResolver");
			th.printStackTrace();
		}

		// Fall back to asking the locally running server for its location
		try {
			URLConnection con = openLocalConnection("/va/cmd/event?sId=ADMIN&eId=accessLocation&eSend=sync");
			InputStream in = con.getInputStream();
			String rsp = new String(FileUtils.readFile(in));

			// The reply must be a JSON array whose first object holds the location under "v"; the
			// assignment caches it.
			JSONArray arr = new JSONArray(rsp);
			JSONObject obj = arr.getJSONObject(0);
			return baseLoc = obj.getString("v");

		} catch (Throwable th) {
			System.out.println("Could not access config: port=" + localPort
					+ " on " + localAddr);
			throw th;
		}
	}

	protected String baseLoc = null;

	public HttpURLConnection openLocalConnection(String path)
			throws IOException {

		String baseUrl = getBaseUrl() + path;
		URL url = new URL(baseUrl);
		return (HttpURLConnection) url.openConnection();
	}

	public String getBaseUrl() {
		init();
		return "http://" + localAddr + ":" + localPort;
	}

	public int getBasePort() {
		init();
		return localPort;
	}

	protected void init() {

		if (localPort >= 0) {
			return;
		}

		try {
			MBeanServerConnection server = ManagementFactory
					.getPlatformMBeanServer();
			// Tries the socket binding's boundPort first.
			ObjectName on = new ObjectName("jboss.as:socket-binding-group=standard-sockets,socket-binding=http");
			localPort = (Integer) server.getAttribute(on, "boundPort");
			localAddr = "localhost";
			return;

		} catch (Exception e) {
			// not available, try the legacy web service configuration below
		}

		try {
			MBeanServerConnection server = ManagementFactory
					.getPlatformMBeanServer();
			// Then the older web service configuration's WebServicePort.
			ObjectName on = new ObjectName("jboss.ws:service=ServerConfig");
			localPort = (Integer) server
					.getAttribute(on, "WebServicePort");
			localAddr = "localhost";
			return;

		} catch (Exception e) {
			e.printStackTrace();
			// Marks the lookup as finished even though no port was found.
			localPort = 0;
		}
	}

}
