package com.dalvelia.maintenance.internal;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.event.EventManager;
import com.dalvelia.launcher.Launcher;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The program started on a free loopback port, its heartbeat sent to itself and its feed of builds
 * at the given address; requests as the maintenance page sends them (user "viewer" of
 * dalvelia/config/users.txt).
 */
public class MaintenanceTestServer {

	protected static String base;

	public static void start(String update) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		base = "http://127.0.0.1:" + port + "/";
		Launcher.fillRegistry();
		IConfig root = ConfigAccess.getConfig(EventManager.getInstance("ADMIN"));
		ConfigNode ma = new ConfigNode(root, "maintenance", "maintenance");
		ma.putString("url", "http://127.0.0.1:" + port);
		ma.putString("interval", "60");
		ma.putString("update", update);
		root.put("maintenance", ma);
		System.setProperty("org.osgi.service.http.port", Integer.toString(port));
		Launcher.start();
	}

	/**
	 * Status and body; a POST when a body is given, no user when usr is null.
	 */
	public static String[] request(String path, String usr, String pwd, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		if (usr != null) {
			con.setRequestProperty("usr", usr);
			con.setRequestProperty("pwd", pwd);
		}
		if (body != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String[] { Integer.toString(status), in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "" };
		}
	}

	public static JSONObject query(String scope) throws Exception {
		return new JSONObject(request("ma/cmd/serv?scope=" + scope, "viewer", "viewer", null)[1]).getJSONObject(scope);
	}
}
