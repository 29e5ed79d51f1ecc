package com.dalvelia.common.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dalvelia.auth.Authentication;
import com.dalvelia.auth.UserInfo;
import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.utils.access.APIKey;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureServletTest {

	static final String Valid = "Basic dXNyOnB3ZA=="; // usr:pwd

	@TempDir
	static Path home;

	static class Hello extends SecureServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			writeDefaultHeader(resp);
			if (!checkAccess(req, resp, "display"))
				return;
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().write("served");
		}
	}

	/** The reply as the servlet left it. */
	static class Reply {
		int status = HttpServletResponse.SC_OK;
		Map<String, String> headers = new HashMap<String, String>();
		StringWriter body = new StringWriter();
	}

	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> calls) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> calls.apply(m.getName(), a));
	}

	static Reply get(String authorization, Map<String, Object> sessionAttributes) throws Exception {
		return get(authorization, null, sessionAttributes);
	}

	static Reply get(String authorization, String apiKey, Map<String, Object> sessionAttributes) throws Exception {
		HttpSession session = fake(HttpSession.class, (m, a) -> "getAttribute".equals(m) ? sessionAttributes.get(a[0])
				: "setAttribute".equals(m) ? sessionAttributes.put((String) a[0], a[1]) : null);
		HttpServletRequest req = fake(HttpServletRequest.class, (m, a) -> "getMethod".equals(m) ? "GET"
				: "getHeader".equals(m) && "Authorization".equals(a[0]) ? authorization
				: "getHeader".equals(m) && "api.key".equals(a[0]) ? apiKey
				: "getSession".equals(m) ? session : null);
		Reply reply = new Reply();
		PrintWriter writer = new PrintWriter(reply.body);
		HttpServletResponse resp = fake(HttpServletResponse.class, (m, a) -> {
			if ("setStatus".equals(m) || "sendError".equals(m))
				reply.status = (Integer) a[0];
			else if ("setHeader".equals(m))
				reply.headers.put((String) a[0], (String) a[1]);
			else if ("getWriter".equals(m))
				return writer;
			return null;
		});
		new Hello().service(req, resp);
		writer.flush();
		return reply;
	}

	/** Stands in for the authentication sources of the role and the configuration. */
	@BeforeAll
	static void setUp() {
		SecureServlet.auth = new Authentication() {
			@Override
			public boolean allowAccess(String phrase, String role, String action, UserInfo usrInfo) {
				usrInfo.set("usr", "usr");
				return "display".equals(role) && Valid.equals(phrase);
			}
		};
		IConfig root = fake(IConfig.class, (m, a) -> null);
		EventManager.getInstance("ADMIN").register(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				if (result != null)
					result.put("ConfigHandler", event.getEventId() == EventManager.getEventId("accessLocation") ? home.toString() : root);
			}

			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			}

			public IDiscardControl provideAccessControl() {
				return null;
			}
		}), "cfg.handler");
	}

	@Test
	void refusesRequestWithoutValidCredentials() throws Exception {
		Reply none = get(null, new HashMap<String, Object>());
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, none.status);
		assertNotNull(none.headers.get("WWW-Authenticate"));
		assertEquals("", none.body.toString());

		Reply wrong = get("Basic dXNyOnh4eA==", new HashMap<String, Object>());
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, wrong.status);
		assertEquals("", wrong.body.toString());
	}

	/** The program's own calls (the repository service's) carry its access key instead of a login. */
	@Test
	void servesRequestWithTheProgramsAccessKeyOnly() throws Exception {
		Reply own = get(null, APIKey.createAPIKey(home.toString()), new HashMap<String, Object>());
		assertEquals(HttpServletResponse.SC_OK, own.status);
		assertEquals("served", own.body.toString());

		Reply other = get(null, "not-the-key", new HashMap<String, Object>());
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, other.status);
	}

	@Test
	void servesRequestWithValidCredentialsAndKeepsTheGrantInTheSession() throws Exception {
		Map<String, Object> session = new HashMap<String, Object>();
		Reply reply = get(Valid, session);
		assertEquals(HttpServletResponse.SC_OK, reply.status);
		assertEquals("served", reply.body.toString());

		assertEquals("served", get(null, session).body.toString());
	}
}
