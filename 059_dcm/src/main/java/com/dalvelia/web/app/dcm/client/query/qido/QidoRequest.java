/*
 * Sends QIDO queries at study, series or instance level to the relative cmd/qido path. request
 * appends each visible parameter, adds the AET parameter, records the URL with Login, applies
 * security to the builder and sends it. Series and instance queries first wrap the callback in an
 * IOCMFilter when an IOCM mode is set; study queries are never wrapped.
 */
package com.dalvelia.web.app.dcm.client.query.qido;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.dcm.client.query.aets.AETFactory;
import com.dalvelia.web.app.dcm.client.query.login.Login;
import com.dalvelia.web.lib.shared.client.security.Security;

import java.util.List;

public class QidoRequest {
	private static String url="cmd/qido";
	/**
	 * While false, the AET parameter is appended to every query.
	 */
	private static boolean strictStandard=false;
	
	public static void requestStyLvl(List<? extends IQidoParam> params,RequestCallback callback){
		request(url+"/studies",null, params, callback);
	}
	
	public static void requestSerLvl(String styUid,String aet,List<? extends IQidoParam> params,RequestCallback callback){
		// The series URL becomes the filter's base, so the filter can query KO series of the same
		// study.
		callback=wrapIOCMResponse(IOCMMode.getMode(), callback,url+"/studies/"+styUid+"/series",aet);
		request(url+"/studies/"+styUid+"/series", aet, params,callback);		
	}
	
	public static void requestInsLvl(String styUid,String serUid,String aet,List<? extends IQidoParam> params,RequestCallback callback){
		// No base: instance replies are filtered only by what IOCMCache already holds.
		callback=wrapIOCMResponse(IOCMMode.getMode(), callback,null,null);
		request(url+"/studies/"+styUid+"/series/"+serUid+"/instances", aet,params,callback);	
	}
	
	private static void request(String base,String aet,List<? extends IQidoParam> params,RequestCallback callback){
		boolean first=true;
		String reqString=base;
		for(int i=0;i<params.size();i++){
			IQidoParam param=params.get(i);
			if(!param.isVisible()) continue;
			
			// For example, visible params A=1 and B=2 give the path followed by ?A=1&B=2; with
			// none visible, first stays true.
			reqString+=first?"?":"&";
			reqString+=param.getTag()+"="+param.getValue();
			first=false;
		}
		
		if(!strictStandard){
			// first is passed on so the AET parameter can either start or continue the query
			// string.
			reqString+=AETFactory.getInstance().getQueryParam(first,aet);
		}
		Login.setLastRequest(reqString);
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, reqString);
		Security.applySec(builder);
		try {
			builder.sendRequest(null, callback);
		} catch (RequestException e) {
			Window.alert("FAIL");
		}
	}
	
	protected static RequestCallback wrapIOCMResponse(String iocmMode,RequestCallback callback,String base,String aet){
		// Without a mode, the caller's callback is used directly.
		if(iocmMode==null)
			return callback;
		
		return new IOCMFilter(iocmMode, callback,base,aet);
	}
}
