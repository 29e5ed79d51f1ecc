package com.sap.document.sap.rfc.functions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BAPIRET2 complex type: one return message of the service.
 * 
 * <pre>
 * &lt;complexType name="BAPIRET2">
 *   &lt;sequence>
 *     &lt;element name="TYPE" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="ID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="NUMBER" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="MESSAGE" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BAPIRET2", propOrder = {
    "type",
    "id",
    "number",
    "message"
})
public class BAPIRET2 {

    // Elements of the message that are not listed here are passed over when unmarshalling.
    @XmlElement(name = "TYPE", required = true)
    protected String type;
    @XmlElement(name = "ID", required = true)
    protected String id;
    @XmlElement(name = "NUMBER", required = true)
    protected String number;
    @XmlElement(name = "MESSAGE", required = true)
    protected String message;

    public String getMESSAGE() {
        return message;
    }

}
