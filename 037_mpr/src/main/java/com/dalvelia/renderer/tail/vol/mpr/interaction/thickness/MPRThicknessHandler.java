/*
 * Changes the MPR slab thickness and thickness mode held in the renderer state. For a drag, start
 * records the start point and the stored thickness, and progress adds a drag-derived offset to
 * that base. A progress event that carries a thickness key goes to handleSingle instead, which
 * sets thickness or mode directly, optionally reading them from a nested payload.
 */
package com.dalvelia.renderer.tail.vol.mpr.interaction.thickness;

import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.tail.vol.mpr.state.RendererStateMPR;

import org.json.JSONObject;

/**
 * Interaction handler that modifies the MPR thickness.
 *
 */
public class MPRThicknessHandler extends InteractionHandler {

    protected IRendererStateProvider ren;
    protected double thickness;
    protected double centerX, centerY;
    protected int xStart, yStart;
    
    public MPRThicknessHandler (IRendererStateProvider ren) {
	this.ren = ren;
    }
    
    @Override
    protected boolean initialize() {
	return true;
    }

    @Override
    protected Update handleStart(JSONObject channelEvent) {	
        int xPos = channelEvent.getInt("xPos");
        int yPos = channelEvent.getInt("yPos");
        int xCtr = channelEvent.getInt("xCtr");
        int yCtr = channelEvent.getInt("yCtr");
        // The start point is the press position shifted from xCtr/yCtr onto xStart/yStart;
        // handleProgress later adds the drag offsets to it.
        xStart = xPos - xCtr + channelEvent.getInt("xStart");
        yStart = yPos - yCtr + channelEvent.getInt("yStart");
        return start(xStart, yStart);
    }

    @Override
    protected Update handleProgress(JSONObject channelEvent) {  
	//If it is a single update not related to dragging
	if (channelEvent.has("thickness")) {
	    return handleSingle(channelEvent);
	}

        //Otherwise it is a dragging update
        return progress(xStart + channelEvent.getInt("xDrag"), yStart + channelEvent.getInt("yDrag"));
    }
    
    @Override
    public Update start(int xCoord, int yCoord) {
	RendererStateMPR rendererState = (RendererStateMPR)ren.getRendererState();
	centerX = xCoord;
	centerY = yCoord;
	this.thickness = rendererState.getThickness();
	return Update.None;
    }

    @Override
    public Update progress(int xCoord, int yCoord) {
    	RendererStateMPR rendererState = (RendererStateMPR)ren.getRendererState();
    	// Moving up or right thickens and moving down or left thins, at one unit per 10 pixels;
    	// e.g. center (100,100) and cursor (130,80) give (20+30)/10 = 5 added to the base, and the
    	// sum is clamped at 0.
    	double currentThickness = (centerY-yCoord + (xCoord-centerX))/10;
        double absoluteThickness = Math.max(0, currentThickness + thickness);
        rendererState.setThickness(absoluteThickness);
        return Update.Linked;
    }

    @Override
    public Update end() {
        return Update.Linked;
    }
    
    protected Update handleSingle(JSONObject jsonEvent) {
    	Update ret = Update.None;
    	if (jsonEvent.has("payload") && jsonEvent.get("payload") != null) {
    	    // The payload is re-parsed from its string form and replaces the event, so the
    	    // thickness and mode checks below read the payload's keys.
    	    jsonEvent = new JSONObject(jsonEvent.get("payload")+"");
    	}
    	
		//Determine current state
		RendererStateMPR rendererState = (RendererStateMPR)ren.getRendererState();
	
		if (jsonEvent.has("thickness")) {
		    double newThickness = jsonEvent.getDouble("thickness");
		    rendererState.setThickness(newThickness);
		    // A single update is reported only if the state kept the value exactly as given.
		    if (newThickness == rendererState.getThickness()) {
		    	ret = Update.Single;
		    }
		}
		if (jsonEvent.has("mode")) {
		    String mode = jsonEvent.getString("mode");
		    if (!mode.equals(rendererState.getThicknessMode())) {
		    	ret = Update.Single;
		    	rendererState.setThicknessMode(mode);
		    }
		}
		
		return ret;
    }
}
