/*
 * Boots the clock synchronization page: it reads the host parameter from the browser query string,
 * hands it to the shared Host singleton, mounts a ClockSyncPage in the "clock-content" element and
 * drives a ClockUpdater bound to that page from a repeating timer. Host is initialized first so
 * that any later code reading it sees the parsed value.
 */
package com.dalvelia.web.app.perpedes.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.web.app.perpedes.client.clocksync.ClockSyncPage;
import com.dalvelia.web.app.perpedes.client.clocksync.ClockUpdater;
import com.dalvelia.web.app.perpedes.client.common.Host;
import com.dalvelia.web.app.perpedes.client.common.ParamUtils;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class ClockSyncApp implements EntryPoint {
    
    public void onModuleLoad() {
        try {
            String gup = Window.Location.getQueryString();
            String gupString;
            
            //GUP for host name:
            gupString = "host=";
            String oscHost = ParamUtils.parseParameter(gup, gupString);
            Host.getInstance().init(oscHost);
            
            final ClockSyncPage pg = new ClockSyncPage();
            final ClockUpdater upt = new ClockUpdater(pg);
            
            RootPanel.get("clock-content").add(pg);
            
            // The timer callback is the only thing that triggers updates here; upt is final so the
            // anonymous class can capture it.
            Timer t = new Timer() {
                public void run() {
                    upt.update();
                }
            };
            // Runs every 100 ms for the life of the page; nothing in this class cancels it.
            t.scheduleRepeating(100);

            Window.enableScrolling(false);
        } catch (Throwable th) {
            ConsoleLog.log(Level.SEVERE, "Clock Sync: " + th.toString() + " / " + th.getMessage(), th);
        }
    }
    
    
}
