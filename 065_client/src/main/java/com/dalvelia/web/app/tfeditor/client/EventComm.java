package com.dalvelia.web.app.tfeditor.client;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFAlphaHandle;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFColorHandle;
import com.dalvelia.web.app.tfeditor.client.gallery.TFGalleryDisc;
import com.dalvelia.web.app.tfeditor.client.tf.TF;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventHandler;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.event.client.IEventHandler;
import com.dalvelia.web.lib.event.client.IResultInfo;
import com.dalvelia.web.lib.event.client.IUndoInfo;
import com.dalvelia.web.lib.event.client.SaveEventHandler;

import java.util.ArrayList;
import java.util.List;

public class EventComm {
  /**
   * Coded enable/disabling debug/visualization in COnsole window
   */
  private static final boolean DEBUG = false;

  protected static String sId;
  protected static String chan;
  protected static IEventHandler eHan;


  public static void setID(String sId) {
    EventComm.sId = sId;
  }


  /**
   * Sets the channel to communicate to
   *
   * @param chan
   */
  public static void setChannel(String chan) {
    EventComm.chan = chan;
  }


  /**
   * Connects to event system depending on preset view style (list, button)
   *
   * @param fixedDsNr
   */
  public static void connect(int fixedDsNr) {
    // Depends on registered handlers, so preset handlers must be registered before connect() to
    // get the round style.
    boolean round = isButtonMode();

    String presetsPath;
    if (round) {
      // Only the preview path for the active style is subscribed; previews of the other style are
      // not received.
      presetsPath = "ch." + chan + ".tf.display.preview.round";
    } else {
      presetsPath = "ch." + chan + ".tf.display.preview.rectangle";
    }
    EventHandler presetHandler = new PresetHandler(fixedDsNr);
    EventManager.getInstance().register(
      eHan = new SaveEventHandler(presetHandler), new String[] { "ch." + chan + ".tf.display.presets",
        "ch." + chan + ".focus.displayset", presetsPath });
  }


  /**
   * Disconnects event system
   */
  public static void disconnect() {
    EventManager.getInstance().unregister(eHan);
    // Also called without arguments after removing the preset handler.
    EventManager.getInstance().unregister();
  }


  /**
   * Sends request to get display previews of all presets
   *
   * @param round
   *          use round (button mode) or rectangular style display previews
   * @param dsAndIds
   */
  public static void sendCheckPreviews(boolean round, JSONArray dsAndIds) {
    // Event ID chooses the preview style; the payload is the [ds, ids...] array from
    // checkRequestPreviews().
    IEvent e = EventManager.getInstance().createEvent(round ? "preview.round" : "preview.rectangle");

    e.setDestination("ch." + chan + ".tf.handler");
    e.setPayload(dsAndIds);
    e.sendAsync();
  }


  /**
   * Sends the update event for the transfer function parameters
   *
   * @param alphas
   *          alpha handles
   * @param colors
   *          color handles
   * @param origParams
   *          original parameter set
   * @param volIdx
   *          volume index
   * @param dsNr
   *          display set number
   */
  public static void sendUpdateTFEvent(List<TFAlphaHandle> alphas, List<TFColorHandle> colors, JSONObject origParams,
    int volIdx, int dsNr) {
    JSONObject params = buildJSON(alphas, colors, origParams);
    JSONObject tf = new JSONObject();
    // The same params object is sent in both events, wrapped for the UI and raw under "ha" for
    // handles.
    TF.setParams(tf, params);

    /* send tf update to ui */
    IEvent e = EventManager.getInstance().createEvent("tfParams");
    e.setDestination("ch." + chan + ".ui.ds." + dsNr + ".front");
    // Progress discard info is set on both updates, so intermediate states during dragging may be
    // discarded.
    e.setDiscardInfo(EventDiscardInfo.Progress);
    e.setPayload(tf);

    e.sendAsync();

    /* send tf update to handles interface */
    JSONObject tfToSend = new JSONObject();
    tfToSend.put("vo", new JSONNumber(volIdx));
    tfToSend.put("ha", params);

    IEvent h = EventManager.getInstance().createEvent("tfHandles");
    h.setDestination("ch." + chan + ".tf.display.presets");
    h.setDiscardInfo(EventDiscardInfo.Progress);
    h.setPayload(tfToSend);

    h.sendAsync();

  }


  /**
   * Sends event to store a transfer function preset
   *
   * @param name
   *          name of the preset
   * @param description
   *          description of the preset
   * @param alphas
   *          alpha handles to rebuild transfer function
   * @param colors
   *          color handles to rebuild transfer function
   * @param origParams
   *          original parameter set
   * @param dsNr
   *          display set number to store preset
   */
  public static void sendStoreTFEvent(String name, String description, List<TFAlphaHandle> alphas,
    List<TFColorHandle> colors, JSONObject origParams, int dsNr) {
    JSONObject jo = new JSONObject();
    TF.setContentLabel(jo, name);
    TF.setContentDescr(jo, description);
    JSONObject params = buildJSON(alphas, colors, origParams);
    TF.setParams(jo, params);

    JSONObject dsInfo = new JSONObject();
    dsInfo.put("ds", new JSONNumber(dsNr));
    dsInfo.put("info", jo);

    // send the store
    IEvent e = EventManager.getInstance().createEvent("preset.store");
    e.setDestination("ch." + chan + ".tf.handler");

    e.setPayload(dsInfo);
    e.sendAsync();
  }


  /**
   * Updates the JSON-structure of parameters of the TF and returns it
   *
   * @param alphas
   *          alpha handles to render
   * @param colors
   *          color handles to render
   * @param origParams
   *          original parameter set providing keys for json output
   * @return JSON-structure of transfer function
   */
  private static JSONObject buildJSON(List<TFAlphaHandle> alphas, List<TFColorHandle> colors, JSONObject origParams) {
    // Round trip through a string gives a deep copy, so origParams is not changed by the setters
    // below.
    JSONObject params = JSONParser.parseStrict(origParams.toString()).isObject();

    JSONArray alphaHandles = new JSONArray();
    for (int i = 0; i < alphas.size(); i++) {
      JSONArray handle = new JSONArray();

      TFAlphaHandle han = alphas.get(i);
      double pos = han.getRelPos();
      double alpha = han.getAlpha();
      // Each alpha handle is written as [relative position, alpha].
      handle.set(0, new JSONNumber(pos));
      handle.set(1, new JSONNumber(alpha));

      alphaHandles.set(i, handle);
    }

    TF.setAlphas(params, alphaHandles);

    JSONArray colorHandles = new JSONArray();
    for (int i = 0; i < colors.size(); i++) {
      JSONArray handle = new JSONArray();

      TFColorHandle han = colors.get(i);
      double pos = han.getRelPos();

      JSONArray color = new JSONArray();
      color.set(0, new JSONNumber(han.getRed()));
      color.set(1, new JSONNumber(han.getGreen()));
      color.set(2, new JSONNumber(han.getBlue()));

      // Each color handle is written as [relative position, [red, green, blue]].
      handle.set(0, new JSONNumber(pos));
      handle.set(1, color);

      colorHandles.set(i, handle);
    }

    TF.setColors(params, colorHandles);

    // add interpolation methods
    TF.setAlphaInterpolation(params, "Smooth");
    TF.setColorInterpolation(params, "Linear");

    return params;
  }


  /**
   * Sends event to set the selected preset on server side
   *
   * @param ds
   * @param preset
   */
  public static void sendSelectTFEvent(int ds, String preset) {
    // Local handlers are notified before the server event is sent.
    notifyPresetSelected(preset);

    JSONObject obj = new JSONObject();
    obj.put("ds", new JSONNumber(ds));
    obj.put("preset", new JSONString(preset));

    IEvent e = EventManager.getInstance().createEvent("preset.selected");
    e.setDestination("ch." + chan + ".tf.handler");
    e.setPayload(obj);
    e.sendAsync();
  }

  /******* PRESET HANDLING *******/

  /**
   * Registered handlers for preset updates
   */
  protected static List<IPresetHandler> handlers = new ArrayList<IPresetHandler>();


  /**
   * Registers a preset handler for updates
   *
   * @param han
   */
  public static void registerPresetHandler(IPresetHandler han) {
    // Handlers are kept in a plain list; registering one twice notifies it twice.
    handlers.add(han);
  }


  /**
   * Unregisters a preset handler
   *
   * @param han
   */
  public static void unregisterPresetHandler(IPresetHandler han) {
    handlers.remove(han);
  }


  /**
   * Propagates new preset information to registered handlers
   *
   * @param ds
   */
  public static void notifyPresetAvailable(DisplaySetPresets ds) {
    for (int i = 0; i < handlers.size(); i++) {
      handlers.get(i).notifyPresetAvailable(ds);
    }
  }


  /**
   * Propagates new preview image for a preset to registered handlers
   *
   * @param preset
   * @param image
   */
  public static void notifyPresetPreview(String preset, Image image) {
    for (int i = 0; i < handlers.size(); i++) {
      handlers.get(i).notifyPresetPreview(preset, image);
    }
  }


  /**
   * Propagates a new selected preset to registered handlers
   *
   * @param preset
   */
  public static void notifyPresetSelected(String preset) {
    for (int i = 0; i < handlers.size(); i++) {
      handlers.get(i).notifyPresetSelected(preset);
    }
  }


  public static void notifyHandlesUpdated(JSONObject params, int volIdx) {
    List<TFAlphaHandle> alphaHandles = Preset.readAlphas(TF.getAlphas(params));
    List<TFColorHandle> colorHandles = Preset.readColors(TF.getColors(params));

    for (int i = 0; i < handlers.size(); i++) {
      handlers.get(i).notifyHandlesUpdated(alphaHandles, colorHandles, volIdx);
    }
  }


  /**
   * Requests whether the display style is set to button mode
   *
   * @return
   *      true if set to button mode, else false
   */
  public static boolean isButtonMode() {
    // Button mode means at least one TFGalleryDisc is registered.
    for (int i = 0; i < handlers.size(); i++) {
      if (handlers.get(i) instanceof TFGalleryDisc) return true;
    }

    return false;
  }


  protected static class PresetHandler extends EventHandler {

    protected DisplaySetPresetContainer dsCont = new DisplaySetPresetContainer();

    public PresetHandler(int fixedDsNr) {
      // Only positive numbers bind; 0 or less leaves the container unbound.
      if (fixedDsNr > 0) displaysetBound(fixedDsNr);
    }

    protected void presetsAvailable(JSONObject allPresets) {

      dsCont.available(allPresets);
      DisplaySetPresets ds = dsCont.getCurrent();
      // Nothing is sent or requested when the current display set has no presets.
      if (ds == null) return;

      EventComm.notifyPresetAvailable(ds);
      ds.checkRequestPreviews();
    }

    protected void presetsUpdate(JSONObject dsPreset) {
      int dsNr = (int) dsPreset.get("ds").isNumber().doubleValue();
      JSONArray presetsImg = dsPreset.containsKey("presetsImg") ? dsPreset.get("presetsImg").isArray() : new JSONArray();
      JSONArray presetsSup = dsPreset.containsKey("presetsSup") ? dsPreset.get("presetsSup").isArray() : null;
      // Presets update requires a "selected" string; a missing key fails here.
      String selected = dsPreset.get("selected").isString().stringValue();

      DisplaySetPresets ds = new DisplaySetPresets(dsNr, presetsImg, presetsSup);
      ds.setSelected(selected);
      // Has no effect before the first presets.available event, but previews are still requested
      // for the new instance.
      dsCont.update(dsNr, ds);
      ds.checkRequestPreviews();

      DisplaySetPresets curr = dsCont.getCurrent();
      if (curr == null) return;

      // Listeners only hear about updates to the display set they are showing.
      if (curr.getDsNr() == dsNr) {
        EventComm.notifyPresetAvailable(ds);
      }
    }

    protected void presetApplied(JSONObject obj) {
      int dsNr = (int) obj.get("ds").isNumber().doubleValue();
      String preset = obj.get("id").isString().stringValue();
      dsCont.applied(dsNr, preset);

      DisplaySetPresets curr = dsCont.getCurrent();
      if (curr == null) return;

      if (curr.getDsNr() == dsNr) {
        EventComm.notifyPresetSelected(preset);
      }
    }

    protected void handlesUpdated(JSONObject obj) {
      JSONObject params = obj.get("ha").isObject();
      int volIdx = (int) obj.get("vo").isNumber().doubleValue();
      // A missing or 0 ds means the current display set is used.
      int dsNr = (int) (obj.containsKey("ds") ? obj.get("ds").isNumber().doubleValue() : 0);
      // Range stays [0, 1] unless both min and max are present.
      double[] range = new double[] { 0.0, 1.0 }; // default value
      if (obj.containsKey("min") && obj.containsKey("max")) {
        range[0] = obj.get("min").isNumber().doubleValue();
        range[1] = obj.get("max").isNumber().doubleValue();
      }

      DisplaySetPresets curr = dsNr > 0 ? dsCont.get(dsNr) : dsCont.getCurrent();
      if (curr != null) {
        curr.handlesUpdate(params, volIdx, range);
      }

      // Handlers are notified even when no display set presets exist.
      EventComm.notifyHandlesUpdated(params, volIdx);
    }

    protected void presetPreview(JSONNumber dsNrJSON, JSONString presetJSON, JSONString imgJSON) {
      int dsNr = (int) dsNrJSON.doubleValue();
      String preset = presetJSON.stringValue();

      String base64 = imgJSON.stringValue();

      // The string is used directly as the image URL, so it must already be a data URL or other
      // loadable source.
      Image image = new Image(base64);
      dsCont.preview(dsNr, preset, image);

      DisplaySetPresets curr = dsCont.getCurrent();
      if (curr == null) return;

      if (curr.getDsNr() == dsNr) {
        EventComm.notifyPresetPreview(preset, image);
      }
    }

    protected void displaysetActivate(JSONNumber dsNrJSON) {
      // Checked again here so a bound handler skips parsing and notification entirely.
      if (dsCont.isBound() == true) {
        return;
      }

      int dsNr = (int) dsNrJSON.doubleValue();

      dsCont.activate(dsNr);

      DisplaySetPresets curr = dsCont.getCurrent();
      if (curr == null) return;

      curr.checkRequestPreviews();
      EventComm.notifyPresetAvailable(curr);
    }

    protected void displaysetBound(int dsNr) {
      dsCont.bind(dsNr);

      DisplaySetPresets curr = dsCont.getCurrent();
      if (curr == null) return;

      curr.checkRequestPreviews();
      EventComm.notifyPresetAvailable(curr);
    }


    @Override
    public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {

      if ("presets.available".equals(event.getEventId())) {
        presetsAvailable((JSONObject) event.getPayload());
      } else if ("presets.update".equals(event.getEventId())) {
        presetsUpdate((JSONObject) event.getPayload());
      } else if ("preset.applied".equals(event.getEventId())) {
        presetApplied((JSONObject) event.getPayload());
      } else if ("tfHandles".equals(event.getEventId())) {
        handlesUpdated((JSONObject) event.getPayload());
      } else if ("activateDisplaySet".equals(event.getEventId())) {
        displaysetActivate((JSONNumber) event.getPayload());
      } else if ("preview".equals(event.getEventId())) {
        JSONObject info = (JSONObject) event.getPayload();
        // Preview events without a preview object or image are ignored.
        if (!info.containsKey("preview")) return;
        JSONObject jo = (JSONObject) info.get("preview");
        if (!jo.containsKey("img")) return;
        presetPreview(info.get("ds").isNumber(), jo.get("id").isString(), jo.get("img").isString());
      }

    }

    @Override
    public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    }

  }
}
