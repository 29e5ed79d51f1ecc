/*
 * Toggles the invert flag of the renderer's transfer function on each single interaction and
 * applies the change through adjustTf. For a representing renderer it also broadcasts the
 * normalized function to the channel's preset display.
 */
package com.dalvelia.renderer.img.interaction.windowlevel;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.lut.TransferFunction;
import com.dalvelia.renderer.state.IRendererState;
import com.dalvelia.renderer.tf.TF;

import org.json.JSONObject;

public class WindowInvertHandler extends InteractionHandler {
  
  /**
   * Event id for "tfHandles", resolved once when the class loads.
   */
  protected static final int eventHandlesTF;
  
  static {
    eventHandlesTF = EventManager.getEventId("tfHandles");
  }

  
  protected IRendererState state;
  protected String chan;
  protected boolean isRepresent;

  
  public WindowInvertHandler(IRendererState state, boolean isRepresent, String chan) {
    this.state = state;
    this.chan = chan;
    this.isRepresent = isRepresent;
  }
  
  @Override
  protected Update handleSingle(JSONObject payload) {
    // The flag is flipped on the object getTf returns, and that same object is then passed to
    // adjustTf.
    boolean invert = TF.getInvert(this.state.getTf());
    TF.setInvert(this.state.getTf(), !invert);
    this.state.adjustTf(this.state.getTf());
      
    
    if (isRepresent) {
      JSONObject normTF = TransferFunction.normalize(this.state.getTf());
      JSONObject tfToSend = new JSONObject();
      tfToSend.put("vo", -1);
      tfToSend.put("ha", normTF);
      IEvent handlesUpdate = EventManager.getInstance().createEvent(eventHandlesTF);
      handlesUpdate.setPayload(tfToSend);
      // The event goes asynchronously to "ch.<chan>.tf.display.presets", with "vo" -1 and the
      // normalized function as "ha"; Progress discard info is set on it.
      handlesUpdate.setDestination(null, "ch." + this.chan + ".tf.display.presets");
      handlesUpdate.setDiscardInfo(EventDiscardInfo.Progress);
      handlesUpdate.sendAsync();
    }
    
    return Update.Single;
  }
  
}
