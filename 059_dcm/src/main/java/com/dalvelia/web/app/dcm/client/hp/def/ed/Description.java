/*
 * Shows one labelled text box for a single tagged value. The label shows the tag's short name and
 * the box starts with the value's text. On apply, the box's current text is put under the same
 * tag.
 */
package com.dalvelia.web.app.dcm.client.hp.def.ed;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.app.dcm.client.hp.IHPContentProvider;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.Value;

public class Description extends FlowPanel implements IHPContentProvider {

    protected int tag;
    protected TextBox txt;
    
    public Description(String style, Value val) {
        super();
        setStylePrimaryName("df-de-desc");
        // Only the tag number is kept; the original Value is not used after construction.
        tag = val.tag();
        Label lbl = new Label(val.getTag().getShortName());
        lbl.setStylePrimaryName("df-de-lbl");
        this.add(lbl);
        txt = new TextBox();
        txt.setStylePrimaryName(style);
        txt.setText(val.val().toString());
        this.add(txt);
    }
    
    @Override
    public void apply(DcmObj hp) {
        // The value is always stored as a String, whatever type the initial value had.
        hp.put(new Value(tag, txt.getText()));
    }

}
