/*
 * Two-finger handler that starts in full screen mode and, once five smoothed samples per finger
 * exist, locks onto pan or zoom for the rest of the gesture.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.user.client.ui.UIObject;
import com.dalvelia.web.lib.shared.client.action.IAction;

public class MultitouchGestureHandlerFixed extends MultitouchGestureHandler {

	public MultitouchGestureHandlerFixed( UIObject renditionDisplay, IAction zoom, IAction pan, IAction rotateImg ) {
		super( renditionDisplay, zoom, pan, rotateImg );
	}
	
	@Override
	public IAction start( JsArray<Touch> touches ) {
		super.start( touches );
		return fullScreen;
	}
	
	@Override
	public IAction move( JsArray<Touch> touches, IAction currentAction ) {
		if( last1 == null ) {
			last1 = new SmoothPoint();
			last2 = new SmoothPoint();
		}
		Touch touch = touches.get(0);
		last1.set( touch.getRelativeX( renditionDisplay.getElement() ), touch.getRelativeY( renditionDisplay.getElement() ) );
		touch = touches.get(1);
		last2.set( touch.getRelativeX( renditionDisplay.getElement() ), touch.getRelativeY( renditionDisplay.getElement() ) );
		// Returns null until both buffers are full; last2 fills in step with last1.
		if( !last1.isValid() ) return null;
		
		IAction action;
		if( currentAction != null && currentAction != fullScreen ) {
			// continue current action / gesture: can't switch during gesture
			action = currentAction;
		} else {
			// Compares finger displacements: moves of (10, 0) and (8, 2) give dot 80, a pan; (-10,
			// 0) and (10, 0) give -100, a zoom.
			double d1x = last1.getX()-start1.getX();
			double d1y = last1.getY()-start1.getY();
			double d2x = last2.getX()-start2.getX();
			double d2y = last2.getY()-start2.getY();
			double dot = d1x*d2x+d1y*d2y;
			if( dot > 0 ) action = pan;
			else action = zoom;
		}
		
		double moveX;
		double startX;
		double moveY;
		double startY;
		if( action == pan ) {
			startX = moveX = last1.getX();
			startY = moveY = last1.getY();
		} else {
			// Zoom is driven vertically from the start midpoint: spreading the fingers 40 px
			// further apart drags 20 px up.
			startX = (start1.getX() + start2.getX()) * 0.5;
			startY = (start1.getY() + start2.getY()) * 0.5;
			double dist = last1.distance( last2 ) - start1.distance( start2 );
			moveX = startX;
			moveY = startY - dist * 0.5;
		}
		
		// Full screen is not a pan or zoom action, so switching from it starts the new
		// action.
		if( currentAction == null || currentAction == fullScreen ) {
			// The first chosen action is started rather than dragged; later calls drag it.
			action.start( (int)startX, (int)startY, 0, 0, 0, 0 );
		} else {
			action.drag( (int)moveX, (int)moveY );
		}
		
		return action;
	}
	
}
