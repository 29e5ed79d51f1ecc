package com.dalvelia.worklist.sap;

import com.dalvelia.config.ConfigAccess;
import com.sap.document.sap.rfc.functions.BAPIRET2;
import com.sap.document.sap.rfc.functions.ISHMEDTBAPIRET2;
import com.sap.document.sap.rfc.functions.ISHTWSMSG;
import com.sap.document.sap.rfc.functions.N1WSMSG;
import com.sap.document.sap.rfc.functions.N2RADWL;
import com.sap.document.sap.rfc.functions.N2TRADWL;
import com.sap.document.sap.rfc.functions.N2TRADWL1;
import com.sap.document.sap.rfc.functions.ZBRAINSRVDICOMWL;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;

import org.dcm4che2.data.DicomObject;

/**
 * One query of the SAP worklist web service. Its address is the setting "worklist.sap.url"; the
 * service describes itself at that address with "?wsdl". The WSDL and the call both go with the
 * user's credentials: from beginQuery to endQuery they are the default credentials of the calling thread.
 */
public class InformaticsClient
{
	protected String url;
	protected String usr;
	protected String pwd;

	private static final ThreadLocal<InformaticsClient> CURRENT = new ThreadLocal<InformaticsClient>();

	private static final Authenticator AUTHENTICATOR = new Authenticator() {
		@Override
		protected PasswordAuthentication getPasswordAuthentication()
		{
			InformaticsClient c = CURRENT.get();
			return c == null ? null : new PasswordAuthentication(c.usr, c.pwd.toCharArray());
		}
	};

	/**
	 * @return the address of the service's WSDL
	 */
	public URL beginQuery(final String usr, final String pwd) throws Exception
	{
		this.usr = usr;
		this.pwd = pwd;
		url = ConfigAccess.getConfig().getString("worklist.sap.url");
		CURRENT.set(this);
		Authenticator.setDefault(AUTHENTICATOR);
		return new URL(url + "?wsdl");
	}

	public void initPort(ZBRAINSRVDICOMWL port)
	{
		Map<String, Object> ctx = ((BindingProvider) port).getRequestContext();
		ctx.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
		ctx.put(BindingProvider.USERNAME_PROPERTY, usr);
		ctx.put(BindingProvider.PASSWORD_PROPERTY, pwd);
	}

	/**
	 * The worklist entries as DICOM; a return code other than 0 fails with the service's messages.
	 */
	public ArrayList<DicomObject> convertResult(Holder<ISHTWSMSG> errors, Holder<ISHMEDTBAPIRET2> messages,
			Holder<N2TRADWL> worklist, Holder<N2TRADWL1> worklistExt, Holder<String> maxTy, Holder<Integer> rc) throws Exception
	{
		if (rc.value != null && rc.value != 0)
		{
			StringBuilder buf = new StringBuilder("SAP worklist query failed with return code " + rc.value);
			if (errors.value != null)
				for (N1WSMSG msg : errors.value.getItem()) buf.append(": ").append(msg.getMESSAGETEXT());
			if (messages.value != null)
				for (BAPIRET2 msg : messages.value.getItem()) buf.append(": ").append(msg.getMESSAGE());
			throw new Exception(buf.toString());
		}
		ArrayList<DicomObject> ret = new ArrayList<DicomObject>();
		if (worklist.value != null)
			for (N2RADWL item : worklist.value.getItem()) ret.add(SAP2DCM.convert(item));
		return ret;
	}

	public void endQuery()
	{
		CURRENT.remove();
	}
}
