/*
 * Builds push buttons that, on each click, send a fixed scroll of xTicks, yTicks and zTicks read
 * from the JSON descriptor to a button action. The scroll position is the display centre when a
 * DisplayDimensionSource is given, otherwise the click point. Mouse down and context menu events
 * are swallowed, and the same hover reset as in ButtonFactory runs on this class's own static
 * field.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.button;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PushButton;
import com.dalvelia.web.app.host.client.WebApp;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.contextmenu.action.ActionFactory;
import com.dalvelia.web.lib.shared.client.action.IAction;

public class ClickButtonFactory {

	private static ClickButtonFactory instance = new ClickButtonFactory();
	public static ClickButtonFactory getInstance() {
		return instance;
	}

	/**
	 * Last hovered button among those this factory builds; separate from ButtonFactory's field, so
	 * the two kinds of buttons do not reset each other.
	 */
	private static PushButton hoverLeakBug = null;
	
	/**
	 * Builds the button, then sizes it square to size.
	 */
	public ResizableButton createPushButton(
			JSONObject btnDescr,
			final RenditionInfo renditionInfo,
			final DisplayDimensionSource dimSource,
			int size) {
		ResizableButton pbi = createPushButton(btnDescr, renditionInfo, dimSource);
		pbi.resize(size, size);
		return pbi;
	}

	public ResizableButton createPushButton(
			JSONObject btnDescr,
			final RenditionInfo renditionInfo,
			final DisplayDimensionSource dimSource) {
		// Create the action triggers
		final IAction action = ActionFactory.getInstance().createButtonAction(
				btnDescr, renditionInfo);
		// xTicks, yTicks and zTicks must be JSON numbers, or the chained calls fail; fractions are
		// truncated, e.g. 2.7 becomes 2.
		final int xTicks = (int)btnDescr.get("xTicks").isNumber().doubleValue();
		final int yTicks = (int)btnDescr.get("yTicks").isNumber().doubleValue();
		final int zTicks = (int)btnDescr.get("zTicks").isNumber().doubleValue();

		// Create the button events
		ClickHandler hanClick = new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				event.stopPropagation();
				event.preventDefault();
				
				int x,y;
				// With a dimension source the scroll targets the display centre, e.g. 800 by 600
				// gives (400, 300); otherwise the click's own coordinates are used.
				if (dimSource != null) {
					x = dimSource.getWidth() / 2;
					y = dimSource.getHeight() / 2;
				} else {
					x = event.getX();
					y = event.getY();
				}
				
				// Every click sends the same tick counts; nothing accumulates between clicks.
				action.scroll(xTicks, yTicks, zTicks, x, y);
			}
		};
		// The press is kept from bubbling to ancestors; the action only runs on click.
		MouseDownHandler hanMouseDown = new MouseDownHandler() {
			@Override
			public void onMouseDown(MouseDownEvent event) {
				event.stopPropagation();
				event.preventDefault();
			}
		};
		
		MouseOverHandler hanMouseOver = new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) {
				try {
					PushButton source = (PushButton)event.getSource();
					// A recorded different button gets its face reset before this one is recorded.
					if ((hoverLeakBug != null) && (hoverLeakBug != source)) {
						// Found error -> disable/enable the old button
						hoverLeakBug.setEnabled(false);
						hoverLeakBug.setEnabled(true);
						hoverLeakBug = null;
					}
					hoverLeakBug = source;
				}
				catch (Throwable th) {
					Window.alert(th.getMessage());
				}
			}
		};

		MouseOutHandler hanMouseOut = new MouseOutHandler() {
			@Override
			public void onMouseOut(MouseOutEvent event) {
				try {
					PushButton source = (PushButton)event.getSource();
					if ((hoverLeakBug != null) && (hoverLeakBug != source)) {
						// Found error -> disable/enable the old button
						hoverLeakBug.setEnabled(false);
						hoverLeakBug.setEnabled(true);
						hoverLeakBug = null;
					}
					hoverLeakBug = null;
				}
				catch (Throwable th) {
					Window.alert(th.getMessage());
				}
			}
		};

		ContextMenuHandler contHan = new ContextMenuHandler() {
			@Override
			public void onContextMenu(ContextMenuEvent event) {
				event.preventDefault();
				event.stopPropagation();
			}
		};

		// Create the push button
		JSONValue enabledIconVal = btnDescr.get("icon.enabled");
		JSONValue hoverIconVal = btnDescr.get("icon.hover");
		JSONValue nameVal = btnDescr.get("name");
		// Same icon lookup as ButtonFactory, but no "va-img" style, cursor or property listener is
		// applied here.
		if (enabledIconVal == null) enabledIconVal = btnDescr.get("icon");
		if (hoverIconVal == null) hoverIconVal = enabledIconVal;
		
		ResizableButton pbi = new ResizableButton();
		if (enabledIconVal != null) {
			pbi.enabled = new Image(enabledIconVal.isString().stringValue());
			pbi.btn = new PushButton(pbi.enabled, hanClick);
			pbi.hover = new Image(hoverIconVal.isString().stringValue());
			((PushButton)pbi.btn).getUpHoveringFace().setImage(pbi.hover);
		}
		else if (nameVal != null) {
			pbi.btn = new PushButton(WebApp.Msg.getString(nameVal.isString().stringValue()), hanClick);
		}
		else {
			pbi.btn = new PushButton("UNKNOWN", hanClick);
		}
		if (nameVal != null) pbi.btn.setTitle(WebApp.Msg.getString(nameVal.isString().stringValue()));

		// Bind the events to the button
		PushButton btn = (PushButton)pbi.btn;
		// Click arrives through the handler passed to the PushButton constructor, so only out,
		// over, down and context menu are added here.
		btn.addMouseOutHandler(hanMouseOut);
		btn.addMouseOverHandler(hanMouseOver);
		btn.addMouseDownHandler(hanMouseDown);
		btn.addDomHandler(contHan, ContextMenuEvent.getType());

		return pbi;
	}
}
