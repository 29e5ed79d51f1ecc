package com.dalvelia.web.app.perpedes.client.error;

import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;

public interface IErrorHandler
{
    public enum ErrorType
    {
        Communication,          // http request failed
        Server                  // server has answered with 'failed'
    };//ErrorType
        
        
    /**
     * status and reqInfo carry data only for Communication errors; for Server errors they are 0
     * and null.
     */
    public void handleError(final String origin, final ErrorType type, final int status, final String reason, final RequestInfo reqInfo);
    
}//interface IErrorHandler
