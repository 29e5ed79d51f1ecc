/*
 * Builds a subset of another RequestedSet by moving the requests for one study and series out of
 * the source set's entities into fresh per-entity copies. select copies the matching leaves and
 * the study query result into a copy, then removes them from the source. selectLatestSeries scans
 * every leaf in the source for the newest series date and then calls select with that choice.
 * appEntitiesToLoad returns only the copies, so the subset iterates just what was selected.
 */
package com.dalvelia.data.dicom.internal.request;

import com.dalvelia.dicom.util.DcmValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

public class RequestedSubSet extends RequestedSet {

    protected RequestedSet set;
    /**
     * Maps each source entity to its copy, which is created on the first select hit for that
     * entity; lookups depend on RequestedAppEntity's equals and hashCode.
     */
    protected Map<RequestedAppEntity, RequestedAppEntity> appEnts;

    public RequestedSubSet(RequestedSet set) {
        appEnts = new HashMap<RequestedAppEntity, RequestedAppEntity>();
        this.set = set;
    }

    public void select(String styUid, String serUid) {
        for (Iterator<RequestedAppEntity> itrAEs = set.appEntitiesToLoad(); itrAEs.hasNext();) {
            RequestedAppEntity ae = itrAEs.next();
            if (ae.containsRequest(styUid, serUid, null)) {
                RequestedAppEntity appEnt = appEnts.get(ae);
                if (appEnt == null) {
                    // The copy takes the source's AE title, host, port and mode, but none of its
                    // requests.
                    appEnts.put(ae, appEnt = new RequestedAppEntity(ae.getAET(), ae.getHost(), ae.getPort(), ae.getMode()));
                }
                RequestedStudy sty = ae.reqStudies.get(styUid);
                for (Iterator<RequestedLeaf> itr = sty.leafs(); itr.hasNext();) {
                    RequestedLeaf leaf = itr.next();
                    // A leaf with a null series is the load-all placeholder, so it matches too;
                    // add with a null series makes the copied study load-all and returns null,
                    // which the check below guards.
                    if (leaf.ser == null || serUid.equals(leaf.ser)) {
                        RequestedLeaf l = appEnt.add(styUid, leaf.ser, leaf.ins, sty.getSopClasses());
                        if (l != null) l.setQueryResult(leaf.getQueryResult());
                    }
                }
                // Must come after the copy loop, since removing first would leave nothing to copy.
                // A load-all source study (leaf series null) is copied and moved as a whole.
                if (sty.leafs == null || sty.remove(serUid)) {
                    ae.reqStudies.remove(styUid);
                }
                // The copy's study gets the source study's query result, so its instance count can
                // fall back on it.
                appEnt.reqStudies.get(styUid).setStyQueryResult(sty.getStyQueryResult());
            }
        }
    }

    /**
     * The first leaf seen is the fallback choice. A later leaf replaces it only if its query
     * result has a series date strictly after the current latest. Leaves without a query result or
     * date never win over one with a date.
     */
    public void selectLatestSeries() {

        String latestStyUid = null, latestSerUid = null;

        Date tmpDat, latestSerDat = null;
        DicomObject dcm;
        for (Iterator<RequestedAppEntity> itrAEs = set.appEntitiesToLoad(); itrAEs.hasNext();) {
            RequestedAppEntity ae = itrAEs.next();
            for (Iterator<RequestedStudy> itrSty = ae.studiesToLoad(); itrSty.hasNext();) {
                RequestedStudy sty = itrSty.next();
                for (Iterator<RequestedLeaf> itrSer = sty.leafs(); itrSer.hasNext();) {
                    RequestedLeaf ser = itrSer.next();
                    if (latestStyUid == null) {
                        latestStyUid = sty.getStudyInstanceUid();
                        latestSerUid = ser.getSeriesInstanceUid();
                    }
                    if ((dcm = ser.getQueryResult()) != null) {
                        if ((tmpDat = DcmValue.getSeriesDate(dcm)) != null) {
                            // Strict comparison: with equal dates, the series visited first is
                            // kept.
                            if ((latestSerDat == null) || latestSerDat.before(tmpDat)) {
                                latestStyUid = sty.getStudyInstanceUid();
                                latestSerUid = ser.getSeriesInstanceUid();
                                latestSerDat = tmpDat;
                            }
                        }
                    }
                }
            }
        }
        select(latestStyUid, latestSerUid);
    }

    @Override
    public Iterator<RequestedAppEntity> appEntitiesToLoad() {
        return appEnts.values().iterator();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("sub:\n");
        for (Iterator<Map.Entry<RequestedAppEntity, RequestedAppEntity>> itr = appEnts.entrySet().iterator(); itr.hasNext();) {
            Map.Entry<RequestedAppEntity, RequestedAppEntity> e = itr.next();
            // Each block shows the source entity's address followed by the copy's requested
            // studies.
            buf.append("" + e.getKey().getAET() + "@" + e.getKey().getHost() + ":" + e.getKey().getPort());
            buf.append("\n");
            buf.append(e.getValue());
        }
        return buf.toString();
    }
}
