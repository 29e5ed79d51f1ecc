/*
 * Entry point for the worklist module: after registering the message bundle and configuring Host
 * from the query string, it builds a sorted gait worklist, shows it and attaches it to the
 * "worklist-content" element.
 */
package com.dalvelia.web.app.perpedes.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.web.app.perpedes.client.common.Host;
import com.dalvelia.web.app.perpedes.client.common.ParamUtils;
import com.dalvelia.web.app.perpedes.client.worklist.GaitWorklistSorted;
import com.dalvelia.web.lib.portal.client.CommonApp;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class WorklistApp implements EntryPoint {
    
    /**
     * Created by GWT.create and passed to CommonApp.init at startup.
     */
    public static final PerpedesMsg Msg = GWT.create(PerpedesMsg.class);
   
    public void onModuleLoad() {
        // Called outside the try block, so a failure here is not logged by the handler below.
        CommonApp.init(Msg, Msg, null);
        try {
            String gup = Window.Location.getQueryString();
            String gupString;
            
            //GUP for host name:
            gupString = "host=";
            String oscHost = ParamUtils.parseParameter(gup, gupString);
            // Must come before the worklist is built, which happens next in this method.
            Host.getInstance().init(oscHost);
            
            final GaitWorklistSorted gl = new GaitWorklistSorted();
            // show() is called before the widget is added to the page.
            gl.show();
            
            // If the element lookup or attach fails, the Throwable handler below logs it.
            RootPanel.get("worklist-content").add(gl);
            
            Window.enableScrolling(false);
            
        } catch (Throwable th) {
            // Catches everything, so a setup error leaves an empty content area instead of
            // propagating.
            ConsoleLog.log(Level.SEVERE, "Worklist: " + th.toString() + " / " + th.getMessage(), th);
        }
    }
}
