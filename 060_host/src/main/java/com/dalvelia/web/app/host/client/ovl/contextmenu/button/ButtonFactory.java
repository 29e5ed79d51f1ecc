/*
 * Builds context-menu push buttons from a JSON descriptor and wires their mouse and touch events
 * to IAction objects obtained from ActionFactory. Each button gets its own TouchInfo that its
 * handlers share: a press records the start position and button, moves forward drag coordinates
 * and may suppress the click, and a release ends the action and, unless suppressed, fires
 * single(). A right mouse press, or a touch held over one second, selects the right-button action
 * when the descriptor yields one. Hover state is kept in a static field shared by every button
 * this factory builds, and a property listener is attached last.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.button;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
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
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PushButton;
import com.dalvelia.web.app.host.client.WebApp;
import com.dalvelia.web.app.host.client.gui.HoverAction;
import com.dalvelia.web.app.host.client.ovl.contextmenu.action.ActionFactory;
import com.dalvelia.web.app.host.client.ovl.contextmenu.propertylistener.PropertyListenerFactory;
import com.dalvelia.web.lib.shared.client.action.IAction;

public class ButtonFactory {

	/**
	 * Eagerly created single instance; the factory has no instance fields, so all callers can
	 * share it.
	 */
	private static ButtonFactory instance = new ButtonFactory();
	public static ButtonFactory getInstance() {
		return instance;
	}

	/**
	 * Last button the mouse entered, shared by all buttons from this factory; mouse over sets it
	 * and mouse out clears it, so a non-null value on entering a different button means no mouse
	 * out was handled for the old one.
	 */
	private static PushButton hoverLeakBug = null;
	
	/**
	 * A private class used to maintain touch information between the different
	 * events.
	 */
	private class TouchInfo {
		// Fields -----------------------------------------------------------------

		/** The X position of the finger on the image. */
		public int xPos;

		/** The Y position of the finger on the image. */
		public int yPos;

		/** The button associated with the touch. */
		public int btn = NativeEvent.BUTTON_LEFT;

		/** true if no click is expected on the upcoming touch end. */
		public boolean noClick;

		/** The time the screen was touched the first time (long-press) */
		public long touchStartTime;
	}
	
	/**
	 * Same as the two-argument form, then sizes the button square, e.g. size 48 gives 48 by 48.
	 */
	public ResizableButton createPushButton(
			JSONObject btnDescr,
			final IButtonContext context,
			int size) {
		ResizableButton pbi = createPushButton(btnDescr, context);
		pbi.resize(size, size);
		return pbi;
	}

	public ResizableButton createPushButton(
			JSONObject btnDescr,
			final IButtonContext context,
			int width,
			int height) {
		ResizableButton pbi = createPushButton(btnDescr, context);
		pbi.resize(width, height);
		return pbi;
	}
	
	/**
	 * The left-button action is used unconditionally, while the right-button one may be null, in
	 * which case every handler falls back to the left action.
	 */
	public ResizableButton createPushButton(
			JSONObject btnDescr,
			final IButtonContext context) {
		// Create the action triggers
		final IAction actionLMB = ActionFactory.getInstance().createButtonAction(
				btnDescr, context);
		final IAction actionRMB = ActionFactory.getInstance().createButtonActionRMB(
				btnDescr, context);

		// Create the button events
		final TouchInfo info = new TouchInfo();
		// Does nothing; single() is driven from mouse up and touch end instead.
		ClickHandler hanClick = new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
			}
		};
		MouseDownHandler hanMouseDown = new MouseDownHandler() {
			@Override
			public void onMouseDown(final MouseDownEvent event) {
				try {
					// The interaction controller decides whether this press may begin; when it
					// refuses, the event is left untouched.
					if (!context.getIAController().checkStart(event)) return;
					event.stopPropagation();
					event.preventDefault();

					// The start position is stored relative to the renderer tile, the same frame
					// the move handlers use, so the 20-pixel move test compares like with like.
					info.xPos = event.getRelativeX(context.getRendererTile().getElement());
					info.yPos = event.getRelativeY(context.getRendererTile().getElement());
					info.btn = event.getNativeButton();

					// The action also gets the press position relative to the menu widget and the
					// panel centre, e.g. a 200 by 160 panel gives centre 100, 80.
					int xRel = event.getRelativeX(context.getWidget().getElement());
					int yRel = event.getRelativeY(context.getWidget().getElement());
					final IAction action = (info.btn == NativeEvent.BUTTON_RIGHT) && (actionRMB != null)
							? actionRMB : actionLMB;
					action.start(
							info.xPos, info.yPos, xRel, yRel,
							context.getPanelWidth()/2, context.getPanelHeight()/2);

					// Only a left press hides the panel for hideMenu actions; mouse up shows it
					// again under the same test.
					if (action.hideMenu() && (event.getNativeButton() == NativeEvent.BUTTON_LEFT)) {
						context.setPanelVisible(false);
					}
				}
				catch (Throwable th) {
					// Failures are shown in a browser alert instead of being thrown on to GWT's
					// event dispatch.
					Window.alert("onMouseDown: "+th.getMessage());
				}
			}
		};

		TouchStartHandler hanTouchStart = new TouchStartHandler() {
			@Override
			public void onTouchStart(TouchStartEvent event) {
				try {
					if (!context.getIAController().checkStart(event)) return;
					event.stopPropagation();
					event.preventDefault();

					JsArray<Touch> t = event.getTouches();
					// Uses the last entry in the list of current touches.
					Touch touch = t.get(t.length()-1);
					info.xPos = touch.getRelativeX(context.getRendererTile().getElement());
					info.yPos = touch.getRelativeY(context.getRendererTile().getElement());
					// A touch always starts as a left press; only a long hold, timed from
					// touchStartTime, switches to the right action at touch end.
					info.btn = NativeEvent.BUTTON_LEFT;
					info.touchStartTime = System.currentTimeMillis();

					int xRel = touch.getRelativeX(context.getWidget().getElement());
					int yRel = touch.getRelativeY(context.getWidget().getElement());
					final IAction action = (info.btn == NativeEvent.BUTTON_RIGHT) && (actionRMB != null)
							? actionRMB : actionLMB;
					action.start(
							info.xPos, info.yPos, xRel, yRel,
							context.getPanelWidth()/2, context.getPanelHeight()/2);

					// Unlike the mouse path, any touch hides the panel when the action asks for
					// it.
					if (action.hideMenu()) {
						context.setPanelVisible(false);
					}
				}
				catch (Throwable th) {
					Window.alert("onTouchStart: "+th.getMessage());
				}
			}
		};

		MouseMoveHandler hanMouseMove = new MouseMoveHandler() {
			@Override
			public void onMouseMove(MouseMoveEvent event) {
				try {
					if (!context.getIAController().checkDrag(event)) return;
					event.stopPropagation();
					event.preventDefault();

					int x = event.getRelativeX(context.getRendererTile().getElement());
					int y = event.getRelativeY(context.getRendererTile().getElement());
					final IAction action = (info.btn == NativeEvent.BUTTON_RIGHT) && (actionRMB != null)
							? actionRMB : actionLMB;
					// drag() receives every accepted move; the lines below only decide whether the
					// release still counts as a click.
					action.drag(x, y);

					// The click is cancelled only when both axes moved at least 20 pixels; e.g. a
					// press at (100,100) moved to (130,105) still clicks, while (130,125) sets
					// noClick.
					if (Math.abs(info.xPos-x) < 20) return;
					if (Math.abs(info.yPos-y) < 20) return;
					info.noClick = true;
				}
				catch (Throwable th) {
					Window.alert("onMouseMove: "+th.getMessage());
				}
			}
		};

		TouchMoveHandler hanTouchMove = new TouchMoveHandler() {
			@Override
			public void onTouchMove(TouchMoveEvent event) {
				try {
					if (!context.getIAController().checkDrag(event)) return;
					event.preventDefault();
					event.stopPropagation();

					JsArray<Touch> t = event.getTouches();
					Touch touch = t.get(t.length()-1);

					int x = touch.getRelativeX(context.getRendererTile().getElement());
					int y = touch.getRelativeY(context.getRendererTile().getElement());
					final IAction action = (info.btn == NativeEvent.BUTTON_RIGHT) && (actionRMB != null)
							? actionRMB : actionLMB;
					action.drag(x, y);

					// Same 20-pixel rule on both axes as the mouse move handler.
					if (Math.abs(info.xPos-x) < 20) return;
					if (Math.abs(info.yPos-y) < 20) return;
					info.noClick = true;
				}
				catch (Throwable th) {
					Window.alert("onTouchMove: "+th.getMessage());
				}
			}
		};

		MouseUpHandler hanMouseUp = new MouseUpHandler() {
			@Override
			public void onMouseUp(MouseUpEvent event) {
				try {
					if (!context.getIAController().checkEnd(event)) return;

					final IAction action = (info.btn == NativeEvent.BUTTON_RIGHT) && (actionRMB != null)
							? actionRMB : actionLMB;
					// Restores the panel hidden in onMouseDown, using the same hideMenu and
					// left-button test.
					if (action.hideMenu() && (event.getNativeButton() == NativeEvent.BUTTON_LEFT)) {
						context.setPanelVisible(true);
					}

					event.stopPropagation();
					event.preventDefault();
					// end() runs before the noClick check, so a drag still ends the action.
					action.end();

					// noClick is consumed and reset here, so it affects only the current release.
					if (info.noClick) {
						info.noClick = false;
						return;
					}

					int xPos = event.getRelativeX(context.getRendererTile().getElement());				
					int yPos = event.getRelativeY(context.getRendererTile().getElement());				
					// single() gets the release point on the tile, the rendition's IbxNr and the
					// pressed button; a true result closes the whole overlay.
					if (action.single(xPos, yPos, context.getRenId().getIbxNr(), info.btn)) {
						// Always hide the whole panel
						context.hideOverlay();
					}
				}
				catch (Throwable th) {
					Window.alert("onMouseUp: "+th.getMessage());
				}
			}
		};

		TouchEndHandler hanTouchEnd = new TouchEndHandler() {
			@Override
			public void onTouchEnd(TouchEndEvent event) {
				try {
					if (!context.getIAController().checkEnd(event)) return;

					IAction action = (info.btn == NativeEvent.BUTTON_RIGHT) && (actionRMB != null)
							? actionRMB : actionLMB;
					if (action.hideMenu()) {
						context.setPanelVisible(true);
					}

					event.stopPropagation();
					event.preventDefault();
					// Reports the touch to HoverAction with the rendition's DsNr and RenId before
					// ending the action.
					HoverAction.getInstance().touch(context.getRenId().getDsNr(), context.getRenId().getRenId());
					action.end();

					if (info.noClick) {
						info.noClick = false;
						return;
					}

					// A touch held longer than 1000 ms becomes a right press; e.g. 1200 ms selects
					// actionRMB if present, 800 ms keeps the left action. info.btn stays right
					// until the next press resets it.
					long touchTime = System.currentTimeMillis()-info.touchStartTime;
					if (touchTime > 1000) {
						info.btn = NativeEvent.BUTTON_RIGHT;
					}

					// Execute the default action
					action = (info.btn == NativeEvent.BUTTON_RIGHT) && (actionRMB != null)
							? actionRMB : actionLMB;
					// Touch end passes the context's stored position, not a touch coordinate.
					if (action.single(context.getXPos(), context.getYPos(), context.getRenId().getIbxNr(), info.btn)) {
						// Always hide the whole panel
						context.hideOverlay();
					}
				}
				catch (Throwable th) {
					Window.alert("onTouchEnd: "+th.getMessage());
				}
			}
		};

		MouseOverHandler hanMouseOver = new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) {
				try {
					PushButton source = (PushButton)event.getSource();
					// Toggling the recorded button disabled and enabled resets its face before
					// this button is recorded.
					if ((hoverLeakBug != null) && (hoverLeakBug != source)) {
						// Found error -> disable/enable the old button
						hoverLeakBug.setEnabled(false);
						hoverLeakBug.setEnabled(true);
						hoverLeakBug = null;
					}
					hoverLeakBug = source;
				}
				catch (Throwable th) {
					Window.alert("onMouseOver: "+th.getMessage());
				}
			}
		};
		
		MouseOutHandler hanMouseOut = new MouseOutHandler() {
			@Override
			public void onMouseOut(MouseOutEvent event) {
				try {
					PushButton source = (PushButton)event.getSource();
					// Same reset as on mouse over, then the record is cleared because the pointer
					// has left.
					if ((hoverLeakBug != null) && (hoverLeakBug != source)) {
						// Found error -> disable/enable the old button
						hoverLeakBug.setEnabled(false);
						hoverLeakBug.setEnabled(true);
						hoverLeakBug = null;
					}
					hoverLeakBug = null;
				}
				catch (Throwable th) {
					Window.alert("onMouseOut: "+th.getMessage());
				}
			}
		};

		ContextMenuHandler contHan = new ContextMenuHandler() {
			@Override
			public void onContextMenu(ContextMenuEvent event) {
				// Keeps the browser's own menu from opening on a right press over the button.
				event.preventDefault();
				event.stopPropagation();
			}
		};

		// Create the push button
		JSONValue enabledIconVal = btnDescr.get("icon.enabled");
		// Icon lookup order is "icon.enabled", then "icon"; the hover image defaults to the
		// enabled one, so a descriptor with only "icon" shows the same image in both faces.
		JSONValue hoverIconVal = btnDescr.get("icon.hover");
		if (enabledIconVal == null) enabledIconVal = btnDescr.get("icon");
		if (hoverIconVal == null) hoverIconVal = enabledIconVal;
		JSONValue nameVal = btnDescr.get("name");
		
		ResizableButton pbi = new ResizableButton();
		// An icon wins over the name, and with neither the label reads UNKNOWN; a given name,
		// looked up in WebApp.Msg, also becomes the tooltip.
		if (enabledIconVal != null) {
			pbi.enabled = new Image(enabledIconVal.isString().stringValue());
			pbi.btn = new PushButton(pbi.enabled, hanClick);
			pbi.hover = new Image(hoverIconVal.isString().stringValue());
			((PushButton)pbi.btn).getUpHoveringFace().setImage(pbi.hover);
			pbi.enabled.setStyleName("va-img", true);
			pbi.hover.setStyleName("va-img", true);
		}
		else if (nameVal != null) {
			pbi.btn = new PushButton(WebApp.Msg.getString(nameVal.isString().stringValue()), hanClick);
		}
		else {
			pbi.btn = new PushButton("UNKNOWN", hanClick);
		}
		if (nameVal != null) pbi.btn.setTitle(WebApp.Msg.getString(nameVal.isString().stringValue()));

		// Apply the cursor
		JSONValue cursor = btnDescr.get("cursor");
		if (cursor != null) {
			// Style.Cursor.valueOf needs the exact enum constant name, e.g. "POINTER"; any other
			// text throws and stops this button from being built.
			pbi.btn.getElement().getStyle().setCursor(Style.Cursor.valueOf(cursor.isString().stringValue()));
		}

		// Bind the events to the button
		PushButton btn = (PushButton)pbi.btn;
		// All these handlers share the one TouchInfo created above.
		btn.addTouchStartHandler(hanTouchStart);
		btn.addTouchMoveHandler(hanTouchMove);
		btn.addTouchEndHandler(hanTouchEnd);
		btn.addMouseDownHandler(hanMouseDown);
		btn.addMouseMoveHandler(hanMouseMove);
		btn.addMouseUpHandler(hanMouseUp);
		btn.addMouseOutHandler(hanMouseOut);
		btn.addMouseOverHandler(hanMouseOver);
		btn.addDomHandler(contHan, ContextMenuEvent.getType());

		// Enable the property listener
		pbi.pl = actionLMB.getPropertyListener();
		if (pbi.pl == null) {
			pbi.pl = PropertyListenerFactory.getInstance().create(pbi, btnDescr);
		}
		else {
			pbi.pl = PropertyListenerFactory.getInstance().merge(pbi, btnDescr, pbi.pl);
		}
		if (pbi.pl != null) pbi.pl.register(pbi);

		return pbi;
	}
}
