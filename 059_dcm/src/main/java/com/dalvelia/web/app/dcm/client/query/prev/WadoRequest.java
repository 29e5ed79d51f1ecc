/*
 * Builds WADO image URLs for a study, series and instance, and either fetches one with a GET
 * request or hands it to a GWT Image so the browser loads it. compose assembles the query: it
 * sizes the JPEG by rows and columns and adds the called AET and load value only when they are
 * given. It then passes the result through Security.applySec.
 */
package com.dalvelia.web.app.dcm.client.query.prev;

import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.dcm.client.query.display.DisplayHost;
import com.dalvelia.web.lib.shared.client.security.Security;

public class WadoRequest {
	private static String url="/va/cmd/wado";
	
	public static void requestInsPrev(String styUid,String serUid,String insUid,String clsUid,String aet,String loc,RequestCallback callback){
		// 45 by 45 is the same thumbnail size the image overload uses by default.
		String base=compose(styUid, serUid, insUid, clsUid, aet, loc,45,45);
		request(base,callback);
	}
	
	public static Image requestInsImage(String styUid,String serUid,String insUid,int fraNr,String clsUid,String aet,String loc,LoadHandler callback){
		return requestInsImage(styUid, serUid, insUid, fraNr, clsUid, aet, loc,45,45,callback);
	}
	
	public static Image requestInsImage(String styUid,String serUid,String insUid,int fraNr,String clsUid,String aet,String loc,int wi,int hi,LoadHandler callback){
		String base=compose(styUid, serUid, insUid, clsUid, aet, loc,wi,hi);
		// Only positive frame numbers are sent; -1 asks for the object without choosing a frame.
		if(fraNr>0)
			base+="&frameNumber="+fraNr;
		Image img=new Image(base);
		img.setStylePrimaryName("prev-img");
		// The caller hears of success through the load event; no error handler is attached here,
		// so callers add their own.
		img.addLoadHandler(callback);
		return img;
	}
	
	private static String compose(String styUid,String serUid,String insUid,String clsUid,String aet,String loc,int wi,int hi){
		String host=DisplayHost.getInstance().getBaseUrl();
		String base=host+url+"?requestType=WADO&contentType=image/jpeg&";
		// rows takes the height and columns the width, e.g. wi=60 and hi=45 give
		// rows=45&columns=60.
		base+="rows="+hi+"&";
		base+="columns="+wi+"&";
		base+="studyUID="+styUid+"&";
		base+="seriesUID="+serUid+"&";
		base+="objectUID="+insUid+"&";
		
		base+="cls="+clsUid;
		// A null AET or load value is left out rather than sent as the text null.
		if(aet!=null)
			base+="&calledAet="+aet;
		if(loc!=null)
			base+="&load="+loc;
		
		// Applied last, on the complete query string; it adds no credentials, the HTTP session signs
		// the browser's image loads in.
		base=Security.applySec(base);
		
		return base;
	}
	
	private static void request(String base,RequestCallback callback){
		String reqString=base;
		// The request is sent without a body; if sending fails at once, it only alerts and the
		// callback is not called.
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, reqString);
		try {
			builder.sendRequest(null, callback);
		} catch (RequestException e) {
			Window.alert("FAIL");
		}
	}
}
