/*
 * Lays out each ImageBoxPanel child at fractions of this panel's own size, both when the child is
 * added and on every resize. It also acts as the top overlay plane: it keeps overlays by key,
 * removes their widgets on cleanup and measures widget offsets relative to itself. Drag-over
 * events go to the drag helper, and the first imgArrived call switches the style name.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.HasDragOverHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.HostMsgWrapper;
import com.dalvelia.web.app.host.client.ovl.IOverlay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ITopOverlayPlane;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DisplaySetsPanel extends AbsolutePanel implements ITopOverlayPlane,HasDragOverHandlers, DragOverHandler
{

  int _width, _height;
  public boolean filled=false;
  public DisplaySetsPanel(int width, int height)
  {
    setStylePrimaryName("dis-pan");
    _width = width;
    _height = height;
    addDragOverHandler(this);
  }

  @Override
  public void add(Widget w)
  {
    super.add(w);
    if (w instanceof ImageBoxPanel)
    {
      ImageBoxPanel ibx = (ImageBoxPanel) w;
      resizeImageBoxPanel(ibx);

    }
  }

  public void notifyResize(int width, int height)
  {
    // Height is set before the loop so the children are sized from the new offset height.
    setHeight(height+"px");
    Iterator<Widget> itr = getChildren().iterator();
    while (itr.hasNext())
    {
      Widget w = itr.next();
      if (w instanceof ImageBoxPanel)
      {
        ImageBoxPanel ibx = (ImageBoxPanel) w;
        resizeImageBoxPanel(ibx);
      }
    }
    GlobalWarnings.getInstance().layout();
  }

  protected void resizeImageBoxPanel(ImageBoxPanel ibx)
  {
    // the image boxes are a fraction of this panel
    // (0,1) will make them full screen
    final int w = getOffsetWidth();
    final int h = getOffsetHeight();
    // Fractions of the rendered size: on a 1000x800 panel, fromX 0.25, toX 0.75, fromY 0, toY 0.5
    // give position (250,0) and size 500x400, with each result truncated to int.
    setWidgetPosition(ibx, (int) (w * ibx.getFromX()), (int) (h * ibx.getFromY()));
    ibx.setSize((int) (w * (ibx.getToX() - ibx.getFromX())) + "px", (int) (h * (ibx.getToY() - ibx.getFromY())) + "px");
  }

  @Override
  public void imgArrived()
  {
    // The flag makes the style switch happen only on the first call.
    if(filled)
      return;
    filled=true;
    setStylePrimaryName("displaysets-opaque");
  }

  protected Map<String, IOverlay> overlays = new HashMap<String, IOverlay>();

  public int getPageWidth()
  {
    return getOffsetWidth();
  }

  public int getPageHeight()
  {
    return getOffsetHeight();
  }

  @Override
  public Map<String, IOverlay> getOverlays()
  {
    return overlays;
  }

  public void cleanUpOverlays()
  {
    Iterator<IOverlay> oItr = overlays.values().iterator();
    while (oItr.hasNext())
    {
      final IOverlay iovl = oItr.next();
      Widget[] wigs = iovl.getWidgets();
      for (int w = 0; w < wigs.length; w++)
      {
        wigs[w].removeFromParent();
      }
    }
    // The map is cleared only after the widgets of every overlay have left the page.
    overlays.clear();
  }

  @Override
  public AbsolutePanel getPanel()
  {
    return this;
  }

  @Override
  public int computeLeft(Widget wig)
  {
    int left = 0;
    // wig must be this panel or a descendant whose ancestors up to here are all AbsolutePanels;
    // offsets add up, e.g. 10 inside a child placed at 30 gives 40.
    while (wig != this)
    {
      left += ((AbsolutePanel) wig.getParent()).getWidgetLeft(wig);
      wig = wig.getParent();
    }
    return left;
  }

  @Override
  public int computeTop(Widget wig)
  {
    int top = 0;
    while (wig != this)
    {
      top += ((AbsolutePanel) wig.getParent()).getWidgetTop(wig);
      wig = wig.getParent();
    }
    return top;
  }

  @Override
  public void onDragOver(DragOverEvent event)
  {
    // Cancelling the default is what lets the browser treat this panel as a drop target; stopping
    // propagation keeps outer handlers from seeing the event.
    event.preventDefault();
    event.stopPropagation();
    DragDropUtil.handleDrag(event, this, HostMsgWrapper.Msg.DnDApplySetup());

  }

  @Override
  public HandlerRegistration addDragOverHandler(DragOverHandler handler)
  {
    return addDomHandler(handler, DragOverEvent.getType());
  }

}
