/*
 * Gives the view a single panel with the CSS primary style "focus" and does nothing else. Each
 * resize stretches that panel over the whole parent. Descriptor updates and property changes are
 * ignored, and the panel draws no content of its own. Every mouse check reports no hit and no
 * cursor.
 */
package com.dalvelia.web.app.host.client.ovl.focus;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.ovl.Overlay;
import com.dalvelia.web.app.host.client.vec.Matrix;

public class FocusUiOverlay extends Overlay {

    /**
     * A one-element array, so getWidgets can hand it out directly as the widget list.
     */
    protected AbsolutePanel[] contentPane;
    
    public FocusUiOverlay() {
        contentPane = new AbsolutePanel[1];
        contentPane[0] = new AbsolutePanel();
        contentPane[0].setStylePrimaryName("focus");
    }
    
    /**
     * Nothing in the descriptor is read, so the delayed painter gets no prefetch work from this
     * overlay.
     */
    @Override
    public void update(JSONObject ovlDescr, DelayedPainter dp) {
    }

    @Override
    public Widget[] getWidgets() {
        return contentPane;
    }
    
    @Override
    public void resize(AbsolutePanel parent, int parentWidth, int parentHeight) {
        // The position and size are both set again on every resize, so the panel follows changes
        // to the parent's size.
        parent.setWidgetPosition(contentPane[0], 0, 0);
        contentPane[0].setPixelSize(parentWidth, parentHeight);
    }
    
    @Override
    public void updateProperties(JSONObject info) {
        
    }

    /*
     * @see com.dalvelia.web.app.host.client.ovl.Overlay#checkOverlayMouseDown(int, int, int, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public boolean checkOverlayMouseDown(int xPos, int yPos, int button, Matrix lo2di) {
      // No hit-testing is done: the result is false for any position and button.
      return false;
    }

    /*
     * @see com.dalvelia.web.app.host.client.ovl.Overlay#checkOverlayMouseMove(int, int, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public boolean checkOverlayMouseMove(int xPos, int yPos, Matrix lo2di) {
      return false;
    }
    
    /*
     * @see com.dalvelia.web.app.host.client.ovl.Overlay#checkOverlayMouseUp(int, int, int, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public boolean checkOverlayMouseUp(int xPos, int yPos, int button, Matrix lo2di) {
      return false;
    }

    /*
     * @see com.dalvelia.web.app.host.client.ovl.Overlay#checkOverlayMouseHover(int, int, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public String checkOverlayMouseHover(int xPos, int yPos, Matrix lo2di) {
      // A null result offers no cursor for any position.
      return null;
    }
}
