/*
 * Tracks which parts of one study are requested for loading, either as a list of series/instance
 * leaves or as a whole study (loadAll, with leafs set to null). add collects every SOP class it is
 * given and appends leaves until a call with a null series switches the study to load-all. expand
 * attaches series query results to leaves. getInstancesToLoad sums the leaf counts or falls back
 * to the study query result. A null leafs list is read as "everything": containsRequest matches
 * any series, leafs() yields one placeholder leaf, and toString prints ALL.
 */
package com.dalvelia.data.dicom.internal.request;

import com.dalvelia.utils.itr.SingleItemIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.DicomObject;

public class RequestedStudy {

    protected String studyInstanceUid;
    protected List<RequestedLeaf> leafs;
    /**
     * Once true it stays true; add sets leafs to null at the same moment, though expand may later
     * rebuild the list.
     */
    protected boolean loadAll;
    protected DicomObject queryResultSty;
    protected List<DicomObject> queryResultSer;
    protected Set<String> sopClasses;

    public RequestedStudy(String studyInstanceUid) {
        leafs = new ArrayList<RequestedLeaf>();
        loadAll = false;
        sopClasses = new HashSet<String>();
        this.studyInstanceUid = studyInstanceUid;
    }

    /**
     * SOP classes are recorded even when the leaf is ignored. After add("1.2", null, c) then
     * add(null, null, c), the study is load-all, so any further add returns null and adds no leaf.
     */
    public RequestedLeaf add(String serUid, String insUid, String[] cls) {
        if (cls != null) {
            for (int i = 0; i < cls.length; i++) {
                sopClasses.add(cls[i]);
            }
        }
        if (loadAll) {
            return null;
        }
        if (serUid == null) {
            loadAll = true;
            leafs = null;
            return null;
        }
        RequestedLeaf leaf;
        leafs.add(leaf = new RequestedLeaf(serUid, insUid));
        return leaf;
    }

    /**
     * Needs leafs to be a list, not load-all. The i-- re-checks the same index after a removal
     * shifts the later leaves down. True means no leaves remain, which RequestedSubSet.select uses
     * to drop the study.
     */
    public boolean remove(String serUid) {
        for (int i = 0; i < leafs.size(); i++) {
            if (serUid.equals(leafs.get(i).ser)) {
                leafs.remove(i--);
            }
        }
        return leafs.isEmpty();
    }

    public boolean isLoadAll() {
        return loadAll;
    }

    /**
     * A load-all study gets a fresh empty list here, so containsRequest then returns false and a
     * new leaf holding the query result is added. Otherwise every existing leaf of that series has
     * its query result replaced.
     */
    public void expand(String ser, DicomObject queryRes) {
        if (leafs == null)
            leafs = new ArrayList<RequestedLeaf>();
        if (containsRequest(ser, null)) {
            for (int i = 0; i < leafs.size(); i++) {
                if (ser.equals(leafs.get(i).ser))
                    leafs.get(i).qry = queryRes;
            }
        } else {
            leafs.add(new RequestedLeaf(ser, queryRes));
        }
    }

    /**
     * Returns null rather than an empty array when no class was collected.
     */
    public String[] getSopClasses() {
        if (sopClasses.isEmpty())
            return null;
        return sopClasses.toArray(new String[sopClasses.size()]);
    }

    /**
     * -1 means unknown, and one unknown leaf makes the whole sum unknown: leaf counts 3 and 5 give
     * 8, but 3 and -1 give -1. With no leaves, the study query result's count is used, or -1 if
     * there is none.
     */
    public int getInstancesToLoad() {
        if (leafs == null || leafs.isEmpty()) {
            if (queryResultSty != null) {
                // Number of Study Related Instances
                return queryResultSty.getInt(0x00201208, -1);
            }
            return -1;
        } else {
            int tL, toLoad = 0;
            for (int i = 0; i < leafs.size(); i++) {
                if ((tL = leafs.get(i).getInstancesToLoad()) == -1) {
                    return -1;
                }
                toLoad += tL;
            }
            return toLoad;
        }
    }

    public String getStudyInstanceUid() {
        return studyInstanceUid;
    }

    /**
     * The placeholder leaf has a null series, and RequestedSubSet.select treats that as matching
     * any series.
     */
    public Iterator<RequestedLeaf> leafs() {
        if (leafs == null)
            return new SingleItemIterator(new RequestedLeaf((String) null, (String) null));
        return leafs.iterator();
    }

    /**
     * With insUid null, a series match alone is enough; otherwise both series and instance must
     * match the same leaf.
     */
    public boolean containsRequest(String serUid, String insUid) {
        if (leafs == null)
            return true;
        for (int i = 0; i < leafs.size(); i++) {
            RequestedLeaf leaf = leafs.get(i);
            if (insUid != null) {
                if (serUid.equals(leaf.ser) && insUid.equals(leaf.ins)) {
                    return true;
                }
            } else {
                if (serUid.equals(leaf.ser)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setStyQueryResult(DicomObject queryResult) {
        queryResultSty = queryResult;
    }

    DicomObject getStyQueryResult() {
        return queryResultSty;
    }

    public void setSerQueryResult(List<DicomObject> queryResult) {
        queryResultSer = queryResult;
    }

    public List<DicomObject> getSerQueryResult() {
        return queryResultSer;
    }

    @Override
    public String toString() {
        if (leafs == null) {
            return "    ALL";
        }
        StringBuilder buf = new StringBuilder();
        for (Iterator<RequestedLeaf> itr = leafs.iterator(); itr.hasNext();) {
            RequestedLeaf e = itr.next();
            buf.append("    " + e.ser + " -> " + e.ins);
            buf.append("\n");
        }
        return buf.toString();
    }
}
