/*
 * Sends GET or POST requests to the URL a subclass supplies through getUrl and spreads the answer
 * to registered response handlers. Subclasses usually override triggerRequest(String) to prepend
 * their own parameters, then call up here. Trigger handlers are called before each request is
 * built, and TriggerHandler delivers parsed JSON on status 200 and errors otherwise. Handler lists
 * belong to the instance, so subclasses with a static instance share them among every caller of
 * getInstance.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.lib.shared.client.security.Security;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

@SuppressWarnings("unused")
public abstract class Trigger
{

    /**
     * Every handler here receives each later response of this instance until removeHandler drops
     * it.
     */
    protected List<IResponseHandler>    respHandlers = new ArrayList<IResponseHandler>();
    /**
     * Called before each request or submit; there is no method to remove them.
     */
    protected List<ITriggerHandler>     trigHandlers = new ArrayList<ITriggerHandler>();
    
    public void                         addHandler(IResponseHandler handler)
    { respHandlers.add(handler); }

    public void                         removeHandler(IResponseHandler handler)
    { respHandlers.remove(handler); }

    public void                         addHandler(ITriggerHandler handler)
    { trigHandlers.add(handler); }

    public abstract String              getUrl();

    /**
     * Virtual dispatch sends this to the subclass override of triggerRequest(String), which may
     * still add its own parameters to the null.
     */
    public void                         triggerRequest()
    { triggerRequest(null); }
    
    public void                         triggerRequest(String params)
    {
        for (int i = 0; i < trigHandlers.size(); i++) {
            trigHandlers.get(i).handleTrigger();
        }
        // Parameters follow a "?"; with params "cmd=query&x=1" the URL becomes
        // getUrl()+"?cmd=query&x=1", and null gives the bare URL.
        String url = (params != null)
            ? getUrl()+"?"+params
            : getUrl();
        RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, url);
        // The JSON content type is set even on GET requests without a body.
        builder.setHeader("content-type", "application/json");
        Security.applySec(builder);
        try {
            // The RequestInfo records GET and the full URL, and the TriggerHandler constructor
            // sets itself as its callback.
            builder.sendRequest(null, new TriggerHandler(new RequestInfo(RequestBuilder.GET, url)));
        } catch (RequestException e) {
            ConsoleLog.log(Level.SEVERE, "Request failed for "+getUrl()+": "+e);
        }
    }
    
    /**
     * Same path as triggerRequest, but sends content as the POST body.
     */
    public void                         triggerSubmit(String params, String content)
    {
        for (int i = 0; i < trigHandlers.size(); i++) {
            trigHandlers.get(i).handleTrigger();
        }
        String url = (params != null)
            ? getUrl()+"?"+params
            : getUrl();
        RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, url);
        builder.setHeader("content-type", "application/json");
        Security.applySec(builder);
        try {
            builder.sendRequest(content, new TriggerHandler(new RequestInfo(RequestBuilder.POST, url)));
        } catch (RequestException e) {
            ConsoleLog.log(Level.SEVERE, "Request failed for "+getUrl()+": "+e);
        }
    }
    
    /**
     * Callback for one request; reports its outcome to every response handler of the enclosing
     * trigger.
     */
    protected class TriggerHandler implements RequestCallback
    {
     
        protected RequestInfo   reqInfo;
        
        public TriggerHandler(RequestInfo reqInfo)
        { this.reqInfo = reqInfo; reqInfo.setCallback(this); }
        
        public void             onResponseReceived(Request request, Response response)
        {
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // goes to handleError.
            if (response.getStatusCode() == 200) {
                // parseStrict rejects malformed JSON, and isObject yields null when the top level
                // is not an object, so handlers may receive null.
                JSONObject resp = JSONParser.parseStrict(response.getText()).isObject();
                for (int i = 0; i < respHandlers.size(); i++) {
                    respHandlers.get(i).handleResponse(resp);
                }
            }
            else if (response.getStatusCode() == 403 || response.getStatusCode() == 401) {
                ConsoleLog.log(Level.SEVERE, "Request forbidden for "+getUrl());
                for (int i = 0; i < respHandlers.size(); i++) {
                    respHandlers.get(i).handleError(response.getStatusCode(), "Forbidden", reqInfo);
                }
            }
            else {
                // Log messages use getUrl() without the parameters; reqInfo carries the full URL.
                ConsoleLog.log(Level.SEVERE, "Request returned status "+response.getStatusCode()+" for "+getUrl());
                for (int i = 0; i < respHandlers.size(); i++) {
                    respHandlers.get(i).handleError(response.getStatusCode(), response.getStatusText(), reqInfo);
                }
            }
        }
            
        /**
         * Transport failures are reported with status 0 and a reason of "error: " followed by the
         * exception text.
         */
        public void             onError(Request request, Throwable exception)
        {
            ConsoleLog.log(Level.SEVERE, "Request error for "+getUrl()+": "+exception);
            for (int i = 0; i < respHandlers.size(); i++) {
                respHandlers.get(i).handleError(0, "error: "+exception.toString(), reqInfo);
            }
        }

    }
    
}
