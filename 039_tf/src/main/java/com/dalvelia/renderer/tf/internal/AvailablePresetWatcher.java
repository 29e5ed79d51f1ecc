/*
 * Polls a presets location on a background thread and pushes presets whose modification time
 * changed to the UI and to the TF preset display. The constructor captures the instances of the
 * container's first image set and builds the thread, and start() launches it. Each poll compares
 * the new timestamp array with the previous one entry by entry. Every changed preset is then
 * reloaded, adjusted to those instances and sent: the first resulting TF goes out as a tfParams
 * event and its parameters as a tfHandles event.
 */
package com.dalvelia.renderer.tf.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.tf.IPresetsLocation;
import com.dalvelia.renderer.tf.TF;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvailablePresetWatcher
{
  protected static final int eventParamsTF = EventManager.getEventId("tfParams");
  protected static final int eventHandlesTF = EventManager.getEventId("tfHandles");

  /**
   * Loops forever. A timed wait on its own monitor serves as the poll delay, and an exception from
   * that wait is printed and the loop continues.
   */
  private class WatcherThread extends Thread
  {
    protected IPresetsLocation loc;
    protected int pollSec;

    public WatcherThread(IPresetsLocation loc, int pollSec)
    {
      super("TF-Watcher");
      this.loc = loc;
      this.pollSec = pollSec;
    }

    @Override public void run()
    {
      while(true) {
        AvailablePresetWatcher.this.check(loc.getModifiedTimes());
        synchronized(this) {
          try {
            // The delay is in milliseconds, so a pollSec of 5 waits 5000 ms.
            wait(pollSec * 1000);
          }
          catch (Throwable th) {
            th.printStackTrace();
          }
        }
      }
    }
  }

  protected JSONArray lastResult = null;
  protected IPresetsLocation loc;
  protected EventManager man;
  protected List<IInstance> insts;
  /**
   * Display set number used in the UI destination; nothing shown changes it from 1.
   */
  protected int dsNr = 1;

  protected WatcherThread watcher;

  /**
   * Checks the presets location periodically for changed presets.
   * Propagates modified presets to UI and rendering nodes.
   */
  public AvailablePresetWatcher(IPresetsLocation loc, EventManager man, ImageSetContainer cont, int pollSec)
  {
    this.loc = loc;
    this.man = man;
    this.insts = cont.getImageSet(0).getFilteredImageSet(null).getInstances();
    this.watcher = new WatcherThread(loc, pollSec);
  }

  public AvailablePresetWatcher start()
  {
    watcher.start();
    return this;
  }

  private void check(JSONArray currResult)
  {
    // On the first poll the previous result is the current one, so no preset counts as changed at
    // startup.
    if (lastResult == null) {
      lastResult = currResult;
    }
    // Entries are matched by position, so this relies on the same preset order between polls;
    // entries past the shorter array are not compared.
    for(int i = 0; i < currResult.length() && i < lastResult.length(); i++) {
      JSONObject last = lastResult.getJSONObject(i);
      JSONObject curr = currResult.getJSONObject(i);
      long lastMod = last.getLong("lstmod");
      long currMod = curr.getLong("lstmod");
      if (lastMod != currMod) {
        String pre = curr.getString("preset");
        // Strips the ".tf" suffix, e.g. "bone.tf" becomes "bone", the base name getPreset expects.
        pre = pre.substring(0, pre.length() - ".tf".length());
        // A failure for one preset is printed and does not stop checking the remaining ones.
        try {
          sendUpdate(AvailablePresets.adjustPreset(loc.getPreset(pre), insts));
          System.out.println("Changed: " + pre);
        }
        catch (Throwable th) {
          System.out.println("Error: " + th);
        }
      }
    }

    lastResult = currResult;
  }

  private void sendUpdate(List<JSONObject> tf)
  {
    IEvent e = man.createEvent(eventParamsTF);
    // Targets the front of display set dsNr on every channel; Single discard info is set on this
    // event.
    e.setDestination(null, "ch.*.ui.ds." + dsNr + ".front");
    e.setDiscardInfo(EventDiscardInfo.Single);
    e.setPayload(tf.get(0));
    e.sendAsync();

    // Only the first adjusted TF is used; its parameters go under "ha" with "vo" set to -1.
    JSONObject params = TF.getParams(tf.get(0));
    JSONObject tfToSend = new JSONObject();
    tfToSend.put("vo", -1);
    tfToSend.put("ha", params);

    //	TODO use somehow this for TF preset rendering
    IEvent h = man.createEvent(eventHandlesTF);
    h.setDestination(null, "ch.*.tf.display.presets");
    h.setDiscardInfo(EventDiscardInfo.Progress);
    h.setPayload(tfToSend);
    h.sendAsync();
  }
}
