package com.sap.document.sap.rfc.functions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "iaccno", "iaetitle", "ihost", "imodalitytype", "ipatientname", "ipatnr", "ireqprocid", "iscperformphysician" })
@XmlRootElement(name = "ZBRAIN_DICOM_WL")
public class ZBRAINDICOMWL {

    // Field access is used, so these element names, not the getter names, fix the wire format;
    // renaming a Java field does not change the XML.
    @XmlElement(name = "I_ACCNO")
    protected String iaccno;
    @XmlElement(name = "I_AETITLE")
    protected String iaetitle;
    @XmlElement(name = "I_HOST")
    protected String ihost;
    @XmlElement(name = "I_MODALITYTYPE")
    protected String imodalitytype;
    @XmlElement(name = "I_PATIENTNAME")
    protected String ipatientname;
    // Every input is an optional string; an unset field is omitted from the request rather than
    // sent as an empty element.
    @XmlElement(name = "I_PATNR")
    protected String ipatnr;
    @XmlElement(name = "I_REQPROCID")
    protected String ireqprocid;
    // The propOrder list at the class level must name each field exactly; adding a field without
    // listing it there makes the JAXB context fail to build.
    @XmlElement(name = "I_SC_PERFORM_PHYSICIAN")
    protected String iscperformphysician;

    /**
     * Gets the value of the iaccno property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getIACCNO() {
        return iaccno;
    }

    /**
     * Sets the value of the iaccno property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setIACCNO(String value) {
        // Setters store the reference as given, without trimming or validation, including null.
        this.iaccno = value;
    }

    /**
     * Gets the value of the iaetitle property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getIAETITLE() {
        return iaetitle;
    }

    /**
     * Sets the value of the iaetitle property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setIAETITLE(String value) {
        this.iaetitle = value;
    }

    /**
     * Gets the value of the ihost property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getIHOST() {
        return ihost;
    }

    /**
     * Sets the value of the ihost property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setIHOST(String value) {
        this.ihost = value;
    }

    /**
     * Gets the value of the imodalitytype property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getIMODALITYTYPE() {
        return imodalitytype;
    }

    /**
     * Sets the value of the imodalitytype property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setIMODALITYTYPE(String value) {
        this.imodalitytype = value;
    }

    /**
     * Gets the value of the ipatientname property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getIPATIENTNAME() {
        return ipatientname;
    }

    /**
     * Sets the value of the ipatientname property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setIPATIENTNAME(String value) {
        this.ipatientname = value;
    }

    /**
     * Gets the value of the ipatnr property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getIPATNR() {
        return ipatnr;
    }

    /**
     * Sets the value of the ipatnr property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setIPATNR(String value) {
        this.ipatnr = value;
    }

    /**
     * Gets the value of the ireqprocid property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getIREQPROCID() {
        return ireqprocid;
    }

    /**
     * Sets the value of the ireqprocid property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setIREQPROCID(String value) {
        this.ireqprocid = value;
    }

    /**
     * Gets the value of the iscperformphysician property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getISCPERFORMPHYSICIAN() {
        return iscperformphysician;
    }

    /**
     * Sets the value of the iscperformphysician property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setISCPERFORMPHYSICIAN(String value) {
        this.iscperformphysician = value;
    }

}
