/*
 * Login form made of a username box, a password box and a submit button, each in its own styled
 * sub-panel. Pressing Enter in either box or clicking the button calls submit, which hides the
 * form, passes the credentials to Security, and resends the stored request URL as a GET. The
 * caller's callback receives the answer. Showing and hiding only swap the primary CSS style, so
 * the widget stays attached to its parent.
 */
package com.dalvelia.web.app.dcm.client.query.login;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.app.dcm.client.LoginMsg;
import com.dalvelia.web.lib.shared.client.security.Security;

/**
 * Standard login panel.
 */
public class LoginPanel extends FlowPanel {
	
	public static final LoginMsg Msg = GWT.create(LoginMsg.class);
	
	protected TextBox username;
	protected TextBox password;
	
	protected String lastRequest;
	protected RequestCallback callback;
	
	public LoginPanel() {
		super();

		setStylePrimaryName("login");
		
		FlowPanel cont = new FlowPanel();
		cont.setStylePrimaryName("login-cont");
		add(cont);
		
			FlowPanel usr = new FlowPanel();
			usr.setStylePrimaryName("login-cont-usr");
			cont.add(usr);
			
			Label label;
			usr.add(label = new Label(Msg.UserName()));
			usr.add(username = new TextBox());
			username.addKeyUpHandler(new Keyhandler());
			
			label.setStylePrimaryName("login-usr-label");
			username.setStylePrimaryName("login-usr-edit");
			
			FlowPanel pwd = new FlowPanel();
			pwd.setStylePrimaryName("login-cont-pwd");
			cont.add(pwd);
			
			pwd.add(label = new Label(Msg.Password()));
			pwd.add(password = new PasswordTextBox());
			password.addKeyUpHandler(new Keyhandler());
			
			FlowPanel btn = new FlowPanel();
			btn.setStylePrimaryName("login-cont-btn");
			cont.add(btn);
			
			label.setStylePrimaryName("login-pwd-label");
			password.setStylePrimaryName("login-pwd-edit");
			
			Button submit = new Button(Msg.Login());
			submit.addClickHandler(new SubmitHandler());
			submit.setStylePrimaryName("login-btn");
			btn.add(submit);
	}
	
	/**
	 * Handle click on submit btn.
	 */
	protected class SubmitHandler implements ClickHandler {

		@Override
		public void onClick(ClickEvent e) {
			submit();
		}
	}
	
	/**
	 * Handle Return|Enter key.
	 */
	protected class Keyhandler implements KeyUpHandler {
		@Override
		public void onKeyUp(KeyUpEvent e) {
			// Acts on key up, so submission happens when Enter is released; any other key only
			// edits the box.
			if (e.getNativeKeyCode() == 13) {
				submit();
			}
		}
	}
	
	/**
	 * Stores the credentials and replays the last request with them.
	 */
	protected void submit() {
		// Hidden before sending, so this method never shows the form again even if the request is
		// rejected; a later Login.login call shows it again.
		hide();
		Security.setUserPwd(username.getText(), password.getText());
		// lastRequest must have been set through setCallback; the replay is always a GET with a
		// null body.
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, lastRequest);
		Security.applySec(builder);

		try {
			// The caller's callback gets the response directly; if the request cannot be sent, a
			// RequestException only raises an alert and leaves the panel hidden.
			builder.sendRequest(null, callback);
		} catch (RequestException e) {
			Window.alert("FAIL");
		}
	}
	
	protected class LoginCallback implements RequestCallback {

		@Override
		public void onResponseReceived(Request request, Response response) {
			if (response.getStatusCode() == 200) {
				callback.onResponseReceived(request, response);
				hide();
			}
			else if (response.getStatusCode() == 403 || 
					response.getStatusCode() == 401) {
				show();
			}
			else {
				Window.alert(new StringBuilder("Login error: (")
					.append(response.getStatusCode()).append(") ")
					.append(response.getText()).toString());
			}
		}

		@Override
		public void onError(Request request, Throwable exception) {
			Window.alert("Login: ERROR");
		}
	}
	
	/**
	 * Whether the panel disappears depends on the CSS for the login-hidden style; the widget is
	 * not removed from its parent.
	 */
	public void hide() {
		setStylePrimaryName("login-hidden");
	}
	
	public void show() {
		setStylePrimaryName("login");
	}
	
	/**
	 * 
	 * @param req
	 * @param cb
	 */
	public void setCallback(String req, RequestCallback cb) {
		// Login.login calls this every time, so the panel replays the most recent request with the
		// newest callback.
		lastRequest = req;
		callback = cb;
	}
}
