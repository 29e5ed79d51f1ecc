/*
 * Shows a single draggable template labelled "MOD". Its content is a DcmObj holding only "CT"
 * under 524384, and its drag payload has the format that DefRulesPanel's drop handler parses.
 */
package com.dalvelia.web.app.dcm.client.hp.def;

import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.Value;
import com.dalvelia.web.app.dcm.client.hp.def.tp.DefTemplate;

public class DefTemplatePanel extends VerticalPanel {
    
    public DefTemplatePanel() {
        super();
        setStylePrimaryName("df-te");
        DcmObj tmplMod = new DcmObj();
        tmplMod.put(new Value(524384, "CT"));
        this.add(new DefTemplate(tmplMod, "MOD"));
    }

}
