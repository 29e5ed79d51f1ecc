/*
 * Moves the upper end of an image's transfer function by stretching or compressing all of its
 * control points. The stretch is anchored at the lowest point. handleStart snapshots the current
 * function into reference. handleProgress turns each vertical drag into a fraction of the handle
 * length, and handleSingle turns a typed value into the fraction that lands the upper end on that
 * value. compute always rescales from the reference snapshot and writes the results into the live
 * state. It then calls adjustTf and, when isRepresent is set, publishes the normalized function to
 * the channel's preset display.
 */
package com.dalvelia.renderer.img.interaction.windowlevel;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.lut.TransferFunction;
import com.dalvelia.renderer.state.IRendererState;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.thirdparty.json.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowUpperHandler extends InteractionHandler {
    
    /**
     * Event id for the asynchronous handle update that compute sends to the preset display.
     */
    protected static final int eventHandlesTF = EventManager.getEventId("tfHandles");
    
    protected IRendererStateProvider ren;
    protected IRendererState state;
    protected String chan;
    protected boolean isRepresent;
    
    /**
     * Snapshot of the transfer function taken before the change. Because compute always scales
     * from it, successive progress events replace each other instead of compounding.
     */
    protected JSONObject reference;
    
    /**
     * Pixel length of the drag handle, parsed from the start payload's string; handleProgress
     * divides drag distances by it.
     */
    protected int absLength;
    protected int absOff;
    protected int absStart;
    
    public WindowUpperHandler(IRendererStateProvider ren, 
            IRendererState state, boolean isRepresent, String chan) {
        this.ren = ren;
        this.state = state;
        this.chan = chan;
        this.isRepresent = isRepresent;
    }
    
    protected Update handleStart(JSONObject payload) {
        String pl = payload.getString("payload");
        this.absLength = Integer.parseInt(pl);
        this.absOff = payload.getInt("yPos");
        this.absStart = payload.getInt("yStart");
        absStart -= absOff;
        // Turns the press position into an offset measured from the far end of the handle.
        // Example: length 200, yPos 50, yStart 60 gives 10, then 200 - 10 - 1 = 189.
        absStart = absLength - absStart - 1;
        // A clone, so that compute's writes into the state's arrays leave the reference positions
        // untouched.
        reference = JSONUtil.clone(state.getTf());
        return Update.None;
    }
    
    protected Update handleProgress(JSONObject payload) {
        int absDrag = payload.getInt("yDrag");
        // The sign is flipped so a negative yDrag gives a positive shift; e.g. yDrag -50 over
        // length 200 gives 0.25 of the logical range.
        double relDrag = (double) (-absDrag) / absLength;
        return compute(relDrag);
    }
    
    protected Update handleSingle(JSONObject o) {
        String valStr = o.getString("val");
        double val = 0;
        try {
            val = Double.parseDouble(valStr);
        } catch (Throwable th) {
            // Input that does not parse as a number is ignored without changing anything.
            return Update.None;
        }
        // A typed value arrives without a start call, so the reference is refreshed here.
        reference = JSONUtil.clone(state.getTf());
        JSONArray alphasRef = TF.getAlphas(reference);
        JSONArray colorsRef = TF.getColors(reference);
        // The upper end is the larger position of the last alpha point and the last color point.
        double maxVal = Math.max(
                    alphasRef.getJSONArray(alphasRef.length()-1).getDouble(0),
                    colorsRef.getJSONArray(colorsRef.length()-1).getDouble(0));
        double range = TF.getRange(state.getTf());
        double relVal = val / range;
        double[] mm = TF.getMinMaxLogicalValues(reference);
        double lrange = mm[1]-mm[0];
        // Chosen so that compute's multiplication by the same logical range yields relVal -
        // maxVal. Example: range 1000, val 600 gives relVal 0.6; with maxVal 0.8 and lrange 1 the
        // shift is -0.2, moving the top to 0.6.
        double relDrag = (relVal - maxVal) / lrange;
        return compute(relDrag);
    }
    
    protected Update compute(double relDrag) {
        JSONArray alphasRef = TF.getAlphas(reference);
        JSONArray alphasSta = TF.getAlphas(state.getTf());
        JSONArray colorsRef = TF.getColors(reference);
        JSONArray colorsSta = TF.getColors(state.getTf());

        double[] mm = TF.getMinMaxLogicalValues(reference);
        double range = mm[1]-mm[0];
        // Converts the fraction into logical units using the reference's min/max span.
        relDrag = relDrag*range;
        
        double minVal = Math.min(alphasRef.getJSONArray(0).getDouble(0),
                colorsRef.getJSONArray(0).getDouble(0));
        double maxVal = Math.max(
                alphasRef.getJSONArray(alphasRef.length()-1).getDouble(0),
                colorsRef.getJSONArray(colorsRef.length()-1).getDouble(0));

        // Stops the top point from moving past the range value.
        if (maxVal + relDrag > range) {
            relDrag = range - maxVal;
        }

        // Keeps the top at least 1% of the range above the lowest point. Example: min 0, max 0.5,
        // range 1 and a shift of -0.6 is clamped to -0.49, leaving the top at 0.01.
        if (maxVal + relDrag < (minVal + 0.01 * range)) {
            relDrag = (minVal + (0.01 * range)) - maxVal;
        }

        // After clamping there may be nothing to move; returning None then avoids an adjustTf call
        // and an event.
        if (relDrag == 0) {
            return Update.None;
        }
        
        double normal = maxVal - minVal;
        for (int i = 0; i < alphasRef.length(); i++) {
            double alphaVal = alphasRef.getJSONArray(i).getDouble(0);
            // Each point moves in proportion to its distance from minVal, so the lowest point
            // stays put and the top moves by the full shift. Example: min 0, max 0.5, point 0.25
            // and shift 0.1 gives 0.3. The result is written into the state array at the same
            // index, so both arrays must have the same length.
            alphaVal = alphaVal + (relDrag * ((alphaVal-minVal)/normal));
            alphasSta.getJSONArray(i).put(0, alphaVal);
        }
        for (int i = 0; i < colorsRef.length(); i++) {
            double colorVal = colorsRef.getJSONArray(i).getDouble(0);
            colorVal = colorVal + (relDrag * ((colorVal-minVal)/normal));
            colorsSta.getJSONArray(i).put(0, colorVal);
        }
        
        state.adjustTf(state.getTf());

        // Only representing renderers publish the handle update. It carries the normalized
        // function and the reference's logical min and max, and is marked Progress for discarding.
        if (isRepresent) {
            JSONObject normTF = TransferFunction.normalize(state.getTf());
            JSONObject tfToSend = new JSONObject();
            tfToSend.put("vo", -1);
            tfToSend.put("ha", normTF);
            tfToSend.put("min", mm[0]);
            tfToSend.put("max", mm[1]);
            IEvent handlesUpdate = EventManager.getInstance().
                    createEvent(eventHandlesTF);
            handlesUpdate.setPayload(tfToSend);
            handlesUpdate.setDestination(null, "ch." +  chan + ".tf.display.presets");
            handlesUpdate.setDiscardInfo(EventDiscardInfo.Progress);
            handlesUpdate.sendAsync();
        }
        
        return Update.Single;
    }

}
