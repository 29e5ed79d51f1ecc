/*
 * Stacks the layouts, controls and tokens panels in one flow panel, then connects EventComm and
 * asks for token generation, and disconnects when unloaded.
 */
package com.dalvelia.web.app.compare.client.internal;

import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.compare.client.EventComm;

/**
 * Compare plugin panel with layouts, controls and tokens.
 */
public class ComparePanel extends SimplePanel implements DragOverHandler {
    protected CompareTokens tokens;
    
    /** Creates the compare panel. */
    public ComparePanel() {
        setStylePrimaryName("plugin-compare");
        addDomHandler(this, DragOverEvent.getType());
        initialize();
    }
    
    /** Initializes the plugin panel. */
    private void initialize() {
        FlowPanel vPan = new FlowPanel(); vPan.setStylePrimaryName("internal");
        
        CompareLayouts layouts = new CompareLayouts(); layouts.setStylePrimaryName("layouts"); vPan.add(layouts);
        CompareControls controls = new CompareControls(); controls.setStylePrimaryName("controls"); vPan.add(controls);
        tokens = new CompareTokens(); tokens.setStylePrimaryName("tokens"); vPan.add(tokens);
        
        add(vPan);
        // Runs only after every child has registered itself as a compare handler in its
        // constructor.
        EventComm.connect();
        
        // Start token generation
        EventComm.sendStartTokenGenerationEvent();
    }
    
    @Override
    protected void onLoad() {
    }
    
    @Override
    public void onUnload() {
        // Pairs with the connect in initialize; onLoad does not reconnect and initialize runs only
        // from the constructor, so a reattached instance stays disconnected.
        EventComm.disconnect();
    }

    @Override
    public void onDragOver(DragOverEvent event) {
    }
}
