/*
 * An HTTP request callback with an extra hook called when the request is sent.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.http.client.RequestCallback;

public interface RequestAndPendingCallback extends RequestCallback {
	void onRequestSent();
}
