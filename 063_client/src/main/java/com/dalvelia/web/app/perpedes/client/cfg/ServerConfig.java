package com.dalvelia.web.app.perpedes.client.cfg;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.perpedes.client.error.ErrorHandling;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Server configuration access.
 * The configuration access may be server dependent (e.g. station names) and
 * should be encapsulated. The access is implemented as asynchronous event loop.
 * As a result, the configuration may not be available when first accessed.
 * Such accesses should registers an handler, which will receive the data update.
 */
public class ServerConfig implements IResponseHandler
{
  /** Singleton instance. */
  protected static final ServerConfig instance = new ServerConfig();

  /**
   * Get server configuration instance.
   * @return config instance 
   */
  public static ServerConfig getInstance() { return instance; }

  /** Configuration received. */
  protected boolean initialized = false;
  /** Registered event handlers. */
  protected List<IServerConfigHandler> handlers = 
    new ArrayList<IServerConfigHandler>();

  /** Station definitions. */
  protected JSONObject stations;

  /** Protocol codes. */
  protected Protocols protocols;

  /**
   * Constructor.
   * Initiates the configuration request.
   */
  protected ServerConfig()
  {
    // The request starts as soon as the singleton is created, i.e. on first class use.
    checkInit();
  }

  /**
   * Register server config access handler.
   * @param handler event handler
   */
  public void registerHandler(IServerConfigHandler handler)
  {
    // Handlers registered after the response arrive are never called back; check getProtocols
    // first.
    handlers.add(handler);
  }

  /**
   * Read protocol codes from server configuration.
   * @return lookup helper
   */
  public Protocols getProtocols()
  {
    // Before the response arrives this returns null and fires another request on each call.
    checkInit();
    return protocols;
  }

  /**
   * Query access.
   * Triggers the server query, if the configuration hasn't been received yet.
   */
  protected void checkInit()
  {
    // Every call before initialization sends a new config request, so several can be in flight and
    // each success re-runs all handlers.
    if (initialized) return;
    TriggerSession query = new TriggerSession();
    query.addHandler(this);
    query.triggerRequest("cmd=config");
  }

  @Override
  public void handleResponse(JSONObject resp)
  {
    String status = resp.get("s").isString().stringValue();
    if (!"success".equals(status))
    {
      ErrorHandling.getInstance().handleFailed("Config access", resp);
      return;
    }

    // Assumes "c" holds an object with "stations" and "protocols"; absent keys throw here before
    // initialized is set.
    JSONObject content = resp.get("c").isObject();
    stations = content.get("stations").isObject();
    protocols = new Protocols(content.get("protocols").isArray());

    // Set before notifying so handlers that call getProtocols get data without re-requesting.
    initialized = true;
    for (int i = 0; i < handlers.size(); i++)
    {
      handlers.get(i).serverConfigAvailable();
    }
  }

  @Override
  public void handleError(int status, String reason, RequestInfo reqInfo)
  {
    ErrorHandling.getInstance().handleNetworkError("Config access", status, reason, reqInfo);
  }
}
