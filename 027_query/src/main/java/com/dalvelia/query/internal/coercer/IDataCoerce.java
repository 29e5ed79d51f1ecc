/*
 * Contract for one step that alters a given DICOM object, returning nothing.
 */
package com.dalvelia.query.internal.coercer;

import org.dcm4che2.data.DicomObject;

public interface IDataCoerce {

    void coerceDcmObject(final DicomObject dcm);
}
