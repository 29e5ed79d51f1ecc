/*
 * Shows one sub-line under an application row: name, version, log and error lists, and the
 * refresh, upgrade and restart buttons. It uses only the info, log and error handlers. They are
 * fed straight from the client object passed to update, so this row has no config,
 * supplemental-file or expand handling.
 */
package com.dalvelia.web.maintenance.client.internal.app;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.dalvelia.web.maintenance.client.internal.LineSub;
import com.dalvelia.web.maintenance.client.internal.RefreshBtn;
import com.dalvelia.web.maintenance.client.internal.app.handler.AppErrHandler;
import com.dalvelia.web.maintenance.client.internal.app.handler.AppInfHandler;
import com.dalvelia.web.maintenance.client.internal.app.handler.AppLogHandler;
import com.dalvelia.web.maintenance.client.internal.app.handler.AppShared;

public class AppClientSub extends LineSub {

    protected Label propName = new Label();
    /**
     * An empty label that nothing here fills; its blank style takes the place AppClient gives to
     * its configuration panel, between name and version.
     */
    protected Label propCfgs = new Label();
    protected Label propVersion = new Label();
    protected ListBox propLogs = new ListBox();
    protected ListBox propErrs = new ListBox();
    protected RefreshBtn propRefresh = new RefreshBtn("m.appRefresh", "systemRefresh.png", true);
    protected RefreshBtn propUpgrade = new RefreshBtn("m.appUpgrade", "upgrade_enabled.png", true);
    protected RefreshBtn propRestart = new RefreshBtn("m.appRestart", "restart_enabled.png", true);

    protected AppInfHandler hanInf;
    protected AppLogHandler hanLog;
    protected AppErrHandler hanErr;
    
    public AppClientSub() {
        propName.setStylePrimaryName("prop-id");
        propCfgs.setStylePrimaryName("prop-app-cfg-blank");
        propVersion.setStylePrimaryName("prop-app-version");
        propLogs.setStylePrimaryName("prop-app-logs");
        propErrs.setStylePrimaryName("prop-app-logs");
        
        main.add(propName);
        main.add(propCfgs);
        main.add(propVersion);
        main.add(propLogs);
        main.add(propErrs);
        main.add(propRefresh);
        main.add(propUpgrade);
        main.add(propRestart);

        propLogs.setTitle("Logfiles");
        propErrs.setTitle("Errors");
        
        // Built with null where AppClient passes itself; the handlers share only the main panel.
        AppShared hanShared = new AppShared(null, main);
        hanInf = new AppInfHandler(hanShared, propVersion, propUpgrade, propRestart);
        hanLog = new AppLogHandler(hanShared, propLogs);
        hanErr = new AppErrHandler(hanShared, propErrs);
    }
    
    /**
     * Runs super.update first, then gives the buttons and handlers the id together with the
     * inherited as field.
     */
    @Override
    public void update(String id, JSONObject client) {
        super.update(id, client);

        String val = getName();
        if(!val.equals(propName.getText())) {
            propName.setText(val);
        }
                
        propRefresh.update(id, as);
        propUpgrade.update(id, as);
        propRestart.update(id, as);
        hanInf.update(id, as);
        hanLog.update(id, as);
        hanErr.update(id, as);
        
        // Each data key is optional; when one is missing, this call leaves that handler's widgets
        // untouched.
        if(client.containsKey("app")) {
            hanInf.update(client.get("app").isObject());
        }
        if(client.containsKey("log")) {
            hanLog.update(client.get("log").isObject());
        }
        if(client.containsKey("ers")) {
            hanErr.update(client.get("ers").isObject());
        }        
    }
}
