/*
 * JAX-WS client service that builds proxies for ZBRAIN_SRV_DICOM_WL from a WSDL. Constructors
 * either take a WSDL URL from the caller or fall back to WSDL_LOCATION, which the static block
 * parses once. Each getter then asks the base Service for a ZBRAINSRVDICOMWL proxy on one of two
 * named ports, with or without extra WebServiceFeatures.
 */
package com.sap.document.sap.rfc.functions;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "ZBRAIN_SRV_DICOM_WL", wsdlLocation = "file:/c:/tmp/informatics.wsdl", targetNamespace = "urn:sap-com:document:sap:rfc:functions")
public class ZBRAINSRVDICOMWL_Service extends Service {

	/**
	 * Default WSDL used by the constructors that take no URL argument; the static block sets it
	 * once.
	 */
	public final static URL WSDL_LOCATION;

	public final static QName SERVICE = new QName(
			"urn:sap-com:document:sap:rfc:functions", "ZBRAIN_SRV_DICOM_WL");
	/**
	 * Port QNames passed to getPort; each must name a port in the loaded WSDL, or getPort fails.
	 */
	public final static QName ZBRAINBNDDICOMWL = new QName(
			"urn:sap-com:document:sap:rfc:functions", "ZBRAIN_BND_DICOM_WL");
	public final static QName ZBRAINBNDDICOMWLSoap12 = new QName(
			"urn:sap-com:document:sap:rfc:functions",
			"ZBRAIN_BND_DICOM_WL_soap12");
	static {
		// A local variable is needed because a static final field may be assigned only once, and
		// the assignment has to come after the try.
		URL url = null;
		try {
			url = new URL("file:/c:/tmp/informatics.wsdl");
		} catch (MalformedURLException e) {
			// On a parse failure the exception is only logged at INFO, so url stays null and
			// WSDL_LOCATION ends up null.
			Logger.getLogger(ZBRAINSRVDICOMWL_Service.class.getName()).log(
					Level.INFO,
					"Can not initialize the default wsdl from {0}",
					"file:/c:/tmp/informatics.wsdl");
		}
		WSDL_LOCATION = url;
	}

	public ZBRAINSRVDICOMWL_Service(URL wsdlLocation) {
		super(wsdlLocation, SERVICE);
	}

	public ZBRAINSRVDICOMWL_Service(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}

	/**
	 * Both constructors without a URL argument depend on WSDL_LOCATION, so they also get its null
	 * case.
	 */
	public ZBRAINSRVDICOMWL_Service() {
		super(WSDL_LOCATION, SERVICE);
	}

	public ZBRAINSRVDICOMWL_Service(WebServiceFeature... features) {
		super(WSDL_LOCATION, SERVICE, features);
	}

	public ZBRAINSRVDICOMWL_Service(URL wsdlLocation,
			WebServiceFeature... features) {
		super(wsdlLocation, SERVICE, features);
	}

	public ZBRAINSRVDICOMWL_Service(URL wsdlLocation, QName serviceName,
			WebServiceFeature... features) {
		super(wsdlLocation, serviceName, features);
	}

	/**
	 * 
	 * @return returns ZBRAINSRVDICOMWL
	 */
	@WebEndpoint(name = "ZBRAIN_BND_DICOM_WL")
	public ZBRAINSRVDICOMWL getZBRAINBNDDICOMWL() {
		// Proxy for the ZBRAIN_BND_DICOM_WL port. The WebEndpoint names on this getter and the
		// ones below are the WSDL port names these getters read.
		return super.getPort(ZBRAINBNDDICOMWL, ZBRAINSRVDICOMWL.class);
	}

	/**
	 * 
	 * @param features
	 *            A list of {@link javax.xml.ws.WebServiceFeature} to configure
	 *            on the proxy. Supported features not in the
	 *            <code>features</code> parameter will have their default values.
	 * @return returns ZBRAINSRVDICOMWL
	 */
	@WebEndpoint(name = "ZBRAIN_BND_DICOM_WL")
	public ZBRAINSRVDICOMWL getZBRAINBNDDICOMWL(WebServiceFeature... features) {
		return super
				.getPort(ZBRAINBNDDICOMWL, ZBRAINSRVDICOMWL.class, features);
	}

	/**
	 * 
	 * @return returns ZBRAINSRVDICOMWL
	 */
	@WebEndpoint(name = "ZBRAIN_BND_DICOM_WL_soap12")
	public ZBRAINSRVDICOMWL getZBRAINBNDDICOMWLSoap12() {
		// Same interface, but bound to the _soap12 port, which the Soap12 client class uses.
		return super.getPort(ZBRAINBNDDICOMWLSoap12, ZBRAINSRVDICOMWL.class);
	}

	/**
	 * 
	 * @param features
	 *            A list of {@link javax.xml.ws.WebServiceFeature} to configure
	 *            on the proxy. Supported features not in the
	 *            <code>features</code> parameter will have their default values.
	 * @return returns ZBRAINSRVDICOMWL
	 */
	@WebEndpoint(name = "ZBRAIN_BND_DICOM_WL_soap12")
	public ZBRAINSRVDICOMWL getZBRAINBNDDICOMWLSoap12(
			WebServiceFeature... features) {
		return super.getPort(ZBRAINBNDDICOMWLSoap12, ZBRAINSRVDICOMWL.class,
				features);
	}

}
