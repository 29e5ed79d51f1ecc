package com.sap.document.sap.rfc.functions;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for N2_T_RADWL1 complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="N2_T_RADWL1">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="item" type="{urn:sap-com:document:sap:rfc:functions}N2RADWL1" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N2_T_RADWL1", propOrder = {
    "item"
})
public class N2TRADWL1 {

    // Stays null until first accessed or filled by unmarshalling. Null and empty both give no item
    // elements, which minOccurs 0 allows.
    protected List<N2RADWL1> item;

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
     * {@link N2RADWL1 }
     * 
     * 
     * @return
     *     The value of the item property.
     */
    public List<N2RADWL1> getItem() {
        // Creates the list on first access, so this method never returns null and callers need no
        // null check.
        if (item == null) {
            item = new ArrayList<N2RADWL1>();
        }
        // This is the field itself, so adding an N2RADWL1 entry here adds one item element to the
        // output.
        return this.item;
    }

}
