/*
 * Builds the per-order pair of sticker download buttons, PDF and PNG. Each opens the order's
 * sticker URL for its format with fetch=true through UrlAction. StickerHandler is a separate path
 * that reads a uid from a JSON reply and opens the fetch URL for it. Both paths go through the
 * same openUrl helper.
 */
package com.dalvelia.web.app.uploader.client.customer.pages.tbOrders;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.lib.shared.client.action.UrlAction;

public class Sticker {
	
	/**
	 * idVal must be a JSON string. The two buttons share the id and differ only in the type value
	 * sent.
	 */
	public static Widget createLink(String usr, String pwd, JSONValue idVal) {
		String id = idVal.isString().stringValue();
		HorizontalPanel pan = new HorizontalPanel();
		Image dwnlPdf = new Image("icons/pdf.png");
		dwnlPdf.setStylePrimaryName("pg-order-sticker-btn");
		dwnlPdf.addClickHandler(new ClickSticker(usr, pwd, id, "pdf"));
		pan.add(dwnlPdf);
		Image dwnlPng = new Image("icons/png-icon.png");
		dwnlPng.setStylePrimaryName("pg-order-sticker-btn");
		dwnlPng.addClickHandler(new ClickSticker(usr, pwd, id, "png"));
		pan.add(dwnlPng);
		return pan;
	}
	
	protected static class ClickSticker implements ClickHandler {
		
		protected String usr, pwd, id, type;
		
		public ClickSticker(String usr, String pwd, String id, String type) {
			this.usr = usr;
			this.pwd = pwd;
			this.id = id;
			this.type = type;
		}

		@Override
		public void onClick(ClickEvent event) {
			// Hands the URL to openUrl rather than issuing a RequestBuilder call, so no response
			// comes back to a callback here.
			openUrl("/upl/cmd/order?method=sticker&id=" + id + "&type=" + type + "&fetch=true");
		}
		
	}

	protected static class StickerHandler implements RequestCallback {

		@Override
		public void onResponseReceived(Request request, Response response) {
			// Any non-200 status alerts and stops before parsing.
			if (response.getStatusCode() != 200) {
				Window.alert("Failed");
				return;
			}
			JSONObject resp = JSONParser.parseStrict(response.getText()).isObject();
			// The reply must be an object with a string uid, which becomes the uid query parameter
			// of the fetch URL.
			downloadSticker(resp.get("uid").isString().stringValue());
		}

		@Override
		public void onError(Request request, Throwable exception) {
			Window.alert("FAIL2");
		}
		
		protected void downloadSticker(String uuId) {
			String uuIdUrl = "/upl/cmd/order?method=fetch&uid=" + uuId;
			openUrl(uuIdUrl);
		}

	}
	
	/**
	 * The single place where sticker URLs reach UrlAction.downloadFromUrl. Both the click handlers
	 * and StickerHandler use it.
	 */
	protected static void openUrl(String uuIdUrl) {
		UrlAction.downloadFromUrl(uuIdUrl);
	}

}
