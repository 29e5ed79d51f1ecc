/*
 * Creates a warning that cannot be closed and whose click opens the calibration page for the
 * current session and channel in a new window. The empty action passed to super makes the warning
 * clickable, and its url is filled in afterwards through the same reference.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.dalvelia.web.lib.event.client.EventManager;

public class GlobalWarningMonNotCalib extends GlobalWarning {

    public static final String ID = "MonNotCalib";

    private static final String MSG = "@MonNotCalib";

    public GlobalWarningMonNotCalib(String chan) {
        super(chan, ID, MSG, false, new JSONObject());
        action.put("type", new JSONString("url"));
        action.put("url",
                new JSONString("/cmd/calibration.html?sId=" + EventManager.getInstance().getSessionId() + "&ch=" + chan));
    }

    @Override
    protected void handleClick() {
        super.handleClick();
    }
}
