/*
 * Adjusts the window width and center of the renderer's transfer function by mouse drag.
 * handleStart snapshots the function and its outermost positions. Each handleProgress rescales
 * every alpha and color position of that snapshot and writes the results into the live function,
 * then applies it through adjustTf. For a representing renderer it also sends the normalized
 * function to the preset display. Sensitivity, axis assignment and sign inversion are class-wide
 * settings read once from "tools.windowlevel".
 */
package com.dalvelia.renderer.img.interaction.windowlevel;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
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

public class WindowLevelHandler extends InteractionHandler {
  /**
   * These defaults are shared by every instance and stay in effect for any setting the
   * configuration does not supply.
   */
  protected static double sensitivity = 300;
  protected static boolean contrastVerticalMouseMove = true;
  protected static boolean inverseContrast = false; 
  protected static boolean inverseBrightness = false;
  
  protected static boolean initialized = false;
  
  protected static final int eventHandlesTF;
  
  static {
    eventHandlesTF = EventManager.getEventId("tfHandles");
  }
  
  protected IRendererStateProvider ren;
  protected IRendererState state;
  protected String chan;
  protected boolean isRepresent;
  protected JSONObject reference;
  protected double minScale, maxScale;

  
  public WindowLevelHandler(IRendererStateProvider ren, IRendererState state, boolean isRepresent, String chan) {
    this.ren = ren;
    this.state = state;
    this.chan = chan;
    this.isRepresent = isRepresent;
    if (!initialized)
      initializeInteraction();
  }


  /**
   * The check is repeated inside the lock so that only the first handler reads the configuration.
   * On any failure the warning is printed and initialized is still set, so the read is never
   * retried, and values parsed before the failing one stay in effect.
   */
  private void initializeInteraction() {
    if (initialized)
      return;
    
    synchronized(WindowLevelHandler.class) {
      if (initialized)
        return;
      
      try {
        IConfig cfg = ConfigAccess.getConfig().getConfig("tools.windowlevel");
        sensitivity = Double.parseDouble(cfg.getString("sensitivity"));
        contrastVerticalMouseMove = "vertical".equals(cfg.getString("contrast"));
        inverseContrast = "true".equals(cfg.getString("inversecontrast")); 
        inverseBrightness = "true".equals(cfg.getString("inversebrightness"));
      }
      catch (Throwable thr) {
        System.out.println("WARNING: tools.windowlevel not configured!");
      }
      
      
      initialized = true;
    }
  }
  

  @Override
  protected Update handleStart(JSONObject payload) {
    // The snapshot is the base for every later progress step: positions are always computed from
    // it, never from the previous step's result.
    this.reference = JSONUtil.clone(this.state.getTf());
    JSONArray alphas = TF.getAlphas(this.reference);
    JSONArray colors = TF.getColors(this.reference);
    this.minScale = Double.MAX_VALUE;
    this.maxScale = Double.MAX_VALUE;
    // Alpha positions are used when there are at least two, otherwise color positions. With fewer
    // than two of both, reference is cleared and later progress calls do nothing.
    if (alphas.length() > 1) {
      this.minScale =  alphas.getJSONArray(0).getDouble(0); 
      this.maxScale =   alphas.getJSONArray(alphas.length() - 1).getDouble(0);
    }
    else if (colors.length() > 1) {
      this.minScale =  colors.getJSONArray(0).getDouble(0); 
      this.maxScale = colors.getJSONArray(colors.length() - 1).getDouble(0);
    }

    if (this.minScale == Double.MAX_VALUE) {
      this.reference = null;
      return Update.None; // maybe at some point we should rendererError?
    }
    return Update.None;
  }
  
  @Override
  protected Update handleProgress(JSONObject payload) {
    if (this.reference == null)
      return Update.None;
    
    int xDrag, yDrag;
    // With the vertical setting, vertical drag changes contrast (width) and horizontal drag
    // changes brightness (center); otherwise the axes are swapped.
    if (contrastVerticalMouseMove) {
      xDrag = payload.getInt("xDrag");
      yDrag = payload.getInt("yDrag");
    }
    else {
      yDrag = payload.getInt("xDrag");
      xDrag = payload.getInt("yDrag");
    }
    
    double center = (this.minScale + this.maxScale) * 0.5;
    double width =  this.maxScale - this.minScale;
    int range = TF.getRange(this.reference);
    // The smallest allowed width is 8 / range, or 0.001 when the range is not positive; e.g. range
    // 4096 gives about 0.00195. A narrower starting width is raised to this floor before scaling.
    double min = range > 0 ? 1.0 / (range * 0.125) : 0.001;
    if (width < min)
      width = min;

    // The width step scales with the square root of the width and the center step scales linearly
    // with it. E.g. sensitivity 300, width 0.5, yDrag 30 and xDrag 60 give widthAdjust ≈ 0.0707
    // and centerAdjust = 0.1.
    double widthAdjust = (inverseContrast ? -1 : 1) * yDrag / (sensitivity / Math.sqrt(width));
    double centerAdjust =  (inverseBrightness ? -1 : 1) * xDrag / (sensitivity / width); 
    
    // This keeps the new width at or above the floor, even for large negative drags.
    if (width + widthAdjust < min)
      widthAdjust = min - width;
    
    JSONArray alphasRef = TF.getAlphas(this.reference);
    JSONArray alphasSta = TF.getAlphas(this.state.getTf());
    // Each position p becomes center + centerAdjust + (p - center) * newWidth / width. With center
    // 0.5, width 0.5, newWidth 0.6 and centerAdjust 0.1, p = 0.25 maps to 0.3. The state arrays
    // are written by index.
    for (int i = 0; i < alphasRef.length(); i++) {
      double alphaVal = alphasRef.getJSONArray(i).getDouble(0);
      double diff = alphaVal - center; 
      diff = diff * (width + widthAdjust) / width;
      alphaVal = center + centerAdjust + diff;
      alphasSta.getJSONArray(i).put(0, alphaVal);  
    }
    
    JSONArray colorsRef = TF.getColors(this.reference);
    JSONArray colorsSta = TF.getColors(this.state.getTf());
    for (int i = 0; i < colorsRef.length(); i++) {
      double colorVal = colorsRef.getJSONArray(i).getDouble(0);
      double diff = colorVal - center; 
      diff = diff * (width + widthAdjust) / width;
      colorVal = center + centerAdjust + diff;
      colorsSta.getJSONArray(i).put(0, colorVal);  
    }
    
    this.state.adjustTf(this.state.getTf());
    
    if (isRepresent) {
      JSONObject normTF = TransferFunction.normalize(this.state.getTf());
      JSONObject tfToSend = new JSONObject();
      tfToSend.put("vo", -1);
      tfToSend.put("ha", normTF);
      IEvent handlesUpdate = EventManager.getInstance().createEvent(eventHandlesTF);
      handlesUpdate.setPayload(tfToSend);
      handlesUpdate.setDestination(null, "ch." + this.chan + ".tf.display.presets");
      handlesUpdate.setDiscardInfo(EventDiscardInfo.Progress);
      handlesUpdate.sendAsync();
    }

    
    return Update.Single;
  }
  


}
