package com.sap.document.sap.rfc.functions;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ISH_T_WS_MSG complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ISH_T_WS_MSG">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="item" type="{urn:sap-com:document:sap:rfc:functions}N1WS_MSG" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ISH_T_WS_MSG", propOrder = {
    "item"
})
public class ISHTWSMSG {

    // Stays null until getItem is called or an item element is unmarshalled. A null field and an
    // empty list both produce no item elements on output, which minOccurs 0 permits.
    protected List<N1WSMSG> item;

    /**
     * Gets the value of the item property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the item property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link N1WSMSG }
     * 
     * 
     * @return
     *     The value of the item property.
     */
    public List<N1WSMSG> getItem() {
        // Creating the list on first access means callers can always add to the result. There is
        // no setter, so this is the only public way to get a list to work on.
        if (item == null) {
            item = new ArrayList<N1WSMSG>();
        }
        // This returns the live field, so anything added through it is marshalled as an item
        // element in list order.
        return this.item;
    }

}
