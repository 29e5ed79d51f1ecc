/*
 * Builds a one-row strip with a sorting button and a capture button, and keeps their enabled and
 * selected looks in step with token notifications. Each notifyTokenAvailable call stores the token
 * by key in toks. It then checks whether any token is on a display set, which governs capture, and
 * whether every token has a positive order, which governs sorting. Clicking sort changes no local
 * state: it only sends a request, and the look follows when notifySortingSelected reports back.
 * Capture opens a WADO JPEG request for the current session and channel.
 */
package com.dalvelia.web.app.compare.client.internal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.compare.client.Compare;
import com.dalvelia.web.app.compare.client.EventComm;
import com.dalvelia.web.app.compare.client.ICompareHandler;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.shared.client.action.UrlAction;
import com.dalvelia.web.lib.shared.client.dnd.DraggableUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Controls panel.
 */
public class CompareControls extends AbsolutePanel implements ICompareHandler {
    protected Image sort;
    protected Image capt;
    
    // Is capture activated?
    protected boolean captEnabled = true;
    
    // Is sorting activated?
    protected boolean sortEnabled = false;
    /**
     * Holds either "date" or "user", and is kept while sorting is disabled so enableSorting can
     * restore the matching look.
     */
    protected String  sortMethod  = "date";
    
    // Last notified tokens.
    protected Map<String, Tok> toks = new HashMap<String, Tok>();
    
    
    /** Creates the controls panel. */
    public CompareControls() {
        Grid grid = new Grid(1, 2);
        grid.setStylePrimaryName("controls-grid");
        sort = createAndAttach(grid, "controlsSorting_grey.png", 0, 0, new SortingClickHandler());
        capt = createAndAttach(grid, "controlsCapture.png",      0, 1, new CaptureClickHandler());
        
        sort.setTitle(Compare.Msg.controlSorting());
        capt.setTitle(Compare.Msg.controlCapture());
        
        add(grid);
        // Registered last, after sort and capt exist, because the notification methods restyle
        // those images.
        EventComm.registerCompareHandler(this);
    }

    /** Creates and adds an image with click handler to the grid. */
    protected Image createAndAttach(Grid grid, String imgName, int x, int y, ClickHandler click) {
        // The click handler sits on the wrapping panel, not on the image. grid.setWidget takes x
        // as the row and y as the column, so (0, 1) is the second cell of the single row.
        Image     img = new Image(imgName); img.setStylePrimaryName("control-img");
        AbsolutePanel pan = new AbsolutePanel();
        pan.addDomHandler(click, ClickEvent.getType());
        pan.setStylePrimaryName("control");
        pan.add(img);
        DraggableUtil.setNotDraggable(pan);
        grid.setWidget(x, y, pan);
        return img;
    }

    /** Enables capture of display-set. */
    protected void enableCapture() {
        captEnabled = true;
        capt.setUrl("controlsCapture.png");
        capt.setStylePrimaryName("control-img");
    }
    
    /** Disables capture of display-set. */
    protected void disableCapture() {
        captEnabled = false;
        capt.setUrl("controlsCapture_grey.png");
        capt.setStylePrimaryName("control-img-disabled");
    }
    
    /** Enables sorting. */
    protected void enableSorting() {
        // The early return keeps repeated notifications from resetting the look; on a real change,
        // the selected or plain style is chosen from the remembered sortMethod.
        if(sortEnabled) return;
        sortEnabled = true;
        sort.setUrl("controlsSorting.png");
        if("date".equals(sortMethod)) activateSorting();
        else deactivateSorting();
    }
    
    /** Disables sorting. */
    protected void disableSorting() {
        // Guarded like enableSorting; sortMethod is left untouched so a later enable shows the
        // same choice.
        if(!sortEnabled) return;
        sortEnabled = false;
        sort.setUrl("controlsSorting_grey.png");
        sort.setStylePrimaryName("control-img-disabled");
    }
    
    /** Activated sorting by date. */
    protected void activateSorting() {
        sortMethod = "date";
        sort.setStylePrimaryName("control-img-sel");
    }
    
    /** Enables sorting by user. */
    protected void deactivateSorting() {
        sortMethod = "user";
        sort.setStylePrimaryName("control-img");
    }
    
    /** Really handle a click on 'sorting' button. */
    private class SortingClickHandler implements ClickHandler {
        public SortingClickHandler() { }

        public void onClick(ClickEvent event) {
            if(!sortEnabled) return;
            // Asks for the opposite of the current method, e.g. "date" sends "user"; the button's
            // look changes only when notifySortingSelected reports the result.
            String sendMethod = "user".equals(sortMethod) ? "date" : "user";
            EventComm.sendSortingEvent(sendMethod);
        }
    }
    
    /** Really handle a click on 'capture' button. */
    private class CaptureClickHandler implements ClickHandler {
        public void onClick(ClickEvent event) {
            if(!captEnabled) return;
            String host = EventComm.getHost();
            // The URL is built from the protocol, the host from EventComm, the fixed WADO path and
            // the query with the message locale. The session fragment is appended exactly as
            // EventManager returns it, with no separator added, followed by the channel as ch.
            String url  = Window.Location.getProtocol() + "//" + host + 
                "/va/cmd/wado?requestType=WADO&contentType=image/jpeg&disp=pg.ds&lang=" + Compare.Msg.locale() +
                EventManager.getInstance().getSessionUrl() + "&ch=" + EventComm.getChannel();
            urlOpen(url);
        }
        
        protected void urlOpen(String uuIdUrl) {
            UrlAction.downloadFromUrl(uuIdUrl);
        }
    }
    
    @Override
    public void notifyTokenAvailable(String stId, String seId, 
            String iUid, int fraNr, String isKey, int dspNr, Image image, 
            String title, String descr, String date, String time, long order, String addon) {
        // Get-or-create by isKey, so a repeated key updates the existing entry instead of adding a
        // second one.
        Tok tok = toks.get(isKey); if(tok == null) toks.put(isKey, tok = new Tok());
        tok.update(stId, seId, iUid, fraNr, isKey, dspNr, title, descr, date, order, addon);
        
        // A negative number disables capture only when every stored token is negative; the loop
        // stops at the first non-negative one. Example: A is on set 1 and B is notified with -1,
        // so A keeps capture enabled. Any non-negative number enables capture at once.
        if(dspNr < 0) {
            boolean allDisabled = true;
            for(Iterator<Tok> itr = toks.values().iterator(); itr.hasNext() && allDisabled; ) {
                Tok t = itr.next(); allDisabled = t.getDisplaySetNr() < 0; }
            if(allDisabled) disableCapture();
        }
        else enableCapture();
        
        // Sorting can only be enabled if all tokens have an order.
        boolean allSortable = true;
        for(Iterator<Tok> itr = toks.values().iterator(); itr.hasNext() && allSortable; ) {
            // One order of zero or less disables sorting; the current token was just stored, so
            // the map is never empty here.
            Tok t = itr.next(); allSortable = t.getOrder() > 0L; }
        if(allSortable) enableSorting();
        else disableSorting();
    }
    
    @Override public void notifyTokenPreview(String iUid, int fraNr, String isKey, Image image, String title, String descr, String dateS, String timeS, long order, String addon) { }
    @Override public void notifyTokenClean(String isKey) { }
    @Override public void notifyLayoutSelected(String layout) { }
    @Override 
    public void notifySortingSelected(String sorting) {
        // Any value other than "user", including null, selects date sorting.
        if("user".equals(sorting)) deactivateSorting();
        else activateSorting();
    }
    @Override public void notifyDisplaysetActivated(int dsNr) { }
}
