package com.sap.document.sap.rfc.functions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RfcException.Message complex type: the message class and number of an RFC
 * exception.
 * 
 * <pre>
 * &lt;complexType name="RfcException.Message">
 *   &lt;sequence>
 *     &lt;element name="ID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="Number" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RfcException.Message", propOrder = {
    "id",
    "number"
})
public class RfcExceptionMessage {

    @XmlElement(name = "ID", required = true)
    protected String id;
    @XmlElement(name = "Number", required = true)
    protected String number;

}
