/*
 * A series node that holds its instances, looked up by sopUid or iterated, and links to its study
 * and location.
 */
package com.dalvelia.dicom;

import java.util.Iterator;

public interface ISeries extends IDicomNode, Iterable<IInstance> {
    public Iterator<IInstance> getInstances();
    public IInstance getInstance(String sopUid);
    public int size();
    public IStudy getStudy();
    public IDicomConvertible getSeriesLocation();
}
