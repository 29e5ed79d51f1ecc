/*
 * Turns mouse and touch drags into values for two horizontal sliders, alpha and colorization, each
 * with a draggable handle image over a ramp. A press on a handle or ramp records which slider is
 * active and the pointer's offset. Move events on the parent panel then call move, which clamps
 * the position, repositions that slider's handle and sends the value to the parent. Release,
 * mouse-out and touch-end clear the active slider. The handle images are captured only by the
 * getters that take an Image, so those getters must be called before any drag can move a handle.
 */
package com.dalvelia.web.app.maskeditor.client.composite;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.user.client.ui.Image;

/**
 * This class implements all the event handling that may happen in the {@link MaskControlPanel}.
 */
public class MaskControlInteraction implements MouseMoveHandler, MouseUpHandler, MouseOutHandler, TouchMoveHandler, TouchEndHandler{


	/* ---------------
	 * Members
	 */

	private static final String Alpha = "ALPHA";
	/**
	 * These constants are the only values active ever holds besides null, so move compares them by
	 * identity.
	 */
	private static final String Color = "COLOR";
	
	MouseDownHandler alphaDown = new MouseDownHandler() {
		public void onMouseDown(MouseDownEvent event) {
			event.preventDefault();
			active = Alpha;
			// Keeps where on the handle the press landed, so move can hold that point under the
			// pointer instead of making the handle jump.
			activeOff = event.getX();
		}
	};

	TouchStartHandler alphaStart = new TouchStartHandler() {
		public void onTouchStart(TouchStartEvent event) {
			event.preventDefault();
			JsArray<Touch> touches = event.getTouches();
			// Takes the last entry in the touch list, the most recently added finger.
			Touch t = touches.get(touches.length() - 1);
			int x = t.getRelativeX(event.getRelativeElement());
			active = Alpha;
			activeOff = x;
		}
	};

	MouseDownHandler alphaRampDown = new MouseDownHandler() {
		public void onMouseDown(MouseDownEvent event) {
			event.preventDefault();
			active = Alpha;
			// A ramp press only arms the drag; the handle moves on the next move event. Offset 5
			// places the 11-pixel handle's centre at the pointer.
			activeOff = 5;
		}
	};

	TouchStartHandler alphaRampStart = new TouchStartHandler() {
		public void onTouchStart(TouchStartEvent event) {
			event.preventDefault();
			active = Alpha;
			activeOff = 5;
		}
	};

	MouseDownHandler colorDown = new MouseDownHandler() {
		public void onMouseDown(MouseDownEvent event) {
			event.preventDefault();
			active = Color;
			activeOff = event.getX();
		}
	};

	TouchStartHandler colorStart = new TouchStartHandler() {
		public void onTouchStart(TouchStartEvent event) {
			event.preventDefault();
			JsArray<Touch> touches = event.getTouches();
			Touch t = touches.get(touches.length() - 1);
			int x = t.getRelativeX(event.getRelativeElement());
			active = Color;
			activeOff = x;
		}
	};

	MouseDownHandler colorRampDown = new MouseDownHandler() {
		public void onMouseDown(MouseDownEvent event) {
			event.preventDefault();
			active = Color;
			activeOff = 5;
		}
	};

	TouchStartHandler colorRampStart = new TouchStartHandler() {
		public void onTouchStart(TouchStartEvent event) {
			event.preventDefault();
			active = Color;
			activeOff = 5;
		}
	};

	/**
	 * Registered on the handle images themselves, unlike the panel-level release methods below.
	 */
	MouseUpHandler mouseUp = new MouseUpHandler() {
		public void onMouseUp(MouseUpEvent event) {
			active = null;
		}
	};

	TouchEndHandler touchEnd = new TouchEndHandler() {
		public void onTouchEnd(TouchEndEvent event) {
			active = null;
		}
	};
	
	/**
	 * Null means no drag is in progress, and move then does nothing.
	 */
	protected String active = null;
	protected int activeOff = 0;
	
	protected MaskControlPanel parent;
	
	protected Image hanAlpha;
	protected Image hanColor;
	
	
	/* ---------------
	 * Construction
	 */

	public MaskControlInteraction(MaskControlPanel parent) {
		// Supplies the width for clamping, positions the handles and receives the resulting
		// values.
		this.parent = parent;
	}
	
	
	/* --------------
	 * Handler access
	 */

	public MouseDownHandler getAlphaDownHandler(Image hanAlpha) {
		// Stores the handle so move can reposition it during alpha drags.
		this.hanAlpha = hanAlpha;
		return this.alphaDown;
	}

	public TouchStartHandler getAlphaStartHandler(Image hanAlpha) {
		this.hanAlpha = hanAlpha;
		return this.alphaStart;
	}

	public MouseDownHandler getAlphaRampDownHandler() {
		return this.alphaRampDown;
	}

	public TouchStartHandler getAlphaRampStartHandler() {
		return this.alphaRampStart;
	}

	public MouseDownHandler getColorDownHandler(Image hanColor) {
		this.hanColor = hanColor;
		return this.colorDown;
	}

	public TouchStartHandler getColorStartHandler(Image hanColor) {
		this.hanColor = hanColor;
		return this.colorStart;
	}

	public MouseDownHandler getColorRampDownHandler() {
		return this.colorRampDown;
	}

	public TouchStartHandler getColorRampStartHandler() {
		return this.colorRampStart;
	}

	public MouseUpHandler getMouseUpHandler() {
		return this.mouseUp;
	}

	public TouchEndHandler getTouchEndHandler() {
		return this.touchEnd;
	}
	
	
	/* ---------------
	 * Mouse Moved
	 */

	public void onMouseMove(MouseMoveEvent event) {
		event.preventDefault();
		move(event.getX());
	}

	
	/* ---------------
	 * Touch Moved
	 */

	public void onTouchMove(TouchMoveEvent event) {
		JsArray<Touch> touches = event.getTouches();

		Touch t = touches.get(touches.length()-1);
		// Measured against the panel element, the same frame as the mouse coordinates delivered to
		// this panel-level handler.
		int x = t.getRelativeX(parent.getElement());
		
		move(x);
	}

	
	/* ---------------
	 * Mouse Moved / Touch Moved [ Common ]
	 */

	protected void move(int x) {
		
		if (active == null)
			return;
		
		// handle adjustment
		int width = parent.getOffsetWidth() - 10;
		// The track is the panel width minus 10, and pos is clamped to [0, width]. Example: panel
		// 210 gives width 200, and a pointer at 150 with offset 5 gives pos 145.
		int pos = x - activeOff;
		
		if (pos < 0)
			pos = 0;
		if (pos > width)
			pos = width;
		
		if (active == Alpha) {
			
			// Alpha goes through the non-linear mapping: pos 145 of 200 gives 0.725, then
			// (0.725-0.25)*2 = 0.95.
			double rel = dis2rel(width, pos);
			parent.setWidgetPosition(hanAlpha, pos, 5);
			parent.sendUpdateAlpha(rel);
		}

		else if (active == Color) {
			
			// Colorization is linear across the track, so pos 145 of 200 gives 0.725. The row y of
			// 25 matches where the panel places this handle.
			double rel = pos / (double)width;
			parent.setWidgetPosition(hanColor, pos, 25);
			parent.sendUpdateColor(rel);
		}
	}

	
	/* ---------------
	 * Mouse Up / Mouse Out / Touch End
	 */

	public void onMouseUp(MouseUpEvent event) {
		if (active == null)
			return;

		this.active = null;
	}

	public void onMouseOut(MouseOutEvent event) {
		event.stopPropagation();
		if (active == null)
			return;

		this.active = null;
	}
	
	public void onTouchEnd(TouchEndEvent event) {
		if (active == null)
			return;

		this.active = null;
	}
	
	
	/* -----------
	 * Helpers
	 */

	public static int rel2dis(int width, double rel) {
		// Maps alpha to a pixel offset. Values in [0,1] land in the middle half of the track.
		// Negative values are halved and values above 1 become 0.5*(rel+1) before that mapping.
		// Example: rel -1 becomes -0.5, then 0, giving pixel 0.
		if (rel < 0)
			rel *= 0.5;
		else if (rel > 1.0)
			rel = 0.5 * (rel + 1);
		
		rel = rel * 0.5 + 0.25;
		return (int)(rel*width);
	}

	/**
	 * Inverse of rel2dis. The left end gives (0-0.25)*2 = -0.5, doubled to -1. The right end gives
	 * 1.5, which becomes 2. The track therefore spans alpha from -1 to 2.
	 */
	public static double dis2rel(int width, int pos) {
		double rel = pos / (double)width;
		rel = (rel-0.25)*2;
		if (rel < 0)
			rel *= 2;
		else if (rel > 1.0)
			rel = 2*rel-1;
		return rel;
	}
	
}
