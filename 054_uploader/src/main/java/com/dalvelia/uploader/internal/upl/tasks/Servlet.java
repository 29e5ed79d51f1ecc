/*
 * Calls the host's hanging command by building a GET URL with session id, data location and
 * optional flags, then returns the reply body as a string. When a mockup has been set, it gets the
 * URL and supplies the reply instead of the network.
 */
package com.dalvelia.uploader.internal.upl.tasks;

import com.dalvelia.uploader.internal.ConfigCache;
import com.dalvelia.utils.access.APIKey;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.web.common.AppComm;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Servlet {

	/**
	 * Static, so one mockup set through setMockup applies to every later call until replaced.
	 */
	protected static IServletMockup testMockup;

	public static void setMockup(IServletMockup mockup) {
		testMockup = mockup;
	}

	public interface IServletMockup {
		public InputStream callMockup(String servlet);
	}

	public static String callServlet(String sessionId, String dataLocation, boolean createPreview, String token) throws IOException {
		return callServlet(sessionId, dataLocation, createPreview, false, null, token);
	}
	
	public static String callServlet(String sessionId, String dataLocation, boolean createPreview, boolean interactive, String subset, String token) throws IOException {

		// Session "u1", location L, preview, subset "&sty=A" and token "t" give host +
		// "/va/cmd/hanging?sId=u1&load=L&preview=true&sty=A&token=t".
		String servletUrl = ConfigCache.getInstance().getHostUrl() + "/va/cmd/hanging?" + "sId=" + sessionId + "&" + "load=" + dataLocation;
		if(createPreview) {
			servletUrl += "&preview=true";
		}
		if(interactive) {
			servletUrl += "&interactive=true";
		}
		if(subset != null) {
			servletUrl += subset;
		}
		if(token != null) {
			servletUrl += ("&token=" + token);
		}

		// The mockup gets the full URL, and no HTTP connection or API key is made.
		if(testMockup != null) {
			return new String(FileUtils.readFile(testMockup.callMockup(servletUrl)));
		}
		
		URL url = new URL(servletUrl);
		HttpURLConnection controlConn = (HttpURLConnection) url.openConnection();
		controlConn.setRequestMethod("GET");
		// Sends an API key derived from the application base location in the "api.key" header.
		controlConn.setRequestProperty("api.key", APIKey.createAPIKey(AppComm.getInstance().getBaseLocation()));

		// HttpURLConnection throws IOException here for error statuses, so callers only see
		// successful bodies.
		InputStream in = controlConn.getInputStream();
		return new String(FileUtils.readFile(in));
	}
	
}
