package com.sap.document.sap.rfc.functions;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.sap.document.sap.rfc.functions package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The qualified name must match the XmlElementDecl below exactly; a mismatch makes the fault
     * element unmarshal as unknown content.
     */
    private static final QName _ZBRAINDICOMWLException_QNAME = new QName("urn:sap-com:document:sap:rfc:functions", "ZBRAIN_DICOM_WL.Exception");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.sap.document.sap.rfc.functions
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ZBRAINDICOMWLRfcException}
     * 
     */
    public ZBRAINDICOMWLRfcException createZBRAINDICOMWLRfcException() {
        // Each factory method returns a fresh, empty instance with every field unset.
        return new ZBRAINDICOMWLRfcException();
    }

    /**
     * Create an instance of {@link ZBRAINDICOMWL }
     * 
     */
    public ZBRAINDICOMWL createZBRAINDICOMWL() {
        return new ZBRAINDICOMWL();
    }

    /**
     * Create an instance of {@link ZBRAINDICOMWLResponse }
     * 
     */
    public ZBRAINDICOMWLResponse createZBRAINDICOMWLResponse() {
        return new ZBRAINDICOMWLResponse();
    }

    /**
     * Create an instance of {@link ISHTWSMSG }
     * 
     */
    public ISHTWSMSG createISHTWSMSG() {
        return new ISHTWSMSG();
    }

    /**
     * Create an instance of {@link ISHMEDTBAPIRET2 }
     * 
     */
    public ISHMEDTBAPIRET2 createISHMEDTBAPIRET2() {
        return new ISHMEDTBAPIRET2();
    }

    /**
     * Create an instance of {@link N2TRADWL }
     * 
     */
    public N2TRADWL createN2TRADWL() {
        return new N2TRADWL();
    }

    /**
     * Create an instance of {@link N2TRADWL1 }
     * 
     */
    public N2TRADWL1 createN2TRADWL1() {
        return new N2TRADWL1();
    }

    /**
     * Create an instance of {@link N2RADWL }
     * 
     */
    public N2RADWL createN2RADWL() {
        return new N2RADWL();
    }

    /**
     * Create an instance of {@link BAPIRET2 }
     * 
     */
    public BAPIRET2 createBAPIRET2() {
        return new BAPIRET2();
    }

    /**
     * Create an instance of {@link N2RADWL1 }
     * 
     */
    public N2RADWL1 createN2RADWL1() {
        return new N2RADWL1();
    }

    /**
     * Create an instance of {@link N1WSMSG }
     * 
     */
    public N1WSMSG createN1WSMSG() {
        return new N1WSMSG();
    }

    /**
     * Create an instance of {@link RfcExceptionMessage }
     * 
     */
    public RfcExceptionMessage createRfcExceptionMessage() {
        return new RfcExceptionMessage();
    }

    /**
     * Create an instance of {@link JAXBElement}{@code <}
     * {@link ZBRAINDICOMWLRfcException }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "urn:sap-com:document:sap:rfc:functions", name = "ZBRAIN_DICOM_WL.Exception")
    public JAXBElement<ZBRAINDICOMWLRfcException> createZBRAINDICOMWLException(ZBRAINDICOMWLRfcException value) {
        // Scope is null, so the element is global rather than local to an enclosing type; the
        // value may be null and is wrapped as given.
        return new JAXBElement<ZBRAINDICOMWLRfcException>(_ZBRAINDICOMWLException_QNAME, ZBRAINDICOMWLRfcException.class, null, value);
    }

}
