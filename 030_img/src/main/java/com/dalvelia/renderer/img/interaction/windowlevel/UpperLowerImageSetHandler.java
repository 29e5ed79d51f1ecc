/*
 * Publishes the outer bounds of the current transfer function for an image set and does nothing
 * else. Every resampling, lifecycle and capture hook is empty, handleEvent returns null, and all
 * state tickets stay 0. The renderer state is fetched once in the constructor, and each paint
 * reads its current transfer function. paint writes the bounds into the content object under
 * "winul".
 */
package com.dalvelia.renderer.img.interaction.windowlevel;

import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.IImageSetHandler;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.state.IRendererState;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Computes for the given filtered image set the upper and lower thresholds in absolutes
 * of image values.
 *
 */
public class UpperLowerImageSetHandler implements
  IImageSetHandler
{
  protected IRendererState renState;

  public UpperLowerImageSetHandler(IRendererStateProvider prov) {
    this.renState = prov.getRendererState();
  }

  @Override
  public boolean isInitDone() {
    return true; // nothing to wait for
  }
  
  @Override
  public void resample(int[] dst, int dOff, int dWidth, int dHeight, int sWidth,
                       int sHeight, Point3d ori, Vector3d col, Vector3d row,
                       Vector3d slc)
  {
  }

  @Override
  public void finish() {
    
  }

  @Override
  public void shrink() {
    
  }

  @Override
  public void paint(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace,
                    int yDisplace)
  {
    // The lower bound is the smaller of the first alpha and first color positions, and the upper
    // bound is the larger of the last ones; e.g. alphas at 100 and 400 with colors at 50 and 300
    // give l=50 and u=400. Both arrays need at least one entry, since getJSONArray throws on a
    // missing index.
    JSONObject tf = renState.getTf();
    JSONArray alphas = TF.getAlphas(tf);
    JSONArray colors = TF.getColors(tf);
    double min = Math.min(alphas.getJSONArray(0).getDouble(0), 
                          colors.getJSONArray(0).getDouble(0));
    double max =  Math.max(alphas.getJSONArray(alphas.length() - 1).getDouble(0),
                           colors.getJSONArray(colors.length() - 1).getDouble(0));
    int rng = TF.getRange(tf);
    double[] val = TF.getMinMaxLogicalValues(tf);
    // Keys: u is the upper bound, l the lower bound, r the range from TF.getRange, and m and x the
    // first and second entries of the logical min/max pair.
    JSONObject ul = new JSONObject();
    ul.put("u", max);
    ul.put("l", min);
    ul.put("r", rng);
    ul.put("m", val[0]);
    ul.put("x", val[1]);
    content.put("winul", ul);
    
  }


  @Override
  public void meta(JSONObject content) {
  }

  @Override
  public IInteractionHandler.Update handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    return null;
  }

  @Override
  public int getStateMetaTicket() {
    return 0;
  }

  @Override
  public int getStatePixBTicket() { 
    return 0;
  }

  @Override
  public int getStatePixFTicket() {
    return 0;
  }

  @Override
  public void secondaryCapture(DicomObject sc, 
                               Map<String, Object> params)
  {
  }

 
}
