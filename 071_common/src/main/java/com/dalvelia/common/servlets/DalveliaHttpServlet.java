package com.dalvelia.common.servlets;

import com.dalvelia.auth.AuthCfg;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the servlets of the product. A servlet registered with its path is answered only while its
 * path is not disabled in the permission configuration.
 */
public class DalveliaHttpServlet extends HttpServlet {

	protected static final Map<Servlet, String> paths = Collections.synchronizedMap(new IdentityHashMap<Servlet, String>());

	/**
	 * Records the path the servlet is registered at with the HTTP service (without leading slash).
	 */
	public static void register(String path, Servlet servlet) {
		paths.put(servlet, path);
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = paths.get(this);
		if (path != null) {
			AuthCfg cfg = AuthCfg.getInstance();
			if (cfg.doServletEnabledCheck() && !cfg.isServletEnabled(path)) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}
		super.service(req, resp);
	}

	/**
	 * Headers of a reply that must not be cached.
	 */
	protected void writeDefaultHeader(HttpServletResponse resp) {
		resp.setHeader("Pragma", "no-cache");
		resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		resp.setDateHeader("Expires", 0);
	}

	/**
	 * Headers of a reply that does not change and may be cached for a day.
	 */
	protected void writeStaticHeader(HttpServletResponse resp) {
		resp.setHeader("Cache-Control", "public, max-age=86400");
	}
}
