/*
 * An interim page that shows a waiting message and sends the credentials to the customer endpoint
 * with method=login. A 200 response moves the CustomerPanel to PgCustomer with the same
 * credentials, and any other status returns to the login form. Transport errors only show an alert
 * and leave this page in place.
 */
package com.dalvelia.web.app.uploader.client.customer.pages;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.uploader.client.customer.CustomerPanel;

public class PgVerifyLogin extends AbsolutePanel
{
	public static final String url = "/upl/cmd/customer";
	protected String usr;
	protected String pwd;
	
	protected class LoginCheck implements RequestCallback
	{
		protected CustomerPanel cus;
		
		public LoginCheck(CustomerPanel cus)
		{
			this.cus = cus;
		}
		
		@Override
		public void onResponseReceived(Request request, Response response)
		{
			// Removes the waiting message before the panel switches pages.
			PgVerifyLogin.this.clear();
			if (response.getStatusCode() != 200)
			{
			    cus.setCustomerPage(new PgCustomerLogin(cus));
			    return;
			}

			cus.setCustomerPage(new PgCustomer(cus, usr, pwd));
		}

		@Override
		public void onError(Request request, Throwable exception)
		{
			Window.alert("FAIL2");
		}
	}
	
	public PgVerifyLogin(CustomerPanel cus, String usr, String pwd)
	{
		this.usr = usr;
		this.pwd = pwd;
		
		HTML info = new HTML("Verify permissions.");
		info.setStylePrimaryName("pg-verify-info");
		info.setWidth("100%");
		info.setHeight("50px");
		add(info, 0,0);
		
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, url+"?method=login");
		// The credentials travel as usr and pwd headers on a GET, not in the URL.
		builder.setHeader("usr", usr);
		builder.setHeader("pwd", pwd);
		
		try
		{
			builder.sendRequest(null, new LoginCheck(cus));
		}
		catch (RequestException e)
		{
			Window.alert("FAIL");
		}
	}
}
