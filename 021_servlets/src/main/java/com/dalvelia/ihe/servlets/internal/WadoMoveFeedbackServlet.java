/*
 * Reports the progress of WADO move operations as JSON, taken from the feedback registry held by
 * the WadoMove singleton. With fbId, the one matching feedback is returned, or 404 with an empty
 * body when the registry has none. Without fbId, every registered feedback is returned as an
 * array.
 */
package com.dalvelia.ihe.servlets.internal;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.ihe.service.dicomproxy.services.wadomove.MoveFeedback;
import com.dalvelia.ihe.service.dicomproxy.services.wadomove.MoveFeedbackRegistry;
import com.dalvelia.ihe.service.dicomproxy.services.wadomove.WadoMove;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WadoMoveFeedbackServlet extends SecureServlet {
	
	@SuppressWarnings("unused")
	protected static final Logger Log = LoggerFactory.getLogger(WadoMoveFeedbackServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		writeDefaultHeader(resp);
		// The access check uses the "wadomove" key, not the "wadomovefb" name this servlet is
		// registered under.
		if (!checkAccess(req, resp, "wadomove"))
			return;
	
		resp.setContentType("text/html;charset=UTF-8");

		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		String fbId = commands.get("fbId");
		MoveFeedbackRegistry fbReg = WadoMove.getInstance().getFeedbackRegistry();
		
		if (fbId != null) {
			MoveFeedback fb = fbReg.getFeedback(fbId);
			if (fb != null) {
				resp.setStatus(HttpServletResponse.SC_OK);
				resp.getWriter().write(fb.getJson().toString());
			} else {
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} else {
			List<MoveFeedback> fbs = fbReg.getFeedbacks();
			JSONArray list = new JSONArray();
			// The list's own lock is held while copying, so other code that locks the same list
			// cannot change it during the iteration.
			synchronized(fbs) {
				for (MoveFeedback fb : fbs) {
					list.put( fb.getJson() );
				}
			}
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().write(list.toString());
		}
	}

}
