package com.dalvelia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.config.IConfigSource;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.web.common.AppComm;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.osgi.framework.launch.Framework;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

public class LauncherTest {

	@Test
	public void startServesOnLoopbackAndFindsExtensions() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("org.osgi.service.http.port", Integer.toString(port));
		Framework framework = Launcher.start();
		try {
			ServiceTracker<HttpService, HttpService> tracker = new ServiceTracker<HttpService, HttpService>(framework.getBundleContext(), HttpService.class, null);
			tracker.open();
			HttpService http = tracker.waitForService(10000);
			http.registerServlet("/ping", new HttpServlet() {
				@Override
				protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
					resp.getWriter().write("pong");
				}
			}, null, null);
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ping").openConnection();
			assertEquals(200, con.getResponseCode());
			assertEquals("pong", new String(con.getInputStream().readAllBytes()));

			// declared in 007_config/plugin.xml
			assertTrue(OSGIFactory.createSingleExtension(IConfigSource.ExtPt) instanceof IConfigSource);
			// the port, where the parts look it up as the application server published it
			assertEquals(port, AppComm.getInstance().getBasePort());
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
