/*
 * Produces preview renditions and instance metadata for DICOM objects by driving a pool of ten
 * reusable event sessions. Each public handler borrows a PreviewTokenSession through
 * allocateSession and resolves where to load from: an explicit key, the default node from
 * DataNodes, or a given load URL. It then sends load and render events on channel 0 and returns
 * the session through releaseSession in a finally block. Data nodes are read lazily once and
 * shared by all calls through the singleton.
 */
package com.dalvelia.servlets.internal.wado;

import com.dalvelia.data.LoadFinishedCallback;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.util.DcmUtils;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.servlets.internal.control.ControlServlet;
import com.dalvelia.servlets.internal.control.LoadEvent;
import com.dalvelia.thirdparty.json.JSONUtil;
import com.dalvelia.thirdparty.json.Rsp;
import com.dalvelia.utils.file.FileUtils;

import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PreviewTokens
 */
public class PreviewTokens {

    protected static final int eventShowData = EventManager.getEventId("showData");
    protected static final int eventLoadPure = EventManager.getEventId("loadPure");
    protected static final int eventRenditionSize = EventManager.getEventId("renditionSize");
    protected static final int eventScreenCapture = EventManager.getEventId("screenCapture");

    private static PreviewTokens instance = null;

    public static PreviewTokens getInstance() {
        if (instance == null) {
            synchronized (PreviewTokens.class) {
                if (instance == null) {
                    instance = new PreviewTokens();
                }
            }
        }

        return instance;
    }

    /**
     * Pool size, also used as the deque's capacity, so at most ten previews or loads run at once
     * and further callers wait in allocateSession.
     */
    protected static final int AvailableSessions = 10;
    /**
     * Number of waiting callers above which allocateSession prints a queue warning.
     */
    protected static final int WarnPendingSessions = 100;

    /**
     * Channel id used in every handler destination, as in ch.0.data.handler and ch.0.gui.handler.
     */
    protected static final String chan = "0";

    protected BlockingDeque<PreviewTokenSession> idleSessions = new LinkedBlockingDeque<PreviewTokenSession>(AvailableSessions);

    protected DataNodes dataNodes;

    /**
     * pendingRequests counts callers currently inside allocateSession; logSuppress throttles the
     * queue warning.
     */
    protected AtomicInteger pendingRequests = new AtomicInteger();
    protected AtomicInteger logSuppress = new AtomicInteger();

    private PreviewTokens() {
        for (int i = 0; i < AvailableSessions; i++) {
            idleSessions.add(new PreviewTokenSession(i));
        }
    }

    protected PreviewTokenSession allocateSession() {

        PreviewTokenSession session = null;

        pendingRequests.incrementAndGet();

        try {
            // Blocks up to 180 seconds for an idle session. A timeout or an interrupt leaves
            // session null, which leads to the exception below.
            session = idleSessions.poll(180, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The count is taken after this caller's own wait, so it reflects the other callers still
        // waiting.
        int waitingRequests = pendingRequests.decrementAndGet();

        // Above 100 waiting callers, only the call that brings the counter to 1 prints. The
        // counter then climbs and resets to 0 once it passes 20, so roughly every 21st call
        // prints. A count between 51 and 89 also resets it, so a new surge warns at once.
        if (waitingRequests > WarnPendingSessions) {
            int log = logSuppress.incrementAndGet();
            if (log == 1) {
                System.out.println("WARN - Tokenservice queue contains " + waitingRequests + " pending requests.");
            } else if (log > 20) {
                logSuppress.set(0);
            }
        } else if (waitingRequests > WarnPendingSessions / 2 && waitingRequests < WarnPendingSessions - 10) {
            logSuppress.set(0);
        }

        if (session == null) {
            throw new RuntimeException("ERROR - Tokenservice queue overflow: " + waitingRequests + " pending requests.");
        }

        return session;
    }

    protected void releaseSession(PreviewTokenSession session) {
        // The session goes back to the head, so the next poll reuses the most recently released
        // one while others sit idle at the tail. Those idle sessions are renewed for age on their
        // next use.
        idleSessions.addFirst(session);
    }

    /**
     * Returns the rendered bytes, or null with the failure response copied into resInfo. calledKey
     * wins over loadUrl; when neither is given, the default data node key is used.
     */
    public byte[] handlePreview(String styUid, String serUid, String insUid, String fraNr, String clsUid, int wi, int hi, String calledKey, String loadUrl, String contentType, JSONObject resInfo) throws Exception {

        PreviewTokenSession session = allocateSession();

        // Used only in log lines. Example: insUid 1.2.3 with frame 4 gives 1.2.3#4.
        String insHash = insUid;
        if (fraNr != null) {
            insHash += "#" + fraNr;
        }

        try {

            EventManager man = session.getEventManager();

            if (calledKey == null && loadUrl == null) {
                assureDataNodes(man);

                calledKey = dataNodes.getDefaultKey();
            }

            String method = null;

            if (calledKey != null) {

                assureDataNodes(man);
                DataNodes.DataNode node = dataNodes.get(calledKey);

                // An unknown key throws; the finally block still returns the session to the pool.
                if (node == null) {
                    throw new RuntimeException("Key " + calledKey + " not found.");
                }

                // Delegate rendering if the node has a token URL
                if (node.toks != null) {
                    try {
                        long timeCreating = System.currentTimeMillis();
                        byte[] ret = renderDelegate(node.toks, styUid, serUid, insUid, fraNr, wi, hi);
                        timeCreating = System.currentTimeMillis() - timeCreating;
                        method = "AET " + calledKey + ": Delegated";

                        System.out.println("{" + man.getSessionId() + "} Created (" + insHash + ") Method=" + method + " Creating=" + timeCreating + "ms.");
                        return ret;
                    } catch (Throwable th) {
                        System.out.println("{" + man.getSessionId() + "} WARN! Delegation failed (" + insHash + ") Url=" + composeUrl(node.toks, styUid, serUid, insUid, fraNr, wi, hi) + " Fall back to self rendering.");
                    }
                }

                loadUrl = LoadEvent.createLoadUrl(node.load, styUid, serUid, insUid, clsUid);
                // The method label is the load URL up to its first colon, used only in the log
                // lines.
                method = "AET " + calledKey + ": " + loadUrl.substring(0, loadUrl.indexOf(":"));
            } else if (loadUrl != null) {
                loadUrl = LoadEvent.createLoadUrl(loadUrl, styUid, serUid, insUid, clsUid);
                method = "LoadUrl: " + loadUrl.substring(0, loadUrl.indexOf(":"));
            }

            // Selects the One up layout, which matches the hpName passed to renderPreview below.
            loadUrl += "&hp=One up";

            long timeLoading = System.currentTimeMillis();
            // Loads the full data into this session before rendering; a failed load response is
            // copied into resInfo.
            JSONObject resLoad = LoadEvent.sendLoad(man, ControlServlet.eventLoadFull, chan, loadUrl, true);
            timeLoading = System.currentTimeMillis() - timeLoading;

            if (!Rsp.isSuccess(resLoad)) {
                System.out.println("{" + man.getSessionId() + "} Tokens Failed (" + insHash + ") Method=" + method + " Load=" + timeLoading + "ms.");
                JSONUtil.clone(resInfo, resLoad);
                return null;
            }

            long timeRendering = System.currentTimeMillis();

            JSONObject resPrev = new JSONObject();
            byte[] ret = renderPreview(man, chan, styUid, serUid, insUid, fraNr, "One up", wi, hi, contentType, resPrev);
            timeRendering = System.currentTimeMillis() - timeRendering;

            if (!Rsp.isSuccess(resPrev)) {
                System.out.println("{" + man.getSessionId() + "} Tokens Failed (" + insHash + ") Method=" + method + " Load=" + timeLoading + "ms.");
                JSONUtil.clone(resInfo, resPrev);
                return null;
            }

            System.out.println("{" + man.getSessionId() + "} Tokens Created (" + insHash + ") Method=" + method + " Load=" + timeLoading + "ms Render=" + timeRendering + "ms.");
            return ret;
        } finally {
            // Runs on success, on a null return and on an exception alike, so every allocated
            // session goes back to the pool.
            releaseSession(session);
        }
    }

    private void assureDataNodes(EventManager man) {
        // Synchronized so that concurrent first calls build DataNodes only once; the manager of
        // whichever session arrives first sends the configuration query.
        synchronized (this) {
            if (dataNodes == null) {
                dataNodes = new DataNodes(man);
            }
        }
    }

    /**
     * Reads the whole response body from the composed URL; connection or read failures throw, and
     * handlePreview catches them to fall back.
     */
    protected static byte[] renderDelegate(String urlTemplate, String styUid, String serUid, String insUid, String fraNr, int wi, int hi) throws Exception {

        // Compose URL
        String urlDynamic = composeUrl(urlTemplate, styUid, serUid, insUid, fraNr, wi, hi);

        // Create URL
        URL url = new URL(urlDynamic);
        URLConnection conn = url.openConnection();

        // Download image
        return FileUtils.readFile(conn.getInputStream());
    }

    private static String composeUrl(String urlTemplate, String styUid, String serUid, String insUid, String fraNr, int wi, int hi) {

        if (fraNr != null) {
            urlTemplate = urlTemplate.replace("{", "").replace("}", "");
            return urlTemplate.replace("[sty]", styUid).replace("[ser]", serUid).replace("[ins]", insUid).replace("[fra]", fraNr).replace("[wi]", "" + wi).replace("[hi]", "" + hi);
        } else {
            int idxFr = urlTemplate.indexOf('{');
            int idxTo = urlTemplate.indexOf('}');

            if (idxFr >= 0 && idxTo >= 0) {
                urlTemplate = urlTemplate.substring(0, idxFr) + urlTemplate.substring(idxTo + 1);
            }

            return urlTemplate.replace("[sty]", styUid).replace("[ser]", serUid).replace("[ins]", insUid).replace("[wi]", "" + wi).replace("[hi]", "" + hi);
        }
    }

    protected static byte[] renderPreview(EventManager man, String chan, String styUid, String serUid, String insUid, String fraNr, String hpName, int wi, int hi, String contentType, JSONObject result) {

        // Series, instance and frame are added only when non-null. Example: sty 1.2 and ins 1.2.3
        // with no series or frame gives show=pg&sty=1.2&ins=1.2.3&hp=One up&gui=false.
        String payload = "show=pg&sty=" + styUid + (serUid != null ? "&ser=" + serUid : "") + (insUid != null ? "&ins=" + insUid : "") + (fraNr != null ? "&fra=" + fraNr : "") + "&hp=" + hpName + "&gui=false";

        IEvent showPreview = man.createEvent(eventShowData);
        showPreview.setPayload(payload);
        showPreview.setDestination(null, "ch." + chan + ".data.handler");
        IResultInfo res = showPreview.sendSync();

        // Waits on the load callback returned by the show event; reset is called whether or not
        // loading succeeded.
        LoadFinishedCallback cb = (LoadFinishedCallback) res.get("loadrequesthandler");
        boolean success = cb.loadingFinished();
        cb.reset();

        if (!success) {
            // A failed load returns null without writing anything into result.
            return null;
        }

        // An error object stored under lrqh is copied into result.
        JSONObject error = (JSONObject) res.get("lrqh");

        if (error != null) {
            JSONUtil.clone(result, error);
            return null;
        }

        JSONObject jo = new JSONObject();
        jo.put("w", wi);
        jo.put("h", hi);
        // Sets the rendition size on the renderer before the capture is requested.
        IEvent resize = man.createEvent(eventRenditionSize);
        resize.setPayload(jo);
        resize.setDestination(null, "ren");
        resize.sendSync();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("scope", "pg.ds");

        if (contentType.startsWith("image/")) {
            params.put("size", new int[] { wi, hi });
            params.put("compression", "jpeg");

            // For small preview sizes, enable supersampling
            if (wi != -1 && hi != -1 && (wi < 100 && hi < 100)) {
                params.put("supersampling", 3);
            }

            // The keys rendition and rendition-pdf are put with null values; the bytes are read
            // back under the same names from the ren0 capture result.
            params.put("rendition", null);
        } else if (contentType.equals("application/pdf")) {
            params.put("rendition-pdf", null);
        }

        IEvent sc = man.createEvent(eventScreenCapture);
        sc.setDestination(null, "ch." + chan + ".gui.handler");
        sc.setPayload(params);
        IResultInfo captures = sc.sendSync();

        @SuppressWarnings("unchecked")
        Map<String, Object> rendition = (Map<String, Object>) captures.get("ren0");

        // A missing ren0 returns null, and result is not marked successful.
        if (rendition == null) {
            return null;
        }

        Rsp.setSuccess(result);

        if (contentType.startsWith("image/")) {
            return (byte[]) rendition.get("rendition");
        } else if (contentType.equals("application/pdf")) {
            return (byte[]) rendition.get("rendition-pdf");
        } else {
            return null;
        }
    }

    /**
     * Loads the data without rendering and returns one JSON object per DICOM instance, flattened
     * across all studies and series of the loaded root in iteration order. The load target is
     * resolved as in handlePreview, but without delegation to a node's token URL.
     */
    public JSONArray handleLoading(String styUid, String serUid, String insUid, String fraNr, String clsUid, String calledKey, String loadUrl) throws Exception {

        PreviewTokenSession session = allocateSession();

        try {

            EventManager man = session.getEventManager();

            if (calledKey == null && loadUrl == null) {
                assureDataNodes(man);

                calledKey = dataNodes.getDefaultKey();
            }

            if (calledKey != null) {

                assureDataNodes(man);
                DataNodes.DataNode node = dataNodes.get(calledKey);

                if (node == null) {
                    throw new RuntimeException("Key " + calledKey + " not found.");
                }

                loadUrl = LoadEvent.createLoadUrl(node.load, styUid, serUid, insUid, clsUid);
            } else if (loadUrl != null) {
                loadUrl = LoadEvent.createLoadUrl(loadUrl, styUid, serUid, insUid, clsUid);
            }

            IEvent showPreview = man.createEvent(eventLoadPure);
            showPreview.setPayload(loadUrl);
            showPreview.setDestination(null, "ch." + chan + ".data.handler");
            IResultInfo res = showPreview.sendSync();

            // The loaded data root is read from the pure-load reply and walked from studies to
            // series to instances.
            IRoot root = (IRoot) res.get("dataroot");

            JSONArray ret = new JSONArray();

            Iterator<IStudy> styItr = root.getStudies();

            while (styItr.hasNext()) {
                IStudy sty = styItr.next();

                Iterator<ISeries> serItr = sty.getSeries();

                while (serItr.hasNext()) {
                    ISeries ser = serItr.next();

                    Iterator<IInstance> insItr = ser.getInstances();

                    while (insItr.hasNext()) {
                        IInstance ins = insItr.next();

                        ret.put(DcmUtils.toJSON(ins.getDicomObject()));
                    }
                }
            }

            return ret;
        } finally {
            releaseSession(session);
        }

    }

}
