/*
 * Handles customer HTTP requests, dispatching on the "method" query parameter: GET supports login
 * and reading attributes, and POST supports setting attributes. Credentials come from the query
 * or, failing that, from request headers, and are checked through CustomerUtil.resolveCustomer.
 * Each failure is reported only as a status code, and unknown methods answer 200 with an empty
 * body.
 */
package com.dalvelia.uploader.internal.customer;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CustomerServlet extends DalveliaHttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		String method = commands.get("method");
		if ("register".equals(method)) {
			// registration requests get no response status here
		} else if ("login".equals(method)) {
			doLogin(req, resp, commands);
		} else if ("attrs".equals(method)) {
			doAttrGet(req, resp, commands);
		} else {
			resp.setStatus(200);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		String method = commands.get("method");
		if ("attr".equals(method)) {
			doAttrSet(req, resp, commands);
		} else {
			resp.setStatus(200);
		}
	}

	/**
	 * Query parameters take precedence over headers of the same name. When both are missing it
	 * sets 400 and returns null, and callers must stop at that null.
	 */
	private String getAttribute(HttpServletRequest req, HttpServletResponse resp, Map<String, String> commands,
			String attr) {
		String resolved = commands.get(attr);
		if (resolved == null) {
			resolved = req.getHeader(attr);
		}
		if (resolved == null) {
			resp.setStatus(400);
		}
		return resolved;
	}
	
	/**
	 * Status codes: 200 on success; 406 for invalid characters or a name or password shorter than
	 * five characters; 403 when the name exists with a different password; 500 on I/O failure.
	 * Registering again with the same credentials returns the existing customer and yields 200.
	 */
	protected void doRegister(HttpServletRequest req, HttpServletResponse resp, Map<String, String> commands) {
		String usrName = getAttribute(req, resp, commands, "usr");
		if (usrName == null) {
			return;
		}
		String usrPwd = getAttribute(req, resp, commands, "pwd");
		if (usrPwd == null) {
			return;
		}
		
		try {
			Customer cus = CustomerUtil.registerCustomer(usrName, usrPwd);
			resp.setStatus(200);
			System.out.println("success: " + cus);
		} catch (IllegalArgumentException iae) {
			resp.setStatus(406);
		} catch (com.dalvelia.uploader.internal.customer.CustomerUtil.UserExistsException uee) {
			resp.setStatus(403);
		} catch (IOException io) {
			resp.setStatus(500);
		}
		
	}
	
	/**
	 * Returns null after a status is set: 400 for a missing value, 406 for invalid input, 403 for
	 * an unknown user or wrong password, 500 on I/O failure. The two cases behind 403 are not
	 * distinguished.
	 */
	private Customer getCustomer(HttpServletRequest req, HttpServletResponse resp, Map<String, String> commands) {
		String usrName = getAttribute(req, resp, commands, "usr");
		if (usrName == null) {
			return null;
		}
		String usrPwd = getAttribute(req, resp, commands, "pwd");
		if (usrPwd == null) {
			return null;
		}
		
		try {
			Customer cus = CustomerUtil.resolveCustomer(usrName, usrPwd);
			if (cus != null) {
				return cus;
			} else {
				resp.setStatus(403);
				return null;
			}
		} catch (IllegalArgumentException iae) {
			resp.setStatus(406);
			return null;
		} catch (IOException io) {
			resp.setStatus(500);
			return null;
		}
		
	}
	
	/**
	 * Only the status matters; no body is written.
	 */
	protected void doLogin(HttpServletRequest req, HttpServletResponse resp, Map<String, String> commands) {
		Customer cus = getCustomer(req, resp, commands);
		if (cus == null) {
			return;
		}
		resp.setStatus(200);
	}

	/**
	 * Writes the JSON from Customer.getAttrs as the response body.
	 */
	protected void doAttrGet(HttpServletRequest req, HttpServletResponse resp, Map<String, String> commands) throws IOException {
		Customer cus = getCustomer(req, resp, commands);
		if (cus == null) {
			return;
		}
		
		JSONObject attrs = cus.getAttrs();
		OutputStream out = resp.getOutputStream();
		out.write(attrs.toString().getBytes());
		
		out.close();
		resp.setStatus(200);
	}

	/**
	 * The request body must be a JSON object. The response carries the attributes read back after
	 * setAttrs, not the ones sent.
	 */
	protected void doAttrSet(HttpServletRequest req, HttpServletResponse resp, Map<String, String> commands) throws IOException {
		Customer cus = getCustomer(req, resp, commands);
		if (cus == null) {
			return;
		}
		
		byte[] content = FileUtils.readFile(req.getInputStream());
		JSONObject attrs = new JSONObject(new String(content));
		
		cus.setAttrs(attrs);
		
		attrs = cus.getAttrs();
		OutputStream out = resp.getOutputStream();
		out.write(attrs.toString().getBytes());
		
		out.close();
		resp.setStatus(200);
	}

}
