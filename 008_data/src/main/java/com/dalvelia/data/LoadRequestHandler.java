/*
 * Receives data events for one channel, hands them to protocol-specific data handlers, and reports
 * back through the result map or follow-up events. handleEvent maps each incoming event id to a
 * handler method, and the four load events reach handleLoadData with different directive strings.
 * All instances given the same map in setSharedInfo share one Env, which holds the data manager,
 * the data root and the list of handlers in use, while each instance keeps its own selection root
 * over that data root. Pixel requests go only to handlers that a load or dump has recorded in
 * usedHandlers. Failures are gathered by handleError into an error map, sent as a loadingError
 * event for displaying directives and stored in the result as a failed response.
 */
package com.dalvelia.data;

import com.dalvelia.data.internal.DropContentUtil;
import com.dalvelia.data.internal.SubsetComposer;
import com.dalvelia.data.iocm.IOCMHandler;
import com.dalvelia.data.util.StoreUtils;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IDicomConvertible;
import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPatient;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IDynamicEventHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.thirdparty.json.JSONUtil;
import com.dalvelia.thirdparty.json.Rsp;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.https.HttpsUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadRequestHandler //
        implements IDynamicEventHandler {

    /*
     * ================= [ Constants ] =================
     */

    private static final Logger Log = LoggerFactory.getLogger(LoadRequestHandler.class);

    /**
     * Event ids are resolved once by name when the class loads; handleEvent compares incoming ids
     * against them with ==.
     */
    protected static final int eventLoadLight = EventManager.getEventId("loadLightweight");
    protected static final int eventLoadFull = EventManager.getEventId("loadFullData");
    protected static final int eventLoadData = EventManager.getEventId("loadData");
    protected static final int eventLoadPure = EventManager.getEventId("loadPure");
    protected static final int eventLoadPixels = EventManager.getEventId("loadPixels");
    protected static final int eventContentDrop = EventManager.getEventId("contentDrop");
    protected static final int eventShowData = EventManager.getEventId("showData");
    protected static final int eventReadData = EventManager.getEventId("readData");
    protected static final int eventLookupData = EventManager.getEventId("lookupData");
    protected static final int eventStoreData = EventManager.getEventId("storeData");
    protected static final int eventDumpData = EventManager.getEventId("dumpData");
    protected static final int eventCheckPatID = EventManager.getEventId("checkPatID");
    protected static final int eventLoadOrig = EventManager.getEventId("loadOriginal");
    protected static final int eventIOCMActivate = EventManager.getEventId("iocmActivate");
    /**
     * hanging, finishedPixels, subset and loadingError are only created and sent by this class;
     * handleEvent does not dispatch on them.
     */
    protected static final int eventHanging = EventManager.getEventId("hanging");
    protected static final int eventFinishedPixels = EventManager.getEventId("finishedPixels");
    protected static final int eventSubset = EventManager.getEventId("subset");
    protected static final int eventLoadingError = EventManager.getEventId("loadingError");

    /**
     * State shared by all handlers given the same map in setSharedInfo; the first of them creates
     * it and the rest reuse it.
     */
    protected static class Env {
        /** Data manager */
        public DataManager dm;
        /** DataRoot */
        public IRoot dataRoot;

        /**
         * Datahandler which data is active, which data is loaded
         * currently. This information is necessary to dispatch
         * pixeldata requests to the correct handlers
         */
        public List<IDataHandler> usedHandlers;

        /**
         * Starts with a fresh data manager, an empty data root and no handlers in use.
         */
        public Env() {
            dm = new DataManager();
            dataRoot = DataBuilder.createRoot();
            usedHandlers = new ArrayList<IDataHandler>();
        }

    }

    /*
     * ================= [ Members ] =================
     */

    protected String chan;

    /**
     * Taken from the shared map in setSharedInfo and null until then, so that call has to come
     * before any event is handled.
     */
    protected Env env;

    /**
     * Selection root built over env.dataRoot; loads, drops and lookups in this instance fill and
     * read it, and a successful load returns it as "dataroot".
     */
    protected IRoot root;


    /*
     * ================= [ Static Initialization ] =================
     */

    static {
        // HTTPS support is initialised once when the class is loaded, before any instance handles
        // an event.
        HttpsUtils.init();
    }

    /*
     * ================= [ Initialization ] =================
     */

    public void setSharedInfo(String chan, Map<String, Object> shared) {
        // The channel name addresses follow-up events, e.g. "ch.<chan>.data.query" for hanging
        // events and "ch.<chan>.data.lightweight" for subsets and errors.
        this.chan = chan;

        // Reuses the Env stored under "env" if another handler put one there; otherwise creates
        // one and stores it for later callers.
        env = (Env) shared.get("env");
        if (env == null)
            shared.put("env", env = new Env());

        // The selection root belongs to this instance even though the data root under it is
        // shared.
        root = DataBuilder.createSelectionRoot(env.dataRoot);
    }


    /*
     * ================= [ Event Handling ] =================
     */

    protected void handleIOCMActivate(IEvent event) {
        // The payload string configures an IOCMHandler that is kept in the root's meta info under
        // "iocm".
        root.getMetaInfo().put("iocm", new IOCMHandler((String) event.getPayload()));
    }

    /**
     * Dispatches by payload type: a String or a List<String> goes to the data handler chosen by
     * its protocol prefix, while DicomObject[] and IInstance[] payloads are merged into the root
     * directly. Only the two request-text branches write a success or failure into result.
     */
    protected void handleLoadData(IEvent event, String hpDirective, IResultInfo result, DumpHandler dumpHandler) {
        root.markSelectionSpecified();

        if (event.getPayload() instanceof String) {
            String loadRequest = (String) event.getPayload();

            Log.info("{" + EventManager.getInstance().getSessionId() + "} LoadRequest: " + loadRequest);
            String protocol = loadRequest.substring(0, loadRequest.indexOf(":"));

            if (loadRequest.contains("&hp=")) {

                /* extract the hp parameter and remove it from the request */
                int start = loadRequest.indexOf("&hp=") + 1;
                // start points just past the '&', at the 'h'; the parameter runs to the next '&'
                // or to the end of the request.
                int end = loadRequest.indexOf("&", start);
                if (end == -1)
                    end = loadRequest.length();
                String hp = loadRequest.substring(start, end);

                loadRequest = loadRequest.substring(0, start - 1) + loadRequest.substring(end);

                /* hang ! */
                IEvent hanging = EventManager.getInstance().createEvent(eventHanging);
                hanging.setPayload(hp);
                hanging.setDestination(null, "ch." + chan + ".data.query");
                // Sent synchronously, so the query channel has handled the hanging value before
                // the load below starts.
                hanging.sendSync();
            }

            try {
                // An unknown protocol becomes a DataLoadingException and is reported through
                // handleError like any other load failure.
                IDataHandler dataHandler = env.dm.getDataHandler(protocol);
                if (dataHandler == null)
                    throw new DataLoadingException(null, "Unknown loading protocol", //$NON-NLS-1$
                            protocol + " does not exist", null); //$NON-NLS-1$

                // Recorded so that later loadPixels events reach this handler; the list is locked
                // because it is shared through Env. The same handler is added again on every load.
                synchronized (env.usedHandlers) {
                    env.usedHandlers.add(dataHandler);
                }

                // The single request is wrapped as a one-element set, and the loaded data goes
                // into this instance's selection root.
                dataHandler.handleLoadRequest(//
                        Collections.singleton(loadRequest),
                        root, null, hpDirective, chan, dumpHandler,
                        null
                );

                handleSuccess(result);

            } catch (Throwable th) {
                // Any Throwable from the handler, runtime errors included, is turned into an error
                // report instead of being propagated.
                handleError(th, loadRequest, hpDirective, result);
            }

        } else if (event.getPayload() instanceof List<?>) {
            // The list is changed in place below as trailing hp and pa entries are removed, so the
            // event's own payload shrinks too.
            List<String> loadRequest = (List<String>) event.getPayload();
            System.out.println("{" + EventManager.getInstance().getSessionId() + "} LoadRequest: " //
                    + loadRequest.get(0) + ", (" + (loadRequest.size() - 1) + " more ...)");
            // Every entry goes to the handler of the first entry's protocol.
            String protocol = loadRequest.get(0).substring(0, loadRequest.get(0).indexOf(":"));

            try {

                IDataHandler dataHandler = env.dm.getDataHandler(protocol);
                if (dataHandler == null)
                    throw new DataLoadingException(null, "Unknown loading protocol", //$NON-NLS-1$
                            protocol + " does not exist", null); //$NON-NLS-1$

                String lastReq = loadRequest.get(loadRequest.size() - 1);
                if (lastReq.startsWith("hp")) {
                    /* hang ! */
                    IEvent hanging = EventManager.getInstance().createEvent(eventHanging);
                    hanging.setPayload(loadRequest.remove(loadRequest.size() - 1));
                    hanging.setDestination(null, "ch." + chan + ".data.query");
                    hanging.sendSync();
                }

                String patUID = null;

                lastReq = loadRequest.get(loadRequest.size() - 1);
                if (lastReq.startsWith("pa")) {
                    patUID = lastReq.substring("pa=".length());
                    loadRequest.remove(loadRequest.size() - 1); /*
                                                                 * remove pa request
                                                                 */
                }

                synchronized (env.usedHandlers) {
                    env.usedHandlers.add(dataHandler);
                }

                dataHandler.handleLoadRequest(loadRequest, root, null, hpDirective,
                        chan, dumpHandler, null
                );

                // patUID is recorded only after the handler returns without error;
                // handleCheckPatID compares against it before looking at patients.
                if (patUID != null)
                    root.getMetaInfo().put("patUID", patUID); //$NON-NLS-1$

                handleSuccess(result);

            } catch (Throwable th) {
                String lr = "Empty load request."; //$NON-NLS-1$
                if (loadRequest != null && !loadRequest.isEmpty())
                    lr = "First request of " + loadRequest.size() + ": " //$NON-NLS-1$ //$NON-NLS-2$
                            + loadRequest.get(0);

                handleError(th, lr, hpDirective, result);
            }
            /* ========= Load instances ========== */
        } else if (event.getPayload() instanceof DicomObject[]) {
            // Each object is turned into instances, merged into the root, given its pixel data and
            // selected, in that order; the series lookup relies on the merge having placed the
            // instances.
            EventManager man = EventManager.getInstance();
            DicomObject[] dcms = (DicomObject[]) event.getPayload();

            for (int i = 0; i < dcms.length; i++) {
                DicomObject dcm = dcms[i];
                List<IInstance> insts = DataBuilder.createIInstance(dcm);
                IStudy sy = DataBuilder.mergeLWStudyInst(root, insts);
                ISeries se = sy.getSeries(dcm.getString(Tag.SeriesInstanceUID));
                // The series is the one matching the object's SeriesInstanceUID within the merged
                // study.
                DataLoader.handlePixelData(man, se, dcm, null);
                DataBuilder.selectLWStudyInst(root, insts);
            }

            // One lightweight result for the whole array is sent after the loop; result is left
            // untouched in this branch.
            DataHandlerFeedback.sendLWResult(man, root, null, hpDirective, chan, null);
            return;
        } else if (event.getPayload() instanceof IInstance[]) {
            EventManager man = EventManager.getInstance();
            IInstance[] instances = (IInstance[]) event.getPayload();
            for (int i = 0; i < instances.length; i++) {
                IInstance inst = instances[i];
                List<IInstance> insts = new ArrayList<IInstance>(1);
                insts.add(inst);
                DicomObject dcm = inst.getDicomObject();
                IStudy sy;
                // Instances not yet attached to a series are merged into the root, and attached
                // ones reuse the study of their series.
                if (inst.getSeries() == null)
                    sy = DataBuilder.mergeLWStudyInst(root, insts);
                else
                    sy = inst.getSeries().getStudy();
                ISeries se = sy.getSeries(dcm.getString(Tag.SeriesInstanceUID));
                DataLoader.handlePixelData(man, se, dcm, null);
                DataBuilder.selectLWStudyInst(root, insts);
            }

            DataHandlerFeedback.sendLWResult(man, root, null, hpDirective, chan, null);
            return;
        } else {
            // Other payload types are only reported on standard output; no error event or result
            // is produced.
            System.out.println("Warning: Load request of type " + event.getPayload().getClass() //
                    + " not implemented.");
        }
    }

    /**
     * Offers the requested instances to each handler in usedHandlers in turn; each handler returns
     * the instances it did not take, and the loop stops once none remain. Duplicates and instances
     * already in progress are dropped first through the data manager. A finishedPixels event
     * carrying the original, unfiltered list is then sent to "ch.*.data.notify", whether or not
     * any handler took the instances.
     */
    protected void handleLoadPixels(IEvent event) {
        List<IInstance> instancesToLoad = (List<IInstance>) event.getPayload();

        /* remove all duplicates */
        List<IInstance> filteredInstances = env.dm.filterDuplicates(instancesToLoad);
        List<IInstance> unprocessedInstances = env.dm.filterInProcess(filteredInstances);

        /* Try all handlers */
        for (int i = 0; i < env.usedHandlers.size()
                && !unprocessedInstances.isEmpty(); i++) {
            IDataHandler handler = env.usedHandlers.get(i);
            unprocessedInstances = handler.handleLoadPixels(EventManager.getInstance(),
                    unprocessedInstances, null);
        }

        IEvent eventFinished = EventManager.getInstance().createEvent(eventFinishedPixels);
        eventFinished.setPayload(instancesToLoad);
        eventFinished.setDestination(null, "ch.*.data.notify");
        eventFinished.sendAsync();
    }

    /**
     * Answers under "loadrequesthandler" whether the given patient ID matches the loaded data.
     * With no root the answer is true. If a list load stored patUID, only that value is compared.
     * Otherwise every patient must carry that PatientID, so an empty root also gives true.
     * Example: patients "A" and "B" with payload "A" give false when "B" is reached.
     */
    protected void handleCheckPatID(IEvent event, IResultInfo result) {
        String patId = (String) event.getPayload();
        if (root == null) {
            result.put("loadrequesthandler", true);
            return;
        }
        Map<String, Object> meta = root.getMetaInfo();
        String patMetaId = (String) meta.get("patUID"); //$NON-NLS-1$
        if (patMetaId != null) {
            result.put("loadrequesthandler", patId.equals(patMetaId));
            return;
        }
        for (Iterator<IPatient> patItr = root.getPatients(); patItr.hasNext();) {
            IPatient pat = patItr.next();

            if (!patId.equals(pat.getDicomObject().getString(Tag.PatientID))) {
                result.put("loadrequesthandler", false);
                return;
            }
        }

        result.put("loadrequesthandler", true);
    }

    /**
     * Drops go to DropContentUtil with the shared manager and handler list; failures are reported
     * with the "display" directive, so a loadingError event is sent, and with no result map.
     */
    protected void handleContentDrop(IEvent event) {

        try {
            DropContentUtil.handleContentDrop(root, env.dm, env.usedHandlers, //
                    chan, event, null);
        } catch (Throwable th) {
            handleError(th, th.getMessage(), "display", null);
        }
    }

    /**
     * Selects already loaded nodes that match a show request and sends them to the channel's
     * lightweight destination as a subset event, together with an optional hanging value and a UI
     * mode that defaults to "createGui". A String request carries hp and gui as query parameters,
     * while a list carries hp as its last entry.
     */
    protected void handleShowData(IEvent event, IResultInfo result) {
        if (event.getPayload() instanceof String) {
            String showRequest = (String) event.getPayload();
            String hp = null;
            String ui = "createGui";

            if (showRequest.contains("&hp=")) {

                /* extract the hp parameter and remove it from the request */
                int start = showRequest.indexOf("&hp=") + 1;
                int end = showRequest.indexOf("&", start);
                if (end == -1)
                    end = showRequest.length();
                // Unlike the load path, start + 3 skips "hp=", so only the value is kept. Example:
                // "x?a=1&hp=p1&gui=none" gives hp "p1" and leaves "x?a=1&gui=none".
                hp = showRequest.substring(start + 3, end);

                showRequest = showRequest.substring(0, start - 1) + showRequest.substring(end);

            }

            if (showRequest.contains("&gui=")) {

                /* extract the gui parameter and remove it from the request */
                int start = showRequest.indexOf("&gui=") + 1;
                int end = showRequest.indexOf("&", start);
                if (end == -1)
                    end = showRequest.length();
                // start + 4 skips "gui="; continuing the example, ui becomes "none" and the
                // request "x?a=1".
                ui = showRequest.substring(start + 4, end);

                showRequest = showRequest.substring(0, start - 1) + showRequest.substring(end);

            }

            List<IDicomNode> nodes = SubsetComposer.compose(root, Collections.singletonList(showRequest));
            // When nothing matches, no subset event is sent; a failure goes under "lrqh" and
            // eventResponse stores an already-fired callback instead.
            if (nodes.isEmpty()) {
                if (result != null)
                    result.put("lrqh", Rsp.createFailed("No instance found."));

                eventResponse(result);
                return;
            }

            IEvent eL = EventManager.getInstance().createEvent(eventSubset);
            eL.setPayload(new Object[] { nodes, hp, ui });
            eL.setDestination(null, "ch." + chan + ".data.lightweight");
            eventResponse(result, eL);

        } else if (event.getPayload() instanceof List<?>) {
            List<String> showRequest = (List<String>) event.getPayload();

            System.out.println("{" + EventManager.getInstance().getSessionId() + "} ShowRequest: " //
                    + showRequest.get(0) + ", (" + (showRequest.size() - 1) + " more ...)");

            String hp = null;
            String ui = "createGui";

            String lastReq = showRequest.get(showRequest.size() - 1);
            if (lastReq.startsWith("hp=")) {
                // The text after the first '=' becomes hp, e.g. "hp=p1" gives "p1", and the entry
                // is removed before composing.
                hp = lastReq.substring(lastReq.indexOf("=") + 1);
                showRequest.remove(showRequest.size() - 1); /* remove hp request */
            }

            // gui is looked for only inside lastReq, the last entry as read before the hp step,
            // and that entry is not removed.
            if (lastReq.contains("&gui=")) {
                /* extract the gui parameter */
                int start = lastReq.indexOf("&gui=") + 1;
                int end = lastReq.indexOf("&", start);
                if (end == -1)
                    end = lastReq.length();
                ui = lastReq.substring(start + 4, end);
            }

            // In this branch the subset event is sent whatever compose returns, an empty list
            // included.
            List<IDicomNode> nodes = SubsetComposer.compose(root, showRequest);
            IEvent eL = EventManager.getInstance().createEvent(eventSubset);
            eL.setPayload(new Object[] { nodes, hp, ui });
            eL.setDestination(null, "ch." + chan + ".data.lightweight");
            eventResponse(result, eL);
        }
    }

    /**
     * Used when no event is sent: the callback is fired at once with null arguments and stored
     * under "loadrequesthandler", so the caller receives the same kind of object as from the other
     * overload.
     */
    private void eventResponse(IResultInfo result) {
        if (result != null) {
            LoadFinishedCallback finishedCallback = new LoadFinishedCallback();

            finishedCallback.handleCallback(null, null);

            result.put("loadrequesthandler", finishedCallback);
        }
    }

    /**
     * Without a result map the event is just sent; with one, the callback handed to sendAsync is
     * also stored under "loadrequesthandler" for the caller.
     */
    private void eventResponse(IResultInfo result, IEvent eL) {
        if (result == null)
            eL.sendAsync();
        else {
            LoadFinishedCallback finishedCallback = new LoadFinishedCallback();

            eL.sendAsync(finishedCallback);

            result.put("loadrequesthandler", finishedCallback);
        }
    }

    /**
     * Without a result map there is nowhere to answer, so nothing happens; otherwise the header
     * extracted from the payload is returned under "dcm".
     */
    protected void handleReadData(IEvent event, IResultInfo result) {
        if (result == null)
            return;
        DicomObject header = DropContentUtil.extract(event.getPayload());
        result.put("dcm", header);
    }

    /**
     * Extracts a header from the payload and resolves it against the selection root with
     * SubsetComposer, returning the matching nodes under "res"; nothing happens without a result
     * map.
     */
    protected void handleLookupData(IEvent event, IResultInfo result) {
        if (result == null)
            return;
        DicomObject header = DropContentUtil.extract(event.getPayload());
        List<IDicomNode> resolved = SubsetComposer.compose(root, header);
        result.put("res", resolved);
    }

    /**
     * Stores DICOM objects through the data handler chosen from the target description. payload[0]
     * is a JSONObject, or a URL string that convert turns into one. payload[1] is cast to a
     * DicomObject for the convertible, and every entry from index 1 on is converted and passed on,
     * so payload[1] is both the location source and the first object stored. If the protocol or
     * its handler cannot be found, a failed response is stored and nothing is written.
     */
    protected void handleStoreData(IEvent event, IResultInfo result) {
        Object[] payload = (Object[]) event.getPayload();
        JSONObject infJ = (payload[0] instanceof JSONObject) //
                ? (JSONObject) payload[0] : convert(payload[0]);
        IDicomConvertible infD = StoreUtils.getConvertible((DicomObject) payload[1], root);

        String protocol = StoreUtils.getProtocol(infJ, infD);

        if (protocol == null) {
            if (result != null)
                result.put("lrqh", Rsp.createFailed("Protocol can not be resolved."));
            return;
        }

        IDataHandler dataHandler = env.dm.getDataHandler(protocol);
        if (dataHandler == null) // no handler for protocol
        {
            if (result != null)
                result.put("lrqh", Rsp.createFailed("No Datahandler for protocol: " + protocol));
            return;
        }

        List<DicomObject> dcms = new ArrayList<DicomObject>(payload.length - 1);
        for (int i = 1; i < payload.length; i++)
            dcms.add(StoreUtils.convert(payload[i]));

        // The handler's JSON answer is stored unchanged under "lrqh" when a result map exists.
        JSONObject ret = dataHandler.handleStoreRequest(infJ, infD, dcms);
        if (result != null)
            result.put("lrqh", ret);
    }

    private JSONObject convert(Object obj) {
        if (obj instanceof String) {
            String url = (String) obj;
            String prot = url.substring(0, url.indexOf("://"));
            JSONObject info = new JSONObject();
            info.put("prot", prot);
            info.put("url", url);
            return info;
        }

        return null;
    }

    /**
     * Reloads one instance from its series location into a separate root and returns its header
     * with the original encoded pixel data. The request copies the series location and narrows it
     * to the study, series and SOP instance UIDs. It runs with a new DataManager and the "dump"
     * directive, and the first instance of the reloaded series is used.
     */
    protected void handleLoadOriginal(IEvent event, IResultInfo result) {
        if (result == null)
            return;

        IInstance ins = (IInstance) event.getPayload();

        DicomObject dcm = ins.getDicomObject();
        String styUid = dcm.getString(Tag.StudyInstanceUID);
        String serUid = dcm.getString(Tag.SeriesInstanceUID);
        String insUid = dcm.getString(Tag.SOPInstanceUID);

        IDicomConvertible seriesLoc = ins.getSeries().getSeriesLocation();
        String protocol = seriesLoc.getProtocol();

        // Request layout: the location attributes, then StudyInstanceUID, then a
        // ReferencedSeriesSequence with one item holding the series UID and a
        // ReferencedInstanceSequence with one item for the instance.
        DicomObject request = new BasicDicomObject();
        seriesLoc.asDicomObject().copyTo(request);
        request.putString(Tag.StudyInstanceUID, VR.UI, styUid);
        DicomElement refSeriesSeq = request.putSequence(Tag.ReferencedSeriesSequence);

        DicomObject refSeries = refSeriesSeq.addDicomObject(new BasicDicomObject());
        refSeries.putString(Tag.SeriesInstanceUID, VR.UI, serUid);
        DicomElement refInstSeq = refSeries.putSequence(Tag.ReferencedInstanceSequence);

        DicomObject refInst = refInstSeq.addDicomObject(new BasicDicomObject());
        refInst.putString(Tag.ReferencedSOPInstanceUID, VR.UI, insUid);

        DataManager dm = new DataManager();
        IDataHandler dataHandler = dm.getDataHandler(protocol);

        // A fresh root keeps the reloaded copy apart from this instance's selection root.
        IRoot root = DataBuilder.createRoot();
        dataHandler.handleLoadRequest(request, root, null, "dump", chan, null, null);

        IStudy relSty = root.getStudy(styUid);
        ISeries relSer = relSty.getSeries(serUid);
        IInstance relIns = relSer.getInstances().next();
        List<IInstance> relInss = Collections.singletonList(relIns);

        // Pixel data is loaded for the single instance before its original stream is taken from
        // the pixel container below.
        dataHandler.handleLoadPixels(EventManager.getInstance(), relInss, null);

        DicomStreamData dsd = relIns.getPixelContainer().getOriginal();
        // The transfer syntax is taken from the stream, so the raw bytes stored below as OB
        // PixelData are labelled with their encoding.
        relIns.getDicomObject().putString(Tag.TransferSyntaxUID, VR.UI, dsd.getTransferSyntaxUid());
        byte[] pixels = FileUtils.readFile(dsd.getInputStream());
        relIns.getDicomObject().putBytes(Tag.PixelData, VR.OB, pixels);

        // readPostPixelData runs once PixelData is in place, and the whole header is then the
        // answer under "lrqh".
        relIns.getPixelContainer().readPostPixelData(relIns);
        result.put("lrqh", relIns.getDicomObject());
    }



    /*
     * ================= [ Dump Handling ] =================
     */

    protected void handleDumpData(IEvent event, IResultInfo result) {
        System.out.println("{" + EventManager.getInstance().getSessionId() + "} handleDumpData");

        // One DumpHandler, stamped with the session id and the current time, is used for the whole
        // dump. Each series of the selection root becomes a request listing all its instances and
        // goes to handleDumpRequest; finish is called once after all series.
        long time = System.currentTimeMillis();
        String sessionID = EventManager.getInstance().getSessionId();

        DumpHandler dumpHandler = new DumpHandler(sessionID, time);

        String loadRequest = null;

        try {
            Iterator<IStudy> studiesList = root.getStudies();
            while (studiesList.hasNext()) {
                IStudy study = studiesList.next();
                String studyInstUID = study.getDicomObject().getString(Tag.StudyInstanceUID);
                Iterator<ISeries> seriesList = study.getSeries();

                while (seriesList.hasNext()) {
                    ISeries series = seriesList.next();
                    String seriesInstUID = series.getDicomObject().getString(Tag.SeriesInstanceUID);
                    IDicomConvertible seriesLoc = series.getSeriesLocation();
                    String protocol = seriesLoc.getProtocol();

                    // Series from zip or folder locations are skipped and are not part of the
                    // dump.
                    if ("zip".equals(protocol) || "folder".equals(protocol)) {
                        System.out.println("ignoring series (protocol: " + protocol + ")");
                        continue;
                    }

                    // Same request layout as handleLoadOriginal, but with one referenced-instance
                    // item for each instance in the series.
                    DicomObject request = new BasicDicomObject();

                    seriesLoc.asDicomObject().copyTo(request);
                    request.putString(Tag.StudyInstanceUID, VR.UI, studyInstUID);
                    DicomElement refSeriesSeq = request.putSequence(Tag.ReferencedSeriesSequence);

                    DicomObject refSeries = new BasicDicomObject();
                    refSeriesSeq.addDicomObject(refSeries);
                    refSeries.putString(Tag.SeriesInstanceUID, VR.UI, seriesInstUID);
                    DicomElement refInstSeq = refSeries.putSequence(Tag.ReferencedInstanceSequence);

                    Iterator<IInstance> instList = series.getInstances();

                    while (instList.hasNext()) {
                        IInstance inst = instList.next();
                        String sopInstUID = inst.getDicomObject().getString(Tag.SOPInstanceUID);
                        DicomObject refInst = new BasicDicomObject();

                        refInst.putString(Tag.ReferencedSOPInstanceUID, VR.UI, sopInstUID);
                        refInstSeq.addDicomObject(refInst);
                    }

                    handleDumpRequest(request, protocol, dumpHandler);
                }
            }

            dumpHandler.finish();

            handleSuccess(result);

        } catch (Throwable th) {
            // loadRequest is never assigned, so handleError gets null, decoding fails and
            // "extended" stays null; with "fulldata" no loadingError event is sent.
            handleError(th, loadRequest, "fulldata", result);
        }
    }

    /**
     * Loads one series request into a throwaway root with the "dump" directive and the given
     * DumpHandler. For every protocol except wado and spirit-wado it then loads pixels series by
     * series through the same DumpHandler. The handler is recorded in usedHandlers at the end.
     */
    private void handleDumpRequest(DicomObject request, String protocol,
            DumpHandler dumpHandler)
            throws Exception {

        IDataHandler dataHandler = env.dm.getDataHandler(protocol);

        // An unknown protocol throws here, which ends the whole dump in handleDumpData's catch
        // before finish is called.
        if (dataHandler == null)
            throw new DataLoadingException(null, "Unknown loading protocol", //$NON-NLS-1$
                    protocol + " does not exist", null); //$NON-NLS-1$

        IRoot root = DataBuilder.createRoot();

        dataHandler.handleLoadRequest(request, root, null, "dump", chan, dumpHandler, null
                );

        // For "wado" and "spirit-wado" no pixel load follows; for any other protocol the instances
        // of each series are collected and loaded in one call.
        boolean requiresLoadPixels = !"wado".equals(protocol) && !"spirit-wado".equals(protocol);

        if (requiresLoadPixels) {
            Iterator<IStudy> studies = root.getStudies();

            while (studies.hasNext()) {
                Iterator<ISeries> series = studies.next().getSeries();

                while (series.hasNext()) {
                    Iterator<IInstance> instances = series.next().getInstances();
                    ArrayList<IInstance> insts = new ArrayList<IInstance>();

                    while (instances.hasNext()) {
                        insts.add(instances.next());
                    }

                    dataHandler.handleLoadPixels(EventManager.getInstance(), insts, dumpHandler);
                }
            }
        }

        env.usedHandlers.add(dataHandler);
    }

    /**
     * Dispatches by event id. The four load events share handleLoadData and differ in directive
     * ("display", "nodisplay", "fulldata", "pureload"), and handleError sends a loadingError event
     * only for "display". Ids not listed here are ignored.
     */
    @Override
    public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
        if (event.getEventId() == eventLoadData)
            handleLoadData(event, "display", result, null);
        else if (event.getEventId() == eventLoadLight)
            handleLoadData(event, "nodisplay", result, null);
        else if (event.getEventId() == eventLoadFull)
            handleLoadData(event, "fulldata", result, null);
        else if (event.getEventId() == eventLoadPure)
            handleLoadData(event, "pureload", result, null);
        else if (event.getEventId() == eventLoadPixels)
            handleLoadPixels(event);
        else if (event.getEventId() == eventCheckPatID)
            handleCheckPatID(event, result);
        else if (event.getEventId() == eventContentDrop)
            handleContentDrop(event);
        else if (event.getEventId() == eventShowData)
            handleShowData(event, result);
        else if (event.getEventId() == eventReadData)
            handleReadData(event, result);
        else if (event.getEventId() == eventLookupData)
            handleLookupData(event, result);
        else if (event.getEventId() == eventStoreData)
            handleStoreData(event, result);
        else if (event.getEventId() == eventLoadOrig)
            handleLoadOriginal(event, result);
        else if (event.getEventId() == eventIOCMActivate)
            handleIOCMActivate(event);
        else if (event.getEventId() == eventDumpData)
            handleDumpData(event, result);
    }

    /**
     * Undo is not supported; the call does nothing.
     */
    @Override
    public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    }

    /**
     * No access control is provided; the method returns null.
     */
    @Override
    public IDiscardControl provideAccessControl() {
        return null;
    }



    /*
     * ================= [ Standard Result State] =================
     */

    protected void handleSuccess(IResultInfo result) {
        // With a result map, a success response goes under "lrqh" and the selection root under
        // "dataroot"; without one nothing is recorded.
        if (result == null)
            return;

        JSONObject ret = Rsp.createSuccess();
        result.put("lrqh", ret);
        result.put("dataroot", root);
    }

    /**
     * Builds an error map with the keys handler, title, info and extended from defaults, then
     * overrides each with the DataLoadingException's own non-null field. Example: a
     * DataLoadingException with only title set keeps handler "standard", the stack trace as info
     * and the decoded request as extended, but shows its own title.
     */
    protected void handleError(Throwable th, String loadRequest, String hpDirective, IResultInfo result) {
        /* print stacktrace if unknown error */
        if (!(th instanceof DataLoadingException)
                || !((DataLoadingException) th).alreadyLogged) {
            // Exceptions already logged by whoever threw them are not printed again; every other
            // Throwable is.
            th.printStackTrace();
        }

        /* standard stacktrace */
        StringBuilder trace = new StringBuilder();
        // info defaults to the exception text followed by one stack frame per line.
        trace.append(th.toString());
        trace.append("\n");
        StackTraceElement[] stack = th.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            trace.append(stack[i]);
            trace.append("\n");
        }

        Map<String, String> error = new HashMap<String, String>();
        error.put("handler", "standard"); //$NON-NLS-1$
        error.put("title", "A general error occured while loading the data."); //$NON-NLS-1$
        error.put("info", trace.toString()); //$NON-NLS-1$

        try {
            // The request is URL-decoded for readability; if decoding fails, e.g. on a null
            // request or a bad percent escape, the raw value is kept.
            error.put("extended", URLDecoder.decode(loadRequest, "UTF-8")); //$NON-NLS-1$
        } catch (Throwable dec) {
            error.put("extended", loadRequest); //$NON-NLS-1$
        }


        if (th instanceof DataLoadingException) {
            DataLoadingException de = (DataLoadingException) th;
            if (de.handler != null)
                error.put("handler", de.handler); //$NON-NLS-1$
            if (de.title != null)
                error.put("title", de.title); //$NON-NLS-1$
            if (de.info != null)
                error.put("info", de.info); //$NON-NLS-1$
            if (de.extended != null)
                error.put("extended", de.extended); //$NON-NLS-1$
        }

        /* try to send feedback to user */
        if ("display".equals(hpDirective) || "progress".equals(hpDirective)) {
            // Only the "display" and "progress" directives notify the user; the event carries the
            // error map, is marked persistent and goes to the channel's lightweight destination.
            IEvent eL = EventManager.getInstance().createEvent(eventLoadingError);
            eL.setPayload(error);
            eL.setDestination(null, "ch." + chan + ".data.lightweight");
            eL.setPersistent(true);
            eL.sendAsync();
        }

        if (result == null)
            return;

        // The failed response wraps the same error map converted to JSON.
        result.put("lrqh", Rsp.createFailed(JSONUtil.asJsonObject(error)));
    }
}
