package com.dalvelia.servlets;

import com.dalvelia.launcher.Launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The program started once for the tests of the servlet parts (launcher on a free loopback port),
 * and plain HTTP requests to it. The user "viewer" is the one dalvelia/config/users.txt holds.
 */
public class TestServer {

	public static final String User = "Basic " + Base64.getEncoder().encodeToString("viewer:viewer".getBytes());

	protected static String base;

	public static class Reply {
		public int status;
		public String type;
		public String location;
		public String body;
	}

	public static synchronized String base() throws Exception {
		if (base == null) {
			int port;
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			System.setProperty("org.osgi.service.http.port", Integer.toString(port));
			Launcher.start();
			base = "http://127.0.0.1:" + port + "/";
		}
		return base;
	}

	public static Reply get(String path, String authorization) throws Exception {
		return request(path, authorization, null);
	}

	/**
	 * A POST when a body is given; redirects are not followed.
	 */
	public static Reply request(String path, String authorization, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base() + path).openConnection();
		con.setInstanceFollowRedirects(false);
		if (authorization != null)
			con.setRequestProperty("Authorization", authorization);
		if (body != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Reply reply = new Reply();
		reply.status = con.getResponseCode();
		reply.type = con.getContentType();
		reply.location = con.getHeaderField("Location");
		try (InputStream in = reply.status < 400 ? con.getInputStream() : con.getErrorStream()) {
			reply.body = (in != null) ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			reply.body = "";
		}
		return reply;
	}
}
