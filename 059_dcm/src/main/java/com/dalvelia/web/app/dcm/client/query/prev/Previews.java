/*
 * Shows a row of small preview images for one series. Three static switches read URL settings once
 * and cache them: the query string wins, and the hash parameters are the fallback. createPanel
 * builds a PreviewPanel that asks QIDO for the series' instances; on success it hands the list to
 * a PreviewLoader. The loader adds images to the panel one at a time, starting the next only when
 * the previous image's load or error event fires, and it stops at the preview limit.
 */
package com.dalvelia.web.app.dcm.client.query.prev;

import com.google.gwt.event.dom.client.ErrorEvent;
import com.google.gwt.event.dom.client.ErrorHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.dcm.client.query.HashParams;
import com.dalvelia.web.app.dcm.client.query.qido.QidoRequest;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

import java.util.ArrayList;

public class Previews {
	/**
	 * Null until first read; after that the cached answer holds for the rest of the page, so later
	 * URL changes are not seen.
	 */
	protected static Boolean doShow=null;
	protected static Boolean doShowExt=null;
	protected static int maxPreviews=-1;
    
	public static boolean showPreviews(){
		if(doShow==null){
			String prevStr=ServletUtils.parseCommand(Window.Location.getQueryString(), "prev=");
			doShow=Boolean.parseBoolean(prevStr);
			// parseBoolean(null) gives false, so an absent prev= falls back to the hash parameters
			// rather than counting as false.
			if(prevStr==null)
				doShow=HashParams.isPreview();
		}
		
		return doShow;
	}
	
	public static boolean showExtendedPreviews(){
		if(doShowExt==null){
			String prevStr=ServletUtils.parseCommand(Window.Location.getQueryString(), "prevExt=");
			doShowExt=Boolean.parseBoolean(prevStr);
			if(prevStr==null)
				doShowExt=HashParams.isPreviewExt();
		}
		
		return doShowExt;
	}
	
	public static int maxSeriesPreviews(){
		// -1 means not yet read; the value stored below is never negative, so the lookup runs
		// once.
		if(maxPreviews==-1){
			String maxStr=ServletUtils.parseCommand(Window.Location.getQueryString(), "prevMax=");
			// A non-numeric prevMax= makes parseInt throw NumberFormatException.
			if(maxStr!=null)
				maxPreviews=Integer.parseInt(maxStr);
			else
				maxPreviews=HashParams.maxSeriesPreviews();
			
			// Any negative result becomes 5, e.g. prevMax=-3 yields 5; prevMax=0 is kept and then
			// no previews load.
			if(maxPreviews<0)
				maxPreviews=5;
		}
		
		return maxPreviews;
	}
	
	/**
	 * A horizontal panel that is itself the callback for its instance query, so the request starts
	 * in the constructor and the panel fills later.
	 */
	protected static class PreviewPanel extends HorizontalPanel implements RequestCallback{
		protected String aet,loc,styUid,serUid;
		
		protected PreviewPanel(String aet,String loc,String styUid,String serUid){
			this.aet=aet;
			this.loc=loc;
			this.styUid=styUid;
			this.serUid=serUid;
			setStylePrimaryName("prev");
			
			// The parameter list is empty, so only the study and series path select instances;
			// when an IOCM mode is set the reply is first filtered through IOCMCache.
			QidoRequest.requestInsLvl(styUid, serUid, aet, new ArrayList<>(), this);
		}
		
		public void onResponseReceived(Request request, Response response) {
			if (response.getStatusCode() == Response.SC_OK){
				// The loader adds its images to this panel.
				JSONArray insUids = JSONParser.parseStrict(response.getText()).isArray();
				new PreviewLoader(aet,loc,styUid,serUid,insUids,this);
			}else
				Window.alert("Resp: "+response.getText());
		}
		
		public void onError(Request request, Throwable exception) {		
		}
	}
	
	public static PreviewPanel createPanel(String aet,String loc,String styUid,String serUid){
		return new PreviewPanel(aet,loc,styUid,serUid);
	}
	
	/**
	 * Loads previews strictly one after another: each triggerNext adds one image, and that image's
	 * load or error event calls triggerNext again.
	 */
	protected static class PreviewLoader implements RequestCallback,LoadHandler,ErrorHandler{
		protected String aet,loc,styUid,serUid;
		protected JSONArray insts;
		protected HasWidgets container;
		protected int curIdx,maxIdx;
		
		public PreviewLoader(String aet,String loc,String styUid,String serUid,JSONArray insts,HasWidgets container){
			this.aet=aet;
			this.loc=loc;
			this.styUid=styUid;
			this.serUid=serUid;
			this.insts=insts;
			this.container=container;
			// For example, 12 instances with a limit of 5 give maxIdx 5, so only the first five
			// are shown.
			maxIdx=Math.min(insts.size(), maxSeriesPreviews());
			curIdx=0;
			triggerNext();
		}
		
		protected void triggerNext(){
			if(curIdx>=maxIdx) return;
			JSONObject inst=insts.get(curIdx).isObject();
			String insUid=TagFormat.getString(inst, "00080018");
			// The frame count arrives as a string; a count above zero requests frame 1, otherwise
			// fraNr stays -1 and no frame number goes into the URL.
			String fraStr=TagFormat.getInt(inst, "00280008");
			int frames=-1;
			if(fraStr!=null)
				frames=Integer.parseInt(fraStr);
			int fraNr=-1;
			if(fraStr!=null && frames>0)
				fraNr=1;
			String clsUid=TagFormat.getString(inst, "00080016");
			Image img=WadoRequest.requestInsImage(styUid, serUid, insUid, fraNr, clsUid, aet, loc, this);
			// a failed image moves on to the next one as a load does
			img.addErrorHandler(this);
			SimplePanel hull=new SimplePanel(img);
			hull.setStylePrimaryName("prev-hull");
			container.add(hull);
			// Advanced once the image is queued; the next image starts only when an event fires,
			// so loads run one at a time.
			curIdx++;
		}
		
		/**
		 * Used when the loader is passed as a RequestCallback: only an HTTP 200 continues the
		 * chain.
		 */
		public void onResponseReceived(Request request, Response response) {
			if (response.getStatusCode() == Response.SC_OK)
				triggerNext();
		}
		
		public void onError(Request request, Throwable exception) {
		}

		@Override
		public void onLoad(LoadEvent event) {
			triggerNext();
		}

		@Override
		public void onError(ErrorEvent event) {
			triggerNext();
		}
	}
}
