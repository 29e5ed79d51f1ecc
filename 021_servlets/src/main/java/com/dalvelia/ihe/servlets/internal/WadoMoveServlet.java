package com.dalvelia.ihe.servlets.internal;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.ihe.service.dicomproxy.services.wadomove.MoveTask;
import com.dalvelia.ihe.service.dicomproxy.services.wadomove.WadoMove;
import com.dalvelia.ihe.service.dicomproxy.services.wadomove.WadoMoveException;
import com.dalvelia.ihe.service.dicomproxy.services.wadomove.WadoMoveHandler;
import com.dalvelia.thirdparty.json.Msg;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link WadoMoveServlet} is used to execute the <code>WADO_MOVE</code> transaction.
 * When scheduling a move task it will return the transfer status.
 * When <code>feedback</code> is specified the task runs asynchronously and its description is returned.
 */
public class WadoMoveServlet extends SecureServlet
{
	/**
	 * The logger is named after WadoMoveHandler, so messages from this servlet appear under that
	 * category.
	 */
	protected static final Logger Log = LoggerFactory.getLogger(WadoMoveHandler.class);
	
	/**
	 * Called by the server when receiving the transaction
	 * 
	 * @param req - The servlet request.
	 * @param resp - The servlet response.
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{
		writeDefaultHeader(resp);
    	// Nothing more is written when access is refused.
    	if (!checkAccess(req, resp, "wadomove")) return;
    		
    	resp.setContentType("text/html;charset=UTF-8");

		Map<String,String> commands = ServletUtils.parseCommands(req.getQueryString());
		// A fresh writable map is used when no commands were parsed, so lookups in createTask
		// simply yield null and the parameter checks report what is missing.
		if (commands.isEmpty()) commands = new HashMap<String,String>();
		
		JSONObject res = null;
		// Stays false if createTask throws, so a failure from missing parameters is still reported
		// in the plain-text format when that format is enabled.
		boolean isFeedback = false;

		try 
		{
			MoveTask tsk = createTask(commands);
			isFeedback = tsk.isFeedback();
			if (isFeedback)
			{
				// The task is handed off and its description is returned at once; the transfer
				// outcome is not awaited here.
				WadoMove.getInstance().asyncTask(tsk);
				res = tsk.toJson();
			}
			else
			{
				res = WadoMove.getInstance().scheduleTask(tsk);
			}
		} 
		catch (IllegalArgumentException | WadoMoveException e) 
		{
			res = Msg.createFailed(e.getMessage());
		} catch (Throwable th) {
			// Any other failure is still turned into a failed message, so the client always gets a
			// reply in the chosen format instead of a servlet error.
			res = Msg.createFailed(th.toString());
		}

		// Feedback tasks always answer with the task description as JSON, even when the plain-text
		// reply format is enabled, because no transfer status exists yet when the task runs
		// asynchronously.
		if (!isFeedback && WadoMove.getInstance().isTianiMsg()) 
		     handleResponseTiani(resp, res);
		else handleResponseJson(resp, res);
	}
	
	/**
	 * Create a move task from the client parameters.
	 * 
	 * @param commands - List of parameters received.
	 * @return The created move task.
	 */
	protected MoveTask createTask(Map<String,String> commands)
	{
		String useFetchToLocal = commands.get("useFetchToLocal");
		String qrLevel = commands.get("qrLevel");
		String calledAET = commands.get("calledAet");
		String callingAET = commands.get("callingAet");
		String moveAET = commands.get("moveDst");
		String moveUid = commands.get("moveUid");
		String uuIds = commands.get("uuids");
		String feedback = commands.get("feedback");
		
		// callingAet, moveUid, useFetchToLocal and feedback are optional and may be passed on as
		// null.
		checkParameter(qrLevel, "qrLevel");
		checkParameter(calledAET, "calledAet");
		checkParameter(moveAET, "moveDst");
		checkParameter(uuIds, "uuIds");
		
		return new MoveTask(
				WadoMove.getInstance().getFeedbackRegistry(), 
				calledAET, 
				callingAET, 
				moveAET, 
				qrLevel, 
				moveUid, 
				useFetchToLocal, 
				feedback,
				uuIds);
	}

	/**
	 * Check if the parameter is not null and not empty.
	 * If the parameter is null or empty then throw a IllegalArgumentException.
	 * 
	 * @param param - The parameter to check.
	 * @param name - The name of the parameter to check.
	 */
	protected void checkParameter(String param, String name)
	{
		if (param == null || param.isEmpty())
		{
			Log.error("{}: Parameter {} is missing or empty.", "WADOMOVE", name);
			throw new IllegalArgumentException("Parameter " + name + " is missing or empty");
		}
	}

	/**
	 * Create a json response with HTTP 200 status.
	 * 
	 * @param resp - The servlet response to fill.
	 * @param res - The JSON object to write in the response.
	 * @throws IOException
	 */
	protected void handleResponseJson(HttpServletResponse resp, JSONObject res) throws IOException
	{
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().write(res.toString());
	}

	/**
	 * Create a tiani response based on the MoveTask transfer status.
	 * If the transfer was not successful and carries an error code with extended info, an HTTP code of 200
	 * is returned with the error code followed by the sorted uids.
	 * If the transfer was not successful otherwise, an HTTP code of 400 is returned with an empty message.
	 * If the transfer was successful the return code "0" is returned.
	 * 
	 * @param resp - The servlet response to fill.
	 * @param res - The JSON object to write in the response.
	 * @throws IOException
	 */
	protected void handleResponseTiani(HttpServletResponse resp, JSONObject res) throws IOException 
	{
		if (!Msg.isSuccess(res))
		{
			JSONObject ext = res.optJSONObject("ext");
			String ecd = res.optString("ecd", null);
			if (ext != null && ecd != null) 
			{
				resp.setStatus(HttpServletResponse.SC_OK);
				List<String> uids = new ArrayList<String>();
				// The keys of "ext" are taken as the failed uids; they are sorted so the reply is
				// stable whatever order the JSON object holds them in, e.g. ecd "7" with keys
				// "b","a" gives "7,a,b".
				Iterator<String> itr = ext.keys();
				while (itr.hasNext()) uids.add(itr.next());
				Collections.sort(uids);
				StringBuilder buf = new StringBuilder();
				buf.append(ecd);
				for (int i = 0; i < uids.size(); i++)
				{
					buf.append(",").append(uids.get(i));
				}
				resp.getWriter().write(buf.toString());
			}
			else
			{
				// Without both an error code and extended info there is nothing to list, so the
				// status alone carries the failure and the body stays empty.
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
		}
		else
		{
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().write("0");
		}
	}

}
