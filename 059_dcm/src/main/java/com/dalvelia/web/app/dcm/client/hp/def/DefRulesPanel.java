/*
 * Collects rule panels dropped onto it and adds them to a DcmObj. The dropped text is cut to start
 * at its first '{' and parsed as JSON. Its "dcm" member goes through DcmUtils.toDcm into a new
 * DefRulePanel, which is shown and also kept in disps. On apply, the panel first puts a Value
 * under 7471116 and then lets each kept rule add itself.
 */
package com.dalvelia.web.app.dcm.client.hp.def;

import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.event.dom.client.HasDragOverHandlers;
import com.google.gwt.event.dom.client.HasDropHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.app.dcm.client.hp.IHPContentProvider;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.DcmUtils;
import com.dalvelia.web.app.dcm.client.hp.content.Value;
import com.dalvelia.web.app.dcm.client.hp.def.ed.DefRulePanel;

import java.util.ArrayList;
import java.util.List;

public class DefRulesPanel extends FlowPanel implements IHPContentProvider, HasDragOverHandlers, HasDropHandlers {
   
    /**
     * Holds the dropped rules in drop order; apply walks this list, not the child widgets.
     */
    protected List<DefRulePanel> disps = new ArrayList<DefRulePanel>();
    
    public DefRulesPanel() {
        super();
        setStylePrimaryName("df-ru");
        this.addDropHandler(new DefRulesDropHandler());
        this.addDragOverHandler(new DefDragOverHandler());
    }
    
    @Override
    public void apply(DcmObj hp) {
        // This must come before the loop, because DefRulePanel.apply reads the value under this
        // tag and appends its item to it.
        hp.put(new Value(7471116));
        for(int i=0;i<disps.size();i++) {
            disps.get(i).apply(hp);
        }
    }
    
    protected class DefDragOverHandler implements DragOverHandler {
        @Override
        public void onDragOver(DragOverEvent event) {
            
        }
    }
    
    @Override
    public HandlerRegistration addDragOverHandler(DragOverHandler handler) {
        return addDomHandler(handler, DragOverEvent.getType());
    }
    
    @Override
    public HandlerRegistration addDropHandler(DropHandler handler) {
        return addDomHandler(handler, DropEvent.getType());
    }
    
    protected class DefRulesDropHandler implements DropHandler {
        @Override
        public void onDrop(DropEvent event) {
            String content = event.getData("Text");
            // DefTemplate sends "VA-CMD " followed by JSON, so cutting at the first '{' drops that
            // prefix. For example, "VA-CMD {"xOff":5,...}" becomes "{"xOff":5,...}".
            content = content.substring(content.indexOf('{'));
            JSONObject cmd = JSONParser.parseStrict(content).isObject();
            JSONObject dcm = cmd.get("dcm").isObject();
            DefRulePanel ds = new DefRulePanel(DcmUtils.toDcm(dcm), DefRulesPanel.this);
            disps.add(ds);
            DefRulesPanel.this.add(ds);
        }
    }
    
}
