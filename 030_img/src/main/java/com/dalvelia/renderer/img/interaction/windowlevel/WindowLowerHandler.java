/*
 * Moves the lower end of the transfer function while keeping its upper end fixed, either by
 * vertical drag or by a single typed value. Both paths turn their input into a fraction of the
 * logical value range and pass it to compute. compute reshapes the snapshot's alpha and color
 * positions and writes them into the live function. handleStart must run before handleProgress,
 * since it sets the snapshot and the pixel length that scales drags.
 */
package com.dalvelia.renderer.img.interaction.windowlevel;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.lut.TransferFunction;
import com.dalvelia.renderer.state.IRendererState;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.thirdparty.json.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowLowerHandler extends InteractionHandler {
  
  protected static final int eventHandlesTF;
  
  static {
    eventHandlesTF = EventManager.getEventId("tfHandles");
  }
  
  protected IRendererStateProvider ren;
  protected IRendererState state;
  protected String chan;
  protected boolean isRepresent;
  protected JSONObject reference;
  protected int absLength, absOff, absStart;

  
  public WindowLowerHandler(IRendererStateProvider ren, IRendererState state, boolean isRepresent, String chan) {
    this.ren = ren;
    this.state = state;
    this.chan = chan;
    this.isRepresent = isRepresent;
  }

  @Override
  protected Update handleStart(JSONObject payload) {
    // The "payload" entry holds the pixel length of the drag area as text; it must parse as an
    // integer or parseInt throws.
    String pl = payload.getString("payload");
    this.absLength = Integer.parseInt(pl);
    this.absOff = payload.getInt("yPos");
    this.absStart = payload.getInt("yStart");
    // These two steps measure the start point from the bottom of the area; e.g. length 200, yPos
    // 50 and yStart 70 give 179.
    this.absStart -= this.absOff;
    this.absStart = this.absLength- this.absStart- 1;
    this.reference = JSONUtil.clone(this.state.getTf());
    return Update.None;
  }
  
  @Override
  protected Update handleProgress(JSONObject payload) {
    int absDrag = payload.getInt("yDrag");
    // Dragging up (negative yDrag) raises the lower bound; e.g. yDrag -20 over length 200 gives
    // 0.1.
    double relDrag = (double) -absDrag / this.absLength;
    return compute(relDrag); 
  }
  
  @Override
  protected Update handleSingle(JSONObject payload) {
    String valStr = payload.getString("val");
    double val = 0;
    // A value that does not parse leaves the function unchanged.
    try { val = Double.parseDouble(valStr); }
    catch (Throwable thr) {
      return Update.None;
    }
    this.reference = JSONUtil.clone(this.state.getTf());
    
    JSONArray alphasRef = TF.getAlphas(this.reference);
    JSONArray colorsRef = TF.getColors(this.reference);
    double minVal = Math.min(alphasRef.getJSONArray(0).getDouble(0), colorsRef.getJSONArray(0).getDouble(0));
    double range = TF.getRange(this.state.getTf());
    double relVal = val / range;
    double[] mm = TF.getMinMaxLogicalValues(this.reference);
    double lrange = mm[1] - mm[0];
    // This is chosen so that compute, after multiplying by lrange, moves the lower end to val /
    // range. E.g. range 4096, val 1024, minVal 0.1 and lrange 2 give 0.075, which compute turns
    // into 0.15, putting the lower end at 0.25.
    double relDrag = (relVal - minVal) / lrange;
    
    return compute(relDrag); 
  }
  
  protected Update compute(double relDrag) {
    JSONArray alphasRef = TF.getAlphas(this.reference);
    JSONArray alphasSta = TF.getAlphas(this.state.getTf());
    JSONArray colorsRef = TF.getColors(this.reference);
    JSONArray colorsSta = TF.getColors(this.state.getTf());
    double[] mm = TF.getMinMaxLogicalValues(this.reference);
    double range = mm[1] - mm[0];

    
    relDrag *= range;
    double minVal = Math.min(alphasRef.getJSONArray(0).getDouble(0), colorsRef.getJSONArray(0).getDouble(0));
    double maxVal = Math.max(alphasRef.getJSONArray(alphasRef.length() - 1).getDouble(0), colorsRef.getJSONArray(colorsRef.length() - 1).getDouble(0));
    
    // The shift is clamped so the new lower end stays at or above 0 and at least 1% of the logical
    // range below the upper end; a zero result reports no update.
    if (minVal + relDrag < 0)
      relDrag = -minVal;
    if  (minVal + relDrag > maxVal - 0.01 * range)
      relDrag = maxVal - 0.01 * range - minVal;
    if (relDrag == 0) 
      return Update.None;
    
    double normal = maxVal - minVal;
    
    // Each position moves by relDrag scaled by its distance from the top, so the lowest moves
    // fully and the highest not at all. E.g. min 0.2, max 0.6, p 0.4 and relDrag 0.1 give 0.45.
    for (int i = 0; i < alphasRef.length(); i++) {
      double alphaVal = alphasRef.getJSONArray(i).getDouble(0);
      alphaVal += relDrag * (maxVal - alphaVal) / normal;
      alphasSta.getJSONArray(i).put(0, alphaVal);  
    }
    
    for (int i = 0; i < colorsRef.length(); i++) {
      double colorVal = colorsRef.getJSONArray(i).getDouble(0);
      colorVal += relDrag * (maxVal - colorVal) / normal;
      colorsSta.getJSONArray(i).put(0, colorVal); 
    }
        
    this.state.adjustTf(this.state.getTf());

    if (isRepresent) {
      JSONObject normTF = TransferFunction.normalize(this.state.getTf());
      JSONObject tfToSend = new JSONObject();
      tfToSend.put("vo", -1);
      tfToSend.put("ha", normTF);
      // The broadcast also carries the snapshot's logical min and max.
      tfToSend.put("min", mm[0]);
      tfToSend.put("max", mm[1]);
      IEvent handlesUpdate = EventManager.getInstance().createEvent(eventHandlesTF);
      handlesUpdate.setPayload(tfToSend);
      handlesUpdate.setDestination(null, "ch." + this.chan + ".tf.display.presets");
      handlesUpdate.setDiscardInfo(EventDiscardInfo.Progress);
      handlesUpdate.sendAsync();
    }
    
    
    
    return Update.Single;
  }
}
