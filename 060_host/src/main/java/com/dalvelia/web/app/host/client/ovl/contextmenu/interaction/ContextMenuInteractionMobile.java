/*
 * Turns touch events on the disc widget into start, drag and end calls on the disc's action
 * object. register attaches this object as the touch start, move and end handler of the widget,
 * and unregister removes those handlers again. The down flag is set by an accepted touch start and
 * cleared by an accepted touch end, so drag and end only reach the action after a matching start.
 * Each step first asks the disc's interaction controller, and every handler shows any throwable in
 * a browser alert instead of letting it propagate.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.interaction;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.host.client.ovl.contextmenu.discs.DiscInteraction;

public class ContextMenuInteractionMobile implements IContextMenuInteraction, TouchStartHandler, TouchMoveHandler, TouchEndHandler
{
   /**
    * A reference to the disc interaction.
    */
   protected DiscInteraction discInteraction;

   /**
    * The data handler registrations.
    */
   protected HandlerRegistration hanStart, hanMove, hanStop;

   /**
    * Whether a touch is down.
    */
   protected boolean down = false;

   public void register(DiscInteraction discInteraction)
   {
      this.discInteraction = discInteraction;

      // unregister runs after the new reference is stored, so a second register call detaches the
      // earlier handlers before attaching new ones and never leaves two sets active.
      unregister();

      hanStart = discInteraction.getWidget().addDomHandler(this, TouchStartEvent.getType());
      hanMove  = discInteraction.getWidget().addDomHandler(this, TouchMoveEvent.getType());
      hanStop  = discInteraction.getWidget().addDomHandler(this, TouchEndEvent.getType());
   }

   public void unregister()
   {
      if (hanStart != null)
         hanStart.removeHandler();

      if (hanMove != null)
         hanMove.removeHandler();

      if (hanStop != null)
         hanStop.removeHandler();

      hanStart = null;
      hanMove  = null;
      hanStop  = null;
   }

   public void onTouchStart(TouchStartEvent event)
   {
      try {

         JsArray<Touch> touches = event.getTouches();
         // The last entry of the touch list drives the gesture, and its position is measured
         // relative to the disc widget's element, the same frame that isInside and the action use.
         Touch touch = touches.get(touches.length() - 1);
         int x = touch.getRelativeX(discInteraction.getWidget().getElement());
         int y = touch.getRelativeY(discInteraction.getWidget().getElement());

         // A touch outside the disc is fired again on the renderer widget and its element so the
         // view underneath still receives it. down stays false, so later moves and ends are not
         // forwarded to the action.
         if (!discInteraction.isInside(x, y)) {
            TouchStartEvent.fireNativeEvent(event.getNativeEvent(), discInteraction.getRenderer(), discInteraction.getRenderer().getElement());
            discInteraction.grabFocus();
            return;
         }

         // The controller can veto the start. On a veto focus is grabbed and nothing is started,
         // just as for a touch outside the disc.
         if (!discInteraction.getIAController().checkStart((DomEvent<?>)event)) {
            discInteraction.grabFocus();
            return;
         }

         discInteraction.getAction().start(x, y, 0, 0, 0, 0);

         // Only an accepted start stops propagation and the browser default, so touches that were
         // refused still reach ancestors and the browser.
         event.stopPropagation();
         event.preventDefault();

         down = true;

      } catch (Throwable th) {
         Window.alert(th.getMessage());
      }
   }

   public void onTouchMove(TouchMoveEvent event)
   {
      try {

         // Focus follows hover on every move, before any drag check: it is grabbed while the
         // controller reports no hover and released while it does.
         if (!discInteraction.getIAController().isHover())
            discInteraction.grabFocus();
         else
            discInteraction.releaseFocus();

         // checkDrag is asked before down is tested, so the controller sees every move even when
         // no drag is in progress.
         if (!discInteraction.getIAController().checkDrag((DomEvent<?>)event))
            return;

         if (!down)
            return;

         JsArray<Touch> touches = event.getTouches();
         Touch touch = touches.get(touches.length() - 1);
         discInteraction.getAction().drag(touch.getRelativeX(discInteraction.getWidget().getElement()), touch.getRelativeY(discInteraction.getWidget().getElement()));

         event.stopPropagation();
         event.preventDefault();

      } catch (Throwable th) {
         Window.alert(th.getMessage());
      }
   }

   public void onTouchEnd(TouchEndEvent event)
   {
      try {

         // Focus is released on every touch end, before the controller is asked, whether or not a
         // drag was active.
         discInteraction.releaseFocus();

         if (!discInteraction.getIAController().checkEnd((DomEvent<?>)event))
            return;

         if (!down)
            return;

         discInteraction.getAction().end();

         event.stopPropagation();
         event.preventDefault();

         // down is cleared only after end() returns. If end() throws, the catch leaves down set.
         down = false;

      } catch (Throwable th) {
         Window.alert(th.getMessage());
      }
   }
}
