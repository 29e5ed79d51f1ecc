/*
 * Entry point for the gait portal module: it registers the message bundle with CommonApp, then
 * parses the host from the query string into the Host singleton before initializing the GaitPortal
 * singleton. Portal initialization comes after Host so it can rely on the configured host.
 */
package com.dalvelia.web.app.perpedes.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.perpedes.client.common.Host;
import com.dalvelia.web.app.perpedes.client.common.ParamUtils;
import com.dalvelia.web.app.perpedes.client.portal.GaitPortal;
import com.dalvelia.web.lib.portal.client.CommonApp;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class GaitPortalApp implements EntryPoint {

    /**
     * Generated by GWT.create from the PerpedesMsg interface; each entry point class holds its own
     * instance.
     */
    public static final PerpedesMsg Msg = GWT.create(PerpedesMsg.class);

    @Override
    public void onModuleLoad() {
        // The same bundle is passed in both of the first two positions; this call sits outside the
        // try, so a failure here is not logged below.
        CommonApp.init(Msg, Msg, null);
        try {
            String gup = Window.Location.getQueryString();
            String gupString;

            //GUP for host name:
            gupString = "host=";
            String oscHost = ParamUtils.parseParameter(gup, gupString);
            Host.getInstance().init(oscHost);

            GaitPortal.getInstance().init();

            Window.enableScrolling(false);
        } catch (Throwable th) {
            // Setup errors are logged with a module prefix rather than propagated.
            ConsoleLog.log(Level.SEVERE, "GaitPortal: " + th.toString() + " / " + th.getMessage(), th);
        }
    }

}
