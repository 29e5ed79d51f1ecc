package com.dalvelia.web.app.maskeditor.client;

import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.maskeditor.client.gallery.MaskGalleryDisc;

/**
 * Popup form of the editor: a MaskGalleryDisc that is created and connected only once a non-zero
 * size or attachment is known.
 */
public class MaskEditorContextMenu extends AbsolutePanel implements ResizeHandler {

    protected MaskGalleryDisc galleryPanel;
    
    protected int dsNr;
    
    public MaskEditorContextMenu(String sId, int width, int height, int dsNr) {
    
        super();

        // remember size, EventComm has to be ready for loading/bigger widgets
        setSize(width+"px",height+"px");
        this.dsNr = dsNr;
        // The session id is set before initialize, which connects when sizes are non-zero.
        EventComm.setID(sId);

        // standard init for non-0 sizes
        if(width>0 && height>0) {
            initialize(width, height);
        }
        
        // receive context menu events so they can be suppressed
        sinkEvents(Event.ONCONTEXTMENU);
    }

    private void initialize(int width, int height) {
        
        // main panel with DS gallery inside
        galleryPanel = new MaskGalleryDisc(width, height, this);
        add(galleryPanel, 0, 0);

        // connect to the event manager
        EventComm.connect(dsNr);
    }

    @Override
    public void onAttach() {

        super.onAttach();

        // if DS-nr was determined dynamically, not yet loaded
        if (galleryPanel == null) {
            // Fallback when no usable size arrived before attachment, so galleryPanel is never
            // null below.
            initialize(0, 0);
        }

        // attach already loaded items
        galleryPanel.attachElements();
    }
    
    @Override
    public void onResize(ResizeEvent event) {

        // calc new dimensions
        int width = event.getWidth();
        int height = event.getHeight();

        // scenario: sizes initially were 0
        if (galleryPanel == null && width > 0 && height > 0) {
            // The null check keeps initialize, and with it connect, from running twice.
            initialize(width, height);
        }

        // set all sizes
        setSize(width + "px", height + "px");

        // set size of plugin.
        if (galleryPanel != null) {
            galleryPanel.resize(width, height);
        }
    }
    
    @Override
    public void onBrowserEvent(Event event) {

        super.onBrowserEvent(event);

        // stop context menu, scroll and mouse wheel events from reaching the page
        if (Event.ONCONTEXTMENU != event.getTypeInt()
                && Event.ONSCROLL != event.getTypeInt()
                && Event.ONMOUSEWHEEL != event.getTypeInt()
                && !"DOMMouseScroll".equals(event.getType())) {
            // Only context menu, scroll and wheel events are stopped; DOMMouseScroll is matched by
            // its type name.
            return;
        }
        event.stopPropagation();
        event.preventDefault();
    }
    
    @Override
    public void onUnload() {

        EventComm.disconnect();
    }

}
