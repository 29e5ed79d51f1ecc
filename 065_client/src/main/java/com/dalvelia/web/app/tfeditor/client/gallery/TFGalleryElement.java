/*
 * A gallery tile that shows one preset's preview image, optionally with a second image stacked at
 * the same origin, and tells a click or tap apart from a drag. register wires mouse and touch
 * handlers that record where a gesture starts. A gesture ending within 10 pixels of its start
 * selects the preset through the disc and cancels the interaction. Longer gestures, wheel turns
 * and mouse moves go to the interaction object, and unregister detaches them all.
 */
package com.dalvelia.web.app.tfeditor.client.gallery;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.tfeditor.client.Preset;
import com.dalvelia.web.lib.shared.client.gui.gallery.GalleryElement;

public class TFGalleryElement extends GalleryElement {

	protected String id;
	protected Image btn;
	protected String width;
	protected String height;
	protected HandlerRegistration hanWheel;
	protected HandlerRegistration hanDown;
	protected HandlerRegistration hanMove;
	protected HandlerRegistration hanUp;
	protected HandlerRegistration hanStart;
	protected HandlerRegistration hanDrag;
	protected HandlerRegistration hanStop;

	public TFGalleryElement(Preset preset, Image img) {
		super("plg-tf-gallery");
		id = preset.getId();
		setImage(img != null ? img : new Image("no_prev.jpg"));
		setTitle(preset.getLabel() + "\n" + preset.getDescr());
	}

	/**
	 * btn must be assigned before setImage, because setImage adds the button only when the tile
	 * receives its first image.
	 */
	public TFGalleryElement(Preset preset, Image img, Image btn) {
		super("plg-tf-gallery");
		id = preset.getId();
		this.btn = btn;
		setImage(img != null ? img : new Image("no_prev_round.png"));
		setTitle(preset.getLabel() + "\n" + preset.getDescr());
	}

	public void register(final TFGalleryDiscInteraction interaction,
			final TFGalleryDisc han) {
		// Mutable holder so the anonymous handlers can share coordinates across events; p is the
		// gesture start and m the latest touch point.
		final class Pos {
			public int x = 0;
			public int y = 0;
		}
		;
		final Pos p = new Pos();
		final Pos m = new Pos();

		MouseDownHandler md = new MouseDownHandler() {
			@Override
			public void onMouseDown(MouseDownEvent event) {
				p.x = event.getClientX();
				p.y = event.getClientY();
				interaction.onMouseDown(event);
			}
		};
		MouseUpHandler mu = new MouseUpHandler() {
			@Override
			public void onMouseUp(MouseUpEvent event) {
				int x = event.getClientX();
				int y = event.getClientY();

				// Distance is the sum of the x and y offsets in client pixels. Pressing at
				// (100,100) and releasing at (104,103) gives 7, which selects; (100,100) to
				// (108,105) gives 13 and is passed on as the end of a drag.
				if (Math.abs(p.x - x) + Math.abs(p.y - y) < 10) {
					han.notifyPresetSelected(getId());
					interaction.cancel();
				} else
					interaction.onMouseUp(event);
			}
		};

		TouchStartHandler ts = new TouchStartHandler() {
			@Override
			public void onTouchStart(TouchStartEvent event) {
				// Both points are reset so the move handler records a new start. A tap with no
				// move events leaves both at zero, so the end handler sees distance 0 and selects.
				p.x = 0;
				p.y = 0;
				m.x = 0;
				m.y = 0;
				interaction.onTouchStart(event);
			}
		};
		TouchMoveHandler tm = new TouchMoveHandler() {
			@Override
			public void onTouchMove(TouchMoveEvent event) {
				JsArray<Touch> touches = event.getTouches();
				Touch touch = touches.get(touches.length() - 1);

				// A zero x means no start point has been recorded yet, so the first move becomes
				// the start and every move updates the end point.
				if (p.x == 0) {
					// Touch points are measured relative to the disc's element, unlike mouse
					// points, but both points of one gesture use the same frame.
					p.x = touch.getRelativeX(han.getElement());
					p.y = touch.getRelativeY(han.getElement());
				}
				m.x = touch.getRelativeX(han.getElement());
				m.y = touch.getRelativeY(han.getElement());

				interaction.onTouchMove(event);
			}
		};
		TouchEndHandler te = new TouchEndHandler() {
			@Override
			public void onTouchEnd(TouchEndEvent event) {
				if (Math.abs(p.x - m.x) + Math.abs(p.y - m.y) < 10) {
					han.notifyPresetSelected(getId());
					interaction.cancel();
				} else
					interaction.onTouchEnd(event);
			}
		};
		// Wheel and mouse-move events go straight to the interaction; down, up and the touch
		// events go through the wrappers above.
		hanWheel = addDomHandler(interaction, MouseWheelEvent.getType());
		hanDown = addDomHandler(md, MouseDownEvent.getType());
		hanMove = addDomHandler(interaction, MouseMoveEvent.getType());
		hanUp = addDomHandler(mu, MouseUpEvent.getType());
		hanStart = addDomHandler(ts, TouchStartEvent.getType());
		hanDrag = addDomHandler(tm, TouchMoveEvent.getType());
		hanStop = addDomHandler(te, TouchEndEvent.getType());
	}

	/**
	 * Each registration is removed only if present and then cleared, so a repeated call, or a call
	 * before register, does nothing.
	 */
	public void unregister() {
		if (hanWheel != null)
			hanWheel.removeHandler();
		if (hanDown != null)
			hanDown.removeHandler();
		if (hanMove != null)
			hanMove.removeHandler();
		if (hanUp != null)
			hanUp.removeHandler();
		if (hanStart != null)
			hanStart.removeHandler();
		if (hanDrag != null)
			hanDrag.removeHandler();
		if (hanStop != null)
			hanStop.removeHandler();

		hanWheel = null;
		hanDown = null;
		hanMove = null;
		hanUp = null;
		hanStart = null;
		hanDrag = null;
		hanStop = null;
	}

	@Override
	public void setSize(String width, String height) {
		this.width = width;
		this.height = height;
		super.setSize(width, height);
		img.setSize(width, height);
		if (btn != null)
			btn.setSize(width, height);
	}

	public void setSize(int width, int height) {
		setSize(width + "px", height + "px");
		super.setPixelSize(width, height);
		img.setPixelSize(width, height);
		if (btn != null)
			btn.setPixelSize(width, height);
	}

	public String getId() {
		return id;
	}

	public void setImage(com.google.gwt.user.client.ui.Image img) {
		// The first image becomes the tile's image widget, placed at the origin with the tile's
		// style. The button is added after it so it sits on top.
		if (this.img == null) {
			this.img = img;
			img.setStylePrimaryName(style);
			this.add(img, 0, 0);

			if (btn != null) {
				this.add(btn, 0, 0);
			}

		} else {
			// Later calls keep the existing widget and only copy the new URL into it; an exception
			// here is ignored and the old picture stays.
			try {
				this.img.setUrl(img.getUrl());
			} catch (Throwable t) {
			}
		}
		if (width != null) {
			img.setSize(width, height);
			if (btn != null) {
				btn.setSize(width, height);
			}
		}
	}

	@Override
	public void onBrowserEvent(Event event) {
		// The superclass runs first so registered handlers still see the event. Only afterwards
		// are context-menu, scroll and wheel events, including DOMMouseScroll matched by name,
		// kept from the page.
		super.onBrowserEvent(event);

		if (Event.ONCONTEXTMENU == event.getTypeInt()
				|| Event.ONSCROLL == event.getTypeInt()
				|| Event.ONMOUSEWHEEL == event.getTypeInt()
				|| "DOMMouseScroll".equals(event.getType())) {
			event.stopPropagation();
			event.preventDefault();
		}
	}
}
