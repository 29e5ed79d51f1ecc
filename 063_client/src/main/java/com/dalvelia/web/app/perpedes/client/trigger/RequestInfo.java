/*
 * Records the method and full URL of one sent request together with the callback handling it, so
 * error handlers receive what was sent.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;

@SuppressWarnings("unused")
public class RequestInfo
{

    protected RequestBuilder.Method     method;
    protected String                    url;
    protected RequestCallback           callback;
    
    public RequestInfo(RequestBuilder.Method method, String url)
    {
        this.method = method;
        this.url = url;
    }

    /**
     * Called by TriggerHandler's constructor, which links each RequestInfo to the callback created
     * for it.
     */
    public void                         setCallback(RequestCallback callback)
    { this.callback = callback; }
        
    public RequestBuilder.Method        getMethod()
    { return method; }
    
    /**
     * Returns the full URL, including any query string added by the trigger.
     */
    public String                       getRequest()
    { return url; }
    
    public RequestCallback              getCallback()
    { return callback; }
    
}
