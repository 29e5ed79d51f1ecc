/*
 * Builds the ordered list of info sources from the stream configuration and fans lookups and
 * searches out to them. Configured sources come first, each typed by the text before "://" in its
 * node. Then every export node whose address begins with "cstore" adds an archive source at the
 * same address, with "cstore" replaced by "cfind". A source whose configuration string was already
 * seen is skipped, so the first one keeps its place. create collects each non-null resolve result
 * in that order, and query lets each source append to one shared list.
 */
package com.dalvelia.streaming.info;

import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;
import com.dalvelia.streaming.cfg.StreamConfigSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomObject;

public class StreamInfoSourceFactory {
    /**
     * Created eagerly, so the configuration is read when the class initialises.
     */
    protected static final StreamInfoSourceFactory instance = new StreamInfoSourceFactory();
    protected List<IInfoSource> sources;

    public static StreamInfoSourceFactory getInstance() {
        return StreamInfoSourceFactory.instance;
    }

    protected StreamInfoSourceFactory() {
        List<IConfig> srcCfgs = StreamConfigSource.getInstance().getInfoSources();
        Set<String> duplicateCheck = new HashSet<String>();
        if(srcCfgs != null) {
            sources = new ArrayList<IInfoSource>(srcCfgs.size()+1);
            for(int i=0;i<srcCfgs.size();i++) {
                String node = srcCfgs.get(i).getString("node");
                // A node without "://" makes substring throw, which fails class initialisation.
                String prot = node.substring(0, node.indexOf("://"));
                IInfoSource info = null;
                if("default".equals(prot)) {
                    info = new InfoSourceDefault(node);
                } else if("cfind".equals(prot)) {
                    info = new InfoSourceDicomArchive(node);
                } else if("worklist".equals(prot)) {
                    info = new InfoSourceWorklist(node);
                } else {
                    // Unknown types are only logged and contribute no source.
                    System.out.println(EventManager.getInstance().getSessionId()+"WARNING: Unknown stream info source type: "+node);
                }
                if(info != null) addSource(info, duplicateCheck);
            }
        } else {
            // Only a null configuration list gets the default source; an empty list leaves it out.
            sources = new ArrayList<IInfoSource>(2);
            sources.add(new InfoSourceDefault(null));
        }
        Map<String,IConfig> exportNodes = StreamConfigSource.getInstance().getExportNodes();
        for(Iterator<IConfig> expItr = exportNodes.values().iterator();expItr.hasNext();) {
            IConfig exportNode = expItr.next();
            String node = exportNode.getString("node");
            if(node.startsWith("cstore")) {
                addSource(new InfoSourceDicomArchive(node.replace("cstore","cfind")), duplicateCheck);
            }
        }
    }

    private void addSource(IInfoSource src, Set<String> duplicateCheck) {
        // Duplicates are detected by the string getCfg returns.
        if(duplicateCheck.contains(src.getCfg())) {
            return;
        }
        sources.add(src);
        duplicateCheck.add(src.getCfg());
    }

    public List<DicomObject> create(DicomObject base) throws Exception {
        // Results keep source order, which StreamInfoSources relies on to give later sources
        // precedence. An exception from any resolve stops the loop and discards earlier results.
        List<DicomObject> defaults = new ArrayList<>(sources.size());
        for(int i=0;i<sources.size();i++) {
            DicomObject dcm = sources.get(i).resolve(base);
            if(dcm != null) {
                defaults.add(dcm);
            }
        }
        return defaults;
    }

    public List<DicomObject> query(Map<String,String> commands) throws Exception {
        List<DicomObject> hits = new ArrayList<>(sources.size());
        for(int i=0;i<sources.size();i++) {
            // Every source receives the same commands map and appends to the same hits list.
            sources.get(i).query(hits, commands);
        }
        return hits;
    }

}
