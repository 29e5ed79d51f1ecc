/*
 * GWT RPC servlet that answers a display client's long-poll update requests. updateCommon checks
 * access and resolves the session. It then asks the channel's GUI root for its CommonSync through
 * a synchronous, high-priority event and blocks in waitForContent until widget or renderer content
 * is ready or the wait ends. The stop and reconnect flags on the sync are checked before and after
 * the wait and become negative status codes. Each call opens and closes an entry in the connection
 * tracer.
 */
package com.dalvelia.ui.gwtk.services;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;
import com.dalvelia.common.servlets.ISecureServlet;
import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.ConcurrentConnectionsTracer;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.EventPriority;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.ui.gwtk.GwtkGuiRoot;
import com.dalvelia.ui.gwtk.sync.CommonSync;
import com.dalvelia.web.app.host.client.CommonService;
import com.dalvelia.web.app.host.shared.FeederContent;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class CommonServiceImpl extends RemoteServiceServlet implements CommonService, ISecureServlet {
	protected static final int eventAccessGuiRoot = EventManager.getEventId("accessGuiRoot");
	/**
	 * Negative codes handed to FeederContent to tell the client that the session has ended or must
	 * reconnect.
	 */
	protected static final int SessionStopped = -100;
	protected static final int SessionReconnect = -200;

	protected String getSessionId(String sId) {
		// When the client sends no id, the HTTP session id of the current request is used.
		if (sId == null) {
			return getThreadLocalRequest().getSession().getId();
		} else {
			return sId;
		}
	}
	
	public FeederContent updateCommon(final String sId, String auth, final int updateWidgetTicket, final int updateRendererTicket, final String disp, final int ticketNavClient, final int[] updateRendererPixTickets, final int[] updateRendererMetaTickets,
			final String params) {
		if (!SecureServlet.checkAccess(getThreadLocalRequest(), getThreadLocalResponse(), auth, "display", sId)) {
			return new FeederContent(SessionStopped);
		}
		final String sessionId = getSessionId(sId);
		ConcurrentConnectionsTracer.getInstance().open(sessionId);
		// disp must contain a dot, and the part before the first dot is the channel, e.g.
		// "3.page.x" gives "3"; without a dot indexOf returns -1 and substring throws.
		String chan = disp.substring(0, disp.indexOf('.'));
		//Getting sync
		IEvent queryWidgets = EventManager.getInstance(sessionId).createEvent(eventAccessGuiRoot);
		queryWidgets.setDestination(null, "ch." + chan + ".gui.access");	
		queryWidgets.setPriority(EventPriority.High);
		IResultInfo result =  queryWidgets.sendSync();
		GwtkGuiRoot root = (GwtkGuiRoot)result.get("guiRoot"); 

		CommonSync commonSync = root.getCommonSync();
		// Checked before waiting, so a stopped or reconnecting session returns at once after
		// closing the tracer entry opened above.
		if (commonSync.reconnect) {
			ConcurrentConnectionsTracer.getInstance().close(sessionId);
			return new FeederContent(SessionReconnect);
		} else if (commonSync.stopped) {
			ConcurrentConnectionsTracer.getInstance().close(sessionId);
			return new FeederContent(SessionStopped);
		}
		FeederContent content = commonSync.waitForContent(updateWidgetTicket, disp, chan, updateRendererTicket, ticketNavClient, updateRendererPixTickets, updateRendererMetaTickets, params);
		// The tracer entry is closed first; the flags are checked again because they may have
		// changed during the blocking wait.
		ConcurrentConnectionsTracer.getInstance().close(sessionId);
		if (commonSync.reconnect) {
			content = new FeederContent(SessionReconnect);
		} else if (commonSync.stopped) {
			content = new FeederContent(SessionStopped);
		}
		return content;
	}
    
    /**
     * The compiled module "renderer" lies on the class path at gwt/renderer/, where the servlet
     * context of the HttpService does not look.
     */
    @Override
    protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {
    	// Looks for the policy file on the class path under gwt/renderer/; if it is absent or
    	// fails to load, the default lookup is used.
    	try (InputStream in = getClass().getClassLoader().getResourceAsStream(SerializationPolicyLoader.getSerializationPolicyFileName("gwt/renderer/" + strongName))) {
    		if (in != null) {
    			return SerializationPolicyLoader.loadFromStream(in, null);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
    }

    protected void doUnexpectedFailure(Throwable e) {
    	e.printStackTrace();
    	try {
    		// Resetting a response that is already committed throws IllegalStateException, which
    		// is reported here as a client that disconnected.
    		getThreadLocalResponse().reset();
    	} catch (java.lang.IllegalStateException ex) {
    		System.out.println("A client has disconnected from the session while communication was in progress. (info)");
    	}       
    }
}
