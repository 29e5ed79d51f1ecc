/*
 * Supplies additional KO objects for IOCM filtering, given the UIDs of notes already processed.
 */
package com.dalvelia.data.iocm;

import java.util.List;
import java.util.Set;

import org.dcm4che2.data.DicomObject;

public interface IOCMKosLoader {

    public List<DicomObject> loadKosObjects(Set<String> insts);
    
}
