/*
 * Base for two-finger gesture handling on a rendition display: start records the first two touch
 * positions relative to the display element, subclasses decide in move which of the zoom, pan,
 * rotate or full screen actions to drive, and end resets the smoothing state and ends the current
 * action. Touch positions are smoothed through SmoothPoint, a five-sample ring buffer.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.user.client.ui.UIObject;
import com.dalvelia.web.lib.shared.client.action.IAction;

public abstract class MultitouchGestureHandler {
	
	protected class Point {
		public int x;
		public int y;
		
		public void set( int x, int y ) {
			this.x = x;
			this.y = y;
		}
		
		public int getX() { return x; }
		public int getY() { return y; }
		
		public double distance( Point other ) {
			double x1 = getX();
			double y1 = getY();
			double x2 = other.getX();
			double y2 = other.getY();
			return Math.sqrt( (x2-x1)*(x2-x1) + (y2-y1)*(y2-y1) );
		}
		
		@Override
		public String toString() {
			return "(" + getX() + "|" + getY() + ")";
		}
	}
	
	public class SmoothPoint {
		protected Point[] pts = new Point[5];
		protected int count = 0;
		public SmoothPoint() {
			for( int i = 0; i < pts.length; i++ ) {
				pts[i] = new Point();
			}
		}
		
		/**
		 * Writes cyclically, so after seven calls the slots hold calls 6, 7, 3, 4, 5.
		 */
		public void set( int x, int y ) {
			Point p = pts[ count % pts.length ];
			p.x = x;
			p.y = y;
			count++;
		}
		
		/**
		 * Averages the filled slots: after samples 10, 20, 30 the result is 20; with no samples it
		 * is NaN from 0.0 / 0.
		 */
		public double getX() {
			int l = Math.min( count, pts.length );
			int sum = 0;
			for( int i = 0; i < l; i++ ) {
				sum += pts[i].x;
			}
			return ((double)sum) / l;
		}
		
		public double getY() {
			int l = Math.min( count, pts.length );
			int sum = 0;
			for( int i = 0; i < l; i++ ) {
				sum += pts[i].y;
			}
			return ((double)sum) / l;
		}
		
		/**
		 * True once all five slots hold a sample.
		 */
		public boolean isValid() {
			if( count < pts.length ) return false;
			return true;
		}
		
		public double distance( SmoothPoint other ) {
			double x1 = getX();
			double y1 = getY();
			double x2 = other.getX();
			double y2 = other.getY();
			return Math.sqrt( (x2-x1)*(x2-x1) + (y2-y1)*(y2-y1) );
		}

		@Override
		public String toString() {
			return "(" + getX() + "|" + getY() + ")";
		}
	}

	protected UIObject renditionDisplay; // needed for position of event 

	protected IAction zoom;
	protected IAction pan;
	protected IAction rotateImg;
	protected IAction fullScreen = new FullScreenAction();
	
	protected SmoothPoint last1;
	protected SmoothPoint last2;
	protected Point start1 = new Point();
	protected Point start2 = new Point();
	protected double lastDist = -1;
		
	public MultitouchGestureHandler( UIObject renditionDisplay, IAction zoom, IAction pan, IAction rotateImg ) {
		this.renditionDisplay = renditionDisplay;
		this.zoom = zoom;
		this.pan = pan;
		this.rotateImg = rotateImg;
	}
	
	/**
	 * Needs at least two touches; returns zoom as the initial action.
	 */
	public IAction start( JsArray<Touch> touches ) {
		Touch touch = touches.get(0);
		start1.set( touch.getRelativeX( renditionDisplay.getElement() ), touch.getRelativeY( renditionDisplay.getElement() ) );
		touch = touches.get(1);
		start2.set( touch.getRelativeX( renditionDisplay.getElement() ), touch.getRelativeY( renditionDisplay.getElement() ) );
		return zoom;
	}
	
	public abstract IAction move( JsArray<Touch> touches, IAction currentAction );
	
	/**
	 * Returns null so the caller's current action can be cleared.
	 */
	public IAction end( IAction currentAction ) {
		last1 = null;
		last2 = null;
		lastDist = -1;
		if( currentAction != null ) currentAction.end();
		return null;
	}
	
}
