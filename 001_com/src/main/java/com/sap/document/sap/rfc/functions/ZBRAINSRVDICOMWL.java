/*
 * Service endpoint interface for one SOAP operation. The JAX-WS proxy returned by
 * ZBRAINSRVDICOMWL_Service implements it. The proxy wraps the eight String inputs into a
 * ZBRAINDICOMWL request element and unwraps the ZBRAINDICOMWLResponse fields into the six OUT
 * holders. A declared fault reaches the caller as ZBRAINDICOMWLException.
 */
package com.sap.document.sap.rfc.functions;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Namespace and name must match the portType in the WSDL that the service class loads. The
 * XmlSeeAlso on ObjectFactory makes JAXB aware of every type that factory creates, including the
 * fault element.
 */
@WebService(targetNamespace = "urn:sap-com:document:sap:rfc:functions", name = "ZBRAIN_SRV_DICOM_WL")
@XmlSeeAlso({ com.sap.document.sap.rfc.functions.ObjectFactory.class })
public interface ZBRAINSRVDICOMWL {

	// The action is sent as the SOAP action. Each parameter's targetNamespace is empty, so its
	// element is unqualified. OUT-mode holders start empty and only get their value from the
	// response after the call returns.
	@WebMethod(operationName = "ZBRAIN_DICOM_WL", action = "urn:sap-com:document:sap:rfc:functions:ZBRAIN_SRV_DICOM_WL:ZBRAIN_DICOM_WLRequest")
	@RequestWrapper(localName = "ZBRAIN_DICOM_WL", targetNamespace = "urn:sap-com:document:sap:rfc:functions", className = "com.sap.document.sap.rfc.functions.ZBRAINDICOMWL")
	@ResponseWrapper(localName = "ZBRAIN_DICOM_WLResponse", targetNamespace = "urn:sap-com:document:sap:rfc:functions", className = "com.sap.document.sap.rfc.functions.ZBRAINDICOMWLResponse")
	public void zbrainDICOMWL(
			@WebParam(name = "I_ACCNO", targetNamespace = "") String iaccno,
			@WebParam(name = "I_AETITLE", targetNamespace = "") String iaetitle,
			@WebParam(name = "I_HOST", targetNamespace = "") String ihost,
			@WebParam(name = "I_MODALITYTYPE", targetNamespace = "") String imodalitytype,
			@WebParam(name = "I_PATIENTNAME", targetNamespace = "") String ipatientname,
			@WebParam(name = "I_PATNR", targetNamespace = "") String ipatnr,
			@WebParam(name = "I_REQPROCID", targetNamespace = "") String ireqprocid,
			@WebParam(name = "I_SC_PERFORM_PHYSICIAN", targetNamespace = "") String iscperformphysician,
			@WebParam(name = "ET_ERROR_MESSAGES", targetNamespace = "", mode = WebParam.Mode.OUT) Holder<ISHTWSMSG> eterrormessages,
			@WebParam(name = "ET_MESSAGES", targetNamespace = "", mode = WebParam.Mode.OUT) Holder<ISHMEDTBAPIRET2> etmessages,
			@WebParam(name = "ET_N2RADWL", targetNamespace = "", mode = WebParam.Mode.OUT) Holder<N2TRADWL> etn2RADWL,
			@WebParam(name = "ET_N2RADWLEXT23", targetNamespace = "", mode = WebParam.Mode.OUT) Holder<N2TRADWL1> etn2RADWLEXT23,
			@WebParam(name = "E_MAXTY", targetNamespace = "", mode = WebParam.Mode.OUT) Holder<String> emaxty,
			@WebParam(name = "E_RC", targetNamespace = "", mode = WebParam.Mode.OUT) Holder<Integer> erc)
			throws ZBRAINDICOMWLException;
}
