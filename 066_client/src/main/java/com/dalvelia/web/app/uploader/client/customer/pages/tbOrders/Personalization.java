/*
 * Shows each order's personalization as an image button, or as a None label, and lets the user
 * pick another from a popup. One instance shares a single lazily built OptionsPanel and a showing
 * flag across all buttons it creates. The first click sends one GET for the customer attributes,
 * and PersonalizationFiller later fills the popup with a None row followed by one name-and-image
 * row per entry. Each click re-tags the popup with the clicked order's id and current name. A row
 * click removes the popup and, when the name differs, POSTs the change and reloads orders from
 * page 0.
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
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.customer.pages.TbOrders;

public class Personalization {
	
	protected TbOrders orders;
	protected String usr, pwd;
	/**
	 * Built on the first button click and reused afterwards, so the personalization list is
	 * requested only once per instance.
	 */
	protected OptionsPanel options;
	/**
	 * Set when the popup is attached and cleared only by a row click, so further button clicks are
	 * ignored while it is open.
	 */
	protected boolean showing = false;
	
	public Personalization(TbOrders orders, String usr, String pwd) {
		this.orders = orders;
		this.usr = usr;
		this.pwd = pwd;
	}

	/**
	 * If either the name or the image value is null, a text button reading None is returned
	 * instead. Its current name is None, so choosing the None row later causes no update.
	 */
	public Widget create(JSONValue persNVal, JSONValue persIVal, JSONValue ordIdVal) {
		if (persNVal == null || persIVal == null) {
			Label lbl = new Label("None");
			lbl.setStylePrimaryName("pg-order-pers-btn");
			lbl.addClickHandler(new PersClickHandler(ordIdVal.isString().stringValue(), "None"));
			return lbl;
		}
		String persN = persNVal.isString().stringValue();
		String persI = persIVal.isString().stringValue();
		String ordId = ordIdVal.isString().stringValue();
		// The image URL comes from the order data, and the name is kept as the current choice for
		// comparison on selection.
		Image img = new Image(persI);
		img.setStylePrimaryName("pg-order-pers-btn");
		img.addClickHandler(new PersClickHandler(ordId, persN));
		return img;
	}
	
	protected class PersClickHandler implements ClickHandler {

		protected String orderId;
		protected String myPersName;
		
		public PersClickHandler(String orderId, String myPersName) {
			this.orderId = orderId;
			this.myPersName = myPersName;
		}
		
		@Override
		public void onClick(ClickEvent event) {
			// Only one popup can be open at a time across all buttons of this instance.
			if (showing) {
				return;
			}
			showing = true;
			if (options == null) {
				options = new OptionsPanel();
				options.setSize("200px", "50px");
				options.setStylePrimaryName("pg-order-pers-popup");
				requestPersonalizations();
			}
			options.setOrderId(orderId);
			options.setMyPersName(myPersName);
			// The popup is placed left of the click by its current offset width, at the click's
			// height within the orders panel.
			orders.add(options, event.getRelativeX(orders.getElement()) - options.getOffsetWidth(), event.getRelativeY(orders.getElement()));
		}
		
	}
	
	protected class OptionsPanel extends AbsolutePanel {
		
		protected String orderId;
		protected String myPersName;

		public OptionsPanel() {
			
		}

		public void setOrderId(String orderId) {
			this.orderId = orderId;
		}
		
		public String getOrderId() {
			return orderId;
		}

		public void setMyPersName(String myPersName) {
			this.myPersName = myPersName;
		}
		
		public String getMyPersName() {
			return myPersName;
		}

	}
	
	/**
	 * Headers carry usr and pwd. The reply is handled asynchronously, so the popup is shown before
	 * its rows exist.
	 */
	protected void requestPersonalizations() {
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, "/upl/cmd/customer?method=attrs");
		builder.setHeader("usr", usr);
		builder.setHeader("pwd", pwd);
		try {
			builder.sendRequest(null, new PersonalizationFiller());
		} catch (RequestException e) {
			Window.alert("FAIL");
		}
	}

	protected class PersonalizationFiller implements RequestCallback {

		@Override
		public void onResponseReceived(Request request, Response response) {
			// Cleared before the status check, so a failed reply leaves an empty popup.
			options.clear();
			if (response.getStatusCode() != 200) {
				return;
			}
			JSONObject attrs = JSONParser.parseStrict(response.getText()).isObject();
			// Expects pers to be an array of objects, each with string name and img members.
			// Another shape throws on the chained accessors.
			JSONArray pers = attrs.get("pers").isArray();
			VerticalPanel list = new VerticalPanel();
			// The None row always comes first. Its empty label stands in the image column so it
			// lines up with the 100px name and image cells of the other rows, and selecting it
			// sends None as the value.
			Label nameNone = new Label("None");
			nameNone.setSize("100px", "50px");
			Label imgNone = new Label("");
			imgNone.setSize("100px", "50px");
			HorizontalPanel elNone = new HorizontalPanel();
			elNone.setStylePrimaryName("pg-order-pers-popup-el");
			elNone.add(nameNone);
			elNone.add(imgNone);
			elNone.addDomHandler(new PersSelectHandler("None"), ClickEvent.getType());
			list.add(elNone);
			for (int p = 0; p < pers.size(); p++) {
				JSONObject attr = pers.get(p).isObject();
				String n = attr.get("name").isString().stringValue();
				String i = attr.get("img").isString().stringValue();
				Label name = new Label(n);
				name.setSize("100px", "50px");
				Image img = new Image(i);
				img.setSize("100px", "50px");
				HorizontalPanel el = new HorizontalPanel();
				el.setStylePrimaryName("pg-order-pers-popup-el");
				el.add(name);
				el.add(img);
				el.addDomHandler(new PersSelectHandler(n), ClickEvent.getType());
				list.add(el);
			}
			// Height allows one 54px slot per entry plus one for the None row. With 2 entries that
			// is (2 + 1) * 54 = 162px.
			options.setSize("208px", ((pers.size() + 1) * 54) + "px");
			options.add(list);
		}

		@Override
		public void onError(Request request, Throwable exception) {
			Window.alert("FAIL2");
		}
		
	}
	
	protected class PersSelectHandler implements ClickHandler {
		
		protected String persId;
		
		public PersSelectHandler(String persId) {
			this.persId = persId;
		}

		@Override
		public void onClick(ClickEvent event) {
			if (!showing) {
				return;
			}
			showing = false;
			orders.remove(options);
			// Reselecting the current name only closes the popup, with no request sent.
			if (options.getMyPersName().equals(persId)) {
				return;
			}
			requestUpdate(options.getOrderId(), persId);
		}

		protected void requestUpdate(String orderId, String persId) {
			// Same update endpoint as the audience choice, with key=pers. Only the chosen name is
			// query-encoded.
			RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, "/upl/cmd/order?method=update&id=" + orderId + "&key=pers&val=" + URL.encodeQueryString(persId));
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
			// A successful update reloads the orders from page 0, and other statuses are ignored.
			orders.requestOrders(0);
		}

		@Override
		public void onError(Request request, Throwable exception) {
			Window.alert("FAIL2");
		}
		
	}

}
