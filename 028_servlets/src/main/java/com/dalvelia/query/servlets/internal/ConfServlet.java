/*
 * Serves the configured "host.url" split into JSON fields "prot", "host" and "port". The value is
 * fetched from "cfg.handler" on first use and cached for later requests.
 */
package com.dalvelia.query.servlets.internal;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ConfServlet extends SecureServlet {

    protected static final int queryConfigEvent = EventManager.getEventId("queryConfig");

    /**
     * Filled by the first getConfig call and reused from then on. Nothing in this class resets it.
     */
    protected String config;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	resp.setContentType("text/html;charset=UTF-8");
	writeDefaultHeader(resp);
	// The access key checked here is "config", not the "conf" servlet path.
	if(!checkAccess(req, resp, "config")) return;

	String conf = getConfig();
	resp.setStatus(HttpServletResponse.SC_OK);
	resp.getWriter().write(conf);
    }

    protected String getConfig() {
	if(config != null) return config;
	IEvent conf = EventManager.getInstance("QUERY").createEvent(queryConfigEvent);
	conf.setPayload("host.url");
	conf.setDestination(null, "cfg.handler");
	IResultInfo res = conf.sendSync();
	String val = (String) res.get("host.url");
	String prot = null;
	String host = null;
	String port = null;
	if(val != null) {
	    int protEnd = val.indexOf("//");
	    if(protEnd > 0) {
		prot = val.substring(0, protEnd);
		protEnd += "//".length();
	    } else {
		protEnd = 0;
	    }
	    int hostEnd = val.indexOf(':', protEnd);
	    if(hostEnd > 0) {
		host = val.substring(protEnd, hostEnd);
		port = val.substring(hostEnd+1);
	    } else {
		host = val.substring(protEnd);
	    }
	} else {
	    // With no configured url, the message is returned in the "host" field.
	    host="host.url not configurated";
	}
	JSONObject configJSON = new JSONObject();
	// org.json drops a key whose value is null, so missing parts are left out of the JSON.
	configJSON.put("prot", prot);
	configJSON.put("host", host);
	configJSON.put("port", port);
	config = configJSON.toString();
	return config;
    }
}
