package com.dalvelia.common.servlets;

import com.dalvelia.auth.Authentication;
import com.dalvelia.auth.UserInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.utils.access.APIKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * A servlet that answers only requests whose credentials the authentication grants for its role.
 * The credentials are the "Authorization" header of the request (Basic or a plain key), else the one
 * the HTTP session kept ("global.Authorization"). A granted role is kept in the HTTP session.
 */
public abstract class SecureServlet extends DalveliaHttpServlet implements ISecureServlet {

	protected static Authentication auth = new Authentication();

	protected static final String SessionAuthorization = "global.Authorization";
	protected static final String SessionGranted = "logon.";
	protected static final String SessionEvent = "event.session.";
	protected static final String SessionUser = "global.User";

	protected boolean checkAccess(HttpServletRequest req, HttpServletResponse resp, String role) throws IOException {
		return checkAccess(req, resp, role, null, null, null);
	}

	/**
	 * Also hands the user to the event session (cached objects "user.id" and "user.name").
	 */
	protected boolean checkAccess(HttpServletRequest req, HttpServletResponse resp, String role, EventManager man) throws IOException {
		return checkAccess(req, resp, role, null, null, man);
	}

	/**
	 * With a user the key is checked as that user's password, else the request's credentials are.
	 * Answers 401 when access is denied.
	 */
	protected boolean checkAccess(HttpServletRequest req, HttpServletResponse resp, String role, String user, String key, EventManager man) throws IOException {
		if (grant(req, resp, null, user, key, role, man)) {
			return true;
		}
		resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		return false;
	}

	/**
	 * For servlets that are no SecureServlet: checks the credentials given (null: those of the
	 * request) for the role and leaves the reply to the caller.
	 */
	public static boolean checkAccess(HttpServletRequest req, HttpServletResponse resp, String authorization, String role, String sessionId) {
		return grant(req, resp, authorization, null, null, role, (sessionId != null) ? EventManager.getInstance(sessionId) : null);
	}

	protected static boolean grant(HttpServletRequest req, HttpServletResponse resp, String phrase, String user, String key, String role, EventManager man) {
		HttpSession session = req.getSession(true);
		UserInfo usrInfo = (UserInfo) session.getAttribute(SessionGranted + role);
		if (usrInfo == null && man != null && session.getAttribute(SessionGranted + role + "." + man.getSessionId()) != null) {
			// the role was granted to this HTTP session for this one event session only (grantDisplay)
			return true;
		}
		if (usrInfo == null) {
			usrInfo = new UserInfo();
			boolean granted;
			if (user != null) {
				granted = auth.allowUser(user, key, role);
				usrInfo.set(user, user);
			} else if (phrase == null && req.getHeader("api.key") != null) {
				// the program's own calls (e.g. the repository service) carry its access key, as LoginCheck takes it
				granted = isProgramKey(req.getHeader("api.key"));
			} else {
				if (phrase == null) {
					phrase = req.getHeader("Authorization");
				}
				if (phrase == null) {
					phrase = (String) session.getAttribute(SessionAuthorization);
				}
				granted = auth.allowAccess(phrase, role, role, usrInfo);
			}
			if (!granted) {
				resp.setHeader("WWW-Authenticate", "Basic realm=\"" + role + "\"");
				return false;
			}
			session.setAttribute(SessionGranted + role, usrInfo);
		}
		session.setAttribute(SessionUser, usrInfo);
		if (man != null) {
			handUser(man, usrInfo);
		}
		return true;
	}

	/**
	 * Lets the HTTP session of the request display the one event session sessionId without
	 * credentials, as the uploader does once the session's code, pass phrase and payment passed.
	 */
	public static void grantDisplay(HttpServletRequest req, String sessionId) {
		req.getSession(true).setAttribute(SessionGranted + "display." + sessionId, Boolean.TRUE);
	}

	/**
	 * True when the HTTP session of the request was let display the event session sessionId
	 * (grantDisplay); looks up no event session, so none is made for an unknown id.
	 */
	protected static boolean displayGranted(HttpServletRequest req, String sessionId) {
		HttpSession session = req.getSession(false);
		return session != null && sessionId != null && session.getAttribute(SessionGranted + "display." + sessionId) != null;
	}

	protected static void handUser(EventManager man, UserInfo usrInfo) {
		man.putSessionCachedObject("user.id", usrInfo.id);
		man.putSessionCachedObject("user.name", usrInfo.name);
	}

	protected static boolean isProgramKey(String key) {
		try {
			return key.equals(APIKey.getAPIKey(Product.getInstance().getLocation()));
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Ties the event session to the HTTP session: when the HTTP session ends, the event session is
	 * killed. The user the HTTP session was last granted to is handed to the event session.
	 */
	protected void validateEventSession(EventManager man, HttpSession session) {
		String key = SessionEvent + man.getSessionId();
		if (session.getAttribute(key) == null) {
			session.setAttribute(key, new EventSessionBinding(man.getSessionId()));
		}
		UserInfo usrInfo = (UserInfo) session.getAttribute(SessionUser);
		if (usrInfo != null) {
			handUser(man, usrInfo);
		}
	}

	protected static class EventSessionBinding implements HttpSessionBindingListener {

		protected final String sessionId;

		protected EventSessionBinding(String sessionId) {
			this.sessionId = sessionId;
		}

		public void valueBound(HttpSessionBindingEvent event) {
		}

		public void valueUnbound(HttpSessionBindingEvent event) {
			if (!EventManager.isActive(sessionId)) {
				return;
			}
			IEvent kill = EventManager.getInstance("ADMIN").createEvent(EventManager.getEventId("killSession"));
			kill.setPayload(sessionId);
			kill.setDestination(null, "sessioncontroler");
			kill.sendAsync();
		}
	}
}
