/*
 * Fans out client errors to every registered handler through one shared instance, in registration
 * order. Network failures pass the HTTP status and request info; server failures pass status 0, no
 * request info, and the reason text from the reply.
 */
package com.dalvelia.web.app.perpedes.client.error;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;

import java.util.ArrayList;
import java.util.List;

public class ErrorHandling
{
    protected static final ErrorHandling instance = new ErrorHandling();
    
    public static ErrorHandling getInstance()
    {
        return instance;
    }//getInstance
    
    
    protected List<IErrorHandler> handlers = new ArrayList<>();
    
    
    
    public void registerHandler(final IErrorHandler handler)
    {
        handlers.add(handler);
    }//registerHandler

    
    
    public void handleNetworkError(final String origin, final int status, final String reason, final RequestInfo reqInfo)
    {
        for(int i=0; i<handlers.size(); ++i)
            handlers.get(i).handleError(origin, IErrorHandler.ErrorType.Communication, status, reason, reqInfo);
    }//handleNetworkError
    
    
    
    public void handleFailed(final String origin, final JSONObject reason)
    {
        // The server reply must carry a string field "r"; it is read once, before any handler
        // runs.
        final String r = reason.get("r").isString().stringValue();
        for(int i=0; i<handlers.size(); ++i)
            handlers.get(i).handleError(origin, IErrorHandler.ErrorType.Server, 0, r, null);
    }//handleFailed
    
    
    
}//class ErrorHandling
