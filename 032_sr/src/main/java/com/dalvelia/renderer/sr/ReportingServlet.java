package com.dalvelia.renderer.sr;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The report of a session as its SR handler (channel 0) gives it:
 * reporting?sId=...&amp;contentType=text/html|application/pdf|application/dicom
 */
public class ReportingServlet extends SecureServlet {

	protected static final int eventAccessSR = EventManager.getEventId("accessSR");

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		writeDefaultHeader(resp);
		if (!checkAccess(req, resp, "reporting"))
			return;
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		String sId = commands.get("sId");
		String contentType = commands.containsKey("contentType") ? commands.get("contentType") : "text/html";
		if (sId == null || !EventManager.isActive(sId)) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No session " + sId);
			return;
		}
		IEvent access = EventManager.getInstance(sId).createEvent(eventAccessSR);
		access.setPayload(contentType);
		access.setDestination(null, "ch.0.sr.handler");
		byte[] content = (byte[]) access.sendSync().get("srhandler");
		if (content == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No report in session " + sId);
			return;
		}
		resp.setContentType(contentType);
		resp.getOutputStream().write(content);
	}
}
