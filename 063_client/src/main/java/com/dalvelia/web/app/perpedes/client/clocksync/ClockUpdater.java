package com.dalvelia.web.app.perpedes.client.clocksync;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONParser;
import com.dalvelia.web.app.perpedes.client.common.Host;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.lib.shared.client.security.Security;

import java.util.Date;
import java.util.logging.Level;

/**
 * Handler to update page.
 */
public class ClockUpdater implements RequestCallback
{
  protected ClockSyncPage pg;

  protected Run run;

  /**
   * Constructor.
   * @param pg update target
   */
  public ClockUpdater(ClockSyncPage pg)
  {
    this.pg = pg;
  }

  /**
   * Perform update.
   * Issues another request, if none has been pending.
   */
  public void update()
  {
    // A run still pending means the previous request has not completed; it is marked clogged and
    // redisplayed instead of sending another.
    Run r = run;
    if (r != null)
    {
      r.setClogged();
      pg.update(r);
      return;
    }
    // Assigned before sending so a tick arriving during the request sees it as pending.
    r = run = new Run();
    r.brPrep = new Date();

    String url = Host.getInstance().getClockSyncUrl() +
      "?cmd=query&tm=" + r.brPrep.getTime();
    RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, url);
    builder.setHeader("content-type", "application/json");
    Security.applySec(builder);
    try
    {
      r.brSend = new Date();
      builder.sendRequest(null, this);
      // On RequestException the error is shown and run is cleared, so the next update sends again.
      r.brSent = new Date();
    }
    catch(RequestException e) // Couldn't connect to server
    {
      ConsoleLog.log(Level.SEVERE, "Request failed");
      r.error = e.toString();
      pg.update(r);
      run = null;
    }
  }

  @Override
  public void onResponseReceived(Request request, Response response)
  {
    if (response.getStatusCode() != Response.SC_OK)
    {
      // A non-200 reply is shown and run is cleared, so polling continues.
      run.error = "Error: " + response.getStatusCode();
      pg.update(run);
      run = null;
      return;
    }
  
    // brRec must be set before handleMsg, since computeTiming reads it.
    run.brRec = new Date();

    run.handleMsg(JSONParser.parseStrict(response.getText()).isObject());
    pg.update(run);
    // Cleared after the response, allowing the next tick to send.
    run = null;
  }

  @Override
  public void onError(Request request, Throwable exception)
  {
    // Run is cleared after a transport error as well.
    run.error = exception.getMessage();
    pg.update(run);
    run = null;
  }
}
