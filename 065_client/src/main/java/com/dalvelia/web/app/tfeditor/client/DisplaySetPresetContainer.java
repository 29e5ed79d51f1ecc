package com.dalvelia.web.app.tfeditor.client;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Data container for disp preview images, display set presets and selection (ds_nr, sel_id, []{(id, image)})
 * Handles DisplaySetPresets instances and do caching of preset info/images
 */
public class DisplaySetPresetContainer {

  /**
   * Preview image that arrived before presets for its display set were known; replayed by
   * available() once they exist.
   */
  private static class Prev {
    public int dsNr;
    public String preset;
    public Image image;

    public Prev(int dsNr, String preset, Image image) {
      this.dsNr = dsNr;
      this.preset = preset;
      this.image = image;
    }
  }


  /**
   * Selection that arrived before presets for its display set were known; applied by available()
   * and then cleared.
   */
  private static class Applied {
    public int dsNr;
    public String preset;

    public Applied(int dsNr, String preset) {
      this.dsNr = dsNr;
      this.preset = preset;
    }
  }

  /**
   * Null whenever nothing is waiting; available() resets it to null once every entry has been
   * assigned.
   */
  private List<Prev> prevs;
  private Applied applied;

  /**
   * Current display set or recently activated display set
   */
  protected int dsCurrent = 1;

  /**
   * Binded display set for this presetGallery, -1 if not binded
   */
  protected int dsFixed = -1;

  /**
   * Container for all received display set presets
   * key = display set number - 1
   * value = preset object
   */
  private Map<Integer, DisplaySetPresets> dsPresets;


  /**
   * Save new available presets info (all display sets; previous info is dropped unless the command is an update)
   * @param presetCmd
   *          {'c', 'p'}, parameters for the presets
   */
  public synchronized void available(JSONObject presetCmd) {
    // get presets of all display sets... save in hashed outer map
    boolean update = "update".equals(presetCmd.get("c").isString().stringValue());
    // Map keys are always display set number minus one, so display set 1 is stored under key 0.
    JSONArray allPresets = presetCmd.get("p").isArray();
    // A non-update command drops every earlier display set; an update keeps existing entries and
    // only adds new ones.
    if ((dsPresets == null) || (!update)) {
      dsPresets = new HashMap<Integer, DisplaySetPresets>(allPresets.size());
    }

    for (int i = 0; i < allPresets.size(); i++) {
      JSONObject dsPreset = (JSONObject) allPresets.get(i);
      int dsNr = (int) dsPreset.get("ds").isNumber().doubleValue();
      JSONArray presetsImg = dsPreset.containsKey("presetsImg") ? dsPreset.get("presetsImg").isArray() : new JSONArray();
      JSONArray presetsSup = dsPreset.containsKey("presetsSup") ? dsPreset.get("presetsSup").isArray() : null;
      // Existing entries are never replaced here, so on an update an already known display set
      // keeps its previews and selection.
      if (!dsPresets.containsKey(dsNr - 1)) {
        dsPresets.put(dsNr - 1, new DisplaySetPresets(dsNr, presetsImg, presetsSup));
      }
    }

    // try to assign waiting preview to received presets
    if (prevs != null) {
      for (int i = 0; i < prevs.size(); i++) {
        Prev prev = prevs.get(i);
        if (dsPresets.containsKey(prev.dsNr - 1)) {
          dsPresets.get(prev.dsNr - 1).setPreview(prev.preset, prev.image);
          // Removing while iterating forward; the index is stepped back so the element shifted
          // into this slot is not skipped.
          prevs.remove(i);
          i--;
        }
      }

      if (prevs.isEmpty()) prevs = null;
    }

    // try to assign selected preset to received presets
    if ((applied != null) && (dsPresets.containsKey(applied.dsNr - 1))) {
      // A waiting selection also makes its display set the current one.
      dsCurrent = applied.dsNr;
      dsPresets.get(applied.dsNr - 1).setSelected(applied.preset);
      applied = null;
    }

    // Falls back to display set 1 when the current one has no presets, which may still leave
    // getCurrent() returning null.
    if (!dsPresets.containsKey(dsCurrent - 1)) {
      dsCurrent = 1;
    }
  }

  /**
   * Save new available preset info (single display set)
   * @param dsNr
   *          display set number
   * @param ds
   *          presets of the display set
   */
  public synchronized void update(int dsNr, DisplaySetPresets ds) {
    // Ignored until the first available() call has created the map, so an early single update is
    // lost.
    if (dsPresets != null) {
      dsPresets.put(dsNr - 1, ds);
    }
  }

  /**
   * Save new selected preset info
   * @param dsNr
   *          display set number
   * @param preset
   *          selected preset ID
   */
  public synchronized void applied(int dsNr, String preset) {

    // Stored for later when presets are unknown; only the latest such selection is kept.
    if ((dsPresets == null) || (!dsPresets.containsKey(dsNr - 1))) {
      applied = new Applied(dsNr, preset);
      return;
    } else {
      // A failure while selecting is logged and swallowed so event handling continues.
      try {
        dsPresets.get(dsNr - 1).setSelected(preset);
      } catch (Throwable th) {
        ConsoleLog.log(Level.SEVERE, "Exception in set preset selected: " + th.getMessage() + " / " + preset);
      }
    }
  }

  /**
   * Save new preview image of corresponding preset, overwrites existing
   * @param dsNr
   *          display set number
   * @param preset
   *          preset ID
   * @param image
   *          preview image
   */
  public synchronized void preview(int dsNr, String preset, Image image) {
    if ((dsPresets != null) && (dsPresets.containsKey(dsNr - 1))) {
      dsPresets.get(dsNr - 1).setPreview(preset, image);
    } else {
      // Multiple previews for the same preset are queued in arrival order, so the last one wins
      // when replayed.
      if (prevs == null) prevs = new ArrayList<Prev>();
      prevs.add(new Prev(dsNr, preset, image));
    }
  }


  /**
   * Sets state to receive updates from this display set (ignored if bound)
   * @param dsNr
   */
  public synchronized void activate(int dsNr) {
    // While bound, activation requests never change the current display set.
    if (isBound() == true) {
      return;
    }

    dsCurrent = dsNr;
  }


  /**
   * Sets this displayset as binded display set (only send updates from this display set, optional)
   * @param dsNr
   */
  public synchronized void bind(int dsNr) {
    // Binding overrides the current display set at once; no unbind exists here, so it lasts for
    // the container's lifetime.
    dsFixed = dsNr;
    dsCurrent = dsFixed;
  }


  /**
   * Retrieves whether display set is binded and no updates are received from other display sets
   * @return
   */
  public synchronized boolean isBound() {
    // Any value of 0 or above counts as bound; the unbound marker is -1.
    if (dsFixed >= 0) {
      return true;
    }
    return false;
  }


  /**
   * Retrieves presets and preview images for selected display set
   * @return
   *          DSPresets presets and preview images
   */
  public synchronized DisplaySetPresets getCurrent() {
    if ((dsPresets != null) && (dsPresets.containsKey(dsCurrent - 1))) {
      return dsPresets.get(dsCurrent - 1);
    }

    return null;
  }

  /** Retrieves presets and preview images for a specific display set
   * @param dsNr
   * @return
   *        DSPresets presets and preview images
   */
  public synchronized DisplaySetPresets get(int dsNr) {
    if ((dsPresets != null) && (dsPresets.containsKey(dsNr - 1))) {
      return dsPresets.get(dsNr - 1);
    }

    return null;
  }
}
