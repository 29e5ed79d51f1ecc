/*
 * Turns a BitmapMarkup into an image set handler and registers it with the renderer through an
 * event, instead of drawing with Graphics2D. The handler receives the markup's int data and the
 * style color resolved for the markup's layer.
 */
package com.dalvelia.markup.basic.bitmap;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.markup.markups.MarkupVisual;
import com.dalvelia.renderer.IImageSetHandler;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.imageset.ImageSetHandlerFactory;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Map;

import org.json.JSONObject;

public class BitmapMarkupVisual extends MarkupVisual<BitmapMarkup> {

	protected final static int eventAdd = EventManager.getEventId("addImageSetHandler");
	
	public BitmapMarkupVisual(BitmapMarkup markup, IRenderer renderer) {
		super(markup);
		
		// create image set handler
		int[] data = markup.getData();
		Color col = markup.getStyle().getColor(markup.getLayer());
		// getStyle falls back to a factory default style, so a color is available even when no
		// style was restored.
		IImageSetHandler han = ImageSetHandlerFactory.getInstance().createHandler("BitmapMarkup", renderer, new Object[]{data, col});
		
		// attach to renderer
		IEvent add = EventManager.getInstance().createEvent(eventAdd);
		add.setPayload(han);
		// Addressed to the renderer's event handler provider rather than to a named channel.
		add.setDestination(EventManager.createEventHandlerProvider(renderer), null);
		add.sendSync();
		
	}

	@Override
	public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
	}

	@Override
	public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
	}

}
