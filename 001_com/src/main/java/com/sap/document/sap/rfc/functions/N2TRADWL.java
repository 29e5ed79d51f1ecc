package com.sap.document.sap.rfc.functions;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for N2_T_RADWL complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="N2_T_RADWL">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="item" type="{urn:sap-com:document:sap:rfc:functions}N2RADWL" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N2_T_RADWL", propOrder = {
    "item"
})
public class N2TRADWL {

    // Null until getItem is called or an item element is unmarshalled. A null field and an empty
    // list both marshal to zero item elements.
    protected List<N2RADWL> item;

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
     * {@link N2RADWL }
     * 
     * 
     * @return
     *     The value of the item property.
     */
    public List<N2RADWL> getItem() {
        // The lazy creation lets callers add to the result straight away. There is no setter, so
        // the list always starts out empty here.
        if (item == null) {
            item = new ArrayList<N2RADWL>();
        }
        // Returns the live list, not a snapshot, so every change made through it is what gets
        // marshalled, in list order.
        return this.item;
    }

}
