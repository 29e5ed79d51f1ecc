package com.dalvelia.ihe.servlets.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A request to a servlet as the HTTP service hands it over, with the credentials of the default
 * admin (the source the shipped config gives the IHE roles), and the reply the servlet wrote.
 */
class Call {

	static final String Admin = "Basic " + Base64.getEncoder().encodeToString("admin:PASSWORD_PLACEHOLDER".getBytes());

	int status = HttpServletResponse.SC_OK;
	String contentType;
	final ByteArrayOutputStream body = new ByteArrayOutputStream();

	String text() {
		return body.toString(StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> calls) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> calls.apply(m.getName(), a));
	}

	static Call get(HttpServlet servlet, String query) throws Exception {
		return call(servlet, "GET", query, null);
	}

	static Call call(HttpServlet servlet, String method, String query, String post) throws Exception {
		Map<String, Object> attrs = new HashMap<String, Object>();
		HttpSession session = fake(HttpSession.class, (m, a) -> "getAttribute".equals(m) ? attrs.get(a[0])
				: "setAttribute".equals(m) ? attrs.put((String) a[0], a[1]) : null);
		ByteArrayInputStream in = new ByteArrayInputStream(post != null ? post.getBytes(StandardCharsets.UTF_8) : new byte[0]);
		ServletInputStream sin = new ServletInputStream() {
			public int read() {
				return in.read();
			}
			public boolean isFinished() {
				return in.available() == 0;
			}
			public boolean isReady() {
				return true;
			}
			public void setReadListener(ReadListener l) {
			}
		};
		HttpServletRequest req = fake(HttpServletRequest.class, (m, a) -> "getMethod".equals(m) ? method
				: "getQueryString".equals(m) ? query
				: "getHeader".equals(m) && "Authorization".equals(a[0]) ? Admin
				: "getSession".equals(m) ? session
				: "getInputStream".equals(m) ? sin
				: "getDateHeader".equals(m) ? -1L : null);
		Call reply = new Call();
		PrintWriter writer = new PrintWriter(reply.body, true, StandardCharsets.UTF_8);
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				reply.body.write(b);
			}
			public boolean isReady() {
				return true;
			}
			public void setWriteListener(WriteListener l) {
			}
		};
		HttpServletResponse resp = fake(HttpServletResponse.class, (m, a) -> {
			if ("setStatus".equals(m) || "sendError".equals(m))
				reply.status = (Integer) a[0];
			else if ("setContentType".equals(m))
				reply.contentType = (String) a[0];
			else if ("getWriter".equals(m))
				return writer;
			else if ("getOutputStream".equals(m))
				return out;
			return null;
		});
		servlet.service(req, resp);
		writer.flush();
		return reply;
	}
}
