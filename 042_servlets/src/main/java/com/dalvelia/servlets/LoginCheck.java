/*
 * Decides whether a request may proceed for a role by trying three things in turn: a flag cached
 * in the HTTP session, an api.key header equal to the product location's key, and the
 * Authorization header checked by Authentication. A success stores the flag in the session, so
 * later requests skip the other steps. A failure either sets 401 or 403, or redirects to the login
 * page after remembering the requested URL.
 */
package com.dalvelia.servlets;

import com.dalvelia.auth.Authentication;
import com.dalvelia.auth.UserInfo;
import com.dalvelia.common.servlets.Product;
import com.dalvelia.utils.access.APIKey;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginCheck {

    protected static Authentication auth = new Authentication();
    
	public static boolean checkAdmin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		return check(req, resp, "admin");
	}
	
	public static boolean checkUser(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		return check(req, resp, "app");
	}
	
	protected static boolean check(HttpServletRequest req, HttpServletResponse resp, String role) throws IOException {
		HttpSession session = req.getSession(true);
		// "logon.isDone" is the admin's (as the login page sets it), every other role has its own
		String doneKey = "admin".equals(role) ? "logon.isDone" : "logon.isDone." + role;
		// Example: role "app" reads "logon.isDone.app", so an app login alone does not pass
		// checkAdmin, which reads "logon.isDone".
		Object done = session.getAttribute(doneKey);
		if(done != null) return true;
		
		// check for api.key header
		String apiKey = req.getHeader("api.key");
		if(apiKey != null && apiKey.equals(APIKey.getAPIKey(Product.getInstance().getLocation()))) {
			// An API key match sets both the admin flag and the role's own flag.
			session.setAttribute("logon.isDone", true);
			session.setAttribute(doneKey, true);
			return true;
		}
		
		final String phrase = req.getHeader("Authorization");
		if(auth.allowAccess(phrase, role, phrase, new UserInfo())) {
			session.setAttribute(doneKey, true);
			return true;
		} else {
        	// no redirect to the login page if "noLoginPage" is set in the query
    		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
    		if("true".equals(commands.get("noLoginPage"))) {
            	// The status is 401 when no Authorization header was sent and 403 when one was
            	// sent and refused.
            	if(phrase == null)
            		resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            	else
            		resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
    			return false;
    		}
			
			// getRequestURL leaves out the query string, so the stored target holds only scheme,
			// host, port and path.
			session.setAttribute("login.target", req.getRequestURL().toString());
			resp.sendRedirect(req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + "/va/cmd/login.html");
			return false;
		}
	}
}
