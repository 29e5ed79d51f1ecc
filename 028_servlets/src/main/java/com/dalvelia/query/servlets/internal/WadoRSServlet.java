/*
 * Serves GET requests for instance metadata. parse splits the path into node, sty, ser, ins and
 * type, and these become the payload of a "meta" event sent synchronously to "query.handler" on
 * the QUERY event manager. The reply under "queryhandler" gives 200 with content "c" when its
 * status "s" is "success", and 500 with reason "r" otherwise.
 */
package com.dalvelia.query.servlets.internal;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query webservice with rest
 */
public class WadoRSServlet extends SecureServlet {

    private final static Logger Log = LoggerFactory.getLogger(WadoRSServlet.class);

    protected static final int eventMeta = EventManager.getEventId("meta");


    private final static String Studies = "studies";
    private final static String Series = "series";
    private final static String Instances = "instances";
    private final static String Metadata = "metadata";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // /<node>/studies/<sty>/series/<ser>/instances/<ins>/metadata

        writeDefaultHeader(resp);
        if (!checkAccess(req, resp, "query")) return;
        resp.setContentType("text/html;charset=UTF-8");

        // parse throws a RuntimeException for any path other than the full metadata form, so no
        // event is sent in that case.
        Map<String, String> commands = parse(req.getPathInfo());

        IEvent queryEvent = EventManager.getInstance("QUERY").createEvent(eventMeta);
        queryEvent.setPayload(commands);
        queryEvent.setDestination(null, "query.handler");

        IResultInfo resInfo = queryEvent.sendSync();

        JSONObject res = (JSONObject) resInfo.get("queryhandler");
        String status = (res != null) ? res.getString("s") : null;
        if ("success".equals(status)) {
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().write(res.get("c").toString());
        } else {
            String reason = (res != null) ? res.getString("r") : null;
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().write(reason);
        }
    }

    /**
     * Parses a WADO-RS metadata path into query commands.
     *
     * @param path the request path info
     * @return the commands with node, sty, ser, ins and type
     */
    protected Map<String, String> parse(String path) {
        // Walks the path with one index; after each segment is read, idx moves past that segment
        // and its slash.
        if (Log.isDebugEnabled()) Log.debug("WADO-RS:  " + path);
        // only instance metadata is supported:

        Map<String, String> commands = new HashMap<>();
        String node;
        String uid;

        // /<node>/studies/<sty>/series/<ser>/instances/<ins>/metadata

        int idx = (path.charAt(0) == '/') ? 1 : 0;
        // The node is the text up to the next slash. For
        // "/n1/studies/1.2/series/3.4/instances/5.6/metadata", node is "n1" and idx becomes 4,
        // pointing at "studies".
        node = path.substring(idx, path.indexOf('/', idx + 1));
        commands.put("node", node);
        idx += (node.length() + 1);

        if (path.startsWith(Studies, idx)) {
            // Skips "studies/". In the example idx goes from 4 to 12, the start of "1.2", which
            // then moves idx to 16, the start of "series".
            idx += Studies.length() + 1;
        } else {
            throw new RuntimeException("Bulkdata not supported.");
        }

        // Each UID is read up to the following slash, so a missing later segment leaves indexOf at
        // -1 and substring throws.
        uid = path.substring(idx, path.indexOf('/', idx + 1));
        commands.put("sty", uid);
        idx += (uid.length() + 1);

        if (path.startsWith(Series, idx)) {
            idx += Series.length() + 1;
        } else {
            throw new RuntimeException("Rendered study not supported.");
        }

        uid = path.substring(idx, path.indexOf('/', idx + 1));
        commands.put("ser", uid);
        idx += (uid.length() + 1);

        if (path.startsWith(Instances, idx)) {
            idx += Instances.length() + 1;
        } else {
            throw new RuntimeException("Rendered series not supported.");
        }

        uid = path.substring(idx, path.indexOf('/', idx + 1));
        commands.put("ins", uid);
        idx += (uid.length() + 1);
        // The last segment only has to begin with "metadata"; type is then set to that constant.
        if (path.startsWith(Metadata, idx)) {
            commands.put("type", Metadata);
        } else {
            throw new RuntimeException("Only Metadata supported.");
        }

        return commands;
    }

}
