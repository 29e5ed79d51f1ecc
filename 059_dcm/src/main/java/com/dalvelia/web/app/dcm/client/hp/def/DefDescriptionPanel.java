/*
 * Builds a form of three labelled text fields. On apply, it writes a fixed "SINGLE_USER" value and
 * then each field's current text into the given DcmObj. The first field starts as a fixed prefix
 * plus the current time in milliseconds, so panels built at different times get different
 * defaults.
 */
package com.dalvelia.web.app.dcm.client.hp.def;

import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.app.dcm.client.hp.IHPContentProvider;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.Value;
import com.dalvelia.web.app.dcm.client.hp.def.ed.Description;

public class DefDescriptionPanel extends FlowPanel implements IHPContentProvider {
    
    public DefDescriptionPanel() {
        super();
        setStylePrimaryName("df-de");
        this.add(new Description("df-de-edt-l", new Value(524312, "1.3.6.1.4.1.40771.1080." + System.currentTimeMillis())));
        this.add(new Description("df-de-edt", new Value(7471106, "Custom Hanging")));
        this.add(new Description("df-de-edt", new Value(7471108, "Customized Hanging for ")));
    }
    
    @Override
    public void apply(DcmObj hp) {
        hp.put(new Value(7471110, "SINGLE_USER"));
        int wc = getWidgetCount();
        // Each child is cast to IHPContentProvider, so only such widgets may be added; the
        // constructor adds only Description widgets.
        for(int i=0;i<wc;i++) {
            ((IHPContentProvider)getWidget(i)).apply(hp);
        }
    }

}
