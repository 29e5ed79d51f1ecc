/*
 * Turns mouse events on the disc widget into scroll, start, drag and end calls on the disc's
 * action. register attaches this object as the wheel, down, move and up handler, and unregister
 * detaches them again. A down flag is set by an accepted mouse down and cleared by an accepted
 * mouse up, and it gates dragging and ending. Focus on the disc is grabbed or released around each
 * step. Errors in the down, move and up handlers are shown in a browser alert; the wheel handler
 * has no such catch.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.interaction;

import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.host.client.ovl.contextmenu.discs.DiscInteraction;
import com.dalvelia.web.lib.shared.client.utils.MouseWheelUtils;

/**
 * Provides the mouse interaction with the widget.
 */
public class ContextMenuInteractionStandard implements IContextMenuInteraction, MouseWheelHandler, MouseDownHandler, MouseMoveHandler, MouseUpHandler
{
   /**
    * The data handler registrations.
    */
   protected HandlerRegistration hanWheel, hanDown, hanMove, hanUp;

   /**
    * Whether the mouse is down.
    */
   protected boolean down = false;

   /**
    * A reference to the disc interaction.
    */
   protected DiscInteraction discInteraction;

   public void register(DiscInteraction discInteraction)
   {
      this.discInteraction = discInteraction;

      // The new reference is stored first and the old handlers are removed next, so repeated
      // register calls never leave duplicate handlers on a widget.
      unregister();

      hanWheel = discInteraction.getWidget().addDomHandler(this, MouseWheelEvent.getType());
      hanDown  = discInteraction.getWidget().addDomHandler(this, MouseDownEvent.getType());
      hanMove  = discInteraction.getWidget().addDomHandler(this, MouseMoveEvent.getType());
      hanUp    = discInteraction.getWidget().addDomHandler(this, MouseUpEvent.getType());
   }

   public void unregister()
   {
      if (hanWheel != null)
         hanWheel.removeHandler();

      if (hanDown != null)
         hanDown.removeHandler();

      if (hanMove != null)
         hanMove.removeHandler();

      if (hanUp != null)
         hanUp.removeHandler();

      hanWheel = null;
      hanDown  = null;
      hanMove  = null;
      hanUp    = null;
   }

   public void onMouseWheel(MouseWheelEvent event)
   {
      discInteraction.releaseFocus();
      // The wheel ticks go in the second scroll argument and the other arguments are zero.
      // Scrolling is forwarded whatever the down state and without asking the controller.
      discInteraction.getAction().scroll(0, MouseWheelUtils.getTicks(event), 0, 0, 0);
   }

   public void onMouseDown(MouseDownEvent event)
   {
      try {

         // The event coordinates are relative to the widget's element, which is the frame isInside
         // and the action expect.
         int x = event.getX();
         int y = event.getY();

         // A press outside the disc is fired again on the renderer so the view beneath gets it.
         // down stays false, so no drag follows.
         if (!discInteraction.isInside(x, y)) {
            MouseDownEvent.fireNativeEvent(event.getNativeEvent(), discInteraction.getRenderer(), discInteraction.getRenderer().getElement());
            discInteraction.grabFocus();
            return;
         }

         // On a controller veto focus is grabbed and the press is left to propagate normally.
         if (!discInteraction.getIAController().checkStart((DomEvent<?>)event)) {
            discInteraction.grabFocus();
            return;
         }

         // Unlike the touch path, focus is released before the action starts.
         discInteraction.releaseFocus();
         discInteraction.getAction().start(x, y, 0, 0, 0, 0);

         event.stopPropagation();
         event.preventDefault();

         down = true;

      } catch (Throwable th) {
         Window.alert(th.getMessage());
      }
   }

   public void onMouseMove(MouseMoveEvent event)
   {
      try {

         if (!discInteraction.getIAController().isHover())
            discInteraction.grabFocus();
         else
            discInteraction.releaseFocus();

         // checkDrag sees every move, including moves with no button held, because down is tested
         // only afterwards.
         if (!discInteraction.getIAController().checkDrag((DomEvent<?>)event))
            return;

         if (!down)
            return;

         // The raw widget-relative position is passed to the action on each move while down is
         // set.
         discInteraction.getAction().drag(event.getX(), event.getY());

         event.stopPropagation();
         event.preventDefault();

      } catch (Throwable th) {
         Window.alert(th.getMessage());
      }
   }

   public void onMouseUp(MouseUpEvent event)
   {
      try {

         // Focus is released on every mouse up, even one the controller rejects.
         discInteraction.releaseFocus();

         if (!discInteraction.getIAController().checkEnd((DomEvent<?>)event))
            return;

         if (!down)
            return;

         // Unlike the touch path, down is cleared before end() is called, so an exception from
         // end() still leaves the flag reset.
         event.stopPropagation();
         event.preventDefault();

         down = false;

         discInteraction.getAction().end();

      } catch (Throwable th) {
         Window.alert(th.getMessage());
      }
   }
}
