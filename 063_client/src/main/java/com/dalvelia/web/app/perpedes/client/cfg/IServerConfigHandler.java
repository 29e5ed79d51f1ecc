package com.dalvelia.web.app.perpedes.client.cfg;

/**
 * Handler to be notified when server configuration is available.
 */
public interface IServerConfigHandler
{
  /**
   * Server config access callback.
   * Called when server configuration is available.
   */
  void serverConfigAvailable();
}
