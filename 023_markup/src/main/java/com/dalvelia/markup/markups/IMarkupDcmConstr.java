/*
 * Constructors registered under this extension point rebuild a markup from a DICOM annotation;
 * MarkupFactory picks one by type string.
 */
package com.dalvelia.markup.markups;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import org.dcm4che2.data.DicomObject;

public interface IMarkupDcmConstr {
    static final String ExtPt = "com.dalvelia.markup.MarkupDcm";

    public IMarkup restoreMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, DicomObject graAno, IMarkupLayer layer);
}
