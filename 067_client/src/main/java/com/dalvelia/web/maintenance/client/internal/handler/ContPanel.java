/*
 * Abstract flow panel whose subclasses must accept text content; the JSON overload does nothing
 * unless a subclass overrides it.
 */
package com.dalvelia.web.maintenance.client.internal.handler;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;

public abstract class ContPanel extends FlowPanel {
    public abstract void setContent(String content);
    public void setContent(JSONObject content) {
        
    }
}
