/*
 * A uid-keyed absolute panel with style "ex-sr". modOrCreate returns the existing widget when the
 * uids match and a new panel otherwise. notifyResize gives each child the panel's current offset
 * size, and for a RenditionDisplay also sets its total size and zeroes its base and current
 * offsets.
 */
package com.dalvelia.web.app.host.client.wigs;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.gui.display.rendition.RenditionDisplay;
import com.dalvelia.web.app.host.shared.SerializedWidget;

public class ExtensionSR extends AbsolutePanel implements IHPWidget {

    protected String wigUid;

    public static ExtensionSR modOrCreate(SerializedWidget w, IHPWidget exist) {
        String wigUid = w.getWigUid();

        // The cast below requires that an existing widget with the same uid is an ExtensionSR.
        if (exist == null || !exist.getWigUid().equals(wigUid)) {
            return new ExtensionSR(wigUid);
        } else {
            return (ExtensionSR) exist;
        }
    }

    public ExtensionSR(String wigUid) {
        this.wigUid = wigUid;

        setStylePrimaryName("ex-sr");
    }

    @Override
    public String getWigUid() {
        return wigUid;
    }

    /**
     * Reads the panel's own offset size, so it must run after that size is final. A detached or
     * hidden panel reports 0 and shrinks every child to 0x0.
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
        return "[ EX-SR " + wigUid + "]";
    }

}
