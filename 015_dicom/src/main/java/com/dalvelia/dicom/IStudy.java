/*
 * A study node that links to its patient and to its series, listed or found by UID.
 */
package com.dalvelia.dicom;

import java.util.Iterator;

public interface IStudy extends IDicomNode {
    public Iterator<ISeries> getSeries();
    public ISeries getSeries(String suid);
    public IPatient getPatient();
}
