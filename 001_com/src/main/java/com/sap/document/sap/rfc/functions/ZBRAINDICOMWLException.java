/*
 * Checked exception that JAX-WS raises on the client when the ZBRAIN_DICOM_WL operation returns
 * its declared fault element; it carries the fault detail bean, and the service interface declares
 * it on its one operation.
 */
package com.sap.document.sap.rfc.functions;

import javax.xml.ws.WebFault;

@WebFault(name = "ZBRAIN_DICOM_WL.Exception", targetNamespace = "urn:sap-com:document:sap:rfc:functions")
public class ZBRAINDICOMWLException extends Exception {

	/**
	 * Fault detail returned by getFaultInfo; it stays null when one of the constructors without a
	 * ZBRAINDICOMWLRfcException argument was used.
	 */
	private ZBRAINDICOMWLRfcException zbrainDICOMWLException;

	public ZBRAINDICOMWLException() {
		super();
	}

	public ZBRAINDICOMWLException(String message) {
		super(message);
	}

	public ZBRAINDICOMWLException(String message, Throwable cause) {
		super(message, cause);
	}

	public ZBRAINDICOMWLException(String message,
			ZBRAINDICOMWLRfcException zbrainDICOMWLException) {
		super(message);
		this.zbrainDICOMWLException = zbrainDICOMWLException;
	}

	public ZBRAINDICOMWLException(String message,
			ZBRAINDICOMWLRfcException zbrainDICOMWLException, Throwable cause) {
		super(message, cause);
		this.zbrainDICOMWLException = zbrainDICOMWLException;
	}

	public ZBRAINDICOMWLRfcException getFaultInfo() {
		return this.zbrainDICOMWLException;
	}
}
