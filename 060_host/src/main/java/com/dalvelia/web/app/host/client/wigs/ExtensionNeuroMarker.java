/*
 * A uid-keyed absolute panel with style "ex-neuromarker". modOrCreate reuses an existing widget
 * when the uids match and otherwise creates a new one. notifyResize stretches every child to the
 * panel's current size, and for a RenditionDisplay also sets its total size and resets both offset
 * pairs to zero.
 */
package com.dalvelia.web.app.host.client.wigs;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.gui.display.rendition.RenditionDisplay;
import com.dalvelia.web.app.host.shared.SerializedWidget;

public class ExtensionNeuroMarker extends AbsolutePanel implements IHPWidget {

    protected String wigUid;
    
    /**
     * An existing widget with the same uid must be an ExtensionNeuroMarker, or the cast fails.
     */
    public static ExtensionNeuroMarker modOrCreate(SerializedWidget w, IHPWidget exist) {
        String wigUid = w.getWigUid();
        
        if (exist == null || !exist.getWigUid().equals(wigUid)) {
            return new ExtensionNeuroMarker(wigUid);
        } else {
            return (ExtensionNeuroMarker) exist;
        }
    }
    
    public ExtensionNeuroMarker(String wigUid) {
        this.wigUid = wigUid;
        
        setStylePrimaryName("ex-neuromarker");
    }
    
    @Override
    public String getWigUid() {
        return wigUid;
    }
    
    
    /**
     * Call this after the panel has its final size, since it reads the offset size. A detached or
     * hidden panel reports 0, which would make every child 0x0.
     */
    public void notifyResize() {
        for (int i = 0; i < getWidgetCount(); i++) {
            Widget w = getWidget(i);
            w.setPixelSize(this.getOffsetWidth(), this.getOffsetHeight());

            if (w instanceof RenditionDisplay) {
                RenditionDisplay rd = (RenditionDisplay) w;
                rd.setTotalSize(this.getOffsetWidth(), this.getOffsetHeight());
                rd.setBaseOffsets(0, 0);
                rd.setOffsets(0, 0);
            }

        }
    }
    
    
    @Override
    public String toString() {
        return "[ EX-NeuroMarker " + wigUid + "]";
    }

    
}
