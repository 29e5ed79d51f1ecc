/*
 * Renders one application row in the maintenance view and keeps it in step with the JSON passed to
 * update. The constructor builds the row's widgets inside the inherited main panel. It then wires
 * one handler per data area, all sharing one AppShared built around this row, and installs an
 * AppClientSubs list for sub-lines. Each update first gives every button and handler the current
 * id and single deployment key, then routes each present key of the client object to the matching
 * handler.
 */
package com.dalvelia.web.maintenance.client.internal.app;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.dalvelia.web.maintenance.client.internal.ExpandBtn;
import com.dalvelia.web.maintenance.client.internal.LineSubable;
import com.dalvelia.web.maintenance.client.internal.RefreshBtn;
import com.dalvelia.web.maintenance.client.internal.app.handler.AppCfgHandler;
import com.dalvelia.web.maintenance.client.internal.app.handler.AppErrHandler;
import com.dalvelia.web.maintenance.client.internal.app.handler.AppExpHandler;
import com.dalvelia.web.maintenance.client.internal.app.handler.AppInfHandler;
import com.dalvelia.web.maintenance.client.internal.app.handler.AppLogHandler;
import com.dalvelia.web.maintenance.client.internal.app.handler.AppShared;
import com.dalvelia.web.maintenance.client.internal.app.handler.AppSupHandler;

public class AppClient extends LineSubable {

    /**
     * Single while the client reports at most one entry under "ass", Multi when it reports more;
     * it records which of the list box or blank label pairs is currently in main, so
     * updateElements swaps only on a change.
     */
    protected enum Mode {
        Single,
        Multi
    };
    
    protected ExpandBtn propExpand = new ExpandBtn(false);
    protected Label propName = new Label();
    protected FlowPanel propCfgs = new FlowPanel();
    protected Label propVersion = new Label();
    protected ListBox propLogs = new ListBox();
    protected ListBox propErrs = new ListBox();
    protected Label propSupDiff = new Label();
    protected RefreshBtn propRefresh = new RefreshBtn("m.appRefresh", "systemRefresh.png", true, "m.appDaily");
    protected RefreshBtn propUpgrade = new RefreshBtn("m.appUpgrade", "upgrade_enabled.png", true);
    protected RefreshBtn propRestart = new RefreshBtn("m.appRestart", "restart_enabled.png", true);
    protected Label propLogsBlank = new Label();
    protected Label propErrsBlank = new Label();

    protected AppInfHandler hanInf;
    protected AppCfgHandler hanCfg;
    protected AppLogHandler hanLog;
    protected AppErrHandler hanErr;
    protected AppSupHandler hanSup;
    protected AppExpHandler hanExp;
    
    protected Mode mode = Mode.Single;
    
    public AppClient() {
        propName.setStylePrimaryName("prop-id");
        propCfgs.setStylePrimaryName("prop-app-cfg");
        propVersion.setStylePrimaryName("prop-app-version");
        propLogs.setStylePrimaryName("prop-app-logs");
        propErrs.setStylePrimaryName("prop-app-logs");
        propSupDiff.setStylePrimaryName("prop-app-diff");
        propLogsBlank.setStylePrimaryName("prop-app-logs");
        propErrsBlank.setStylePrimaryName("prop-app-logs");
        
        main.add(propExpand);
        main.add(propName);
        main.add(propCfgs);
        main.add(propVersion);
        main.add(propLogs);
        main.add(propErrs);
        main.add(propSupDiff);
        main.add(propRefresh);
        main.add(propUpgrade);
        main.add(propRestart);

        propExpand.setTitle("Expand AS deployments");
        propLogs.setTitle("Logfiles");
        propErrs.setTitle("Errors");
        propSupDiff.setTitle("Differences in supplemental files");
        propRefresh.setTitle("Refresh");
        propUpgrade.setTitle("Upgrade");
        propRestart.setTitle("Restart");
        
        // Every handler gets this same AppShared, created with this row and its main panel, so all
        // of them work on one shared context.
        AppShared hanShared = new AppShared(this, main);
        hanCfg = new AppCfgHandler(hanShared, propCfgs);
        hanInf = new AppInfHandler(hanShared, propVersion, propUpgrade, propRestart);
        hanLog = new AppLogHandler(hanShared, propLogs);
        hanErr = new AppErrHandler(hanShared, propErrs);
        hanSup = new AppSupHandler(hanShared, propSupDiff);
        hanExp = new AppExpHandler(hanShared, propExpand);

        // The sub-line container holds AppClientSub rows, which AppClientSubs.create builds.
        setSub(new AppClientSubs());
    }
    
    /**
     * Expects client to hold an "ass" object; every other key is optional, and its handler is
     * called only when the key is present.
     */
    @Override
    public void update(JSONObject client) {
        super.update(client);
        
        // The text is set only when the name has changed, so an unchanged name causes no widget
        // write on each update.
        String val = getName();
        if(!val.equals(propName.getText())) {
            propName.setText(val);
        }
        
        JSONObject ass = client.get("ass").isObject();
        // as is the only deployment key when exactly one exists, else null; e.g. ass {"a":{...}}
        // gives "a", while an empty map or two entries give null.
        String as = (ass.size() == 1 ? ass.keySet().iterator().next() : null);
        
        // With one or more deployments, the app, log and ers data come from
        // combineIdentically(ass) instead of the top-level client; with none, client itself is
        // used. cfg and sup below are always read from client.
        JSONObject combcl = (ass.size() > 0 ? combineIdentically(ass) : client);        
        updateElements(ass.size());
        
        // id and as reach every button and handler before any data is handed over below.
        propRefresh.update(id, as);
        propUpgrade.update(id, as);
        propRestart.update(id, as);
        hanCfg.update(id, as);
        hanInf.update(id, as);
        hanLog.update(id, as);
        hanErr.update(id, as);
        hanSup.update(id, as);
        hanExp.update(id, as);
        
        if(client.containsKey("cfg")) {
            hanCfg.update(client.get("cfg").isArray());
        }
        
        if(combcl.containsKey("app")) {
            hanInf.update(combcl.get("app").isObject());
        }
        if(combcl.containsKey("log")) {
            hanLog.update(combcl.get("log").isObject());
        }
        if(combcl.containsKey("ers")) {
            hanErr.update(combcl.get("ers").isObject());
        }
        
        if(client.containsKey("sup")) {
            hanSup.update(client.get("sup").isObject());
        }
        
        // The expand handler always receives the raw deployment map, even when it is empty.
        hanExp.update(ass);
    }
    
    /**
     * Swaps the log and error list boxes for blank labels at the same position when more than one
     * line is shown, and back when one or none is; e.g. going from 1 to 3 deployments moves to
     * Multi and hides both lists. The mode check runs each swap only on a transition, so
     * getWidgetIndex is only asked about a widget that is in main at that moment.
     */
    protected void updateElements(int lines) {
        if(mode == Mode.Single && lines > 1) {
            mode = Mode.Multi;
            // Insert comes before remove: the blank takes the list's index and pushes the list one
            // slot right, so removing the list then leaves the blank in its old place.
            main.insert(propLogsBlank, main.getWidgetIndex(propLogs));
            main.remove(propLogs);
            main.insert(propErrsBlank, main.getWidgetIndex(propErrs));
            main.remove(propErrs);
            
        }else if(mode == Mode.Multi && lines <= 1) {
            mode = Mode.Single;
            main.insert(propLogs, main.getWidgetIndex(propLogsBlank));
            main.remove(propLogsBlank);
            main.insert(propErrs, main.getWidgetIndex(propErrsBlank));
            main.remove(propErrsBlank);
        }
    }
    
    /**
     * An expanded row hides its refresh, upgrade and restart buttons, and collapsing shows them
     * again.
     */
    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        
        if(expanded) {
            propRefresh.setVisible(false);
            propUpgrade.setVisible(false);
            propRestart.setVisible(false);
            
        }else {
            propRefresh.setVisible(true);
            propUpgrade.setVisible(true);
            propRestart.setVisible(true);
        }
    }
}
