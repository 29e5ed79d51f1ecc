/*
 * Runs one query through the _soap12 port and turns the reply into a list of DicomObject. doQuery
 * gets the WSDL URL from InformaticsClient.beginQuery, builds the service and proxy, and hands the
 * proxy to initPort. It then calls the operation with empty inputs and empty holders and passes
 * the filled holders to convertResult. endQuery runs in finally whether this succeeds or throws.
 */
package com.sap.document.sap.rfc.functions;

import com.dalvelia.worklist.sap.InformaticsClient;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.ws.Holder;

import org.dcm4che2.data.DicomObject;

public final class ZBRAINSRVDICOMWL_ZBRAINBNDDICOMWLSoap12_Client {

	private static final QName SERVICE_NAME = new QName(
			"urn:sap-com:document:sap:rfc:functions", "ZBRAIN_SRV_DICOM_WL");

	private ZBRAINSRVDICOMWL_ZBRAINBNDDICOMWLSoap12_Client() {
	}

	/**
	 * Any failure, including a ZBRAINDICOMWLException fault from the call, propagates to the
	 * caller only after endQuery has run.
	 */
	public static ArrayList<DicomObject> doQuery(String usr, String pwd)
			throws Exception {
		InformaticsClient client = new InformaticsClient();

		try {

			URL wsdlURL = client.beginQuery(usr, pwd);
			ZBRAINSRVDICOMWL_Service ss = new ZBRAINSRVDICOMWL_Service(wsdlURL,
					SERVICE_NAME);
			// Takes the _soap12 port; apart from this the flow matches
			// ZBRAINSRVDICOMWL_ZBRAINBNDDICOMWL_Client.
			ZBRAINSRVDICOMWL port = ss.getZBRAINBNDDICOMWLSoap12();

			{
				client.initPort(port);

				System.out.println("Invoking zbrainDICOMWL...");
				// All eight inputs are sent as empty strings; doQuery's parameters do not reach
				// them.
				String _zbrainDICOMWL_iACCNO = "";
				String _zbrainDICOMWL_iAETITLE = "";
				String _zbrainDICOMWL_iHOST = "";
				String _zbrainDICOMWL_iMODALITYTYPE = "";
				String _zbrainDICOMWL_iPATIENTNAME = "";
				String _zbrainDICOMWL_iPATNR = "";
				String _zbrainDICOMWL_iREQPROCID = "";
				String _zbrainDICOMWL_iSCPERFORMPHYSICIAN = "";
				// These holders are empty here; the proxy sets each value from the response
				// element of the same name.
				javax.xml.ws.Holder<ISHTWSMSG> _zbrainDICOMWL_etERRORMESSAGES = new javax.xml.ws.Holder<ISHTWSMSG>();
				Holder<ISHMEDTBAPIRET2> _zbrainDICOMWL_etMESSAGES = new Holder<ISHMEDTBAPIRET2>();
				Holder<N2TRADWL> _zbrainDICOMWL_etN2RADWL = new Holder<N2TRADWL>();
				Holder<N2TRADWL1> _zbrainDICOMWL_etN2RADWLEXT23 = new Holder<N2TRADWL1>();
				Holder<String> _zbrainDICOMWL_eMAXTY = new Holder<String>();
				Holder<Integer> _zbrainDICOMWL_eRC = new Holder<Integer>();
				port.zbrainDICOMWL(_zbrainDICOMWL_iACCNO,
						_zbrainDICOMWL_iAETITLE, _zbrainDICOMWL_iHOST,
						_zbrainDICOMWL_iMODALITYTYPE,
						_zbrainDICOMWL_iPATIENTNAME, _zbrainDICOMWL_iPATNR,
						_zbrainDICOMWL_iREQPROCID,
						_zbrainDICOMWL_iSCPERFORMPHYSICIAN,
						_zbrainDICOMWL_etERRORMESSAGES,
						_zbrainDICOMWL_etMESSAGES, _zbrainDICOMWL_etN2RADWL,
						_zbrainDICOMWL_etN2RADWLEXT23, _zbrainDICOMWL_eMAXTY,
						_zbrainDICOMWL_eRC);

				return client.convertResult(_zbrainDICOMWL_etERRORMESSAGES,
						_zbrainDICOMWL_etMESSAGES, _zbrainDICOMWL_etN2RADWL,
						_zbrainDICOMWL_etN2RADWLEXT23, _zbrainDICOMWL_eMAXTY,
						_zbrainDICOMWL_eRC);
			}
		} finally {
			client.endQuery();
		}
	}

}
