/*
 * Panel that holds the control areas, shows itself while the pointer is over it, and switches to a
 * hide style when the pointer leaves or two seconds after it is built. Mouse down, move and up
 * events are dispatched again, as the same native events, on the widget behind the remove
 * callback, so the view underneath keeps getting drags that start over the panel. The browser
 * context menu is blocked on the panel. The visible flag tracks which of the two style names is
 * set, and the handlers check it so they only restyle on a real change.
 */
package com.dalvelia.web.app.host.client.ovl.overlayui;

import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.HasMouseDownHandlers;
import com.google.gwt.event.dom.client.HasMouseMoveHandlers;
import com.google.gwt.event.dom.client.HasMouseOutHandlers;
import com.google.gwt.event.dom.client.HasMouseOverHandlers;
import com.google.gwt.event.dom.client.HasMouseUpHandlers;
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
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.ovl.IOverlayRemoveCallback;
import com.dalvelia.web.app.host.client.ovl.SuppressUserInterface;

public class OverlayUiContentPane extends AbsolutePanel 
	implements HasMouseOverHandlers, HasMouseOutHandlers, HasMouseDownHandlers, HasMouseMoveHandlers, HasMouseUpHandlers {
	
	protected class OverlayUiMouseOutHandler implements MouseOutHandler {

		@Override
		public void onMouseOut(MouseOutEvent event) {
			// Hides only on a change from visible to hidden.
			if (visible) {
				setStylePrimaryName("overlayui-panel-hide");
				visible = false;
			}
		}
		
	}
	
	protected class OverlayUiMouseOverHandler implements MouseOverHandler {

		@Override
		public void onMouseOver(MouseOverEvent event) {
			// While the user interface is suppressed, hovering does not reveal the panel.
			if (SuppressUserInterface.isSuppress()) {
				return;
			}
			if (!visible) {
				setStylePrimaryName("overlayui-panel-show");
				visible = true;
			}
		}
		
	}

	protected class OverlayUiMouseDownHandler implements MouseDownHandler {

		@Override
		public void onMouseDown(MouseDownEvent event) {
			// The callback must also be a Widget, or the cast fails. The same native event is
			// passed on, so its type stays mouse down even though it goes through the
			// MouseMoveEvent helper.
			MouseMoveEvent.fireNativeEvent(event.getNativeEvent(), (Widget) callback, ((Widget) callback).getElement());
		}
		
	}

	protected class OverlayUiMouseMoveHandler implements MouseMoveHandler {

		@Override
		public void onMouseMove(MouseMoveEvent event) {
			// Same forwarding as for mouse down, keeping drags over the panel reaching the view.
			MouseMoveEvent.fireNativeEvent(event.getNativeEvent(), (Widget) callback, ((Widget) callback).getElement());
		}
		
	}
	
	protected class OverlayUiMouseUpHandler implements MouseUpHandler {

		@Override
		public void onMouseUp(MouseUpEvent event) {
			MouseMoveEvent.fireNativeEvent(event.getNativeEvent(), (Widget) callback, ((Widget) callback).getElement());
		}
		
	}
	
	protected class ContextMenuSuppress implements ContextMenuHandler {

		@Override
		public void onContextMenu(ContextMenuEvent event) {
			// Stops the browser menu and keeps the event from reaching ancestor widgets.
			event.preventDefault();
			event.stopPropagation();
		}
		
	}
	
	/**
	 * Starts true to match the show style set in the constructor.
	 */
	protected boolean visible = true;

	protected IOverlayRemoveCallback callback;
	
	public OverlayUiContentPane(IOverlayRemoveCallback callback) {
		setStylePrimaryName("overlayui-panel-show");
		
		this.callback = callback;
		addMouseOverHandler(new OverlayUiMouseOverHandler());
		addMouseOutHandler(new OverlayUiMouseOutHandler());
		addMouseDownHandler(new OverlayUiMouseDownHandler());
		addMouseMoveHandler(new OverlayUiMouseMoveHandler());
		addMouseUpHandler(new OverlayUiMouseUpHandler());
		// The pane has no add method for context menus, so this handler is bound to the DOM event
		// directly.
		addDomHandler(new ContextMenuSuppress(), ContextMenuEvent.getType());

		// Hover does not cancel this timer, so it hides the panel after 2000 ms even with the
		// pointer over it; a later mouse over shows it again.
		Timer hideTimer = new Timer() {
			@Override
			public void run() {
				setStylePrimaryName("overlayui-panel-hide");
				visible = false;
			}
		};
		hideTimer.schedule(2000);
	}
	
	@Override
	public HandlerRegistration addMouseOverHandler(MouseOverHandler handler) {
		// Each add method binds the handler to the matching DOM event on this panel's element.
		return addDomHandler(handler, MouseOverEvent.getType());
	}

	@Override
	public HandlerRegistration addMouseOutHandler(MouseOutHandler handler) {
		return addDomHandler(handler, MouseOutEvent.getType());
	}
	
	@Override
	public HandlerRegistration addMouseDownHandler(MouseDownHandler handler) {
		return addDomHandler(handler, MouseDownEvent.getType());
	}

	@Override
	public HandlerRegistration addMouseMoveHandler(MouseMoveHandler handler) {
		return addDomHandler(handler, MouseMoveEvent.getType());
	}
	
	@Override
	public HandlerRegistration addMouseUpHandler(MouseUpHandler handler) {
		return addDomHandler(handler, MouseUpEvent.getType());
	}


}
