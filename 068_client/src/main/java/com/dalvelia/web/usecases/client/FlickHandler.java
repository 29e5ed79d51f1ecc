package com.dalvelia.web.usecases.client;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.event.shared.HasHandlers;
import com.google.gwt.user.client.Timer;

/** 
 * FlickHandler allows us to move an interface component by first sending touch and mouse move events to it and then automatically generating events to simulate further movement by slowly animating the component after the user has just flicked it and release the mouse/finger. 
 * The last generated event is a Mouse Up (with just fired event position).
 */
public class FlickHandler implements MouseDownHandler, MouseMoveHandler, MouseUpHandler, TouchStartHandler,TouchMoveHandler,TouchEndHandler {

	/**
	 * Each user event is forwarded to this object only for the handler interfaces it implements.
	 */
	protected Object handler;
	protected HasHandlers target;

	protected AvgInteraction history = new AvgInteraction();
	protected Flicker flicker;
	protected Touch last;

	public FlickHandler(Object handler,HasHandlers target) {
		this.handler=handler;
		this.target=target;
	}

	/**
	 * Flicker is in charge of creation and sending artificial (injected) events to simulate flicking motion. 
	 */
	protected abstract class Flicker extends Timer {
		/**
		 * Flick steps happen every 25 ms, so the speed in pixels per second is converted to pixels
		 * per step.
		 */
		protected final static int sched = 25; // interval between flick steps in milliseconds
		protected double incX;
		protected double incY;
		protected int delX;
		protected int delY;

		public Flicker(Interaction ia) {
			// ia.time is never zero here, because both callers skip flicking when time is 0. For
			// example, 200 px over 100 ms gives 2000 px/s, which is 50 px per 25 ms step.
			double xps = (double)ia.scrX/(double)ia.time*1000.0;
			double yps = (double)ia.scrY/(double)ia.time*1000.0;

			// convert pixels per second to pixel increment of sched interval
			incX = (int)(xps/1000.0*(double)sched);
			incY = (int)(yps/1000.0*(double)sched);
		}

		protected abstract void progress();

		protected abstract void finish();

		public void run() {
			// if the motion stopped, get out
			if(Math.abs(incX)<1.0&&Math.abs(incY)<1.0) {
				finish();
				// Clearing flicker lets the user move and touch events through again.
				flicker=null;
				return;
			}
			// update total accumulated deltas
			delX = (int)(delX + incX);
			delY = (int)(delY + incY);
			// slow down for the next round by 5%
			incX*=0.95;
			incY*=0.95;
			// do the progress notification
			progress();
			// schedule that we will be called again soon
			this.schedule(sched);
		}

		/** 
		 * Forcefully stop the flicker and generate the last event - mouse up (with just fired event position).
		 */ 
		public void stop() {
			finish();
			flicker=null;
			super.cancel();
		}
	}

	/**
	 * FlickerMouse is in charge of creation events that simulate a mouse.
	 * We simulate flicking by accelerating the incoming event position by keeping a history buffer of 
	 * past events in history. 
	 * For simplicity we throw away this history when we are just flicking on the UI.
	 */
	protected class FlickerMouse extends Flicker {

		protected int detail;
		protected int screenX;
		protected int screenY;
		protected int clientX;
		protected int clientY;
		protected boolean ctrlKey;
		protected boolean altKey;
		protected boolean shiftKey;
		protected boolean metaKey;
		protected int button;

		public FlickerMouse(Interaction ia,
				int detail,
				int screenX,
				int screenY,
				int clientX,
				int clientY,
				boolean ctrlKey,
				boolean altKey,
				boolean shiftKey,
				boolean metaKey,
				int button) {
			super(ia);
			this.detail=detail;
			this.screenX=screenX;
			this.screenY=screenY;
			this.clientX=clientX;
			this.clientY=clientY;
			this.ctrlKey=ctrlKey;
			this.altKey=altKey;
			this.shiftKey=shiftKey;
			this.metaKey=metaKey;
			this.button=button;
		}

		@Override
		protected void progress() {
			// Button 4 marks an injected move, and onMouseMove lets only events with the middle
			// button through while a flick runs.
			NativeEvent ne = Document.get().createMouseMoveEvent(0, screenX + delX, screenY + delY, clientX + delX, clientY + delY, ctrlKey, altKey, shiftKey, metaKey, 4); // NativeEvent.getButton=4 in the middle
			DomEvent.fireNativeEvent(ne, target);
		}

		@Override
		protected void finish() {
			// The final mouse up carries the original button and detail, placed at the accumulated
			// flick offset.
			NativeEvent ne = Document.get().createMouseUpEvent(detail, screenX + delX, screenY + delY, clientX + delX, clientY + delY, ctrlKey, altKey, shiftKey, metaKey, button);
			DomEvent.fireNativeEvent(ne, target);
		}

	}

	/**
	 * Single interaction values
	 */
	protected class Interaction {
		public int scrX;
		public int scrY;
		public long time;
	}

	/**
	 * Keep average values from previous interactions (averaged by time)
	 * We simulate this by moving the first of the buffer and averaging
	 * X,Y and time from particular interactions to get average interaction values.
	 *
	 * We also filter out any duplicate positions.
	 * 
	 */
	protected class AvgInteraction {

		protected boolean active = false;
		/**
		 * This is a ring of 5 samples. The distance and time are measured from the oldest kept
		 * sample (fr) to the newest (to).
		 */
		protected Interaction last[] = new Interaction[5];
		protected int fr=0;
		protected int to=0;

		public AvgInteraction() {
			for(int i=0;i<last.length;i++)last[i]=new Interaction();
		}

		public void reset(int x,int y) {
			fr=0;
			to=0;
			last[to].scrX=x;
			last[to].scrY=y;
			last[to].time=System.currentTimeMillis(); 
			active=true;
		}

		public void add(int x,int y) {
			if(!active)return;
			// A repeated position is dropped, so a mouse that has stopped does not add samples
			// with zero distance.
			if(last[to%last.length].scrX==x&&last[to%last.length].scrY==y)return; // duplicates
			to++;
			// Once the ring wraps, fr trails to by 4. For example, at to=7, fr=3, and the slots
			// used are 3 and 2.
			if(to>(last.length-1))fr=to-(last.length-1);
			int modTo = to % last.length;
			last[modTo].scrX=x;
			last[modTo].scrY=y;
			last[modTo].time=System.currentTimeMillis();
		}

		public Interaction finish() {
			// This returns null after a release with no press or touch start before it, or after a
			// second release.
			if(!active)return null;
			active=false;
			return get();
		}

		public Interaction get() {
			int modTo = to % last.length;
			int modFr = fr % last.length;
			Interaction ia = new Interaction();

			ia.time = last[modTo].time-last[modFr].time; // in milliseconds
			ia.scrX = last[modTo].scrX-last[modFr].scrX; // in pixels
			ia.scrY = last[modTo].scrY-last[modFr].scrY; // in pixels

			return ia;
		}
	}

	@Override
	public void onMouseDown(MouseDownEvent event) {
		if(flicker!=null)flicker.stop(); // we hit to pause the flicker
		history.reset(event.getScreenX(), event.getScreenY());
		if(handler instanceof MouseDownHandler)((MouseDownHandler)handler).onMouseDown(event);
	}

	@Override
	public void onMouseMove(MouseMoveEvent event) {
		// A user move that arrives while a flick is running is ignored, so it does not fight the
		// injected moves.
		if(flicker!=null&&event.getNativeButton()!=NativeEvent.BUTTON_MIDDLE) return; // if we are flicking and the generated event didn't come throw, we ignore the event from the user
		history.add(event.getScreenX(), event.getScreenY());
		if(handler instanceof MouseMoveHandler)((MouseMoveHandler)handler).onMouseMove(event);
	}

	@Override
	public void onMouseUp(MouseUpEvent event) {
		Interaction ia = history.finish();
		// check if all values are all over 0 OR if smaller than some velocity
		if(ia==null||ia.time==0||(Math.abs((double)ia.scrX/(double)ia.time)<0.1&&Math.abs((double)ia.scrY/(double)ia.time)<0.1)) {
			// no flick detection, just forward the event
			if(handler instanceof MouseUpHandler)((MouseUpHandler)handler).onMouseUp(event);
		} else { 
			// we will generate artificial Motion events to simulate flick, the last flick event will be MouseUp (as we do here)
			flicker=new FlickerMouse(ia,1,event.getScreenX(),event.getScreenY(),event.getClientX(),event.getClientY(),event.isControlKeyDown(),event.isAltKeyDown(),event.isShiftKeyDown(),event.isMetaKeyDown(),event.getNativeButton());
			// The first step runs 5 ms later. The user's release is swallowed, and the flicker's
			// finish() sends the release in its place.
			flicker.schedule(5);
			event.preventDefault();
			event.stopPropagation(); // and eat the MouseUp
		}
	}

	@Override
	public void onTouchStart(TouchStartEvent event) {
		if(flicker!=null)flicker.stop(); // we hit to pause the flicker
		JsArray<Touch> touches = event.getTargetTouches();
		// This assumes at least one target touch and uses only the first one.
		Touch touch = touches.get(0);
		history.reset(touch.getScreenX(), touch.getScreenY());
		if(handler instanceof TouchStartHandler)((TouchStartHandler)handler).onTouchStart(event);
	}

	@Override
	public void onTouchMove(TouchMoveEvent event) {
		// While a flick is running, touch moves are neither recorded nor forwarded.
		if(flicker!=null) return; // we will generate our own artificial events, drop other fake events from UI
		JsArray<Touch> touches = event.getTargetTouches();
		Touch touch = touches.get(0);
		// The last touch is kept because a touch end has no target touches left to read a position
		// from.
		last = touch;
		history.add(touch.getScreenX(), touch.getScreenY());
		if(handler instanceof TouchMoveHandler)((TouchMoveHandler)handler).onTouchMove(event);
	}

	@Override
	public void onTouchEnd(TouchEndEvent event) {
		Interaction ia = history.finish();
		// check if all values are all over 0 OR if smaller than some velocity
		if(ia==null||ia.time==0||(Math.abs((double)ia.scrX/(double)ia.time)<0.1&&Math.abs((double)ia.scrY/(double)ia.time)<0.1)) {
			// no flick detection, just forward the event
			if(handler instanceof TouchEndHandler)((TouchEndHandler)handler).onTouchEnd(event);
		} else { 
			// we will generate artificial Motion events to simulate flick, the last flick event will be MouseUp (as we do here)
			flicker=new FlickerMouse(ia,1,last.getScreenX(),last.getScreenY(),last.getClientX(),last.getClientY(),false,false,false,false,NativeEvent.BUTTON_LEFT);
			flicker.schedule(5);
			event.preventDefault();
			event.stopPropagation(); // and eat the MouseUp
		}
	}

}
