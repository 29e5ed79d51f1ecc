package com.dalvelia.web.lib.event.client;

/**
 * Is told when an event sent with a callback was handled on the server.
 */
public interface ICallbackHandler {

	public void eventFinished(IResultInfo result);

	/**
	 * The request failed or the server did not answer with a result.
	 */
	public void eventFailed();
}
