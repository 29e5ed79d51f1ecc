package com.sap.document.sap.rfc.functions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for N2RADWL1 complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="N2RADWL1">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="MANDT" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DOKAR" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DOKNR" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DOKVR" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DOKTL" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="LFDDOK" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="DEVICEID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="PACSID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="TAG" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="TYPE" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="VALUE" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DESCRIPTION" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="STATUS" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N2RADWL1", propOrder = {
    "mandt",
    "dokar",
    "doknr",
    "dokvr",
    "doktl",
    "lfddok",
    "deviceid",
    "pacsid",
    "tag",
    "type",
    "value",
    "description",
    "status"
})
public class N2RADWL1 {

    // The first eight fields repeat the names and types of N2RADWL, but the two classes are
    // unrelated types. A change to one is not carried over to the other.
    @XmlElement(name = "MANDT", required = true)
    protected String mandt;
    @XmlElement(name = "DOKAR", required = true)
    protected String dokar;
    @XmlElement(name = "DOKNR", required = true)
    protected String doknr;
    @XmlElement(name = "DOKVR", required = true)
    protected String dokvr;
    @XmlElement(name = "DOKTL", required = true)
    protected String doktl;
    // This is a primitive int. An absent LFDDOK reads as 0, and the element is always written.
    @XmlElement(name = "LFDDOK")
    protected int lfddok;
    @XmlElement(name = "DEVICEID", required = true)
    protected String deviceid;
    @XmlElement(name = "PACSID", required = true)
    protected String pacsid;
    // TAG, TYPE, VALUE and DESCRIPTION are plain strings. Nothing here checks that they agree with
    // one another.
    @XmlElement(name = "TAG", required = true)
    protected String tag;
    // The field name type is allowed in Java and maps to the TYPE element through the annotation.
    @XmlElement(name = "TYPE", required = true)
    protected String type;
    // The field is named value, the same as the setter parameter. Every access inside setVALUE
    // therefore has to go through this.
    @XmlElement(name = "VALUE", required = true)
    protected String value;
    @XmlElement(name = "DESCRIPTION", required = true)
    protected String description;
    // STATUS comes last in propOrder here, but in N2RADWL it comes right after PACSID, so the
    // element order differs between the two types.
    @XmlElement(name = "STATUS", required = true)
    protected String status;

    /**
     * Gets the value of the mandt property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMANDT() {
        return mandt;
    }

    /**
     * Sets the value of the mandt property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMANDT(String value) {
        this.mandt = value;
    }

    /**
     * Gets the value of the dokar property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDOKAR() {
        return dokar;
    }

    /**
     * Sets the value of the dokar property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDOKAR(String value) {
        this.dokar = value;
    }

    /**
     * Gets the value of the doknr property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDOKNR() {
        return doknr;
    }

    /**
     * Sets the value of the doknr property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDOKNR(String value) {
        this.doknr = value;
    }

    /**
     * Gets the value of the dokvr property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDOKVR() {
        return dokvr;
    }

    /**
     * Sets the value of the dokvr property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDOKVR(String value) {
        this.dokvr = value;
    }

    /**
     * Gets the value of the doktl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDOKTL() {
        return doktl;
    }

    /**
     * Sets the value of the doktl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDOKTL(String value) {
        this.doktl = value;
    }

    /**
     * Gets the value of the lfddok property.
     * 
     */
    public int getLFDDOK() {
        // Returns 0 both for an explicit 0 and for a missing element.
        return lfddok;
    }

    /**
     * Sets the value of the lfddok property.
     * 
     */
    public void setLFDDOK(int value) {
        this.lfddok = value;
    }

    /**
     * Gets the value of the deviceid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDEVICEID() {
        return deviceid;
    }

    /**
     * Sets the value of the deviceid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDEVICEID(String value) {
        this.deviceid = value;
    }

    /**
     * Gets the value of the pacsid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPACSID() {
        return pacsid;
    }

    /**
     * Sets the value of the pacsid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPACSID(String value) {
        this.pacsid = value;
    }

    /**
     * Gets the value of the tag property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTAG() {
        return tag;
    }

    /**
     * Sets the value of the tag property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTAG(String value) {
        this.tag = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTYPE() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTYPE(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVALUE() {
        // No parameter shadows the field here, so the bare name reads the field.
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVALUE(String value) {
        // this. is required on this line. Without it the parameter would be assigned to itself,
        // and the field would keep its old value.
        this.value = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDESCRIPTION() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDESCRIPTION(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSTATUS() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSTATUS(String value) {
        this.status = value;
    }

}
