/*
 * Routes hanging-protocol and preset events from the event bus to one HangingPresets object per
 * image set container. The selected, offline and updated events look up or create the
 * HangingPresets for the container key in hpCache and make it current. The other preset events
 * (select, store, apply, modify, preview) then act on that current object, so one of those three
 * must come first or those handlers meet a null. setSharedInfo supplies the channel and
 * GuiSetupSync used when creating and selecting, and the presets location is fetched lazily
 * through ploc(). Fusion scope actions are re-sent as a persistent fusion.scope event.
 */
package com.dalvelia.renderer.tf;

import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IDynamicEventHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.tf.internal.AvailablePresets;
import com.dalvelia.renderer.tf.internal.FilePresetsLocation;
import com.dalvelia.renderer.tf.internal.GuiSetupSync;
import com.dalvelia.renderer.tf.internal.cache.DisplaySetPresets;
import com.dalvelia.renderer.tf.internal.cache.HangingPresets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PresetHandler implements IDynamicEventHandler
{
  protected static final int eventHPSelected     = EventManager.getEventId("hp.selected");
  protected static final int eventHPOffline      = EventManager.getEventId("hp.offline");
  protected static final int eventHPUpdated      = EventManager.getEventId("hp.updated");
  protected static final int eventPresetSelected = EventManager.getEventId("preset.selected");
  protected static final int eventPreviewRectangle = EventManager.getEventId("preview.rectangle");
  protected static final int eventPreviewRound   = EventManager.getEventId("preview.round");
  protected static final int eventPresetStore    = EventManager.getEventId("preset.store");
  protected static final int eventPresetApply    = EventManager.getEventId("preset.apply");
  protected static final int eventPresetModify   = EventManager.getEventId("preset.modify");
  protected static final int eventScopeSuper     = EventManager.getEventId("action.fuse.scope.superimposed");
  protected static final int eventScopeBoth      = EventManager.getEventId("action.fuse.scope.both");
  protected static final int eventScopeUnder     = EventManager.getEventId("action.fuse.scope.underlaying");

  public static final int eventPresetsAvailable = EventManager.getEventId("presets.available");
  public static final int eventPresetsUpdate = EventManager.getEventId("presets.update");

  public static final int eventPresetApplied = EventManager.getEventId("preset.applied");
  public static final int eventPreview = EventManager.getEventId("preview");
  public static final int eventParamsTF = EventManager.getEventId("tfParams");

  public static final int eventSecondaryCapture = EventManager.getEventId("secondaryCapture");
  public static final int eventFusionScope = EventManager.getEventId("fusion.scope");

  /**
   * Stays null until ploc() first fills it, so the other methods read it only through ploc().
   */
  protected IPresetsLocation loc;
  protected GuiSetupSync sync;
  /**
   * Holds one HangingPresets per container key, so returning to a container reuses its state; new
   * entries are created only while holding the lock on this map.
   */
  protected Map<String, HangingPresets> hpCache = new HashMap<String, HangingPresets>();
  /**
   * Null until the first selected or updated event; the handlers other than selection dereference
   * it directly.
   */
  protected HangingPresets currentHpPresets;
  protected String chan;

  /**
   * Each call creates a new GuiSetupSync for the channel; the shared map is not read here.
   */
  public void setSharedInfo(String chan, Map<String, Object> shared)
  {
    this.chan = chan;
    sync = new GuiSetupSync(chan);
  }

  /**
   * Dispatches on the event id; ids that match none of the branches are ignored.
   */
  public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result)
  {
    if (event.getEventId() == eventHPSelected) {
      handleHPSelected((ImageSetContainer) event.getPayload(), true);
    }
    else if (event.getEventId() == eventHPOffline) {
      handleHPSelected((ImageSetContainer) event.getPayload(), false);
    }
    else if (event.getEventId() == eventHPUpdated) {
      handleHPUpdated((ImageSetContainer) event.getPayload());
    }
    else if (event.getEventId() == eventPresetSelected) {
      JSONObject obj = (JSONObject) event.getPayload();
      int ds = obj.getInt("ds");
      String preset = obj.getString("preset");
      // The last argument is true only when the sender passed a result holder.
      currentHpPresets.select(ds, preset, result != null);
    }
    else if (event.getEventId() == eventPresetStore) {
      handlePresetStore((JSONObject) event.getPayload());
    }
    else if (event.getEventId() == eventPresetApply) {
      handlePresetApply((JSONObject) event.getPayload());
    }
    else if (event.getEventId() == eventPreviewRectangle) {
      JSONArray dsAndIds = (JSONArray) event.getPayload();
      handlePreviewEvent(dsAndIds, false);
    }
    else if (event.getEventId() == eventPreviewRound) {
      JSONArray dsAndIds = (JSONArray) event.getPayload();
      handlePreviewEvent(dsAndIds, true);
    }
    else if (event.getEventId() == eventScopeSuper) {
      handleFusionScope("Super");
    }
    else if (event.getEventId() == eventScopeBoth) {
      handleFusionScope("Both");
    }
    else if (event.getEventId() == eventScopeUnder) {
      handleFusionScope("Under");
    }
    else if (event.getEventId() == eventPresetModify) {
      handlePresetModify((JSONObject) event.getPayload());
    }
  }

  public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result)
  {
  }

  private IPresetsLocation ploc()
  {
    if (loc == null) {
      loc = FilePresetsLocation.getInstance();
    }
    return loc;
  }

  /**
   * The wait flag is true for hp.selected and false for hp.offline. Selection blocks until the GUI
   * is clean before switching. Offline instead drops the cached entry for the key, so that key
   * gets a new HangingPresets.
   */
  protected void handleHPSelected(ImageSetContainer cont, boolean wait)
  {
    if (currentHpPresets != null) {
      // Cleans the previous container's presets before switching; on the early return below
      // currentHpPresets still refers to these cleaned presets.
      currentHpPresets.clean();
    }
    if (wait) {
      sync.waitForGuiClean();
    }
    String appliedHpKey = cont.getKey();
    if (!wait) {
      hpCache.remove(appliedHpKey);
    }
    // Any key starting with "null_" is skipped, and nothing is activated for it.
    if (appliedHpKey != null && appliedHpKey.startsWith("null_")) return;
    HangingPresets hanPres = hpCache.get(appliedHpKey);
    if (hanPres == null) {
      // Checked again under the lock so two concurrent callers cannot create two HangingPresets
      // for the same key.
      synchronized(hpCache) {
        hanPres = hpCache.get(appliedHpKey);
        if (hanPres == null) {
          hpCache.put(appliedHpKey, hanPres = new HangingPresets(ploc(), cont, chan));
        }
      }
    }
    this.currentHpPresets = hanPres;
    this.currentHpPresets.activate();
  }

  protected void handleHPUpdated(ImageSetContainer cont)
  {
    String appliedHpKey = cont.getKey();
    // Only the exact key "null_" is skipped here, whereas selection skips every key starting with
    // it.
    if ("null_".equals(appliedHpKey)) return;
    HangingPresets hanPres = hpCache.get(appliedHpKey);
    if (hanPres == null) {
      synchronized(hpCache) {
        hanPres = hpCache.get(appliedHpKey);
        if (hanPres == null) {
          // the container of the added display sets is not the selected one: the presets of the
          // protocol shown go on, so update finds the added display sets new
          hanPres = (currentHpPresets != null) ? currentHpPresets : new HangingPresets(ploc(), cont, chan);
          hpCache.put(appliedHpKey, hanPres);
        }
      }
    }
    this.currentHpPresets = hanPres;
    // update fills these lists; only the newly created display set presets are activated
    // afterwards.
    List<DisplaySetPresets> created = new ArrayList<DisplaySetPresets>();
    List<DisplaySetPresets> obsolete = new ArrayList<DisplaySetPresets>();
    if (this.currentHpPresets != null) {
      this.currentHpPresets.update(cont, created, obsolete);
    }
    this.currentHpPresets.activate(created.iterator(), true);
  }

  protected void handlePresetStore(JSONObject dsInfo)
  {
    // AvailablePresets stores the preset and returns its id; the stored preset is then reloaded by
    // that id and handed over for display set ds.
    String id = new AvailablePresets(ploc()).storePreset(dsInfo);
    this.currentHpPresets.updated(dsInfo.getInt("ds"), id, ploc().getPreset(id));
  }

  protected void handlePresetApply(JSONObject dsInfo)
  {
    currentHpPresets.apply(dsInfo.getInt("ds"), dsInfo.getJSONObject("info"));
  }

  protected void handlePreviewEvent(JSONArray dsAndIds, boolean rounded)
  {
    currentHpPresets.createPreview(sync, dsAndIds, rounded);
  }

  protected void handleFusionScope(String scope)
  {
    // Scope is one of "Super", "Both" or "Under", sent to every destination matching "ren.*.back".
    IEvent e = EventManager.getInstance().createEvent(eventFusionScope);
    e.setPayload(scope);
    e.setDestination(null, "ren.*.back");
    e.setPersistent(true);
    e.sendAsync();
  }

  protected void handlePresetModify(JSONObject dsInfo)
  {
    currentHpPresets.modify(dsInfo.getInt("ds"), dsInfo.getJSONObject("info"));
  }

  @Override public IDiscardControl provideAccessControl()
  {
    return null;
  }
}
