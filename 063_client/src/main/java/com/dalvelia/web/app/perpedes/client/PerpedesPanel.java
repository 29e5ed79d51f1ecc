/*
 * A full-size panel that consumes every browser event it receives, stopping propagation and the
 * default browser action before normal widget dispatch.
 */
package com.dalvelia.web.app.perpedes.client;

import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.SimplePanel;

public class PerpedesPanel extends SimplePanel implements ResizeHandler {

    public PerpedesPanel() {
        // The "full" style name is the only styling this class applies.
        setStylePrimaryName("full");
    }

    @Override
    public void onResize(ResizeEvent event) {
    }

    @Override
    public void onBrowserEvent(Event event) {
        // Both calls come before super, so parents never see the event and the browser default is
        // suppressed even when the widget itself handles it.
        event.stopPropagation();
        event.preventDefault();
        super.onBrowserEvent(event);
    }

    @Override
    public void onUnload() {
    }

}
