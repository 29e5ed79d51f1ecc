/*
 * Renders one token as a tile with its image plus title, date and optional addon labels, and lets
 * the user toggle it onto or off a display. update merges new data from notifications, creating
 * the labels once and rebuilding the tooltip when header text changes. A click flips the local
 * display set number and sends the old value through EventComm. Mouse over and out share one
 * tooltip slot on the anchor, so only one token's tooltip is recorded at a time.
 */
package com.dalvelia.web.app.compare.client.internal;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.HasMouseOutHandlers;
import com.google.gwt.event.dom.client.HasMouseOverHandlers;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.compare.client.EventComm;
import com.dalvelia.web.app.compare.client.common.Token;
import com.dalvelia.web.lib.shared.client.dnd.DraggableUtil;

/**
 * A token.
 */
public class CompareToken extends Token implements HasClickHandlers, HasMouseOverHandlers, HasMouseOutHandlers {
    protected Label lbl;
    protected Label dte;
    protected Label ado;
    
    // The tooltip.
    protected TokenTooltip toolTip;
    
    /** Creates a token. */
    public CompareToken(ITokenTooltipAnchor ttAnchor) {
        super(ttAnchor);
        setStylePrimaryName("token");
        getElement().getStyle().setOverflow(Style.Overflow.VISIBLE);
        addClickHandler(new TokenClickHandler());
        addMouseOverHandler(new TokenOverHandler());
        addMouseOutHandler(new TokenOutHandler());
    }
    
    /** Updates the token. */
    @Override
    public void update(String stUid, String seUid, String inUid, int fraNr, String isKey, int displaySetNr, Image image, String title, String descr, String date, String time, long order, String addon) {
        super.update(stUid, seUid, inUid, fraNr, isKey, displaySetNr, image, title, descr, date, time, order, addon);
        
        // Update image.
        if((displaySetNr != 0) && (displaySetNr != dspNr)) {
            dspNr = displaySetNr;
            img.setStylePrimaryName(dspNr >= 0 ? "token-img-sel" : "token-img");
            if(ado != null) ado.setStylePrimaryName(dspNr >= 0 ? "token-ado-sel" : "token-ado");
        }

        if(lbl == null) {
            // Created once, showing the instance UID until a title arrives below.
            lbl = new Label(inUid);
            lbl.setStylePrimaryName("token-lbl");
            add(lbl, -1, -1);
        }
        
        // The addon label appears only with the first non-null addon; later addon values do not
        // change its text.
        if((ado == null) && (addon != null)) {
            ado = new Label(addon);
            ado.setStylePrimaryName(dspNr >= 0 ? "token-ado-sel" : "token-ado");
            add(ado, -1, -1);
        }
        
        if(dte == null) {
            dte = new Label("");
            dte.setStylePrimaryName("token-dte");
            add(dte, -1, -1);
        }
        
        // update header of token.
        boolean change = false;
        if((title != null) && !title.equals(this.title)) {
            this.title = title; lbl.setText(title);
            change = true;
        }
        if((date != null) && !date.equals(this.dateS)) {
            this.dateS = date; dte.setText(date);
            change = true;
        }
        // Unlike title and date, any non-null descr counts as a change, so the tooltip is rebuilt
        // on every update that carries one.
        if((descr != null)) {
            this.descr = descr; 
            change = true;
        }
        if(change) {
            // Need new tooltip!
            toolTip = new TokenTooltip(this.title, this.descr, dateS);
        }

        DraggableUtil.setNotDraggable(this);
    }
    
    @Override
    public void activate(int dsNr) {
        if(dsNr == dspNr) {
            // setStyleName with a flag adds or removes a secondary style, leaving the selected or
            // plain primary style as it is.
            img.setStyleName("token-img-sel-highlight", true);
        }
        else {
            img.setStyleName("token-img-sel-highlight", false);
        }
    }

    /** Internal types. */
    private class TokenClickHandler implements ClickHandler {
        public void onClick(ClickEvent event) {
            // The event carries the number from before the click. A positive set, say 3, becomes
            // -1 and is shown plain; a negative one becomes 0 and is shown selected; a token
            // already at 0 ignores the click.
            int toSend = dspNr;
            if(dspNr > 0) dspNr = -1;
            else {
                if(dspNr >= 0) return;
                dspNr = 0;
            }
            if(img != null) img.setStylePrimaryName(dspNr >= 0 ? "token-img-sel" : "token-img");
            if(ado != null) ado.setStylePrimaryName(dspNr >= 0 ? "token-ado-sel" : "token-ado");
            EventComm.sendImageDisplayEvent(stUid, seUid, inUid, fraNr, isKey, toSend, title, descr, dateS, order, addon);
        }
    }
    private class TokenOverHandler implements MouseOverHandler {
        public void onMouseOver(MouseOverEvent event) {
            synchronized(ttAnchor) {
                TokenTooltip ttTip = ttAnchor.getTootip();
                // Hovering the same token twice does nothing; otherwise the previous tooltip is
                // hidden before this one is shown and recorded.
                if(ttTip == toolTip) return;
                if(ttTip != null) ttTip.triggerHide();
                toolTip.triggerShow();
                ttAnchor.setTootip(toolTip);
            }
        }
    }
    private class TokenOutHandler implements MouseOutHandler {
        public void onMouseOut(MouseOutEvent event) {
            synchronized(ttAnchor) {
                // Only the owner of the slot clears it, so an out event arriving after another
                // token took the slot leaves that tooltip shown.
                if(ttAnchor.getTootip() == toolTip) {
                    if(toolTip != null) toolTip.triggerHide();
                    ttAnchor.setTootip(null);
                }
            }
        }
    }

    @Override // HasClickHandlers
    public HandlerRegistration addClickHandler(ClickHandler handler) {
        // Registered as a DOM handler on the token's own element, as are the mouse handlers below.
        return addDomHandler(handler, ClickEvent.getType());
    }

    @Override // HasMouseOverHandlers
    public HandlerRegistration addMouseOverHandler(MouseOverHandler handler) {
        return addDomHandler(handler, MouseOverEvent.getType());
    }

    @Override // HasMouseOutHandlers
    public HandlerRegistration addMouseOutHandler(MouseOutHandler handler) {
        return addDomHandler(handler, MouseOutEvent.getType());
    }
}
