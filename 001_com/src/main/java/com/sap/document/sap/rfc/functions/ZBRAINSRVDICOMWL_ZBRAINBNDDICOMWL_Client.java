/*
 * Runs one query through the ZBRAIN_BND_DICOM_WL port and returns the list of DicomObject built
 * from the reply. A single InformaticsClient instance spans the call. beginQuery supplies the WSDL
 * URL, and initPort receives the proxy before the operation is invoked. convertResult reads the
 * filled OUT holders, and endQuery is reached in finally on success or failure.
 */
package com.sap.document.sap.rfc.functions;

import com.dalvelia.worklist.sap.InformaticsClient;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.ws.Holder;

import org.dcm4che2.data.DicomObject;

public final class ZBRAINSRVDICOMWL_ZBRAINBNDDICOMWL_Client {

	private static final QName SERVICE_NAME = new QName(
			"urn:sap-com:document:sap:rfc:functions", "ZBRAIN_SRV_DICOM_WL");

	private ZBRAINSRVDICOMWL_ZBRAINBNDDICOMWL_Client() {
	}

	public static ArrayList<DicomObject> doQuery(String usr, String pwd)
			throws Exception {
		// A new InformaticsClient is made for each call, so doQuery invocations share nothing
		// through this class.
		InformaticsClient client = new InformaticsClient();
	
		try {

			URL wsdlURL = client.beginQuery(usr, pwd);
			ZBRAINSRVDICOMWL_Service ss = new ZBRAINSRVDICOMWL_Service(wsdlURL,
					SERVICE_NAME);
			// Unlike the _soap12 client, this one takes the ZBRAIN_BND_DICOM_WL port; the rest of
			// the flow is the same.
			ZBRAINSRVDICOMWL port = ss.getZBRAINBNDDICOMWL();

			{
				client.initPort(port);

				System.out.println("Invoking zbrainDICOMWL...");
				String _zbrainDICOMWL_iACCNO = "";
				String _zbrainDICOMWL_iAETITLE = "";
				String _zbrainDICOMWL_iHOST = "";
				String _zbrainDICOMWL_iMODALITYTYPE = "";
				String _zbrainDICOMWL_iPATIENTNAME = "";
				String _zbrainDICOMWL_iPATNR = "";
				String _zbrainDICOMWL_iREQPROCID = "";
				String _zbrainDICOMWL_iSCPERFORMPHYSICIAN = "";
				Holder<ISHTWSMSG> _zbrainDICOMWL_etERRORMESSAGES = new Holder<>();
				Holder<ISHMEDTBAPIRET2> _zbrainDICOMWL_etMESSAGES = new Holder<>();
				Holder<N2TRADWL> _zbrainDICOMWL_etN2RADWL = new Holder<>();
				Holder<N2TRADWL1> _zbrainDICOMWL_etN2RADWLEXT23 = new Holder<>();
				Holder<String> _zbrainDICOMWL_eMAXTY = new Holder<>();
				Holder<Integer> _zbrainDICOMWL_eRC = new Holder<>();
				// Blocks until a response or a fault arrives. A ZBRAINDICOMWLException leaves the
				// holders unset and skips convertResult, but the exception still passes through
				// finally.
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

				ArrayList<DicomObject> ret = client.convertResult(
						_zbrainDICOMWL_etERRORMESSAGES,
						_zbrainDICOMWL_etMESSAGES, _zbrainDICOMWL_etN2RADWL,
						_zbrainDICOMWL_etN2RADWLEXT23, _zbrainDICOMWL_eMAXTY,
						_zbrainDICOMWL_eRC);
				
				return ret;
			}
		} finally {
			client.endQuery();
		}
	}

}
