/*
 * Button that sends a GET with cmd=sync to the clock sync URL when clicked. It also acts as its
 * own click handler and request callback. Runs, replies and errors are all ignored, so the class
 * shows nothing of the outcome.
 */
package com.dalvelia.web.app.perpedes.client.clocksync;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.ui.Button;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.common.Host;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

/**
 * Synchronization button.
 * Issues a server sync request.
 */
public class SyncButton extends Button
  implements IUpdateable, ClickHandler, RequestCallback
{
  /**
   * Constructor.
   */
  public SyncButton()
  {
    setStylePrimaryName("btn-sync");

    setText(PerpedesApp.Msg.ClocksyncSync());
    addClickHandler(this);
  }

  /**
   * It is listed among the DeviceClocks updateables only to be laid out, so updates are a no-op.
   */
  @Override
  public void update(Run run)
  {
    // nothing to do
  }

  @Override
  public void onClick(ClickEvent event)
  {
    // Unlike the polling query, no browser timestamp is appended to the URL.
    String url = Host.getInstance().getClockSyncUrl() + "?cmd=sync";
    RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, url);
    builder.setHeader("content-type", "application/json");
    try
    {
      builder.sendRequest(null, this);
    }
    catch(RequestException e) // Couldn't connect to server
    {
      // A failed send is only logged; the button stays clickable and can send again.
      ConsoleLog.log(Level.SEVERE, "Request failed");
    }
  }

  /**
   * Every reply is dropped, whatever its status code, including non-200 answers.
   */
  @Override
  public void onResponseReceived(Request request, Response response)
  {
    // ignore response
  }

  /**
   * Transport errors are dropped as well; nothing is logged or displayed.
   */
  @Override
  public void onError(Request request, Throwable exception)
  {
    // ignore error
  }
}
