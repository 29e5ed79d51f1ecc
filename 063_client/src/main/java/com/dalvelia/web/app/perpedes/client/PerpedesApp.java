/*
 * Entry point for the main Perpedes module, following the same startup order as the other apps:
 * message bundle registration, host parsing into the Host singleton, then PageDisplayer singleton
 * initialization. Browser scrolling is turned off once the pages are set up.
 */
package com.dalvelia.web.app.perpedes.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.perpedes.client.common.Host;
import com.dalvelia.web.app.perpedes.client.common.ParamUtils;
import com.dalvelia.web.app.perpedes.client.perpedes.PageDisplayer;
import com.dalvelia.web.lib.portal.client.CommonApp;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class PerpedesApp implements EntryPoint {
    
    /**
     * GaitBackup reads this field, so referring to it from another module also initializes this
     * class.
     */
    public static final PerpedesMsg Msg = GWT.create(PerpedesMsg.class);

    @Override
    public void onModuleLoad() {
        // Runs before the try, so an exception from CommonApp.init is not caught by the handler
        // below.
        CommonApp.init(Msg, Msg, null);
        try {
            String gup = Window.Location.getQueryString();
            String gupString;
            
            //GUP for host name:
            gupString = "host=";
            String oscHost = ParamUtils.parseParameter(gup, gupString);
            Host.getInstance().init(oscHost);
            
            // Called only after Host.init, so the displayer starts with the host already set.
            PageDisplayer.getInstance().init();

            Window.enableScrolling(false);
        } catch (Throwable th) {
            // Any setup failure ends here and is only logged.
            ConsoleLog.log(Level.SEVERE, "Perpedes: " + th.toString() + " / " + th.getMessage(), th);
        }
    }
    
    
}
