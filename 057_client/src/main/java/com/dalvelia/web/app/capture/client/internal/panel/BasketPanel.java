/*
 * Builds a drop target styled "basket" that shows an icon over a remove-frame label and forwards
 * drop events on the whole panel to the handler passed in.
 */
package com.dalvelia.web.app.capture.client.internal.panel;

import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.capture.client.Capture;

public class BasketPanel extends AbsolutePanel {

  public BasketPanel(DropHandler dropHandler) {
    setStylePrimaryName("basket");
    
    Image basketImg = new Image("iconBasket.png");
    basketImg.setStylePrimaryName("basket-icon");
    
    Label basketTxt = new Label(Capture.Msg.RemoveFrame());
    basketTxt.setStylePrimaryName("basket-text");
    
    // Passing -1 for both coordinates makes AbsolutePanel place each child with no absolute
    // position, so the icon and the label flow in normal layout.
    add(basketImg, -1, -1);
    add(basketTxt, -1, -1);

	addDomHandler(dropHandler, DropEvent.getType());
  }
}
