/*
 * Shows the layout buttons (squared, vertical, horizontal, a fixed-grid button that opens
 * LayoutPopup, and clear) and tells EventComm which one the user picks. Selection is styled
 * locally on a click and again whenever notifyLayoutSelected reports a layout, so both paths go
 * through setSelected. Token notifications are stored by key in toks. The clear button is greyed
 * when no stored token sits on a display set, and a click sends every token that does as a JSON
 * array.
 */
package com.dalvelia.web.app.compare.client.internal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.compare.client.Compare;
import com.dalvelia.web.app.compare.client.EventComm;
import com.dalvelia.web.app.compare.client.ICompareHandler;
import com.dalvelia.web.lib.shared.client.dnd.DraggableUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Layouts panel.
 */
public class CompareLayouts extends AbsolutePanel implements ICompareHandler {
    protected Image sq;
    protected Image ve;
    protected Image ho;
    protected Image fi;
    protected Image cl;
    
    // Last notified tokens.
    protected Map<String, Tok> toks = new HashMap<String, Tok>();
    
    
    /** Creates the layouts panel. */
    public CompareLayouts() {
        // Three rows by two columns; createAndAttach takes (x, y) as column and row, so vertical
        // lands at row 1 column 0 and clear sits alone in row 2.
        Grid grid = new Grid(3, 2);
        grid.setStylePrimaryName("layouts-grid");
        sq = createAndAttach(grid, "layoutSquared.png",   0, 0, new LayoutClickHandler("squared"));
        ve = createAndAttach(grid, "layoutVertical.png",  0, 1, new LayoutClickHandler("vertical"));
        ho = createAndAttach(grid, "layoutHorizontal.png",1, 0, new LayoutClickHandler("horizontal"));
        fi = createAndAttach(grid, "layout2x2.png",       1, 1, new FixedClickHandler());
        cl = createAndAttach(grid, "layoutClear.png",     0, 2, new ClearClickHandler());
        
        sq.setTitle(Compare.Msg.layoutSquare());
        ve.setTitle(Compare.Msg.layoutVertical());
        ho.setTitle(Compare.Msg.layoutHorizontal());
        fi.setTitle(Compare.Msg.layoutFixed());
        cl.setTitle(Compare.Msg.layoutClear());
        
        add(grid);
        EventComm.registerCompareHandler(this);
    }

    /** Creates and adds an image with click handler to the grid. */
    protected Image createAndAttach(Grid grid, String imgName, int x, int y, ClickHandler click) {
        Image     img = new Image(imgName); img.setStylePrimaryName("layout-img");
        AbsolutePanel pan = new AbsolutePanel();
        pan.addDomHandler(click, ClickEvent.getType());
        pan.setStylePrimaryName("layout");
        pan.add(img);
        DraggableUtil.setNotDraggable(pan);
        // Unlike in the controls panel, y is the row and x the column here.
        grid.setWidget(y, x, pan);
        return img;
    }
    
    /** Sets the selected layout. */
    protected void setSelected(String lyt) {
        // The "defined" layout replaces the whole panel with a single clear button, and sets a
        // disabled primary style on the panel itself, overriding any primary style a parent set.
        // cl is reassigned to the new image, so enableClear and disableClear act on it.
        if("defined".equals(lyt)) {
            // Others are not supported/possible.
            setStylePrimaryName("layouts-disabled");
            clear();
            Grid grid = new Grid(1, 2);
            grid.setStylePrimaryName("layouts-grid-disabled");
            cl = createAndAttach(grid, "layoutClear.png", 0, 0, new ClearClickHandler());
            cl.setTitle(Compare.Msg.layoutClear());
            add(grid);
            return;
        }
        
        // Every image is set one way or the other, so a name matching none of the four leaves all
        // of them plain.
        if("squared".equals(lyt))   { sel(sq); } else { desel(sq); }
        if("horizontal".equals(lyt)){ sel(ho); } else { desel(ho); }
        if("vertical".equals(lyt))  { sel(ve); } else { desel(ve); }
        if("fixed".equals(lyt))     { sel(fi); } else { desel(fi); }
    }
    
    /** Adds a selected layout. */
    protected void sel(Image img) {
        img.setStylePrimaryName("layout-img-sel");
    }
    
    /** Deselects a given layout. */
    protected void desel(Image img) {
        img.setStylePrimaryName("layout-img");
    }
    
    /** Enables clear button. */
    protected void enableClear() {
        cl.setUrl("layoutClear.png");
        cl.setStylePrimaryName("layout-img");
    }

    /** Disables clear button. */
    protected void disableClear() {
        cl.setUrl("layoutClear_grey.png");
        cl.setStylePrimaryName("layout-img-disabled");
    }

    /**  Really handle a click on a layout button. */
    private class LayoutClickHandler implements ClickHandler {
        protected String lyt;
        
        public LayoutClickHandler(String lyt) { this.lyt = lyt; }

        public void onClick(ClickEvent event) {
            // Styled locally first and then sent, so the button reflects the click without waiting
            // for a notification.
            setSelected(lyt);
            EventComm.sendLayoutSelectedEvent(lyt);
        }
    }

    /** Really handle a click on fixed buttons. */
    private class FixedClickHandler implements ClickHandler, IFixedLayoutClickCallback {
        public FixedClickHandler() { }

        public void onClick(ClickEvent event) {
            // A fresh popup is built on every click with this handler as its callback. It is
            // placed at 25, 20 and shown from a 10 ms timer rather than inside the click handler.
            final LayoutPopup popup = new LayoutPopup(this);
            popup.setPopupPosition(25, 20);
            new Timer() {
                public void run() {
                    popup.show();
                }
            }.schedule(10);
        }

        @Override
        public void selected(String lyt, String imgName) {
            // The fixed button takes the chosen layout's icon, and the sent name is prefixed, e.g.
            // "2x3" goes out as "fixed.2x3".
            fi.setUrl(imgName);
            setSelected("fixed");
            EventComm.sendLayoutSelectedEvent("fixed." + lyt);
        }
    }

    /** Really handles a click on clear button. */
    private class ClearClickHandler implements ClickHandler {
        public ClearClickHandler() { }

        public void onClick(ClickEvent event) {
            // Only tokens with a non-negative display set number are packed, at dense indexes
            // 0..n-1; with entries on sets 2, -1 and 0, two go out. Their order follows HashMap
            // iteration, which is unspecified. An empty array is still sent.
            JSONArray toClear = new JSONArray();
            int idx = 0;
            for(Iterator<Tok> itrTok = toks.values().iterator(); itrTok.hasNext(); ) {
                Tok tok = itrTok.next();
                if(tok.getDisplaySetNr() < 0) continue;
                toClear.set(idx, tok.toJSON());
                idx++;
            }
            EventComm.sendDisplayClearEvent(toClear);
        }
    }
    
    @Override
    public void notifyTokenAvailable(String stId, String seId, 
            String iUid, int fraNr, String isKey, int dspNr, Image image, 
            String title, String descr, String date, String time, long order, String addon) {
        // Same bookkeeping as the controls panel: get-or-create by key. A negative number greys
        // clear only if no stored token is non-negative, while any non-negative number enables it.
        Tok tok = toks.get(isKey); if(tok == null) toks.put(isKey, tok = new Tok());
        tok.update(stId, seId, iUid, fraNr, isKey, dspNr, title, descr, date, order, addon);
        
        if(dspNr < 0) {
            boolean allDisabled = true;
            for(Iterator<Tok> itr = toks.values().iterator(); itr.hasNext() && allDisabled; ) {
                Tok t = itr.next(); allDisabled = t.getDisplaySetNr() < 0; }
            if(allDisabled) disableClear();
        }
        else enableClear();
    }
    
    @Override public void notifyTokenPreview(String iUid, int fraNr, String isKey, Image image, String title, String descr, String dateS, String timeS, long order, String addon) { }
    @Override public void notifyTokenClean(String isKey) { }
    /**
     * Keeps the buttons in step with layouts chosen elsewhere.
     */
    @Override public void notifyLayoutSelected(String layout) { setSelected(layout); }
    @Override public void notifySortingSelected(String sorting) { }
    @Override public void notifyDisplaysetActivated(int dsNr) { }
}
