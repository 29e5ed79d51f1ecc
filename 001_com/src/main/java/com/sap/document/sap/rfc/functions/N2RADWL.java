package com.sap.document.sap.rfc.functions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for N2RADWL complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="N2RADWL">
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
 *         &lt;element name="STATUS" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0008_0005" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_0100" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_0001" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_0002" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_0003" type="{http://www.w3.org/2001/XMLSchema}time"/>
 *         &lt;element name="N2RAD_0008_0060" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_0006" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_0007" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_0010" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_0011" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_0008" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="CODE_VALUE_SPS" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="CODE_SCHEME_SPS" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_0012" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_0009" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0032_1070" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_1001" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0032_1060" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0032_1064" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="CODE_VALUE_RP" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="CODE_SCHEME_RP" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0020_000D" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0008_1110" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="N2RAD_0008_1150" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0008_1155" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_1003" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_1004" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0032_1030" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0008_0050" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0032_1032" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0008_0090" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ADMISSION_ID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="CURRENT_PATIENT" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0008_1120" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="SOP_CLASS_UID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="SOP_INSTANCE_UID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0010_0010" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0010_0020" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0010_0030" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0010_0040" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0010_1030" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0040_3001" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0038_0500" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0010_21C0" type="{http://www.w3.org/2001/XMLSchema}short"/>
 *         &lt;element name="N2RAD_0010_2000" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0010_2110" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0038_0050" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="N2RAD_0018_0015" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N2RADWL", propOrder = {
    "mandt",
    "dokar",
    "doknr",
    "dokvr",
    "doktl",
    "lfddok",
    "deviceid",
    "pacsid",
    "status",
    "n2RAD00080005",
    "n2RAD00400100",
    "n2RAD00400001",
    "n2RAD00400002",
    "n2RAD00400003",
    "n2RAD00080060",
    "n2RAD00400006",
    "n2RAD00400007",
    "n2RAD00400010",
    "n2RAD00400011",
    "n2RAD00400008",
    "codevaluesps",
    "codeschemesps",
    "n2RAD00400012",
    "n2RAD00400009",
    "n2RAD00321070",
    "n2RAD00401001",
    "n2RAD00321060",
    "n2RAD00321064",
    "codevaluerp",
    "codeschemerp",
    "n2RAD0020000D",
    "n2RAD00081110",
    "n2RAD00081150",
    "n2RAD00081155",
    "n2RAD00401003",
    "n2RAD00401004",
    "n2RAD00321030",
    "n2RAD00080050",
    "n2RAD00321032",
    "n2RAD00080090",
    "admissionid",
    "currentpatient",
    "n2RAD00081120",
    "sopclassuid",
    "sopinstanceuid",
    "n2RAD00100010",
    "n2RAD00100020",
    "n2RAD00100030",
    "n2RAD00100040",
    "n2RAD00101030",
    "n2RAD00403001",
    "n2RAD00380500",
    "n2RAD001021C0",
    "n2RAD00102000",
    "n2RAD00102110",
    "n2RAD00380050",
    "n2RAD00180015"
})
public class N2RADWL {

    // With field access, JAXB reads and writes these fields directly and ignores the upper-case
    // accessors. propOrder must name every mapped field exactly once, by its Java name, in schema
    // order. If a field is added without a propOrder entry, JAXB rejects the class when it builds
    // the context.
    @XmlElement(name = "MANDT", required = true)
    protected String mandt;
    // As with every required String here, required = true is not enforced on marshalling. A field
    // left null is simply omitted from the output.
    @XmlElement(name = "DOKAR", required = true)
    protected String dokar;
    @XmlElement(name = "DOKNR", required = true)
    protected String doknr;
    @XmlElement(name = "DOKVR", required = true)
    protected String dokvr;
    @XmlElement(name = "DOKTL", required = true)
    protected String doktl;
    // This is a primitive int, so it can never be null. An absent LFDDOK element unmarshals as 0,
    // and the element is always written, even when it was never set.
    @XmlElement(name = "LFDDOK")
    protected int lfddok;
    @XmlElement(name = "DEVICEID", required = true)
    protected String deviceid;
    @XmlElement(name = "PACSID", required = true)
    protected String pacsid;
    // The status is kept as a free string, and the code checks no set of allowed values.
    @XmlElement(name = "STATUS", required = true)
    protected String status;
    // Element names map to field names by dropping the underscores: N2RAD_0008_0005 becomes
    // n2RAD00080005. The letter case of the field name must match propOrder exactly.
    @XmlElement(name = "N2RAD_0008_0005", required = true)
    protected String n2RAD00080005;
    @XmlElement(name = "N2RAD_0040_0100", required = true)
    protected String n2RAD00400100;
    @XmlElement(name = "N2RAD_0040_0001", required = true)
    protected String n2RAD00400001;
    @XmlElement(name = "N2RAD_0040_0002", required = true)
    protected String n2RAD00400002;
    // @XmlSchemaType marks this as xs:time. Unmarshalling fills only the time-of-day parts and any
    // timezone. A value set from code should also leave year, month and day undefined, so that it
    // prints as a time such as 13:45:00 and not as a full date and time.
    @XmlElement(name = "N2RAD_0040_0003", required = true)
    @XmlSchemaType(name = "time")
    protected XMLGregorianCalendar n2RAD00400003;
    @XmlElement(name = "N2RAD_0008_0060", required = true)
    protected String n2RAD00080060;
    @XmlElement(name = "N2RAD_0040_0006", required = true)
    protected String n2RAD00400006;
    @XmlElement(name = "N2RAD_0040_0007", required = true)
    protected String n2RAD00400007;
    @XmlElement(name = "N2RAD_0040_0010", required = true)
    protected String n2RAD00400010;
    @XmlElement(name = "N2RAD_0040_0011", required = true)
    protected String n2RAD00400011;
    // This is a primitive int, like LFDDOK. A missing element reads as 0, and 0 is always written
    // back out.
    @XmlElement(name = "N2RAD_0040_0008")
    protected int n2RAD00400008;
    @XmlElement(name = "CODE_VALUE_SPS", required = true)
    protected String codevaluesps;
    @XmlElement(name = "CODE_SCHEME_SPS", required = true)
    protected String codeschemesps;
    @XmlElement(name = "N2RAD_0040_0012", required = true)
    protected String n2RAD00400012;
    @XmlElement(name = "N2RAD_0040_0009", required = true)
    protected String n2RAD00400009;
    @XmlElement(name = "N2RAD_0032_1070", required = true)
    protected String n2RAD00321070;
    @XmlElement(name = "N2RAD_0040_1001", required = true)
    protected String n2RAD00401001;
    @XmlElement(name = "N2RAD_0032_1060", required = true)
    protected String n2RAD00321060;
    // This is a primitive int. There is no way to tell an absent element from an explicit 0, and
    // the element is always marshalled.
    @XmlElement(name = "N2RAD_0032_1064")
    protected int n2RAD00321064;
    @XmlElement(name = "CODE_VALUE_RP", required = true)
    protected String codevaluerp;
    @XmlElement(name = "CODE_SCHEME_RP", required = true)
    protected String codeschemerp;
    // The trailing D is kept as a letter in both the element and field names. Any rename must keep
    // propOrder, the field and the accessors in step.
    @XmlElement(name = "N2RAD_0020_000D", required = true)
    protected String n2RAD0020000D;
    // This is a primitive int. It defaults to 0 on a new instance and on input that lacks the
    // element.
    @XmlElement(name = "N2RAD_0008_1110")
    protected int n2RAD00081110;
    @XmlElement(name = "N2RAD_0008_1150", required = true)
    protected String n2RAD00081150;
    @XmlElement(name = "N2RAD_0008_1155", required = true)
    protected String n2RAD00081155;
    @XmlElement(name = "N2RAD_0040_1003", required = true)
    protected String n2RAD00401003;
    @XmlElement(name = "N2RAD_0040_1004", required = true)
    protected String n2RAD00401004;
    @XmlElement(name = "N2RAD_0032_1030", required = true)
    protected String n2RAD00321030;
    @XmlElement(name = "N2RAD_0008_0050", required = true)
    protected String n2RAD00080050;
    @XmlElement(name = "N2RAD_0032_1032", required = true)
    protected String n2RAD00321032;
    @XmlElement(name = "N2RAD_0008_0090", required = true)
    protected String n2RAD00080090;
    @XmlElement(name = "ADMISSION_ID", required = true)
    protected String admissionid;
    @XmlElement(name = "CURRENT_PATIENT", required = true)
    protected String currentpatient;
    // This is a primitive int. It defaults to 0 and always appears in the marshalled output.
    @XmlElement(name = "N2RAD_0008_1120")
    protected int n2RAD00081120;
    @XmlElement(name = "SOP_CLASS_UID", required = true)
    protected String sopclassuid;
    @XmlElement(name = "SOP_INSTANCE_UID", required = true)
    protected String sopinstanceuid;
    @XmlElement(name = "N2RAD_0010_0010", required = true)
    protected String n2RAD00100010;
    @XmlElement(name = "N2RAD_0010_0020", required = true)
    protected String n2RAD00100020;
    @XmlElement(name = "N2RAD_0010_0030", required = true)
    protected String n2RAD00100030;
    @XmlElement(name = "N2RAD_0010_0040", required = true)
    protected String n2RAD00100040;
    @XmlElement(name = "N2RAD_0010_1030", required = true)
    protected String n2RAD00101030;
    @XmlElement(name = "N2RAD_0040_3001", required = true)
    protected String n2RAD00403001;
    @XmlElement(name = "N2RAD_0038_0500", required = true)
    protected String n2RAD00380500;
    // xs:short maps to a Java short, so the range is -32768 to 32767. Callers holding an int must
    // cast, and casting 40000 wraps silently to -25536.
    @XmlElement(name = "N2RAD_0010_21C0")
    protected short n2RAD001021C0;
    @XmlElement(name = "N2RAD_0010_2000", required = true)
    protected String n2RAD00102000;
    @XmlElement(name = "N2RAD_0010_2110", required = true)
    protected String n2RAD00102110;
    @XmlElement(name = "N2RAD_0038_0050", required = true)
    protected String n2RAD00380050;
    @XmlElement(name = "N2RAD_0018_0015", required = true)
    protected String n2RAD00180015;

    /**
     * Gets the value of the mandt property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMANDT() {
        // Like every getter in this class, this returns null for a String element that was absent
        // from the parsed XML.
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
        // Returns 0 both when the element held 0 and when it was missing.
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

    /**
     * Gets the value of the n2RAD00080005 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00080005() {
        return n2RAD00080005;
    }

    /**
     * Sets the value of the n2RAD00080005 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00080005(String value) {
        this.n2RAD00080005 = value;
    }

    /**
     * Gets the value of the n2RAD00400100 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00400100() {
        return n2RAD00400100;
    }

    /**
     * Sets the value of the n2RAD00400100 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00400100(String value) {
        this.n2RAD00400100 = value;
    }

    /**
     * Gets the value of the n2RAD00400001 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00400001() {
        return n2RAD00400001;
    }

    /**
     * Sets the value of the n2RAD00400001 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00400001(String value) {
        this.n2RAD00400001 = value;
    }

    /**
     * Gets the value of the n2RAD00400002 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00400002() {
        return n2RAD00400002;
    }

    /**
     * Sets the value of the n2RAD00400002 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00400002(String value) {
        this.n2RAD00400002 = value;
    }

    /**
     * Gets the value of the n2RAD00400003 property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getN2RAD00400003() {
        // Returns the stored calendar object itself. Changing it through the result changes this
        // instance and the marshalled time.
        return n2RAD00400003;
    }

    /**
     * Sets the value of the n2RAD00400003 property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setN2RAD00400003(XMLGregorianCalendar value) {
        // Stores the caller's object without a copy. Later changes to that calendar show up here,
        // and a null value drops the element from the output.
        this.n2RAD00400003 = value;
    }

    /**
     * Gets the value of the n2RAD00080060 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00080060() {
        return n2RAD00080060;
    }

    /**
     * Sets the value of the n2RAD00080060 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00080060(String value) {
        this.n2RAD00080060 = value;
    }

    /**
     * Gets the value of the n2RAD00400006 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00400006() {
        return n2RAD00400006;
    }

    /**
     * Sets the value of the n2RAD00400006 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00400006(String value) {
        this.n2RAD00400006 = value;
    }

    /**
     * Gets the value of the n2RAD00400007 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00400007() {
        return n2RAD00400007;
    }

    /**
     * Sets the value of the n2RAD00400007 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00400007(String value) {
        this.n2RAD00400007 = value;
    }

    /**
     * Gets the value of the n2RAD00400010 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00400010() {
        return n2RAD00400010;
    }

    /**
     * Sets the value of the n2RAD00400010 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00400010(String value) {
        this.n2RAD00400010 = value;
    }

    /**
     * Gets the value of the n2RAD00400011 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00400011() {
        return n2RAD00400011;
    }

    /**
     * Sets the value of the n2RAD00400011 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00400011(String value) {
        this.n2RAD00400011 = value;
    }

    /**
     * Gets the value of the n2RAD00400008 property.
     * 
     */
    public int getN2RAD00400008() {
        // Returns 0 when the element was absent, because the field cannot be null.
        return n2RAD00400008;
    }

    /**
     * Sets the value of the n2RAD00400008 property.
     * 
     */
    public void setN2RAD00400008(int value) {
        this.n2RAD00400008 = value;
    }

    /**
     * Gets the value of the codevaluesps property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCODEVALUESPS() {
        return codevaluesps;
    }

    /**
     * Sets the value of the codevaluesps property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCODEVALUESPS(String value) {
        this.codevaluesps = value;
    }

    /**
     * Gets the value of the codeschemesps property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCODESCHEMESPS() {
        return codeschemesps;
    }

    /**
     * Sets the value of the codeschemesps property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCODESCHEMESPS(String value) {
        this.codeschemesps = value;
    }

    /**
     * Gets the value of the n2RAD00400012 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00400012() {
        return n2RAD00400012;
    }

    /**
     * Sets the value of the n2RAD00400012 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00400012(String value) {
        this.n2RAD00400012 = value;
    }

    /**
     * Gets the value of the n2RAD00400009 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00400009() {
        return n2RAD00400009;
    }

    /**
     * Sets the value of the n2RAD00400009 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00400009(String value) {
        this.n2RAD00400009 = value;
    }

    /**
     * Gets the value of the n2RAD00321070 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00321070() {
        return n2RAD00321070;
    }

    /**
     * Sets the value of the n2RAD00321070 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00321070(String value) {
        this.n2RAD00321070 = value;
    }

    /**
     * Gets the value of the n2RAD00401001 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00401001() {
        return n2RAD00401001;
    }

    /**
     * Sets the value of the n2RAD00401001 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00401001(String value) {
        this.n2RAD00401001 = value;
    }

    /**
     * Gets the value of the n2RAD00321060 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00321060() {
        return n2RAD00321060;
    }

    /**
     * Sets the value of the n2RAD00321060 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00321060(String value) {
        this.n2RAD00321060 = value;
    }

    /**
     * Gets the value of the n2RAD00321064 property.
     * 
     */
    public int getN2RAD00321064() {
        return n2RAD00321064;
    }

    /**
     * Sets the value of the n2RAD00321064 property.
     * 
     */
    public void setN2RAD00321064(int value) {
        this.n2RAD00321064 = value;
    }

    /**
     * Gets the value of the codevaluerp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCODEVALUERP() {
        return codevaluerp;
    }

    /**
     * Sets the value of the codevaluerp property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCODEVALUERP(String value) {
        this.codevaluerp = value;
    }

    /**
     * Gets the value of the codeschemerp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCODESCHEMERP() {
        return codeschemerp;
    }

    /**
     * Sets the value of the codeschemerp property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCODESCHEMERP(String value) {
        this.codeschemerp = value;
    }

    /**
     * Gets the value of the n2RAD0020000D property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD0020000D() {
        // The accessor name keeps the D, matching the field and the element.
        return n2RAD0020000D;
    }

    /**
     * Sets the value of the n2RAD0020000D property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD0020000D(String value) {
        this.n2RAD0020000D = value;
    }

    /**
     * Gets the value of the n2RAD00081110 property.
     * 
     */
    public int getN2RAD00081110() {
        return n2RAD00081110;
    }

    /**
     * Sets the value of the n2RAD00081110 property.
     * 
     */
    public void setN2RAD00081110(int value) {
        this.n2RAD00081110 = value;
    }

    /**
     * Gets the value of the n2RAD00081150 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00081150() {
        return n2RAD00081150;
    }

    /**
     * Sets the value of the n2RAD00081150 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00081150(String value) {
        this.n2RAD00081150 = value;
    }

    /**
     * Gets the value of the n2RAD00081155 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00081155() {
        return n2RAD00081155;
    }

    /**
     * Sets the value of the n2RAD00081155 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00081155(String value) {
        this.n2RAD00081155 = value;
    }

    /**
     * Gets the value of the n2RAD00401003 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00401003() {
        return n2RAD00401003;
    }

    /**
     * Sets the value of the n2RAD00401003 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00401003(String value) {
        this.n2RAD00401003 = value;
    }

    /**
     * Gets the value of the n2RAD00401004 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00401004() {
        return n2RAD00401004;
    }

    /**
     * Sets the value of the n2RAD00401004 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00401004(String value) {
        this.n2RAD00401004 = value;
    }

    /**
     * Gets the value of the n2RAD00321030 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00321030() {
        return n2RAD00321030;
    }

    /**
     * Sets the value of the n2RAD00321030 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00321030(String value) {
        this.n2RAD00321030 = value;
    }

    /**
     * Gets the value of the n2RAD00080050 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00080050() {
        return n2RAD00080050;
    }

    /**
     * Sets the value of the n2RAD00080050 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00080050(String value) {
        this.n2RAD00080050 = value;
    }

    /**
     * Gets the value of the n2RAD00321032 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00321032() {
        return n2RAD00321032;
    }

    /**
     * Sets the value of the n2RAD00321032 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00321032(String value) {
        this.n2RAD00321032 = value;
    }

    /**
     * Gets the value of the n2RAD00080090 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00080090() {
        return n2RAD00080090;
    }

    /**
     * Sets the value of the n2RAD00080090 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00080090(String value) {
        this.n2RAD00080090 = value;
    }

    /**
     * Gets the value of the admissionid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getADMISSIONID() {
        return admissionid;
    }

    /**
     * Sets the value of the admissionid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setADMISSIONID(String value) {
        this.admissionid = value;
    }

    /**
     * Gets the value of the currentpatient property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCURRENTPATIENT() {
        return currentpatient;
    }

    /**
     * Sets the value of the currentpatient property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCURRENTPATIENT(String value) {
        this.currentpatient = value;
    }

    /**
     * Gets the value of the n2RAD00081120 property.
     * 
     */
    public int getN2RAD00081120() {
        return n2RAD00081120;
    }

    /**
     * Sets the value of the n2RAD00081120 property.
     * 
     */
    public void setN2RAD00081120(int value) {
        this.n2RAD00081120 = value;
    }

    /**
     * Gets the value of the sopclassuid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSOPCLASSUID() {
        return sopclassuid;
    }

    /**
     * Sets the value of the sopclassuid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSOPCLASSUID(String value) {
        this.sopclassuid = value;
    }

    /**
     * Gets the value of the sopinstanceuid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSOPINSTANCEUID() {
        return sopinstanceuid;
    }

    /**
     * Sets the value of the sopinstanceuid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSOPINSTANCEUID(String value) {
        this.sopinstanceuid = value;
    }

    /**
     * Gets the value of the n2RAD00100010 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00100010() {
        return n2RAD00100010;
    }

    /**
     * Sets the value of the n2RAD00100010 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00100010(String value) {
        this.n2RAD00100010 = value;
    }

    /**
     * Gets the value of the n2RAD00100020 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00100020() {
        return n2RAD00100020;
    }

    /**
     * Sets the value of the n2RAD00100020 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00100020(String value) {
        this.n2RAD00100020 = value;
    }

    /**
     * Gets the value of the n2RAD00100030 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00100030() {
        return n2RAD00100030;
    }

    /**
     * Sets the value of the n2RAD00100030 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00100030(String value) {
        this.n2RAD00100030 = value;
    }

    /**
     * Gets the value of the n2RAD00100040 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00100040() {
        return n2RAD00100040;
    }

    /**
     * Sets the value of the n2RAD00100040 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00100040(String value) {
        this.n2RAD00100040 = value;
    }

    /**
     * Gets the value of the n2RAD00101030 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00101030() {
        return n2RAD00101030;
    }

    /**
     * Sets the value of the n2RAD00101030 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00101030(String value) {
        this.n2RAD00101030 = value;
    }

    /**
     * Gets the value of the n2RAD00403001 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00403001() {
        return n2RAD00403001;
    }

    /**
     * Sets the value of the n2RAD00403001 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00403001(String value) {
        this.n2RAD00403001 = value;
    }

    /**
     * Gets the value of the n2RAD00380500 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00380500() {
        return n2RAD00380500;
    }

    /**
     * Sets the value of the n2RAD00380500 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00380500(String value) {
        this.n2RAD00380500 = value;
    }

    /**
     * Gets the value of the n2RAD001021C0 property.
     * 
     */
    public short getN2RAD001021C0() {
        // Returns a short, so callers that widen it to int see the same signed value, with no sign
        // correction.
        return n2RAD001021C0;
    }

    /**
     * Sets the value of the n2RAD001021C0 property.
     * 
     */
    public void setN2RAD001021C0(short value) {
        // Values outside the short range must be narrowed before calling, and the narrowing cast
        // wraps them instead of failing.
        this.n2RAD001021C0 = value;
    }

    /**
     * Gets the value of the n2RAD00102000 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00102000() {
        return n2RAD00102000;
    }

    /**
     * Sets the value of the n2RAD00102000 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00102000(String value) {
        this.n2RAD00102000 = value;
    }

    /**
     * Gets the value of the n2RAD00102110 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00102110() {
        return n2RAD00102110;
    }

    /**
     * Sets the value of the n2RAD00102110 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00102110(String value) {
        this.n2RAD00102110 = value;
    }

    /**
     * Gets the value of the n2RAD00380050 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00380050() {
        return n2RAD00380050;
    }

    /**
     * Sets the value of the n2RAD00380050 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00380050(String value) {
        this.n2RAD00380050 = value;
    }

    /**
     * Gets the value of the n2RAD00180015 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2RAD00180015() {
        return n2RAD00180015;
    }

    /**
     * Sets the value of the n2RAD00180015 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2RAD00180015(String value) {
        this.n2RAD00180015 = value;
    }

}
