/*
 * A login form with username and password boxes and two labels that act as buttons. Login, by
 * click or by Enter in the password box, replaces the current page in the CustomerPanel with
 * PgVerifyLogin, carrying the typed values. Register only shows an alert.
 */
package com.dalvelia.web.app.uploader.client.customer.pages;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.app.uploader.client.customer.CustomerPanel;

public class PgCustomerLogin extends AbsolutePanel
{
	protected CustomerPanel cus;
	
	protected TextBox usrBox;
	protected TextBox pwdBox;

    /**
     * Attached only to the password box, so Enter in the username box does not submit.
     */
    protected class SubmitHandler implements KeyUpHandler
    {
            @Override
            public void onKeyUp(KeyUpEvent event)
            {
                    // Enter submits the login
                    if (event.getNativeKeyCode() == 13)
                    {
                            // Passes a null event, which works because ClickLogin.onClick never
                            // reads its event.
                            new ClickLogin().onClick(null);
                    }
            }
    }
	
	public PgCustomerLogin(CustomerPanel cus)
	{
		this.cus = cus;
		
		setStylePrimaryName("pg-login");
		
		Label usrLbl = new Label("Username:");
		usrLbl.setStylePrimaryName("pg-login-lbl-usr");
		add(usrLbl);
		
		usrBox = new TextBox();
		usrBox.setStylePrimaryName("pg-login-edt-usr");
		add(usrBox);
		
		// Focus is deferred until after the constructor returns and the page has been added, since
		// a widget that is not yet attached cannot take focus.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
		{
			@Override
			public void execute()
			{
				usrBox.setFocus(true);
			}
		});
		
		Label pwdLbl = new Label("Password:");
		pwdLbl.setStylePrimaryName("pg-login-lbl-pwd");
		add(pwdLbl);
		
		pwdBox = new PasswordTextBox();
		pwdBox.setStylePrimaryName("pg-login-edt-pwd");
		pwdBox.addKeyUpHandler(new SubmitHandler());
		add(pwdBox);
		
		Label login = new Label("Login");
		login.setStylePrimaryName("pg-login-btn-login");
		login.addClickHandler(new ClickLogin());
		add(login);
		
		Label register = new Label("Register");
		register.setStylePrimaryName("pg-login-btn-register");
		register.addClickHandler(new ClickRegister());
		add(register);
	}
	
	protected class ClickLogin implements ClickHandler
	{
		@Override
		public void onClick(ClickEvent event)
		{
			// Reads the boxes at click time; empty boxes give empty strings.
			cus.setCustomerPage(new PgVerifyLogin(cus, usrBox.getText(), pwdBox.getText()));
		}
	}
	
	protected class ClickRegister implements ClickHandler
	{
		@Override
		public void onClick(ClickEvent event)
		{
			Window.alert("register");
		}
	}
}
