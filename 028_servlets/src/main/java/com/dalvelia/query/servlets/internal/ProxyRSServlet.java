package com.dalvelia.query.servlets.internal;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the URL from the "url" parameter, asking for DICOM JSON, and passes the body back to the
 * client.
 */
public class ProxyRSServlet extends SecureServlet {
	private static final Logger Log = LoggerFactory.getLogger(WadoRSServlet.class);

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	    writeDefaultHeader(resp);
	    if (!checkAccess(req, resp, "query"))
	        return;

	    resp.setContentType("text/html;charset=UTF-8");
	    try {
	        Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
	        if (Log.isDebugEnabled())
	            Log.debug("Params: " + commands);
	
	        String qidoUrl = commands.get("url");
	        URL u = new URL(qidoUrl);
	        if (Log.isDebugEnabled())
	            Log.debug("Connect to: " + qidoUrl);
	
	        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
	        conn.setRequestProperty("Connection", "Keep-Alive");
	
	        conn.setRequestProperty("Accept", "application/dicom+json");
	        conn.connect();
	
	        // Download the content
	        InputStream in = conn.getInputStream();
	        // With debug logging on, the body is buffered so it can be logged as text. Otherwise
	        // it is copied straight through.
	        if (Log.isDebugEnabled()) {
	            byte[] content = FileUtils.readFile(in);
	            resp.getOutputStream().write(content);
	
	            Log.debug("Received: " + new String(content));
	        } else {
	            FileUtils.copy(in, resp.getOutputStream());
	        }
	
	        int status = -1;
	        resp.setStatus(status = conn.getResponseCode());
	        Log.info("Request to " + qidoUrl + " completed, status: " + status);
	    } catch (Throwable th) {
	        Log.error("General Error: ", th);
	        if (!resp.isCommitted())
	            resp.sendError(HttpServletResponse.SC_BAD_GATEWAY);
	    }
    }
}
