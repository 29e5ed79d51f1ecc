/*
 * Hosts the gallery content panel and scrolls it vertically while the user drags. Mouse and touch
 * events go to a FlickHandler built around a GalleryHandler, and the GalleryHandler calls pan with
 * the vertical movement. pan clamps the content offset and moves the content panel.
 */
package com.dalvelia.web.usecases.client.internal.baby.gallery;

import com.google.gwt.dom.client.Style;
import com.dalvelia.web.usecases.client.FlickHandler;
import com.dalvelia.web.usecases.client.internal.baby.HandlerPanel;
import com.dalvelia.web.usecases.client.internal.baby.IPageSwitchCallback;
import com.dalvelia.web.usecases.client.internal.content.Content;

public class GalleryBackground extends HandlerPanel {
  protected GalleryContent cont;
  protected int contOffset = 0;
  protected int contHeight = 0;

  public GalleryBackground(IPageSwitchCallback pgs) {
    Style style = getElement().getStyle();
    style.clearPosition();
    setStylePrimaryName("gallery-background");

    cont = new GalleryContent(pgs);
    add(cont);

    GalleryHandler handler = new GalleryHandler(this);
    FlickHandler flick = new FlickHandler(handler, this);

    this.addMouseDownHandler(flick);
    this.addMouseMoveHandler(flick);
    this.addMouseUpHandler(flick);
    this.addTouchStartHandler(flick);
    this.addTouchMoveHandler(flick);
    this.addTouchEndHandler(flick);

    // The content is registered with the shared Content instance, then five empty placeholder
    // tiles are added. The placeholders sit in the panel but not in its lookup map.
    Content.getInstance().register(cont);
    cont.add(new GalleryElement(pgs, null));
    cont.add(new GalleryElement(pgs, null));
    cont.add(new GalleryElement(pgs, null));
    cont.add(new GalleryElement(pgs, null));
    cont.add(new GalleryElement(pgs, null));
  }

  public void pan(int deltaY) {
    int totalHeight = getOffsetHeight();
    contHeight = cont.getOffsetHeight();
    int newOffset = 0;

    // The offset stays between minus the overlap and zero. With 500 px visible and 800 px of
    // content the range is −300..0, so −250 plus a delta of −100 clamps to −300. Content shorter
    // than the view is pinned at 0.
    if (contHeight < totalHeight) {
      newOffset = 0;
    } else {
      int overlap = contHeight - totalHeight;
      newOffset = contOffset + deltaY;

      if (newOffset < -overlap) {
        newOffset = -overlap;
      } else if (newOffset > 0) {
        newOffset = 0;
      }
    }

    if (newOffset != contOffset) {
      this.contOffset = newOffset;
      setWidgetPosition(cont, 0, contOffset);
    }
  }
}
