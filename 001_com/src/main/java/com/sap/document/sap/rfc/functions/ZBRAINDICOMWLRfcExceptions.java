package com.sap.document.sap.rfc.functions;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ZBRAIN_DICOM_WL.RfcExceptions.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="ZBRAIN_DICOM_WL.RfcExceptions">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="E_ACCESS_DENIED"/>
 *     &lt;enumeration value="E_SET_STUDY_STATUS"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ZBRAIN_DICOM_WL.RfcExceptions")
@XmlEnum
public enum ZBRAINDICOMWLRfcExceptions {

    /**
     * Constant names must equal the schema enumeration values, because value and fromValue use the
     * Java name directly.
     */
    E_ACCESS_DENIED, E_SET_STUDY_STATUS;

    public String value() {
        return name();
    }

    public static ZBRAINDICOMWLRfcExceptions fromValue(String v) {
        // valueOf throws IllegalArgumentException on an unknown string and NullPointerException on
        // null.
        return valueOf(v);
    }

}
