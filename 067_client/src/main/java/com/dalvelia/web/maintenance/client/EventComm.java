/*
 * Talks to the maintenance server's "/ma/cmd/serv" endpoint and keeps one view polling it.
 * register builds the shared Callback and Poller. triggerUpdate then fetches a scope at once. Each
 * response, good or bad, reschedules the Poller, which fetches the same scope again, so the loop
 * runs until another scope is chosen. The values from setCredidentials go as "usr" and "pwd"
 * headers on every GET and POST. register must run before triggerUpdate or any reply handled by
 * Callback, since both use the static Poller.
 */
package com.dalvelia.web.maintenance.client;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Timer;
import com.dalvelia.web.maintenance.client.internal.IManagementHandler;

public class EventComm {

  protected static Callback   cb;
  protected static Poller     po;

  protected static String     usr;
  protected static String     pwd;

  
  /**
   * Default polling callback: it hands a 200 body to the registered handler and restarts the
   * Poller, and any other outcome retries after one second.
   */
  protected static class Callback implements RequestCallback {

    protected IManagementHandler    handler;

    public Callback( IManagementHandler handler ) {
       this.handler = handler;
    }

    @Override public void onResponseReceived( Request request, Response response ) {
       if ( response.getStatusCode() == 200 ) {
          JSONValue val = JSONParser.parseStrict( response.getText() );
          handler.update( val );
          
          JSONObject resp = val.isObject();
          // "upt" is read as the number of seconds until the next poll and defaults to 1; for
          // example "upt": 5 gives schedule(5000).
          int        update = resp.containsKey( "upt" ) ? (int)resp.get( "upt" ).isNumber().doubleValue() : 1;
          // Cancelling first drops any pending run, so only one poll is queued at a time.
          po.cancel();
          po.schedule( update*1000 );
       } else {
          po.cancel();
          po.schedule( 1000 );
       }
    }

    @Override public void onError( Request request, Throwable exception ) {
       po.cancel();
       po.schedule( 1000 );
    }
  }

  
  /**
   * Timer whose each run refetches the scope last stored by triggerUpdate.
   */
  protected static class Poller extends Timer {

    protected String     scope;
    
  	@Override public void run() {
  	   receive( scope );
  	}
  }

  
  public static void setCredidentials( String usr, String pwd ) {
     EventComm.usr = usr;
     EventComm.pwd = pwd;
  }

  
  public static void register( IManagementHandler handler ) {
     cb = new Callback( handler );
     po = new Poller();
  }

  
  /**
   * Storing the scope makes later polls follow it, and cancelling stops a poll already queued for
   * the old scope before the immediate fetch.
   */
  public static void triggerUpdate( String scope ) {
     po.scope = scope;
  	 po.cancel();
     receive( scope );
  }


  public static void receive( String scope ) {
     receive( scope, null, null, null, cb );
  }
  
  
  /**
   * Optional id, as and params are appended as given to the query; for example scope "system" with
   * id "a" requests "/ma/cmd/serv?scope=system&id=a".
   */
  public static void receive( String scope, String id, String as, String params, RequestCallback callback ) {      
     if ( id != null ) {
        scope += "&id=" + id;
     }
     if ( as != null ) {
        scope += "&as=" + as;
     }
     if ( params != null ) {
        scope += "&pa=" + params;
     }
  	 
     try {
        RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, "/ma/cmd/serv?scope=" + scope);
        builder.setHeader( "usr", usr );
        builder.setHeader( "pwd", pwd );
        builder.setHeader( "Content-Type", "application/json" );
   	    builder.sendRequest( null, callback );
     } catch ( RequestException e ) {
        e.printStackTrace();
     }
  }

  public static void send( JSONObject msg ) {
     send( msg, cb );
  }

  
  /**
   * POSTs the JSON text of msg as the body to the bare endpoint; no scope query is added here.
   */
  public static void send( JSONObject msg, RequestCallback callback ) {
     try {
        RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, "/ma/cmd/serv");
        builder.setHeader( "usr", usr );
        builder.setHeader( "pwd", pwd );
        builder.setHeader( "Content-Type", "application/json" );
        builder.sendRequest( msg.toString(), callback );
     } catch ( RequestException e ) {
        e.printStackTrace();
     }
  }

  
  /**
   * Builds the same GET address as receive, then also appends the stored credentials as "usr" and
   * "pwd" query parameters.
   */
  public static String composeUrl( String scope, String id, String as, String params ) {
     String url = "/ma/cmd/serv?scope=" + scope;

     if ( id != null ) {
       url += "&id=" + id;
      }
     if ( as != null ) {
        url += "&as=" + as;
     }
     if ( params != null ) {
        url += "&pa=" + params;
     }
     return url + "&usr=" + usr + "&pwd=" + pwd;
  }
}
