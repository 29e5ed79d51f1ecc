/*
 * Sends a finished DICOM object to one configured destination by firing a synchronous storeData
 * event at a data handler. The constructor parses the node string once. For cstore it yields AE
 * title, host and port, either from an aet@host:port form or from a data node looked up by key.
 * Other protocols keep the url as given. streamingStart and streamingNext do nothing; only
 * streamingEnd sends.
 */
package com.dalvelia.streaming.export;

import com.dalvelia.config.IConfig;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.streaming.cfg.StreamConfigSource;
import com.dalvelia.thirdparty.json.Rsp;

import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

public class StreamExporter {
    /**
     * The event id is looked up by name once per class.
     */
    protected static final int eventStoreData = EventManager.getEventId("storeData");
    protected EventManager eventManager = EventManager.getInstance();
    protected String prot;
    protected String url;
    protected String host;
    protected String port;
    protected String aet;

    public StreamExporter(String prot, String url) {
        this.prot = prot;
        this.url = url;
        if (prot.equals("cstore")) {
            if (url.indexOf('@') < 0) {
                String key = url.substring(url.indexOf("://") + "://".length());
                IConfig cfg = StreamConfigSource.getInstance().getDataNode(key);
                if (cfg == null) {
                    System.out.println("Warning! Datanode not found for key: " + key);
                    host = null;
                    // nothing to export to: streamingEnd skips an exporter without url
                    this.url = null;
                    return;
                } else {
                    // This assigns the parameter, not the field, so this.url keeps the original
                    // node string while the parsed address feeds aet, host and port.
                    url = cfg.getString("load");
                    url = url.substring(url.indexOf("://") + "://".length());
                }
            } else if (url.indexOf("://") >= 0) {
                url = url.substring(url.indexOf("://") + "://".length());
            }
            // Splits aet@host:port: "STORE@pacshost:104" gives aet "STORE", host "pacshost" and
            // port "104".
            int idxHost = url.indexOf('@');
            int idxPort = url.indexOf(':', idxHost);
            aet = url.substring(0,idxHost);
            host = url.substring(idxHost+1,idxPort);
            port = url.substring(idxPort+1);
        }
    }

    public void streamingStart(IInstance inst, JSONObject header) {
        // Nothing to do here
    }

    public void streamingNext(Map<String, String> header, byte[] pixels) {
        // Nothing to do here
    }

    public void streamingEnd(DicomObject dst) {
        // url is null only when the data node lookup failed in the constructor.
        if (url == null) {
            return;
        }
        JSONObject info = new JSONObject();
        info.put("prot", prot);
        // A cstore destination is described by host, AE title and port; any other protocol passes
        // the raw url.
        if (prot.equals("cstore")) {
            info.put("host", host);
            info.put("aet", aet);
            info.put("port",port);
        } else {
            info.put("url", url);
        }

        IEvent storeEvent = eventManager.createEvent(eventStoreData);
        // The payload order is destination info first, then the DICOM object.
        storeEvent.setPayload(new Object[]{info, dst});
        storeEvent.setDestination(null, "ch.0.data.handler");
        // Blocks until the handler answers. The response JSON is read from the "lrqh" result
        // entry, and a failure is only printed.
        IResultInfo res = storeEvent.sendSync();
        JSONObject ret = (JSONObject) res.get("lrqh");
        if (!Rsp.isSuccess(ret)) {
            System.out.println("Failed!");
            System.out.println(ret);
        }
    }
}
