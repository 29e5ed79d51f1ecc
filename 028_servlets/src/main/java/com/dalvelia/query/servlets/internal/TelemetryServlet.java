/*
 * Answers GET with a small JSON object whose "sys" field is OK, STOPPING or FAIL, based on
 * EventManager.countRunningInstances. The instance fields lastObj and lastAcc cache the last
 * object, which is served again for 29 seconds.
 */
package com.dalvelia.query.servlets.internal;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.event.EventManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet to get telemetry data.
 * 
 */
public class TelemetryServlet extends DalveliaHttpServlet {

	private static final String Ok = "OK";
	private static final String Stopping = "STOPPING";
	private static final String Failed = "FAIL";

	protected JSONObject lastObj = null;
	protected long lastAcc = 0;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("application/json");

		writeDefaultHeader(resp);

		// return the previous object if it was retrieved less than 29s ago
		long currAcc = System.currentTimeMillis();
		// On the first call lastAcc is 0, so the difference is large and lastObj is built before
		// it is ever read. A request at t+10000 after a fill at t gets the cached object, and one
		// at t+29000 rebuilds it.
		if ((currAcc - lastAcc) < 29000) {
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getOutputStream().write(lastObj.toString().getBytes());
			return;
		}
		JSONObject msg = new JSONObject();
		try {
			int sessions = EventManager.countRunningInstances();

			// a negative count means the instances are stopping
			String status = Ok;
			if (sessions < 0) {
				status = Stopping;
				sessions = 0;
			}

			msg.put("sys", status);
		} catch (Throwable e) {
			e.printStackTrace();
			msg.put("sys", Failed);
		}

		lastObj = msg;
		lastAcc = currAcc;

		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getOutputStream().write(msg.toString().getBytes());
	}

}
