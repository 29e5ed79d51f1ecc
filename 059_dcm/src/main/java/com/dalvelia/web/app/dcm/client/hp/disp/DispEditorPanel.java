/*
 * A tabbed editor with a 26-pixel tab bar, two page tabs "PG1" and "PG2", and a trailing "+" tab.
 * The property handler, update notifications and apply calls are passed to every page in pgs, in
 * order. Apply first puts a Value under 7471616 before the pages apply.
 */
package com.dalvelia.web.app.dcm.client.hp.disp;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.TabLayoutPanel;
import com.dalvelia.web.app.dcm.client.hp.IHPContentProvider;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.Value;
import com.dalvelia.web.app.dcm.client.hp.disp.pg.PgTab;
import com.dalvelia.web.app.dcm.client.hp.disp.pr.IPropertyFocusHandler;
import com.dalvelia.web.app.dcm.client.hp.disp.pr.IPropertyUpdateHandler;

import java.util.ArrayList;
import java.util.List;

public class DispEditorPanel extends TabLayoutPanel implements IPropertyUpdateHandler, IHPContentProvider {

    protected List<PgTab> pgs = new ArrayList<PgTab>();
    protected IPropertyFocusHandler propHan;
    
    public DispEditorPanel() {
        super(26, Style.Unit.PX);
        getElement().getStyle().clearPosition();
        setStylePrimaryName("ds-ed");
        pgs.add(new PgTab("PG1"));
        pgs.add(new PgTab("PG2"));
        for(int i=0; i < pgs.size(); i++) add(pgs.get(i), pgs.get(i).getName());
        // The "+" tab is not in pgs, so it gets no property handler or updates, and it adds
        // nothing in apply.
        add(new PgTab("+"), "+");
    }
    
    /**
     * Only pages already in pgs receive the handler; the stored propHan is not passed on anywhere
     * else here.
     */
    public void setPropertyHandler(IPropertyFocusHandler propHan) {
        this.propHan = propHan;
        for(int i=0;i<pgs.size();i++) {
            pgs.get(i).setPropertyHandler(propHan);
        }
    }
    
    public void updated(DcmObj dcm, Value val) {
        for(int i=0;i<pgs.size();i++) {
            pgs.get(i).updated(dcm, val);
        }
    }

    @Override
    public void apply(DcmObj hp) {
        hp.put(new Value(7471616));
        for(int i=0;i<pgs.size();i++) {
            pgs.get(i).apply(hp);
        }
    }
    
}
