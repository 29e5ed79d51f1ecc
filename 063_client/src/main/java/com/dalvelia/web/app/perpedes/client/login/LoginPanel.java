/*
 * Login and logout widget that swaps between two child panels and disables the surrounding UI
 * while credentials are needed. An error handler first stores the rejected request URL and
 * callback through setCallback and switches to Login. Submitting stores the credentials in
 * Security and resends a GET to that URL. On a 200 reply the response goes to the stored callback
 * and the logout view stays shown. A 401 or 403 reply brings the form back, and logging out clears
 * the credentials and fields and shows the form again.
 */
package com.dalvelia.web.app.perpedes.client.login;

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
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.portal.IDisableableUi;
import com.dalvelia.web.lib.portal.client.filter.Filter;
import com.dalvelia.web.lib.portal.client.ui.FlexButton;
import com.dalvelia.web.lib.shared.client.security.Security;

public class LoginPanel extends FlowPanel
{
  public enum State
  {
    Hidden, Login, Logout
  }
  /**
   * Null until the first switchTo, so the first call always rebuilds the panel.
   */
  protected State currState = null;
  
  protected IDisableableUi ui;
  
  protected FlowPanel login = new FlowPanel();
  protected TextBox username = new TextBox();
  protected TextBox password = new PasswordTextBox();
  
  protected FlowPanel logout = new FlowPanel();
  protected Label userInfo = new Label();
  
  protected String lastRequest;
  protected RequestCallback callback;
  
  public void switchTo(State state)
  {
    // Returning early stops repeated calls from re-adding the child and toggling the UI again;
    // Hidden only empties the panel and leaves the UI's enabled state unchanged.
    if(currState == state) return;
    clear();
    
    if(state == State.Login)
    {
      add(login);
      // The rest of the UI stays disabled while the form is shown; submit re-enables it by
      // switching to Logout.
      ui.setEnabled(false);
    }
    else if(state == State.Logout)
    {
      add(logout);
      ui.setEnabled(true);
    }
    currState = state;
  }
  
  protected class SubmitHandler implements ClickHandler
  {
    @Override
    public void onClick(ClickEvent event)
    {
      submit();
    }
  }
  
  protected class LogoutHandler implements ClickHandler
  {
    @Override
    public void onClick(ClickEvent event)
    {
      Security.setUserPwd(null, null);
      username.setText(null);
      password.setText(null);
      show();
    }
  }
  
  protected class Keyhandler implements KeyUpHandler
  {
    @Override
    public void onKeyUp(KeyUpEvent event)
    {
      // 13 = Enter
      if(event.getNativeKeyCode() == 13) submit();
    }
  }
  
  /**
   * Switches to the logout view before sending, so the form stays hidden while the request is
   * pending and returns only on a 401 or 403 reply. Credentials are stored before applySec so that
   * they are attached to the resent request, and lastRequest must already have been set through
   * setCallback.
   */
  protected void submit()
  {
    hide();
    Security.setUserPwd(username.getText(), password.getText());
    RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, lastRequest);
    builder.setHeader("content-type", "application/json");
    Security.applySec(builder);
    try
    {
      builder.sendRequest(null, new LoginCallback());
    }
    catch(RequestException e)
    {      
      Window.alert("FAIL");
    }
  }
  
  protected class LoginCallback implements RequestCallback
  {
    @Override
    public void onResponseReceived(Request request, Response response)
    {
      // The original caller's callback receives the response as if its own request had succeeded,
      // then hide refreshes the user name label.
      if(response.getStatusCode() == 200)
      {
        callback.onResponseReceived(request, response);
        hide();
      }
      else if(response.getStatusCode() == 403 ||
              response.getStatusCode() == 401)
      {
        show();
      }
      else
      {
        Window.alert("Login error: (" + response.getStatusCode() + ") " + response.getText());
      }
    }
    
    @Override
    public void onError(Request request, Throwable exception)
    {
      Window.alert("Login: ERROR");
    }
  }
  
  public void hide()
  {
    switchTo(State.Logout);
    // Shows an empty label when no user name is stored.
    userInfo.setText(Security.getUserName() != null ?
                     Security.getUserName() : "");
  }
  
  public void show()
  {
    switchTo(State.Login);
  }
  
  public void setCallback(String lastRequest, RequestCallback callback)
  {
    this.lastRequest = lastRequest;
    this.callback = callback;
  }
  
  public LoginPanel(IDisableableUi ui)
  {
    this.ui = ui;
    // Both fields get the same kind of key handler, so pressing Enter in either one submits.
    login.add(Filter.createFilterField(username, PerpedesApp.Msg.Username(),
                                       "filter-name", new Keyhandler()));
    login.add(Filter.createFilterField(password, PerpedesApp.Msg.Password(),
                                       "filter-name", new Keyhandler()));

    FlexButton btnLogin = new FlexButton(FlexButton.Type.Commit, true,
                                         PerpedesApp.Msg.Login(), new SubmitHandler());
    btnLogin.setStylePrimaryName("portal-login-btn");
    login.add(btnLogin);
    
    userInfo.setStylePrimaryName("portal-login-usrinfo");
    logout.add(userInfo);
    
    FlexButton btnLogout = new FlexButton(FlexButton.Type.Commit, true,
                                         PerpedesApp.Msg.Logout(), new LogoutHandler());
    btnLogout.setStylePrimaryName("portal-login-btn");
    logout.add(btnLogout);
  }
}
