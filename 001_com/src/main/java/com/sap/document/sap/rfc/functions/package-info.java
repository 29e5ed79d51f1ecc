/**
 * Puts the JAXB-mapped types of this package in the given XML namespace.
 */
@XmlSchema(namespace = "urn:sap-com:document:sap:rfc:functions")
package com.sap.document.sap.rfc.functions;

import javax.xml.bind.annotation.XmlSchema;
