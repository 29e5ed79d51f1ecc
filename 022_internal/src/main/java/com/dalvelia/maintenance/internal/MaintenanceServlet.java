package com.dalvelia.maintenance.internal;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.maintenance.internal.client.ClientLookup;
import com.dalvelia.maintenance.internal.deployments.Deployments;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.string.ChS;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The maintenance server at /ma/cmd/serv. Clients post their messages ({"id","as","cm","pa"},
 * commands "c.") and get their next command back. The maintenance page, with its user in the headers
 * "usr" and "pwd" (parameters for images) for the role "maintenance", posts "login" and the
 * management commands ("m.") and gets a scope (GET ?scope=&id=&as=&pa=) as {scope: {"clients":
 * [...]}}, the deployments as {"deploys": {"deploym": {...}}} and the images of a client as scope
 * "resource.<scope>". A GET without scope downloads from the deployments: the feed of the selected
 * one, or the file of the path "/version/channel/file".
 */
public class MaintenanceServlet extends SecureServlet {

	protected static final String Role = "maintenance";
	protected static final String Resource = "resource.";

	protected ClientLookup lookup = new ClientLookup();
	protected Deployments deployments = new Deployments();

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		writeDefaultHeader(resp);
		JSONObject msg = new JSONObject(new String(FileUtils.readFile(req.getInputStream()), ChS.UTF8));
		long now = System.currentTimeMillis();
		String cm = msg.getString("cm");
		String id = msg.optString("id", null);
		String as = msg.optString("as", null);
		JSONObject pa = msg.optJSONObject("pa");
		JSONObject ret = null;
		try {
			if (!cm.startsWith("c.")) {
				if (!allow(req.getHeader("usr"), req.getHeader("pwd"), resp)) {
					return;
				}
				if (cm.equals("login")) {
					ret = new JSONObject();
				} else {
					ret = lookup.handleCmd(now, cm, pa, id, as);
					if (ret == null) {
						ret = deployments.handleCmd(now, cm, pa, id);
					}
				}
			}
			if (ret == null) {
				ret = lookup.getClient(id).handleCmd(now, cm, pa, as, deployments.getSelected());
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
		write(resp, ret);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		writeDefaultHeader(resp);
		String scope = req.getParameter("scope");
		if (scope == null) {
			try {
				deployments.handleDownload(resp.getOutputStream(), req.getContextPath(), req.getQueryString(), req.getPathInfo());
			} catch (Exception e) {
				throw new ServletException(e);
			}
			return;
		}
		String usr = req.getHeader("usr");
		String pwd = req.getHeader("pwd");
		if (usr == null) {
			usr = req.getParameter("usr");
			pwd = req.getParameter("pwd");
		}
		if (!allow(usr, pwd, resp)) {
			return;
		}
		long now = System.currentTimeMillis();
		String id = req.getParameter("id");
		String as = req.getParameter("as");
		String pa = req.getParameter("pa");
		if (scope.startsWith(Resource)) {
			if (!lookup.handleRessource(scope.substring(Resource.length()), id, as, pa, resp.getOutputStream(), resp)) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
			return;
		}
		JSONObject ret = new JSONObject();
		if (scope.equals("deploys")) {
			ret.put(scope, new JSONObject().put("deploym", deployments.handleQuery(now, scope, id, pa)));
		} else {
			ret.put(scope, new JSONObject().put("clients", lookup.handleQuery(now, scope, id, as, pa)));
		}
		write(resp, ret);
	}

	/**
	 * The page sends its user with every request and shows a refusal itself: no challenge, nothing
	 * kept in the HTTP session.
	 */
	protected boolean allow(String usr, String pwd, HttpServletResponse resp) throws IOException {
		if (auth.allowUser(usr, pwd, Role)) {
			return true;
		}
		resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		return false;
	}

	protected void write(HttpServletResponse resp, JSONObject ret) throws IOException {
		resp.setContentType("application/json; charset=UTF-8");
		resp.getOutputStream().write(ret.toString().getBytes(ChS.UTF8));
	}
}
