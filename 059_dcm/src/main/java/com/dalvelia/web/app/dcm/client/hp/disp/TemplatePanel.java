/*
 * Lists three Template widgets vertically. The first is built from a DcmObj holding "2D" under
 * 7471619 and 1 under 7471874; the other two use Template's no-argument constructor.
 */
package com.dalvelia.web.app.dcm.client.hp.disp;

import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.Value;
import com.dalvelia.web.app.dcm.client.hp.disp.tp.Template;

public class TemplatePanel extends VerticalPanel {
    
    public TemplatePanel() {
        super();
        setStylePrimaryName("ds-te");
        
        DcmObj tmpl2D = new DcmObj();
        tmpl2D.put(new Value(7471619, "2D"));
        tmpl2D.put(new Value(7471874, 1));
        this.add(new Template(tmpl2D));
        this.add(new Template());
        this.add(new Template());
    }

}
