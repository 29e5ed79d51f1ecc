/*
 * Reacts only to communication errors with HTTP status 401 or 403 by giving the rejected request
 * and its callback to the login panel and showing the login form, so the request can be resent
 * after logging in.
 */
package com.dalvelia.web.app.perpedes.client.login;

import com.dalvelia.web.app.perpedes.client.error.IErrorHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;

public class ErrorLoginHandler implements IErrorHandler
{
  protected LoginPanel loginPanel;
  
  @Override
  public void handleError(String origin, ErrorType type, int code, String msg, RequestInfo reqInfo)
  {
    if(type != ErrorType.Communication) return;
    if(code != 403 && code != 401) return;
    
    loginPanel.setCallback(reqInfo.getRequest(), reqInfo.getCallback());
    loginPanel.switchTo(LoginPanel.State.Login);
  }
  
  public ErrorLoginHandler(LoginPanel loginPanel)
  {
    this.loginPanel = loginPanel;
  }
}
