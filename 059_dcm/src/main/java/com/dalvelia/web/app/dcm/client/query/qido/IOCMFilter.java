/*
 * Stands between a QIDO request and its real callback so the reply can be filtered by IOCM state
 * before delivery. With a base URL it holds the reply, then runs three stages one request at a
 * time: list the study's KO series, list the instances of each series not yet processed, and fetch
 * each new instance as JSON for IOCMCache.processInstance. After the last fetch, the held reply is
 * filtered and passed on. Without a base it filters at once from what the cache already knows; an
 * HTTP error in any stage goes to the wrapped callback's onError and ends the chain.
 */
package com.dalvelia.web.app.dcm.client.query.qido;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.dcm.client.query.aets.AETFactory;
import com.dalvelia.web.app.dcm.client.query.display.DisplayHost;
import com.dalvelia.web.lib.shared.client.dcm.Tag;

import java.util.ArrayList;
import java.util.List;

public class IOCMFilter implements RequestCallback{
	protected String mode;
	protected RequestCallback cb;
	protected String base;
	protected String aet;
	
	/**
	 * Held between stages so the last stage can filter and deliver the first reply.
	 */
	protected Request origRequest;
	protected Response origResponse;
	
	public IOCMFilter(String mode,RequestCallback cb,String base,String aet){
		this.mode=mode;
		this.cb=cb;
		this.base=base;
		this.aet=aet;
	}

	public void onResponseReceived(Request request, Response response) {	
		if(base!=null){
			origRequest=request;
			origResponse=response;
			
			// false because this URL already has its '?', matching QidoRequest, which passes true
			// only while no parameter has been written.
			String reqString=base+"?Modality=KO"+AETFactory.getInstance().getQueryParam(false,aet);

			RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, reqString);
			try {
				builder.sendRequest(null, new SeriesFindCallback());
			} catch (RequestException e) {
				Window.alert("FAIL");
			}
		}else
			cb.onResponseReceived(request,IOCMCache.getInstance().filter(response));
	}

	public void onError(Request request, Throwable exception) {
		cb.onError(request, exception);
	}
	
	/**
	 * An error or empty reply counts as an empty list.
	 */
	protected static JSONArray parseArray(Response response){
		String text=response.getText();
		JSONArray arr=null;
		// A JSON reply that is not an array also yields an empty list.
		if(response.getStatusCode()==200 && text!=null && text.trim().length()>0)
			arr=JSONParser.parseStrict(text).isArray();
		return arr==null?new JSONArray():arr;
	}
	
	protected class SeriesFindCallback implements RequestCallback{
		public void onResponseReceived(Request request, Response response) {
			List<JSONObject> toProcess=new ArrayList<JSONObject>();
			
			JSONArray sers=parseArray(response);
			for(int s=0;s<sers.size();s++){
				JSONObject ser=sers.get(s).isObject();
				// Series already processed with an unchanged instance count are skipped.
				if(!IOCMCache.getInstance().isSeriesProcessed(ser))
					toProcess.add(ser);
			}
			
			InstanceFindCallback instFind=new InstanceFindCallback(toProcess);
			instFind.iterate();
		}

		public void onError(Request request, Throwable exception) {
			cb.onError(request, exception);
		}
	}
	
	protected class InstanceFindCallback implements RequestCallback{
		protected List<JSONObject> sersToProcess;
		protected List<JSONObject> instsToProcess;
		
		public InstanceFindCallback(List<JSONObject> toProcess){
			instsToProcess=new ArrayList<JSONObject>();
			sersToProcess=toProcess;
		}
		
		public void iterate() {
			if(sersToProcess.isEmpty()){
				InstanceLoadCallback instLoad=new InstanceLoadCallback(instsToProcess);
				instLoad.iterate();
			}else{
				// Takes from the end of the list, so series are handled last to first; each reply
				// calls iterate again until the list is empty.
				JSONObject ser=sersToProcess.remove(sersToProcess.size()-1);
				String serUid=Tag.getString(ser, "0020000E");
				// true since this URL has no query string yet.
				String reqString=base+"/"+serUid+"/instances"+AETFactory.getInstance().getQueryParam(true,aet);

				RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, reqString);
				try {
					builder.sendRequest(null, this);
				} catch (RequestException e) {
					Window.alert("FAIL");
				}				
			}
		}

		public void onResponseReceived(Request request, Response response) {			
			JSONArray insts=parseArray(response);
			for(int i=0;i<insts.size();i++){
				JSONObject inst=insts.get(i).isObject();
				// Instances already recorded by processInstance are not fetched again.
				if(!IOCMCache.getInstance().isInstanceProcessed(inst))
					instsToProcess.add(inst);
			}
			
			iterate();
		}

		public void onError(Request request, Throwable exception) {	
			cb.onError(request, exception);
		}
	}
	
	protected class InstanceLoadCallback implements RequestCallback{
		protected List<JSONObject> instsToProcess;
		
		public InstanceLoadCallback(List<JSONObject> toProcess){
			instsToProcess=new ArrayList<JSONObject>();
			instsToProcess=toProcess;
		}
		
		public void iterate() {
			if(instsToProcess.isEmpty()){
				// All instances are done: the original reply is filtered with the updated cache
				// and handed to the wrapped callback.
				cb.onResponseReceived(origRequest, IOCMCache.getInstance().filter(origResponse));
			}else{
				JSONObject ins=instsToProcess.remove(instsToProcess.size()-1);
				String styUid=Tag.getString(ins, "0020000D");
				String serUid=Tag.getString(ins, "0020000E");
				String insUid=Tag.getString(ins, "00080018");
				String clsUid=Tag.getString(ins, "00080016");
				String loaUrl=Tag.getString(ins, "00081190");
				// Asks the WADO command for the object as JSON and passes loaUrl as the load
				// value.
				String reqString=DisplayHost.getInstance().getBaseUrl()+"/va/cmd/wado?requestType=WADO&contentType=application/json&";
				reqString+="studyUID="+styUid+"&";
				reqString+="seriesUID="+serUid+"&";
				reqString+="objectUID="+insUid+"&";
				reqString+="cls="+clsUid;
				reqString+="&load="+loaUrl;
				
				RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, reqString);
				try {
					builder.sendRequest(null, this);
				} catch (RequestException e) {
					Window.alert("FAIL");
				}				
			}
		}

		public void onResponseReceived(Request request, Response response) {			
			JSONArray insts=parseArray(response);
			for(int i=0;i<insts.size();i++){
				JSONObject inst=insts.get(i).isObject();
				// Each object in the reply is recorded and, depending on the mode, turned into
				// hidden instances and counts.
				IOCMCache.getInstance().processInstance(inst, mode);
			}
			
			iterate();
		}

		public void onError(Request request, Throwable exception) {	
			cb.onError(request, exception);
		}
	}
}
