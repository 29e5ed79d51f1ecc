package com.dalvelia.web.lib.shared.client.plg;

/**
 * Is told when the plugin panel is minimized or restored.
 */
public interface IMinimizeHandler {

	public void minimize(boolean mini);
}
