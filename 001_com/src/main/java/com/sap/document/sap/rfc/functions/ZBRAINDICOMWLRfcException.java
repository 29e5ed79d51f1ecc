package com.sap.document.sap.rfc.functions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ZBRAIN_DICOM_WL.RfcException complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ZBRAIN_DICOM_WL.RfcException", propOrder = { "name", "text", "message" })
public class ZBRAINDICOMWLRfcException {

    // The enum type makes unmarshalling strict: a name outside the listed constants does not map
    // to a constant.
    @XmlElement(name = "Name", required = true)
    @XmlSchemaType(name = "string")
    protected ZBRAINDICOMWLRfcExceptions name;
    // Text and Message are optional and may be null even when Name is set.
    @XmlElement(name = "Text")
    protected String text;
    @XmlElement(name = "Message")
    protected RfcExceptionMessage message;

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link ZBRAINDICOMWLRfcExceptions }
     * 
     */
    public ZBRAINDICOMWLRfcExceptions getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *            allowed object is {@link ZBRAINDICOMWLRfcExceptions }
     * 
     */
    public void setName(ZBRAINDICOMWLRfcExceptions value) {
        this.name = value;
    }

    /**
     * Gets the value of the text property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the value of the text property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setText(String value) {
        this.text = value;
    }

    /**
     * Gets the value of the message property.
     * 
     * @return possible object is {@link RfcExceptionMessage }
     * 
     */
    public RfcExceptionMessage getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *            allowed object is {@link RfcExceptionMessage }
     * 
     */
    public void setMessage(RfcExceptionMessage value) {
        this.message = value;
    }

}
