/*
 * Offers six fixed grid layouts in a popup; a click passes the layout name and its icon file to
 * the callback and hides the popup.
 */
package com.dalvelia.web.app.compare.client.internal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;
import com.dalvelia.web.lib.shared.client.dnd.DraggableUtil;

/**
 * Popup window for selecting layouts.
 */
public class LayoutPopup extends PopupPanel {
    protected Image lyt1x1;
    protected Image lyt1x2;
    protected Image lyt2x1;
    protected Image lyt2x2;
    protected Image lyt2x3;
    protected Image lyt3x3;
    
    protected IFixedLayoutClickCallback callback;
    
    
    public LayoutPopup(IFixedLayoutClickCallback callback) {
        this.callback = callback;
        setStylePrimaryName("popup-lyts");
        // Setting the primary style replaced gwt-PopupPanel, so it is added back as a secondary
        // style.
        setStyleName("gwt-PopupPanel", true);
        
        // Layouts grid.
        Grid grid = new Grid(3, 2);
        grid.setStylePrimaryName("popup-lyts-grid");
        
        // Row and column follow y and x: 1x1 and 1x2 share row 0, and 3x3 ends at row 2, column 1.
        lyt1x1 = createAndAttach(grid, "layout1x1.png",   0, 0, new LayoutClickHandler("1x1"));
        lyt1x2 = createAndAttach(grid, "layout1x2.png",   1, 0, new LayoutClickHandler("1x2"));
        lyt2x1 = createAndAttach(grid, "layout2x1.png",   0, 1, new LayoutClickHandler("2x1"));
        lyt2x2 = createAndAttach(grid, "layout2x2.png",   1, 1, new LayoutClickHandler("2x2"));
        lyt2x3 = createAndAttach(grid, "layout2x3.png",   0, 2, new LayoutClickHandler("2x3"));
        lyt3x3 = createAndAttach(grid, "layout3x3.png",   1, 2, new LayoutClickHandler("3x3"));
        
        add(grid);    
    }
    
    /** Adds a button to the grid. */
    protected Image createAndAttach(Grid grid, String imgName, int x, int y, LayoutClickHandler click) {
        Image     img = new Image(imgName); img.setStylePrimaryName("popup-lyt-img");
        AbsolutePanel pan = new AbsolutePanel();
        pan.addDomHandler(click, ClickEvent.getType());
        pan.setStylePrimaryName("popup-lyt");
        pan.add(img);
        DraggableUtil.setNotDraggable(pan);
        // The handler keeps the icon name so the callback can show the chosen layout's picture.
        click.setImageName(imgName);
        grid.setWidget(y, x, pan);
        return img;
    }
    
    /**  Really handle a click on a popup button. */
    private class LayoutClickHandler implements ClickHandler {
        protected String lyt;
        protected String imgName;
        
        public LayoutClickHandler(String lyt) { this.lyt = lyt; }

        public void setImageName(String imgName) { this.imgName = imgName; }
        
        public void onClick(ClickEvent event) {
            // The callback runs before hide. Each popup is used for one choice only, since the
            // layouts panel builds a new one per click.
            callback.selected(lyt, imgName);
            hide();
        }
    }
}
