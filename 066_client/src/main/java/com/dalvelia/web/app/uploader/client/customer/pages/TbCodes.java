/*
 * The codes tab. Once attached, it requests the user's codes from the order endpoint and replaces
 * its loading message with a two-column grid. The response is read as a JSON array of objects,
 * each holding a string code and a boolean data, with one row per object below a header row. A
 * non-200 status leaves the tab empty, and transport errors show an alert.
 */
package com.dalvelia.web.app.uploader.client.customer.pages;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;

public class TbCodes extends AbsolutePanel
{
	public static final String url = "/upl/cmd/order";
	protected String usr;
	protected String pwd;
	
	protected class CodesFiller implements RequestCallback
	{
		@Override
		public void onResponseReceived(Request request, Response response)
		{
			TbCodes.this.clear();
			if (response.getStatusCode() != 200) return;
			
			final int cols = 2;
			JSONArray resp = JSONParser.parseStrict(response.getText()).isArray();
			// One extra row holds the header, so three orders give a 4x2 grid.
			Grid list = new Grid(resp.size()+1, cols);
			list.setText(0, 0, "Code");
			list.setText(0, 1, "Data uploaded");

			for (int i=0; i<resp.size(); i++)
			{
				JSONObject order = resp.get(i).isObject();
				list.setText(i+1, 0, order.get("code").isString().stringValue());
				// The boolean is shown as the text true or false.
				list.setText(i+1, 1, ""+order.get("data").isBoolean().booleanValue());
			}
			
			add(list);
		}

		@Override
		public void onError(Request request, Throwable exception)
		{
			Window.alert("FAIL2");
		}
	}
	
	public TbCodes(String usr, String pwd)
	{
		setStylePrimaryName("pg-customer-cont-codes");
		
		this.usr = usr;
		this.pwd = pwd;
		
		HTML info = new HTML("Loading codes ...");
		info.setWidth("100%");
		info.setHeight("50px");
		add(info, 0,0);
	}
	
	/**
	 * Requesting in onLoad rather than in the constructor sends the request each time the tab is
	 * attached.
	 */
	@Override
	protected void onLoad()
	{
		requestCodes();
	}
	
	protected void requestCodes()
	{
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, url+"?method=codes");
		// The credentials are sent as headers, the same way PgVerifyLogin sends them.
		builder.setHeader("usr", usr);
		builder.setHeader("pwd", pwd);
		
		try
		{
			builder.sendRequest(null, new CodesFiller());
		}
		catch (RequestException e)
		{
			Window.alert("FAIL");
		}
	}
}
