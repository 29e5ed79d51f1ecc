package com.dalvelia.servlets.internal.hanging;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.hp.HPAccess;
import com.dalvelia.servlets.internal.control.LoadDicom;
import com.dalvelia.thirdparty.json.Rsp;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.json.JSONObject;

/**
 * The hanging protocols of a load, as the uploader asks for them, and the store of a protocol the HP
 * editor activates.
 * <ul>
 * <li>GET sId, load (preview=true, sty, ser, token): loads into the session as the control servlet
 * does and answers the applicable protocols per series and study uid,
 * {"uid":[{"name","desc","has3D","level","numDispSets","lytDispSets","sty","ser","prev"}]}, previews
 * only for the series or study asked for. The token goes with the load, where the folder checks it.</li>
 * <li>POST cmd=store, a DICOM file: the hanging protocol handler hands it to the sources that
 * store.</li>
 * </ul>
 */
public class HangingServlet extends SecureServlet {

	protected static final int eventCustomerHP = EventManager.getEventId("customerHP");

	protected static final String UserGroup = "Patientservice";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		writeDefaultHeader(resp);
		if (!checkAccess(req, resp, "load")) return;

		Map<String, String> commands = new HashMap<String, String>(ServletUtils.parseCommands(req.getQueryString()));
		String load = commands.get("load");
		if (load == null || load.isEmpty()) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Nothing to load");
			return;
		}
		String sessionId = commands.containsKey("sId") ? commands.get("sId") : req.getSession().getId();
		String chan = commands.containsKey("ch") ? commands.get("ch") : "0";
		System.out.println("{" + sessionId + "} HangingServlet: " + req.getQueryString());

		// the whole data is loaded, sty and ser only choose the protocols answered
		String sty = commands.remove("sty");
		String ser = commands.remove("ser");
		commands.put("ret", "true");
		String token = commands.get("token");
		if (token != null)
			load += (load.contains("?") ? "&" : "?") + "token=" + token;

		EventManager man = EventManager.getInstance(sessionId);
		HPAccess access = new HPAccess();
		access.initialize(man, chan);
		try {
			JSONObject rsp = new LoadDicom().triggerLoad(man, commands, null, null, load, null, req, chan);
			JSONObject ret = rsp;
			if (Rsp.isSuccess(rsp)) {
				ret = access.getAvailableHPs(man, chan, sty, ser, UserGroup, "true".equals(commands.get("preview")), false);
			} else {
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
			resp.setContentType("application/json");
			resp.getOutputStream().write(ret.toString().getBytes("UTF-8"));
		} finally {
			access.cleanup(man);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		writeDefaultHeader(resp);
		if (!checkAccess(req, resp, "hpeditor")) return;

		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		if (!"store".equals(commands.get("cmd"))) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown command");
			return;
		}
		DicomObject hp;
		try (DicomInputStream in = new DicomInputStream(req.getInputStream())) {
			hp = in.readDicomObject();
		} catch (IOException e) {
			hp = null;
		}
		if (hp == null || hp.getString(Tag.HangingProtocolName) == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No hanging protocol");
			return;
		}
		System.out.println("HangingServlet: store " + hp.getString(Tag.HangingProtocolName));

		IEvent store = EventManager.getInstance("ADMIN").createEvent(eventCustomerHP);
		store.setPayload(hp);
		store.setDestination(null, "ch.0.hp.handler");
		store.sendSync();
		resp.setStatus(HttpServletResponse.SC_OK);
	}
}
