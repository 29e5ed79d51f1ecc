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
@XmlType(name = "", propOrder = { "eterrormessages", "etmessages", "etn2RADWL", "etn2RADWLEXT23", "emaxty", "erc" })
@XmlRootElement(name = "ZBRAIN_DICOM_WLResponse")
public class ZBRAINDICOMWLResponse {

    // Required elements are always written, even when the field is null, where they become an
    // empty or nil element depending on the runtime.
    @XmlElement(name = "ET_ERROR_MESSAGES", required = true)
    protected ISHTWSMSG eterrormessages;
    @XmlElement(name = "ET_MESSAGES", required = true)
    protected ISHMEDTBAPIRET2 etmessages;
    @XmlElement(name = "ET_N2RADWL", required = true)
    protected N2TRADWL etn2RADWL;
    @XmlElement(name = "ET_N2RADWLEXT23", required = true)
    protected N2TRADWL1 etn2RADWLEXT23;
    @XmlElement(name = "E_MAXTY", required = true)
    protected String emaxty;
    // Being a primitive, this reads 0 when the element is missing from the response and can never
    // be null.
    @XmlElement(name = "E_RC")
    protected int erc;

    /**
     * Gets the value of the eterrormessages property.
     * 
     * @return possible object is {@link ISHTWSMSG }
     * 
     */
    public ISHTWSMSG getETERRORMESSAGES() {
        return eterrormessages;
    }

    /**
     * Sets the value of the eterrormessages property.
     * 
     * @param value
     *            allowed object is {@link ISHTWSMSG }
     * 
     */
    public void setETERRORMESSAGES(ISHTWSMSG value) {
        this.eterrormessages = value;
    }

    /**
     * Gets the value of the etmessages property.
     * 
     * @return possible object is {@link ISHMEDTBAPIRET2 }
     * 
     */
    public ISHMEDTBAPIRET2 getETMESSAGES() {
        return etmessages;
    }

    /**
     * Sets the value of the etmessages property.
     * 
     * @param value
     *            allowed object is {@link ISHMEDTBAPIRET2 }
     * 
     */
    public void setETMESSAGES(ISHMEDTBAPIRET2 value) {
        this.etmessages = value;
    }

    /**
     * Gets the value of the etn2RADWL property.
     * 
     * @return possible object is {@link N2TRADWL }
     * 
     */
    public N2TRADWL getETN2RADWL() {
        return etn2RADWL;
    }

    /**
     * Sets the value of the etn2RADWL property.
     * 
     * @param value
     *            allowed object is {@link N2TRADWL }
     * 
     */
    public void setETN2RADWL(N2TRADWL value) {
        this.etn2RADWL = value;
    }

    /**
     * Gets the value of the etn2RADWLEXT23 property.
     * 
     * @return possible object is {@link N2TRADWL1 }
     * 
     */
    public N2TRADWL1 getETN2RADWLEXT23() {
        return etn2RADWLEXT23;
    }

    /**
     * Sets the value of the etn2RADWLEXT23 property.
     * 
     * @param value
     *            allowed object is {@link N2TRADWL1 }
     * 
     */
    public void setETN2RADWLEXT23(N2TRADWL1 value) {
        this.etn2RADWLEXT23 = value;
    }

    /**
     * Gets the value of the emaxty property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getEMAXTY() {
        return emaxty;
    }

    /**
     * Sets the value of the emaxty property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setEMAXTY(String value) {
        this.emaxty = value;
    }

    /**
     * Gets the value of the erc property.
     * 
     */
    public int getERC() {
        // A value of 0 cannot tell an absent return code from an explicit 0.
        return erc;
    }

    /**
     * Sets the value of the erc property.
     * 
     */
    public void setERC(int value) {
        this.erc = value;
    }

}
