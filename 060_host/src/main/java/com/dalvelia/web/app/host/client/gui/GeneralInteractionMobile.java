/*
 * Turns touch gestures on a rendition display into the configured actions. One finger is treated
 * like a mouse, and the button is chosen by where the touch lands. Two or more fingers go to a
 * multitouch gesture handler. On start, move and end, the local user interaction is asked first,
 * and a true result skips the action. The fields singleTouch, multiTouch and the last and initial
 * coordinates carry state from one touch event to the next.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.TouchCancelEvent;
import com.google.gwt.event.dom.client.TouchCancelHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.ILocalManipulationTarget;
import com.dalvelia.web.app.host.client.gui.display.GeneralDisplay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.action.ActionFactory;
import com.dalvelia.web.app.host.client.ui.LocalUserInteraction;
import com.dalvelia.web.lib.shared.client.action.IAction;

public class GeneralInteractionMobile implements IRenditionInteraction, TouchStartHandler,
		TouchMoveHandler, TouchEndHandler, TouchCancelHandler {

	protected GeneralDisplay renditionDisplay;

	protected LocalUserInteraction loci;

	/**
	 * Last touch position relative to the display element, updated on every start and move.
	 */
	protected int lastXCoord;
	/**
	 * Position at touch start, kept so a right-button drag can be replayed as an offset from the
	 * display centre.
	 */
	protected int initialXCoord = 0;

	protected int lastYCoord;
	protected int initialYCoord = 0;

	protected IAction leftButton;
	protected IAction middleButton;
	protected IAction rightButton;
	protected IAction scrollWheel;
	protected IAction windowButton;

	protected IAction singleTouch;
	protected IAction multiTouch;

	/**
	 * Created on the first multi-finger touch and reused for all later ones.
	 */
	protected MultitouchGestureHandler multiHandler;

	protected IAction fullScreen;

	protected ILocalManipulationTarget locTarget;

	public GeneralInteractionMobile() {
	}

	@Override
	public void register(GeneralDisplay renditionDisplay, RenditionInfo renInfo, LocalUserInteraction loci, JSONObject mouseInteraction) {
		this.renditionDisplay = renditionDisplay;
		this.loci = loci;

		this.locTarget = renInfo.localTarget;
		
		if(mouseInteraction != null) {
			leftButton = ActionFactory.getInstance().createAction(mouseInteraction.get("left"), renInfo);
			middleButton = ActionFactory.getInstance().createAction(mouseInteraction.get("middle"), renInfo);
			rightButton = ActionFactory.getInstance().createAction(mouseInteraction.get("right"), renInfo);
			scrollWheel = ActionFactory.getInstance().createAction(mouseInteraction.get("scroll"), renInfo);
			windowButton = ActionFactory.getInstance().createAction(mouseInteraction.get("ctrl+middle"), renInfo);
		}
		
		renditionDisplay.addTouchStartHandler(this);
		renditionDisplay.addTouchMoveHandler(this);
		renditionDisplay.addTouchEndHandler(this);
		renditionDisplay.addTouchCancelHandler(this);

		fullScreen = new FullScreenAction();
	}

	/**
	 * Button codes are the ones getButton produces: 1 left, 2 right, 4 middle, 8 scroll, and 9 (1
	 * + 8) for the window button. Any other code returns null.
	 */
	protected IAction getAction(int button) {
		if(button == 1) return leftButton;
		if(button == 4) return middleButton;
		if(button == 2) return rightButton;
		if(button == 8) return scrollWheel;
		if(button == 9) return windowButton;

		return null;
	}

	@Override
 	public void onTouchStart(TouchStartEvent touchEvent) {
		touchEvent.preventDefault();
		touchEvent.stopPropagation();

		// Uses the last entry of the touch list for the coordinates. The list length decides
		// between the single and the multi path.
		JsArray<Touch> touches = touchEvent.getTouches();
		Touch touch = touches.get(touches.length() - 1);

		initialXCoord = lastXCoord = touch.getRelativeX(renditionDisplay.getElement());
		initialYCoord = lastYCoord = touch.getRelativeY(renditionDisplay.getElement());

		if(touches.length() == 1) {
			// getButton here and again in singleStart reads the lastXCoord and lastYCoord just
			// set. With a 1000x500 display, (900, 450) gives 8, (900, 200) gives 2, (100, 300)
			// gives 9 and (500, 250) gives 1.
			if(loci.onMouseDown(touchEvent, lastXCoord, lastYCoord, getButton()))
				return;
			singleStart();
		} else
			multiStart(touches);
	}
	
	// Maps the touch position to a virtual button: bottom strip scrolls, right strip is the
	// right button, the outer top/left border the window button, the rest the left button
	protected int getButton() {
		int wi = renditionDisplay.getWidth();
		int hi = renditionDisplay.getHeight();
		
		// The order of the checks matters: the bottom strip wins over the right strip, so the
		// bottom-right corner scrolls instead of right-clicking.
		if(lastYCoord > hi * 0.8) return 8;
		if(lastXCoord > wi * 0.8) return 2;
		if(lastXCoord < wi * 0.2 || lastYCoord < hi * 0.2) return 1 + 8;
		
		return 1;
	}

	private void singleStart() {
		int buttonDown = getButton();
		singleTouch = getAction(buttonDown);
		if(singleTouch != null) {
			int xC = lastXCoord, yC = lastYCoord;

			// The right-button action starts at the display centre, not at the finger. singleMove
			// then moves it by the finger's offset from the start point.
			if(singleTouch == rightButton) {
				xC = renditionDisplay.getWidth() / 2;
				yC = renditionDisplay.getHeight() / 2;
			}

			singleTouch.start(xC, yC, 0, 0, 0, 0);
		}
	}

	private void multiStart(JsArray<Touch> touches) {
		// A second finger ends any running single-touch action, so the two paths never drive
		// actions at the same time.
		if(singleTouch != null) {
			singleTouch.end();
			singleTouch = null;
		}

		if(multiHandler == null) {
			multiHandler = new MultitouchGestureHandlerFixed(renditionDisplay, rightButton, middleButton, null);
		}

		multiTouch = multiHandler.start(touches);
	}

	@Override
	public void onTouchMove(TouchMoveEvent touchEvent) {
		touchEvent.preventDefault();
		touchEvent.stopPropagation();

		JsArray<Touch> touches = touchEvent.getTouches();
		Touch touch = touches.get(touches.length() - 1);
		
		lastXCoord = touch.getRelativeX(renditionDisplay.getElement());
		lastYCoord = touch.getRelativeY(renditionDisplay.getElement());

		if(touches.length() == 1) {
			// Local user interaction
			if(loci.onMouseMove(touchEvent, lastXCoord, lastYCoord)) {
				return;
			}
			singleMove();
		} else
			multiMove(touches);
	}

	private void singleMove() {
		if(singleTouch != null) {
			int xC = lastXCoord, yC = lastYCoord;

			if(singleTouch == rightButton) {
				// For example, an 800x600 display with a touch that starts at (100, 100) and moves
				// to (130, 90) gives a drag to (430, 290).
				xC = renditionDisplay.getWidth() / 2 + (lastXCoord - initialXCoord);
				yC = renditionDisplay.getHeight() / 2 + (lastYCoord - initialYCoord);
			}

			boolean handledLocally = false;

			if(singleTouch != null && (!handledLocally)) 
				singleTouch.drag(xC, yC);
		}
	}

	private void multiMove(JsArray<Touch> touches) {
		multiTouch = multiHandler.move(touches, multiTouch);
	}

	@Override
	public void onTouchEnd(TouchEndEvent touchEvent) {
		touchEvent.preventDefault();
		touchEvent.stopPropagation();

		// Nothing ends while any finger is still down, so a gesture ends only when the last finger
		// lifts.
		if(touchEvent.getTouches().length() != 0) return;

		IAction lastSingleTouch = singleTouch;
		IAction lastMultiTouch = multiTouch;

		// Both fields are cleared before dispatch, so the state is reset even when the local
		// interaction consumes the end.
		singleTouch = null;
		multiTouch = null;

		// A single touch, or a touch that never started any action, is reported as a left-button
		// mouse up at the last position. Only a gesture that has a multitouch action goes to the
		// multitouch handler.
		if(lastSingleTouch != null || lastMultiTouch == null) {
			if(loci.onMouseUp(touchEvent, lastXCoord, lastYCoord, lastXCoord, lastYCoord, 1, true))
				return;

			if(lastSingleTouch != null)
				singleEnd(lastSingleTouch);
		} else
			multiEnd(lastMultiTouch);
	}

	private void singleEnd(IAction lastSingleTouch) {
		lastSingleTouch.end();
	}

	private void multiEnd(IAction lastMultiTouch) {
		multiHandler.end(lastMultiTouch);
	}

	@Override
	public void onTouchCancel(TouchCancelEvent touchEvent) {
	}
}
