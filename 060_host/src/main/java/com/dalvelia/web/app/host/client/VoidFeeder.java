package com.dalvelia.web.app.host.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * An empty implementation of AsyncCallback as RPC call to CommonService requires a callback, but some of the calls only
 * have to be sent and the result does not matter.
 */
public class VoidFeeder<T> implements AsyncCallback<T> {

	/**
	 * Ignores the failure.
	 *
	 * @see com.google.gwt.user.client.rpc.AsyncCallback#onFailure(java.lang.Throwable)
	 */
	@Override
	public void onFailure (Throwable caught) {
	}

	/**
	 * Ignores the result.
	 *
	 * @see com.google.gwt.user.client.rpc.AsyncCallback#onSuccess(java.lang.Object)
	 */
	@Override
	public void onSuccess (T result) {
	}

}
