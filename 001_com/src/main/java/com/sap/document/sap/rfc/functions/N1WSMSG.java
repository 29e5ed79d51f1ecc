package com.sap.document.sap.rfc.functions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for N1WS_MSG complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="N1WS_MSG">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="MESSAGE_CLASS_ID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="MESSAGE_NUMBER" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="MESSAGE_TEXT" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1WS_MSG", propOrder = {
    "messageclassid",
    "messagenumber",
    "messagetext"
})
public class N1WSMSG {

    // required = true is only written into the schema and is not checked by the setter. A null
    // value is left out when marshalling unless a schema is set for validation, and an absent
    // element unmarshals as null.
    @XmlElement(name = "MESSAGE_CLASS_ID", required = true)
    protected String messageclassid;
    // This number is held as a string and never parsed, so leading zeros and any non-digit
    // characters pass through unchanged.
    @XmlElement(name = "MESSAGE_NUMBER", required = true)
    protected String messagenumber;
    // The order of the three fields in propOrder fixes the element order on output, and it has to
    // match the sequence in the schema above.
    @XmlElement(name = "MESSAGE_TEXT", required = true)
    protected String messagetext;

    /**
     * Gets the value of the messageclassid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMESSAGECLASSID() {
        // Returns null if the element was missing from the parsed XML, because nothing is
        // defaulted here.
        return messageclassid;
    }

    /**
     * Sets the value of the messageclassid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMESSAGECLASSID(String value) {
        this.messageclassid = value;
    }

    /**
     * Gets the value of the messagenumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMESSAGENUMBER() {
        return messagenumber;
    }

    /**
     * Sets the value of the messagenumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMESSAGENUMBER(String value) {
        this.messagenumber = value;
    }

    /**
     * Gets the value of the messagetext property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMESSAGETEXT() {
        return messagetext;
    }

    /**
     * Sets the value of the messagetext property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMESSAGETEXT(String value) {
        this.messagetext = value;
    }

}
