/*
 * Builds a new list of exporters on each createExporter call, one per export node in the streaming
 * configuration, each with the protocol taken from its node string.
 */
package com.dalvelia.streaming.export;

import com.dalvelia.config.IConfig;
import com.dalvelia.streaming.cfg.StreamConfigSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StreamExporterFactory {
    protected static final StreamExporterFactory instance = new StreamExporterFactory();
    protected Map<String, Object> exportNodes;

    public static StreamExporterFactory getInstance() {
        return instance;
    }

    protected StreamExporterFactory() {
        // Nothing to do here...
    }

    public List<StreamExporter> createExporter() {
        List<StreamExporter> exporter = new ArrayList<StreamExporter>();
        // Iteration follows the HashMap, so the exporter order need not match the configuration
        // order.
        Iterator<IConfig> itr = StreamConfigSource.getInstance().getExportNodes().values().iterator();
        while(itr.hasNext()) {
            IConfig cfg = itr.next();
            String node = cfg.getString("node");
            String prot = node.substring(0, node.indexOf(":"));
            exporter.add(new StreamExporter(prot, node));
        }
        return exporter;
    }
}
