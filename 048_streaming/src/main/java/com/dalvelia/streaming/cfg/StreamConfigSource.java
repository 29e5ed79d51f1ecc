/*
 * Reads the streaming settings once from the global configuration when the class loads, and shares
 * them through one instance. The constructor keeps the data node subtree, indexes the children of
 * the streaming export subtree by key, and collects the children of the infosources subtree in
 * order. Callers then read the export map or the info source list, or look up a data node by key.
 */
package com.dalvelia.streaming.cfg;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StreamConfigSource {
    /**
     * Set in the static block at class load, so getInstance never returns null and the
     * configuration is read only once.
     */
    protected static final StreamConfigSource instance;
    protected IConfig dataNodes;
    protected Map<String, IConfig> exportNodes;
    protected List<IConfig> infoSources;

    public static StreamConfigSource getInstance() {
        return instance;
    }

    protected StreamConfigSource(){
        IConfig cfg = ConfigAccess.getConfig();
        dataNodes = cfg.getConfig("dicom.datanodes");
        IConfig cfgStreaming = cfg.getConfig("streaming");
        if (cfgStreaming == null) {
            // Without a streaming section the export map is empty rather than null, so callers can
            // iterate it; infoSources stays null.
            exportNodes = Collections.emptyMap();
            infoSources = null;
        } else {
            IConfig cfgExport = cfgStreaming.getConfig("export");
            if (cfgExport != null) {
                exportNodes = new HashMap<String, IConfig>();
                Iterator<? extends IConfig> itrExport = cfgExport.getChildren();
                while (itrExport.hasNext()) {
                    IConfig export = itrExport.next();
                    // A later child with the same key replaces an earlier one.
                    exportNodes.put(export.getKey(), export);
                }
            } else {
                exportNodes = Collections.emptyMap();
            }
            IConfig cfgInfoSrc = cfgStreaming.getConfig("infosources");
            if (cfgInfoSrc != null) {
                infoSources = new ArrayList<IConfig>();
                Iterator<? extends IConfig> itrInfoSrc = cfgInfoSrc.getChildren();
                while (itrInfoSrc.hasNext()) {
                    infoSources.add(itrInfoSrc.next());
                }
            } else {
                // A null list, not an empty one, means no info sources are configured, so callers
                // must check for null.
                infoSources = null;
            }
        }
    }

    public Map<String, IConfig> getExportNodes() {
        return exportNodes;
    }

    public List<IConfig> getInfoSources() {
        return infoSources;
    }

    /**
     * Returns null when the key is absent, and StreamExporter checks for that.
     */
    public IConfig getDataNode(String key) {
        return dataNodes.getConfig(key);
    }

    static {
        instance = new StreamConfigSource();
    }
}
