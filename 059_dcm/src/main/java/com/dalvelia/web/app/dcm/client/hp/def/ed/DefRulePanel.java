/*
 * Shows one rule as a column of label and text-box rows, one row per value of the given DcmObj in
 * sorted order. Typing in a box writes the parsed text back into that row's Value object. On
 * apply, a new DcmObj holding all of this panel's Value objects is appended to the list under
 * 7471116. The parent's apply must put that entry first.
 */
package com.dalvelia.web.app.dcm.client.hp.def.ed;

import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.dcm.client.hp.IHPContentProvider;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.Value;
import com.dalvelia.web.app.dcm.client.hp.def.DefRulesPanel;

import java.util.List;

public class DefRulePanel extends VerticalPanel implements IHPContentProvider {
   
    /**
     * These are the same Value objects the rows edit, so apply outputs them with any edits made so
     * far.
     */
    protected List<Value> vals;
    
    public DefRulePanel(DcmObj dcm, DefRulesPanel parent) {
        super();
        setStylePrimaryName("df-ru-ele");
        vals = dcm.asSortedList();
        for(int i = 0;i<vals.size();i++) {
            Value val = vals.get(i);
            HorizontalPanel hPan = new HorizontalPanel();
            hPan.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
            Label lbl = new Label(val.getTag().getFullName());
            lbl.setStylePrimaryName("df-ru-lbl");
            hPan.add(lbl);
            TextBox edt = new TextBox();
            edt.setStylePrimaryName("df-ru-edt");
            edt.setText(val.val().toString());
            edt.addKeyUpHandler(new DefRuleHandler(edt, val));;
            hPan.add(edt);
            add(hPan);
        }
    }
    
    /**
     * Bound to one text box and its Value; it runs after every key release, so the value tracks
     * the box as the user types.
     */
    protected class DefRuleHandler implements KeyUpHandler {

        protected TextBox edt;
        protected Value val;
        
        public DefRuleHandler(TextBox edt, Value val) {
            this.edt = edt;
            this.val = val;
        }
        
        @Override
        public void onKeyUp(KeyUpEvent event) {
            Object v = val.val();
            // The text is parsed to the type the value already holds. For an Integer value of 3,
            // typing "12" stores Integer 12; for any other type the raw text is stored.
            if(v instanceof Double) {
                v = Double.parseDouble(edt.getText());
            } else if(v instanceof Integer) {
                v = Integer.parseInt(edt.getText());
            } else {
                v = edt.getText();
            }
            val.setValue(v);
        }
        
    }

    @Override
    public void apply(DcmObj hp) {
        // The cast expects a List of DcmObj under 7471116. Each rule appends one item, so n rules
        // give n items in drop order.
        List<DcmObj> dsSeq = (List<DcmObj>)hp.get(7471116).val();
        DcmObj ds = new DcmObj();
        for(int i=0;i<vals.size();i++) {
            ds.put(vals.get(i));
        }
        dsSeq.add(ds);
    }

}
