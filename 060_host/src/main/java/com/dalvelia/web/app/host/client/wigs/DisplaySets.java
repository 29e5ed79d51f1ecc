/*
 * Wraps DisplaySetsPanel as a widget identified by uid. modOrCreate reuses an existing widget
 * whose uid matches the serialized one, clearing its overlays first, and otherwise builds a new
 * panel. On reuse, the width and height passed in are ignored.
 */
package com.dalvelia.web.app.host.client.wigs;

import com.dalvelia.web.app.host.client.gui.DisplaySetsPanel;
import com.dalvelia.web.app.host.shared.SerializedWidget;

public class DisplaySets extends DisplaySetsPanel implements IHPWidget {
    
    protected String wigUid;

    public static DisplaySets modOrCreate(SerializedWidget w, IHPWidget exist, int width, int height) {

       String wigUid = w.getWigUid();

        // A widget that has the same uid must be a DisplaySets, or the cast below throws
        // ClassCastException.
        if (exist == null || !exist.getWigUid().equals(wigUid)) {
            return new DisplaySets(wigUid, width, height);
        } else {
            ((DisplaySets) exist).cleanUpOverlays(); // reused panel: drop overlays from its earlier use
            return (DisplaySets) exist;
        }

    }

    public DisplaySets(String wigUid, int width, int height) {
        super(width, height);

        this.wigUid = wigUid;
    }
    
    
    @Override
    public String getWigUid() {
        return wigUid;
    }

    @Override
    public String toString() {
        return "[ DSS " + wigUid + "]";
    }
    
}
