package com.dalvelia.query.servlets.internal;

import com.dalvelia.auth.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A request to a servlet as the HTTP service hands it over, in an HTTP session where the user has
 * logged on for the roles given, and the reply it writes.
 */
public class ServletCall {

	public int status = 200;
	public final ByteArrayOutputStream body = new ByteArrayOutputStream();
	public final HttpServletRequest req;
	public final HttpServletResponse resp;
	protected final PrintWriter writer = new PrintWriter(body, true, StandardCharsets.UTF_8);

	public ServletCall(String pathInfo, String query, String contentType, byte[] content, String... roles) {
		Map<String, Object> attrs = new HashMap<>();
		for (String role : roles)
			attrs.put("logon." + role, new UserInfo());
		HttpSession session = proxy(HttpSession.class, (name, args) -> {
			if (name.equals("getAttribute"))
				return attrs.get(args[0]);
			if (name.equals("setAttribute"))
				attrs.put((String) args[0], args[1]);
			return null;
		});
		ByteArrayInputStream in = new ByteArrayInputStream(content != null ? content : new byte[0]);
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
		req = proxy(HttpServletRequest.class, (name, args) -> {
			switch (name) {
			case "getPathInfo": return pathInfo;
			case "getQueryString": return query;
			case "getContentType": return contentType;
			case "getSession": return session;
			case "getInputStream": return sin;
			default: return null;
			}
		});
		ServletOutputStream sout = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}
			public boolean isReady() {
				return true;
			}
			public void setWriteListener(WriteListener l) {
			}
		};
		resp = proxy(HttpServletResponse.class, (name, args) -> {
			switch (name) {
			case "setStatus":
			case "sendError": status = (Integer) args[0]; return null;
			case "getOutputStream": return sout;
			case "getWriter": return writer;
			default: return null;
			}
		});
	}

	public String text() {
		writer.flush();
		return body.toString(StandardCharsets.UTF_8);
	}

	interface Call {
		Object call(String name, Object[] args);
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Call call) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, args) -> {
					Object ret = call.call(m.getName(), args);
					return ret == null && m.getReturnType() == boolean.class ? Boolean.FALSE : ret;
				});
	}
}
