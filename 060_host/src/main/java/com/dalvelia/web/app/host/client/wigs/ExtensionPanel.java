/*
 * A single-child panel that holds an ExtensionFrame and passes every add, remove and iterate call
 * for wigs on to it, so IWig callers see the frame's content. Pinning switches the style between
 * "ex-wig" and "ex-wig-pinned" and calls the resize handler so the layout is recomputed. The
 * browser's own context menu is blocked inside the panel.
 */
package com.dalvelia.web.app.host.client.wigs;

import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.wigs.ext.ExtensionFrame;
import com.dalvelia.web.app.host.client.wigs.ext.IPinable;
import com.dalvelia.web.app.host.shared.SerializedWidget;

import java.util.Iterator;

public class ExtensionPanel extends SimplePanel implements IHPWidget, IWig, IPinable, ContextMenuHandler {

    protected String wigUid;
    protected ResizeHandler resHan;

    protected ExtensionFrame frame;

    public static ExtensionPanel modOrCreate(SerializedWidget w, IHPWidget exist, ResizeHandler resHan) {
        String wigUid = w.getWigUid();

        // When an existing panel is reused, the resHan passed in is ignored and the handler given
        // at creation stays.
        if (exist == null || !exist.getWigUid().equals(wigUid)) {
            return new ExtensionPanel(wigUid, resHan);
        } else {
            return (ExtensionPanel) exist;
        }
    }

    public ExtensionPanel(String wigUid, ResizeHandler resHan) {
        this.wigUid = wigUid;

        this.resHan = resHan;

        setStylePrimaryName("ex-wig");

        frame = new ExtensionFrame(this);
        add(frame);

        // The panel handles its own context-menu events. preventDefault stops the native menu, and
        // stopPropagation keeps the event from reaching ancestor handlers.
        addDomHandler(this, ContextMenuEvent.getType());
    }

    public void onContextMenu(ContextMenuEvent event) {
        event.preventDefault();
        event.stopPropagation();
    }

    @Override
    public void pin(boolean pinned) {
        if (pinned) {
            setStylePrimaryName("ex-wig-pinned");
            // resHan must not be null, and it gets a null event, so the handler must not read its
            // argument.
            resHan.onResize(null);
        } else {
            setStylePrimaryName("ex-wig");
            resHan.onResize(null);
        }
    }

    @Override
    public void addWig(Widget wig) {
        frame.addWig(wig);
    }

    @Override
    public Iterator<Widget> iteratorWig() {
        return frame.iteratorWig();
    }

    @Override
    public boolean removeWig(Widget w) {
        return frame.removeWig(w);
    }

    @Override
    public String getWigUid() {
        return wigUid;
    }

    @Override
    public String toString() {
        return "[ EX " + wigUid + "]";
    }

}
