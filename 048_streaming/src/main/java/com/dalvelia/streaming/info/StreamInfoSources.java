/*
 * Holds the resolve results for one base object and fills in attributes a target object lacks.
 * Each value comes from the last entry that has one, so later sources in the factory's order
 * override earlier ones.
 */
package com.dalvelia.streaming.info;

import java.util.Date;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class StreamInfoSources {
    protected List<DicomObject> infos;

    public StreamInfoSources(DicomObject base) throws Exception {
        infos = StreamInfoSourceFactory.getInstance().create(base);
    }

    public void addIfMissingString(DicomObject dcm, int tag, VR vr) {
        // A value already present is kept; with no entries nothing is added.
        if(dcm.containsValue(tag)) return;
        String found[];
        int i = infos.size()-1;
        // Scans backward until a value is found. For example, with three entries and the tag only
        // in the first, it checks indices 2, 1 and 0 and takes index 0.
        for(found = null;found == null && i >= 0;i--) {
            found = infos.get(i).getStrings(tag);
        }
        if(found != null) dcm.putStrings(tag, vr, found);
    }

    public void addIfMissingInt(DicomObject dcm, int tag, VR vr) {
        if(dcm.containsValue(tag)) return;
        int found[];
        int i = infos.size()-1;
        for(found = null;found == null && i >= 0;i--) {
            found = infos.get(i).getInts(tag);
        }
        if(found != null) dcm.putInts(tag, vr, found);
    }

    public void addIfMissingDate(DicomObject dcm, int tag, VR vr) {
        if(dcm.containsValue(tag)) return;
        Date found;
        int i = infos.size()-1;
        // The same backward scan applies to dates; if no entry has one, dcm is left unchanged.
        for(found = null;found == null && i >= 0;i--) {
            found = infos.get(i).getDate(tag);
        }
        if(found != null) dcm.putDate(tag, vr, found);
    }
}
