/*
 * Moves one cropping plane by dragging. The start of a drag fixes a direction, and each progress
 * step projects the drag onto that direction and sets the plane. The box is then set on the state
 * again so its listeners react.
 */
package com.dalvelia.renderer.vol.interaction.cropping;

import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.vol.RendererStateVolume;
import com.dalvelia.renderer.vol.cropping.CroppingPlane;

import org.json.JSONObject;

public class CroppingInteractionHandler extends InteractionHandler {
	
	protected RendererStateVolume volState;
	
	protected CroppingPlane croppingPlane;
	/**
	 * Multiplies the drag shift; its value comes from the "sign" parameter.
	 */
	protected int sign;

	/**
	 * The plane value at drag start; every progress step offsets from this value, not from the
	 * current one.
	 */
	protected double val;
	protected double xVec, yVec;
	
	
	public CroppingInteractionHandler(RendererStateVolume volState, CroppingPlane croppingPlane, int sign) { 
		this.croppingPlane = croppingPlane;
		this.volState = volState;
		
		this.sign = sign;
	};
	

	@Override
	protected IInteractionHandler.Update handleStart(JSONObject start) { 
		
		val = croppingPlane.getRelative();
		
		int xCenter = start.getInt("xCtr");
		int yCenter = start.getInt("yCtr");
		
		int xStart = start.getInt("xStart");
		int yStart = start.getInt("yStart");
		
		// Unit vector pointing from the start point towards the centre.
		xVec = xCenter - xStart;
		yVec = yCenter - yStart;
		
		double dist = Math.sqrt(xVec * xVec + yVec * yVec);
		
		xVec /= dist;
		yVec /= dist;
		
		return IInteractionHandler.Update.None;
	};
	
	
	@Override
	protected IInteractionHandler.Update handleProgress(JSONObject dragCoords) { 
		
		int xDrag = dragCoords.getInt("xDrag");
		int yDrag = dragCoords.getInt("yDrag");
		
		// A drag of 500 pixels along the vector moves the plane one full unit: val 0.4, vector (1,
		// 0), xDrag 100 and sign 1 give 0.6. setRelative then clamps the result to 0..1.
		double croppingPos = val + sign * (xVec * xDrag + yVec * yDrag) / 500.0;
		
		croppingPlane.setRelative(croppingPos);

		volState.setCroppingBox(volState.getCroppingBox()); // to retrigger listeners
		
		return IInteractionHandler.Update.Single;
	};
	
	
	@Override
	protected IInteractionHandler.Update handleEnd(JSONObject end) {
		
		return IInteractionHandler.Update.None;
	}
}
