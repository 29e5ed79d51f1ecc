/*
 * Offers two label buttons, Download and Activate. On click, each builds a fresh DcmObj, has the
 * provider fill it, serializes it to a JSON string with DcmUtils and hands it to HpEditorServer's
 * download or store call. The matching callback restyles the clicked label: st-btn-suc for HTTP
 * status 200, and st-btn-err for any other status or a request error. A label keeps its last
 * result style until the next response replaces it.
 */
package com.dalvelia.web.app.dcm.client.hp;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.DcmUtils;
import com.dalvelia.web.app.dcm.client.hp.store.HpEditorServer;

public class StorePanel extends SimplePanel {
	
	public StorePanel(IHPContentProvider prov) {
		
		HorizontalPanel hPan = new HorizontalPanel();
		hPan.setStylePrimaryName("st");
		
		Label store = new Label("Download");
		store.setStylePrimaryName("st-btn");
		// In HPEditorPanel the provider is the tab editor itself, so a click collects content from
		// every provider tab.
		store.addClickHandler(new DownloadClickHandler(store, prov));
		hPan.add(store);

		Label submit = new Label("Activate");
		submit.setStylePrimaryName("st-btn");
		submit.addClickHandler(new StoreClickHandler(submit, prov));
		hPan.add(submit);

		add(hPan);
		
	}
	
	protected class DownloadClickHandler implements ClickHandler {
		
		protected Label label;
		protected IHPContentProvider prov;
		
		protected DownloadClickHandler(Label label, IHPContentProvider prov) {
			this.label = label;
			this.prov = prov;
		}
		
		@Override
		public void onClick(ClickEvent event) {
			// A new object is built on every click, so nothing from an earlier click carries over.
			DcmObj hp = new DcmObj();
			prov.apply(hp);
			JSONObject serObj = DcmUtils.toJSON(hp);
			String serStr = serObj.toString();
			HpEditorServer.download(serStr, new DownloadCallbackHandler(label));
		}
		
	}
	
	protected class DownloadCallbackHandler implements RequestCallback {

		protected Label label;
		
		public DownloadCallbackHandler(Label label) {
			this.label = label;
		}
		
		@Override
		public void onResponseReceived(Request request, Response response) {
			// Only exactly 200 counts as success; any other status, such as 204 or 500, gets the
			// error style.
			if (response.getStatusCode() == 200)
				label.setStylePrimaryName("st-btn-suc");
			else
				label.setStylePrimaryName("st-btn-err");
		}

		@Override
		public void onError(Request request, Throwable exception) {
			// Called when no response arrives at all, for example on a transport failure.
			label.setStylePrimaryName("st-btn-err");
		}
		
		
	}
	
	/**
	 * Follows the same steps as DownloadClickHandler but calls HpEditorServer.store instead of
	 * download.
	 */
	protected class StoreClickHandler implements ClickHandler {
		
		protected Label label;
		protected IHPContentProvider prov;
		
		protected StoreClickHandler(Label label, IHPContentProvider prov) {
			this.label = label;
			this.prov = prov;
		}
		
		@Override
		public void onClick(ClickEvent event) {
			DcmObj hp = new DcmObj();
			prov.apply(hp);
			JSONObject serObj = DcmUtils.toJSON(hp);
			String serStr = serObj.toString();
			HpEditorServer.store(serStr, new StoreCallbackHandler(label));
		}
		
	}
	
	protected class StoreCallbackHandler implements RequestCallback {

		protected Label label;
		
		public StoreCallbackHandler(Label label) {
			this.label = label;
		}
		
		@Override
		public void onResponseReceived(Request request, Response response) {
			// As with downloads, only status 200 gets the success style.
			if (response.getStatusCode() == 200)
				label.setStylePrimaryName("st-btn-suc");
			else
				label.setStylePrimaryName("st-btn-err");
		}

		@Override
		public void onError(Request request, Throwable exception) {
			label.setStylePrimaryName("st-btn-err");
		}
		
		
	}
	
}
