/*
 * Maps mouse, wheel, click and drag-and-drop events on a rendition display to actions built from
 * the mouseInteraction configuration. Buttons are keyed by plain, ctrl and double-click variants.
 * onMouseDown records buttonDown, onMouseMove drags the matching action while it is set, and
 * onMouseUp ends the action and clears it. Event coordinates are converted with the local target's
 * unscaled before use. The local user interaction sees down, move and up first and can consume
 * them. Hover and focus state are reported to HoverAction and KeyShortcuts, and a drop sends an
 * apply command addressed to the rendition's UI path.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.host.client.HostMsgWrapper;
import com.dalvelia.web.app.host.client.ILocalManipulationTarget;
import com.dalvelia.web.app.host.client.gui.display.GeneralDisplay;
import com.dalvelia.web.app.host.client.keys.KeyShortcuts;
import com.dalvelia.web.app.host.client.ovl.contextmenu.action.ActionFactory;
import com.dalvelia.web.app.host.client.ui.LocalUserInteraction;
import com.dalvelia.web.lib.shared.client.action.IAction;
import com.dalvelia.web.lib.shared.client.utils.MouseWheelUtils;

public class GeneralInteractionStandard implements IRenditionInteraction, MouseMoveHandler,
		MouseDownHandler, MouseUpHandler, MouseOverHandler, MouseOutHandler, 
		MouseWheelHandler, ClickHandler, DoubleClickHandler, DropHandler, DragOverHandler {

	protected RenditionInfo renInfo;
	/**
	 * The native button pressed at mouse down, or -1 while no button is held. Moves only drag
	 * while it is set, and mouse up ends the action of this button, not of the button reported at
	 * release.
	 */
	protected int buttonDown = -1;

	protected LocalUserInteraction loci;

	protected IAction leftButton;
	protected IAction middleButton;
	protected IAction rightButton;
	protected IAction scrollWheel;

	protected IAction ctrl_leftButton;
	protected IAction ctrl_middleButton;
	protected IAction ctrl_rightButton;
	protected IAction ctrl_scrollWheel;

	protected IAction dbl_leftButton;
	protected IAction dbl_middleButton;

	protected ILocalManipulationTarget locTarget;

	protected AbsolutePanel panel;

	public GeneralInteractionStandard() {
	}

	@Override
	public void register(GeneralDisplay renditionDisplay, RenditionInfo renInfo, LocalUserInteraction loci, JSONObject mouseInteraction) {
		this.renInfo = renInfo;
		this.loci = loci;
		
		this.locTarget = renInfo.localTarget;

		this.panel = renditionDisplay;

		// Without a configuration, every action field stays null and getAction and getScroll
		// return null, so the events are still consumed but trigger nothing.
		if(mouseInteraction != null) {
			leftButton = ActionFactory.getInstance().createAction(mouseInteraction.get("left"), renInfo);
			middleButton = ActionFactory.getInstance().createAction(mouseInteraction.get("middle"), renInfo);
			rightButton = ActionFactory.getInstance().createAction(mouseInteraction.get("right"), renInfo);

			ctrl_leftButton = ActionFactory.getInstance().createAction(mouseInteraction.get("ctrl+left"), renInfo);
			ctrl_middleButton = ActionFactory.getInstance().createAction(mouseInteraction.get("ctrl+middle"), renInfo);
			ctrl_rightButton = ActionFactory.getInstance().createAction(mouseInteraction.get("ctrl+right"), renInfo);

			scrollWheel = ActionFactory.getInstance().createAction(mouseInteraction.get("scroll"), renInfo);
			ctrl_scrollWheel = ActionFactory.getInstance().createAction(mouseInteraction.get("ctrl+scroll"), renInfo);

			dbl_leftButton = ActionFactory.getInstance().createAction(mouseInteraction.get("dbl-left"), renInfo);
			dbl_middleButton = ActionFactory.getInstance().createAction(mouseInteraction.get("dbl-middle"), renInfo);
		}

		renditionDisplay.addMouseMoveHandler(this);
		renditionDisplay.addMouseDownHandler(this);
		renditionDisplay.addMouseUpHandler(this);
		renditionDisplay.addMouseOverHandler(this);
		renditionDisplay.addMouseOutHandler(this);

		renditionDisplay.addMouseWheelHandler(this);

		renditionDisplay.addClickHandler(this);
		renditionDisplay.addDoubleClickHandler(this);

		renditionDisplay.addDragOverHandler(this);
		renditionDisplay.addDropHandler(this);
	}

	/**
	 * Button values are GWT's native codes: 1 left, 2 right, 4 middle. A double click maps only
	 * left and middle, and other buttons fall through to the ctrl or plain mapping. The ctrl state
	 * is read from the event passed in, so each call looks up the action again for that event.
	 */
	protected IAction getAction(int button, boolean dblClick, NativeEvent ne) {
		if(dblClick) {
			if(button == 1) 
				return dbl_leftButton;
			if(button == 4) 
				return dbl_middleButton;
		}

		if(ne.getCtrlKey()) {
			if(button == 1) return ctrl_leftButton;
			if(button == 4) return ctrl_middleButton;
			if(button == 2) return ctrl_rightButton;
		} else {
			if(button == 1) return leftButton;
			if(button == 4) return middleButton;
			if(button == 2) return rightButton;
		}

		return null;
	}

	protected IAction getScroll(NativeEvent ne) {
		if(ne.getCtrlKey())
			return ctrl_scrollWheel;
		return scrollWheel;
	}

	@Override
	public void onMouseDown(MouseDownEvent me) {
		// Focus is taken before anything else, so keyboard shortcuts reach this rendition even
		// when the press is consumed locally.
		KeyShortcuts.getInstance().grabFocus();

		me.preventDefault();
		me.stopPropagation();

		int xCoord = (int) locTarget.unscaled(me.getX());
		int yCoord = (int) locTarget.unscaled(me.getY());
		
		// Recorded before the local check, so later moves and the release see the held button even
		// when the local interaction takes the press.
		buttonDown = me.getNativeButton();
		
		// Local user interaction
		if(loci.onMouseDown(me, xCoord, yCoord, buttonDown)) {
			return;
		}

		IAction ac = getAction(buttonDown, false, me.getNativeEvent());
		if(ac != null) {
			ac.start(xCoord, yCoord, 0, 0, 0, 0);
		}
	}

	@Override
	public void onMouseMove(MouseMoveEvent me) {
		int xCoord = (int) locTarget.unscaled(me.getX());
		int yCoord = (int) locTarget.unscaled(me.getY());

		String renId = renInfo.getRenId();
		if(renId != null) {
			// The hover is reported on every move, pressed or not, and before the local
			// interaction can consume the event.
			HoverAction.getInstance().hover(renInfo.getDsNr(), renId, xCoord, yCoord);
		}

		// Local user interaction
		if(loci.onMouseMove(me, xCoord, yCoord)) {
			return;
		}
		
		if(buttonDown == -1) {
			return;
		}
		
		IAction ac = getAction(buttonDown, false, me.getNativeEvent());
		if(ac != null) {
			ac.drag(xCoord, yCoord);
		}
	}

	@Override
	public void onMouseUp(MouseUpEvent me) {
		me.preventDefault();
		me.stopPropagation();

		// Local user interaction
		if(loci.onMouseUp(me, 
				(int) locTarget.unscaled(me.getX()), (int) locTarget.unscaled(me.getY()),
				me.getX(), me.getY(), 
				me.getNativeButton(), false)) {
			// Cleared on this early return too, otherwise the next move would keep dragging.
			buttonDown = -1;
			return;
		}

		IAction ac = getAction(buttonDown, false, me.getNativeEvent());
		if(ac != null) {
			ac.end();
		}

		// Reset even when no action matched.
		buttonDown = -1;
	}

	@Override
	public void onClick(ClickEvent ce) {
		// Single clicks are swallowed here. Presses and releases are handled through mouse down
		// and up instead.
		ce.preventDefault();
		ce.stopPropagation();
	}

	@Override
	public void onDoubleClick(DoubleClickEvent de) {
		de.preventDefault();
		de.stopPropagation();
		IAction ac = getAction(de.getNativeButton(), true, de.getNativeEvent());
		if(ac != null) {
			// A double click runs the action once as a single event, carrying the rendition's ibx
			// number and the native button.
			ac.single((int) locTarget.unscaled(de.getX()), (int) locTarget.unscaled(de.getY()), renInfo.getIbxNr(), de.getNativeButton());
		}
	}

	//********* SCROLLING ********

	@Override
	public void onMouseWheel(MouseWheelEvent event) {
		String renId = renInfo.getRenId();
		if(renId != null) {
			HoverAction.getInstance().scroll(renId, renInfo.getTilePath());
		}

		IAction ac = getScroll(event.getNativeEvent());
		if(ac != null) {
			// The wheel action receives the raw event coordinates rather than unscaled ones, and
			// the vertical tick count comes from MouseWheelUtils.
			ac.scroll(0, MouseWheelUtils.getTicks(event), 0, event.getX(), event.getY());
		}
	}

	// ********* END OF SCROLLING ********

	@Override
	public void onMouseOut(MouseOutEvent event) {
	}

	@Override
	public void onMouseOver(MouseOverEvent event) {
		// Pointing at a rendition makes it the keyboard-shortcut target, by its ds and ibx
		// numbers.
		KeyShortcuts.getInstance().setFocusDsNr(renInfo.getDsNr());
		KeyShortcuts.getInstance().setFocusIbxNr(renInfo.getIbxNr());
	}

	@Override
	public void onDragOver(DragOverEvent event) {
		event.preventDefault();
		event.stopPropagation();

		// The drag feedback is shown on the display's grandparent panel
		AbsolutePanel left = (AbsolutePanel)panel.getParent().getParent();

		DragDropUtil.handleDrag(event, left, HostMsgWrapper.Msg.DnDApplySetup());
	}

	@Override
	public void onDrop(DropEvent event) {
		event.preventDefault();
		event.stopPropagation();

		// The drop target is given as this rendition's UI path under "dst", with the command
		// "apply".
		JSONObject cmd = new JSONObject();
		cmd.put("cmd", new JSONString("apply"));
		cmd.put("dst", new JSONString(renInfo.getUIPath()));

		DragDropUtil.handleDrop(event, cmd);
	}

}
