package com.sap.document.sap.rfc.functions;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ISHMED_T_BAPIRET2 complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ISHMED_T_BAPIRET2">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="item" type="{urn:sap-com:document:sap:rfc:functions}BAPIRET2" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ISHMED_T_BAPIRET2", propOrder = {
    "item"
})
public class ISHMEDTBAPIRET2 {

    // Null until getItem is first called or the unmarshaller meets an item element. A null field
    // and an empty list both marshal to no item elements, which the schema allows because
    // minOccurs is 0.
    protected List<BAPIRET2> item;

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
     * {@link BAPIRET2 }
     * 
     * 
     * @return
     *     The value of the item property.
     */
    public List<BAPIRET2> getItem() {
        // The list is created lazily, so callers never get null back and need no null check before
        // adding. An instance with no messages costs no list until it is asked for one.
        if (item == null) {
            item = new ArrayList<BAPIRET2>();
        }
        // This returns the field itself, not a copy. Adds, removes and clears on the result change
        // this object and what it marshals.
        return this.item;
    }

}
