/*
 * Defines the one call by which a handler fills an entity's requests and appends per-study query
 * results to a list.
 */
package com.dalvelia.data.dicom.internal.requesthandler;

import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;

import java.util.List;

import org.dcm4che2.data.DicomObject;

public interface IQueryRequestHandler {

    void querySOPClasses(RequestedAppEntity ae, List<DicomObject> queryRes);
}
