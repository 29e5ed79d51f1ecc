/*
 * Sorts a two-finger touch move into a pan or a zoom and drives the matching action. Each call
 * reads both touch points relative to the rendition display and compares each finger's shift from
 * the start points held in the inherited fields start1 and start2. The running action is passed in
 * and the chosen one is returned, so the caller must feed the result back on the next move. When
 * the gesture type changes, the old action is ended before the new one starts.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Touch;
import com.dalvelia.web.app.host.client.gui.display.rendition.RenditionDisplay;
import com.dalvelia.web.lib.shared.client.action.IAction;

public class MultitouchGestureHandlerFlex extends MultitouchGestureHandler

{
   public MultitouchGestureHandlerFlex(RenditionDisplay display, IAction zoom, IAction pan, IAction rotateImg)
      {
         super(display, zoom, pan, rotateImg);
      }

   @Override
   public IAction move(JsArray<Touch> touches, IAction currentAction)
      {
         // The smoothed points are created lazily on the first move and reused on later moves.
         if (last1 == null){
            last1 = new SmoothPoint();
            last2 = new SmoothPoint();
         }
         Touch touch = touches.get(0);
         last1.set(touch.getRelativeX(renditionDisplay.getElement()), touch.getRelativeY(renditionDisplay.getElement()));
         touch = touches.get(1);
         last2.set(touch.getRelativeX(renditionDisplay.getElement()), touch.getRelativeY(renditionDisplay.getElement()));
         // Returns null while the first smoothed point is not valid, so no action is started or
         // ended.
         if (!last1.isValid()) return null;
         double d1x = last1.getX() - start1.getX();
         double d1y = last1.getY() - start1.getY();
         double d2x = last2.getX() - start2.getX();
         double d2y = last2.getY() - start2.getY();
         // Example: finger shifts (5,0) and (3,1) give 15, a pan; (5,0) and (-5,0) give -25, a
         // zoom. A finger that has not moved gives 0, which also counts as a zoom.
         double dot = d1x * d2x + d1y * d2y;
         double x;
         double y;
         double startX;
         double startY;
         IAction action;
         //dot > 0 -> both touches move in a similar direction -> pan
         if (dot > 0){
            action = pan;
            x = last1.getX();
            y = last1.getY();
            startX = x;
            startY = y;
         }else{
            action = zoom;
            startX = (start1.getX() + start2.getX()) * 0.5;
            startY = (start1.getY() + start2.getY()) * 0.5;

            // Half the change in finger spread becomes a vertical drag from the start midpoint.
            // Spreading from 100 to 140 gives 20, so y = startY - 20.
            double d12start1 = last1.distance(last2) - start1.distance(start2);
            d12start1 *= 0.5;
            x = startX;
            y = startY - d12start1;
         }
         if (currentAction != null && currentAction != action){
            currentAction.end();
            currentAction = null;
         }

         // A new or switched action starts at the start coordinates; otherwise the current one is
         // dragged.
         if (currentAction == null){
            action.start((int)startX, (int)startY, 0, 0, 0, 0);
         }
         else{
            action.drag((int)x, (int)y);
         }
         return action;
      }

}
