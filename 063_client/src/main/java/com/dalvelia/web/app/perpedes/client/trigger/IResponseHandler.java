/*
 * Receives a Trigger outcome: parsed JSON on status 200, otherwise status, reason and request
 * details.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

import com.google.gwt.json.client.JSONObject;

public interface IResponseHandler
{

    void    handleResponse(JSONObject resp);

    /**
     * A status of 0 marks a transport error rather than an HTTP status.
     */
    void    handleError(int status, String reason, RequestInfo reqInfo);
    
}
