/*
 * A property sheet for the focused object. Each newFocus call clears the panel and adds one
 * Property per value of the DcmObj in sorted order, passing each the current update handler.
 */
package com.dalvelia.web.app.dcm.client.hp.disp;

import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.Value;
import com.dalvelia.web.app.dcm.client.hp.disp.pr.IPropertyFocusHandler;
import com.dalvelia.web.app.dcm.client.hp.disp.pr.IPropertyUpdateHandler;
import com.dalvelia.web.app.dcm.client.hp.disp.pr.Property;

import java.util.List;

public class PropertiesPanel extends FlowPanel implements IPropertyFocusHandler {
    
    protected IPropertyUpdateHandler upt;
    
    public PropertiesPanel() {
        super();
        setStylePrimaryName("ds-pr");
    }
    
    /**
     * Property widgets already shown were built with the earlier handler; only later newFocus
     * calls pass this one.
     */
    public void setUpdateHandler(IPropertyUpdateHandler upt) {
        this.upt = upt;
    }
    
    public void newFocus(DcmObj dcm) {
        clear();
        List<Value> vals = dcm.asSortedList();
        for(int i=0;i<vals.size();i++) {
            add(new Property(dcm, vals.get(i), upt));
        }
    }

}
