/*
 * Builds the server command URLs for the client from one base address. The shared instance must
 * get init before any getter is used; until then every getter returns null. init joins the page's
 * protocol with the given host or the page's own host, then appends a fixed path for each service.
 */
package com.dalvelia.web.app.perpedes.client.common;

import com.google.gwt.user.client.Window;

public class Host
{
    protected static final Host instance = new Host();
    
    public static Host getInstance()
    {
        return instance;
    }//getInstance
    
    
    protected static final String WorklistPath  = "/va/cmd/worklist";   
    protected static final String StreamingPath = "/va/cmd/streaming";    
    protected static final String ScheppPath    = "/va/cmd/schepp";    
    protected static final String ReportPath    = "/va/cmd/reporting";
    protected static final String ClockSyncPath = "/va/cmd/clocksync";
    protected static final String WadoPath      = "/va/cmd/wado";
    
    protected String url;
    protected String urlWorklist;
    protected String urlStreaming;
    protected String urlSchepp;
    protected String urlReport;
    protected String urlClockSync;
    protected String urlWado;
    
    
    
    public void init(final String host)     // host may be "name:port" or null
    {
        // A null host falls back to the host of the page that loaded the app.
        url = (host!=null) ? host : Window.Location.getHost();
        url = Window.Location.getProtocol() + "//" + url;
        urlWorklist  = url + WorklistPath;
        urlStreaming = url + StreamingPath;
        urlSchepp    = url + ScheppPath;
        urlReport    = url + ReportPath;
        urlClockSync = url + ClockSyncPath;
        urlWado      = url + WadoPath;
    }//init
    
    
    
    public String getWorklistUrl()
    {
        return urlWorklist;
    }//getWorklistUrl
    
    
    
    public String getStreamingUrl()
    {
        return urlStreaming;
    }//getStreamingUrl

    
    
    public String getScheppUrl()
    {
        return urlSchepp;
    }//getScheppUrl

    
    
    public String getReportUrl()
    {
        return urlReport;
    }//getReportUrl
    
    
    
    public String getClockSyncUrl()
    {
        return urlClockSync;
    }//getClockSyncUrl
    

    
    public String getWadoUrl()
    {
        return urlWado;
    }//getWadoUrl
    
}//class Host
