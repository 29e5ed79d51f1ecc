/*
 * Turns drag gestures and single commands into calls to NavigationHandler.navigate, returning
 * Single only when the window actually moved. A drag records its start x and navigation index in
 * start. Each progress computes the total wanted offset and subtracts what has already been
 * applied, so earlier steps are not repeated.
 */
package com.dalvelia.ui.navi;

import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;

import org.json.JSONObject;

public class NavigationHandlerInternal extends InteractionHandler {

	protected NavigationHandler naviHan;
	
	protected int startX = 0;
	protected int navIdx = 0;
	
	
	public NavigationHandlerInternal(NavigationHandler naviHan) {
		this.naviHan = naviHan;
	}
	

	@Override
	public Update start(int xCoord, int yCoord) {
		startX = xCoord;
		navIdx = naviHan.getNaviIdx();
		
		return IInteractionHandler.Update.None;
	}

	
	@Override
	public Update progress(int xCoord, int yCoord, String payload) {

		double scale = 0.5d;
		
		// A "sens=" payload replaces the default scale; a non-numeric value throws
		// NumberFormatException.
		if (payload != null && payload.startsWith("sens="))  {
			scale = Double.parseDouble(payload.substring("sens=".length()));
		}
		
		// E.g. with scale 0.5 and a 10-pixel drag the target offset is 5; if the index already
		// moved 3, this step shifts 2.
		int diffX = (int) ((xCoord - startX) * scale);
		
		int diffI = naviHan.getNaviIdx() - navIdx;
		
		boolean update = naviHan.navigate(diffX - diffI);
		
		return update ? IInteractionHandler.Update.Single : IInteractionHandler.Update.None;
	}

	
	@Override
	public Update end() {
		return IInteractionHandler.Update.None;
	}
	
	
	@Override
	protected Update handleSingle(JSONObject o) {
		
		String direction = o.optString("payload", null);
		
		int inc = 0;
		
		if ("next".equals(direction)) {
			inc = 1;
		}
		
		else if ("back".equals(direction)) {
			inc = -1;
		}
		
		else if (o.has("yTicks")) {
			// Wheel ticks reduce to a single step of -1, 0 or 1.
			inc = (int) Math.signum(o.getInt("yTicks"));
		}
		
		else {
			// Any other payload is read as an integer step; a missing or non-numeric payload
			// throws NumberFormatException.
			inc = Integer.parseInt(direction);
		}
		
		boolean update = naviHan.navigate(inc);
		
		return update ? IInteractionHandler.Update.Single : IInteractionHandler.Update.None;
	}

}
