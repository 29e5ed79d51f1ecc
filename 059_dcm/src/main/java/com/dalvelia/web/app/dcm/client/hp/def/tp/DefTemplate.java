/*
 * A draggable tile that carries a DcmObj. When given an object, the tile gets a label and is
 * marked draggable. On drag start, it serializes the pointer offset and the object as JSON into
 * the drag data. When given null, it stays an empty, non-draggable tile with the base style.
 */
package com.dalvelia.web.app.dcm.client.hp.def.tp;

import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.event.dom.client.HasDragStartHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.DcmUtils;

public class DefTemplate extends SimplePanel implements HasDragStartHandlers {
    
    protected DcmObj dcm;
    
    public DefTemplate(DcmObj dcm, String desc) {
        super();
        this.getElement().getStyle().clearPosition();
        setStylePrimaryName("ds-te-template");
        this.dcm = dcm;
        // With a null DcmObj, no label or drag handler is added.
        if(dcm == null) return;
        setStylePrimaryName("ds-te-template-valid");
        Label lbl = new Label(desc);
        lbl.setStylePrimaryName("ds-te-template-lbl");
        add(lbl);
        this.getElement().setDraggable("true");
        addDragStartHandler(new TemplateDragHandler(dcm));
    }
    
    protected class TemplateDragHandler implements DragStartHandler {
        
        protected DcmObj dcm;
    
        public TemplateDragHandler(DcmObj dcm) {
            super();
            this.dcm = dcm;
        }
        
        @Override
        public void onDragStart(DragStartEvent event) {
            // This is the pointer offset inside the tile: a press at clientX 150 on a tile whose
            // left edge is at 100 gives xOff 50.
            int xOff = event.getNativeEvent().getClientX() - getAbsoluteLeft();
            int yOff = event.getNativeEvent().getClientY() - getAbsoluteTop();
            JSONObject cmd = new JSONObject();
            cmd.put("xOff", new JSONNumber(xOff));
            cmd.put("yOff", new JSONNumber(yOff));
            cmd.put("dcm", DcmUtils.toJSON(dcm));
            String ser = cmd.toString();
            // Tries the "text/plain" format first and falls back to "text" if that throws. Both
            // carry the "VA-CMD " prefix that DefRulesPanel strips before parsing.
            try {
                event.setData("text/plain", "VA-CMD " + ser);
            } catch(Throwable th) {
                event.setData("text", "VA-CMD " + ser);
            }
        }
        
    }

    @Override
    public HandlerRegistration addDragStartHandler(DragStartHandler handler) {
        // Drag events have no GWT event bit, so the handler is attached with addBitlessDomHandler.
        return addBitlessDomHandler(handler, DragStartEvent.getType());
    }

}
