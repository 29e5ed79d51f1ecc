package com.dalvelia.uploader.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Calls a servlet the way the HTTP service does, with a request made by the test, and keeps what it
 * answered.
 */
public class Http {

	public int status = 200;
	public String redirect;
	public Map<String, String> headers = new HashMap<String, String>();
	public ByteArrayOutputStream body = new ByteArrayOutputStream();

	public static Http call(HttpServlet servlet, String method, String query, String contentType, byte[] content) throws Exception {
		return call(servlet, method, query, contentType, content, new HashMap<String, Object>());
	}

	/** As above, in the HTTP session whose attributes session holds (the requests of one browser). */
	public static Http call(HttpServlet servlet, String method, String query, String contentType, byte[] content, Map<String, Object> session) throws Exception {
		Http http = new Http();
		HttpSession ses = (HttpSession) Proxy.newProxyInstance(Http.class.getClassLoader(), new Class<?>[] { HttpSession.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getAttribute": return session.get(a[0]);
			case "setAttribute": return session.put((String) a[0], a[1]);
			case "removeAttribute": return session.remove(a[0]);
			default: return null;
			}
		});
		ByteArrayInputStream in = new ByteArrayInputStream(content == null ? new byte[0] : content);
		ServletInputStream sin = new ServletInputStream() {
			public int read() { return in.read(); }
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) {}
		};
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(Http.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getMethod": return method;
			case "getQueryString": return query;
			case "getContentType": return contentType;
			case "getContentLength": return content == null ? 0 : content.length;
			case "getInputStream": return sin;
			case "getSession": return ses;
			case "getRequestURL": return new StringBuffer("http://127.0.0.1/test");
			case "getProtocol": return "HTTP/1.1";
			default: return null;
			}
		});
		ServletOutputStream sout = new ServletOutputStream() {
			public void write(int b) { http.body.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) {}
		};
		PrintWriter writer = new PrintWriter(new Writer() { // unbuffered: what is written is in body
			public void write(char[] c, int off, int len) { http.body.writeBytes(new String(c, off, len).getBytes()); }
			public void flush() {}
			public void close() {}
		});
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(Http.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getOutputStream": return sout;
			case "getWriter": return writer;
			case "setStatus": case "sendError": http.status = (Integer) a[0]; return null;
			case "sendRedirect": http.status = 302; http.redirect = (String) a[0]; return null;
			case "setHeader": case "setContentType": http.headers.put(a.length > 1 ? (String) a[0] : "Content-Type", a.length > 1 ? (String) a[1] : (String) a[0]); return null;
			default: return null;
			}
		});
		servlet.service(req, resp);
		return http;
	}

	public String text() {
		return new String(body.toByteArray());
	}
}
