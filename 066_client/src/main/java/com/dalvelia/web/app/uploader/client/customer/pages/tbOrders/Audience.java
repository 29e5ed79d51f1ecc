/*
 * Shows each order's audience as a clickable label and lets the user pick a new audience from a
 * popup listing the customer's audiences. One Audience instance owns a single OptionsPanel and a
 * showing flag, and every label it creates shares them. The first click builds the panel and sends
 * one GET for the customer attributes, whose callback fills the panel later. Every click tags the
 * panel with that label's order id and current audience, then places it on the TbOrders panel.
 * Choosing a row removes the popup and, if the choice differs, POSTs the update and reloads orders
 * from page 0.
 */
package com.dalvelia.web.app.uploader.client.customer.pages.tbOrders;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.customer.pages.TbOrders;

public class Audience {
	
	protected TbOrders orders;
	protected String usr, pwd;
	/**
	 * Created on the first label click and reused for every later click, so the audience list is
	 * fetched only once per instance.
	 */
	protected OptionsPanel options;
	/**
	 * True while the popup is attached. A label click sets it and only a row click clears it, so
	 * other labels do nothing until a row is chosen.
	 */
	protected boolean showing = false;
	
	public Audience(TbOrders orders, String usr, String pwd) {
		this.orders = orders;
		this.usr = usr;
		this.pwd = pwd;
	}
	
	/**
	 * Both values must be JSON strings, since isString() is dereferenced directly. The label text
	 * is the current audience, which the handler keeps so the selection can be compared with it.
	 */
	public Widget create(JSONValue persNVal, JSONValue ordIdVal) {
		String persN = persNVal.isString().stringValue();
		String ordId = ordIdVal.isString().stringValue();
		Label img = new Label(persN);
		img.setStylePrimaryName("pg-order-pers-btn");
		img.addClickHandler(new AudiClickHandler(ordId, persN));
		return img;
	}
	
	protected class AudiClickHandler implements ClickHandler {

		protected String orderId;
		protected String myAudience;

		public AudiClickHandler(String orderId, String myAudience) {
			this.orderId = orderId;
			this.myAudience = myAudience;
		}
		
		@Override
		public void onClick(ClickEvent event) {
			if (showing) {
				return;
			}
			showing = true;
			if (options == null) {
				options = new OptionsPanel();
				options.setSize("200px", "50px");
				options.setStylePrimaryName("pg-order-pers-popup");
				requestAudiences();
			}
			options.setOrderId(orderId);
			options.setMyAudience(myAudience);
			// The x position subtracts the popup's current offset width so it opens to the left of
			// the click point on the orders panel, while y matches the click.
			orders.add(options, event.getRelativeX(orders.getElement()) - options.getOffsetWidth(), event.getRelativeY(orders.getElement()));
		}
		
	}

	protected class OptionsPanel extends AbsolutePanel {
		
		protected String orderId;
		protected String myAudience;

		public OptionsPanel() {
			
		}

		public void setOrderId(String orderId) {
			this.orderId = orderId;
		}
		
		public String getOrderId() {
			return orderId;
		}

		public void setMyAudience(String myAudience) {
			this.myAudience = myAudience;
		}
		
		public String getMyAudience() {
			return myAudience;
		}

	}
	
	/**
	 * Sends usr and pwd as request headers. The list arrives asynchronously in AudienceFiller, so
	 * the popup is attached empty until the reply is processed.
	 */
	protected void requestAudiences() {
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, "/upl/cmd/customer?method=attrs");
		builder.setHeader("usr", usr);
		builder.setHeader("pwd", pwd);
		try {
			builder.sendRequest(null, new AudienceFiller());
		} catch (RequestException e) {
			Window.alert("FAIL");
		}
	}

	protected class AudienceFiller implements RequestCallback {

		@Override
		public void onResponseReceived(Request request, Response response) {
			// The panel is emptied before the status check, so a non-200 reply leaves the popup
			// with no rows.
			options.clear();
			if (response.getStatusCode() != 200) {
				return;
			}
			// Expects an object whose audis member is an array of strings. Any other shape throws
			// on the chained isObject, isArray or isString results.
			JSONObject attrs = JSONParser.parseStrict(response.getText()).isObject();
			JSONArray audis = attrs.get("audis").isArray();
			VerticalPanel list = new VerticalPanel();
			for (int p = 0; p < audis.size(); p++) {
				String audi = audis.get(p).isString().stringValue();
				Label name = new Label(audi);
				name.setSize("200px", "50px");
				HorizontalPanel el = new HorizontalPanel();
				el.setStylePrimaryName("pg-order-pers-popup-el");
				el.add(name);
				el.addDomHandler(new AudienceSelectHandler(audi), ClickEvent.getType());
				list.add(el);
			}
			// Height is one 54px slot per audience plus one more. With 3 audiences that is (3 + 1)
			// * 54 = 216px.
			options.setSize("208px", ((audis.size() + 1) * 54) + "px");
			options.add(list);
		}

		@Override
		public void onError(Request request, Throwable exception) {
			Window.alert("FAIL2");
		}
		
	}
	
	protected class AudienceSelectHandler implements ClickHandler {
		
		protected String audiId;
		
		public AudienceSelectHandler(String audiId) {
			this.audiId = audiId;
		}

		@Override
		public void onClick(ClickEvent event) {
			// Ignores row clicks when the popup is not marked as open.
			if (!showing) {
				return;
			}
			showing = false;
			orders.remove(options);
			// Picking the audience the label already shows just closes the popup, with no server
			// call.
			if (options.getMyAudience().equals(audiId)) {
				return;
			}
			requestUpdate(options.getOrderId(), audiId);
		}

		protected void requestUpdate(String orderId, String audiId) {
			// The choice travels as key=audience and val in the query string, and the POST body is
			// null.
			RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, "/upl/cmd/order?method=update&id=" + orderId + "&key=audience&val=" + URL.encodeQueryString(audiId));
			builder.setHeader("usr", usr);
			builder.setHeader("pwd", pwd);
			try {
				builder.sendRequest(null, new UpdateHandler());
			} catch (RequestException e) {
				Window.alert("FAIL");
			}
		}

	}
	
	protected class UpdateHandler implements RequestCallback {

		@Override
		public void onResponseReceived(Request request, Response response) {
			if (response.getStatusCode() != 200) {
				return;
			}
			// On success the orders table is reloaded through requestOrders(0). A non-200 reply
			// leaves it as it is.
			orders.requestOrders(0);
		}

		@Override
		public void onError(Request request, Throwable exception) {
			Window.alert("FAIL2");
		}
		
	}

}
