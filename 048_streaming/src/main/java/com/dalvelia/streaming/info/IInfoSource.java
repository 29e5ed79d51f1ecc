/*
 * Contract for sources that derive DICOM attributes from an object and add query results to a
 * caller's list.
 */
package com.dalvelia.streaming.info;

import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

public interface IInfoSource {
    public String getCfg();
    public DicomObject resolve(DicomObject dcm) throws Exception;
    public void query(List<DicomObject> dst, Map<String, String> criteria) throws Exception;
}
