/*
 * Visual for GlobalWarningsMarkup that draws nothing itself. Every 2D and 3D metadata and paint
 * call funnels into meta2d, which asks the markup to write its warning state into the content
 * JSON. The graphics context, transforms, params and offsets are ignored.
 */
package com.dalvelia.markup.basic.globalwarnings;

import com.dalvelia.markup.markups.MarkupVisual;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.util.Map;

import org.json.JSONObject;

public class GlobalWarningsMarkupVisual extends MarkupVisual<GlobalWarningsMarkup> {

	public GlobalWarningsMarkupVisual(GlobalWarningsMarkup markup) {
		super(markup);
	}

	//
	// 2D
	//
	@Override
	public void meta2d(JSONObject content) {
		// Receive current state
		markup.getState(content);
	}

	@Override
	public void meta3d(JSONObject content) {
		meta2d(content);
	}

	@Override
	public void paint2d(Graphics2D gc, JSONObject content,
			Map<TrafoStack, TrafoStack> trafoMap,
			Map<String, Object> params, int xDisplace, int yDisplace) {
		meta2d(content);
	}

	@Override
	public void paint3d(Graphics2D gc, JSONObject content,
			Map<TrafoStack, TrafoStack> trafoMap,
			Map<String, Object> params, int xDisplace, int yDisplace) {
		meta2d(content);
	}

}
