/*
 * Clickable button that fetches instance-level metadata through WadoRsRequest.requestInsLvl and
 * shows the returned tag array in a TagPanel. resolveMetaLoc derives the WADO-RS base from the
 * instance JSON. The click handler holds that base together with the location and the study,
 * series and instance UIDs.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.dcm.client.query.wadors.WadoRsRequest;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

public class MetaDataInfo extends AbsolutePanel implements HasClickHandlers {

	
	public static String resolveMetaLoc(JSONObject dcm) {
		String metaLoc = TagFormat.getString(dcm, "00081190");
		if(metaLoc != null) {
			// Only a Retrieve URL with the wado-rs: prefix yields a location, with the prefix cut
			// off; any other value gives null. Example: "wado-rs:base" becomes "base".
			if(metaLoc.startsWith("wado-rs:"))
				metaLoc = metaLoc.substring("wado-rs:".length());
			else
				metaLoc = null;
		}
		return metaLoc;
	}
		
	
	public MetaDataInfo(String wrs, String loc, String styUid, String serUid, String insUid) {
		setStylePrimaryName("query-ins-meta");
		addClickHandler(new ExecuteHandler(wrs, loc, styUid, serUid, insUid));
	}

	private class ExecuteHandler implements ClickHandler {

		protected String wrs;
		protected String loc;
		protected String styUid;
		protected String serUid;
		protected String insUid;
		
		public ExecuteHandler(String wrs, String loc, String styUid, String serUid, String insUid) {
			this.wrs = wrs;
			this.loc = loc;
			this.styUid = styUid;
			this.serUid = serUid;
			this.insUid = insUid;
		}
		
		@Override
		public void onClick(ClickEvent event) {
			WadoRsRequest.requestInsLvl(wrs, loc, styUid, serUid, insUid, new MetaCallback());
			
			// Keeps the click from also triggering the display handler of the enclosing Instance
			// row.
			event.stopPropagation();
		}
	}

	protected class MetaCallback implements RequestCallback {

		@Override
		public void onError(Request request, Throwable exception) {
		}

		@Override
		public void onResponseReceived(Request request, Response response) {
			// Only a 200 reply opens a panel; other statuses and transport errors show nothing.
			if(response.getStatusCode() == 200){
				JSONArray tags = JSONParser.parseStrict(response.getText()).isArray();
				TagPanel tp = new TagPanel(tags);
				tp.show();
				
			}
		}
	
	}
	
	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler, ClickEvent.getType());
	}
}
