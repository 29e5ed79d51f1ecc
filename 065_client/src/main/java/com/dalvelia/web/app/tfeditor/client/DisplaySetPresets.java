package com.dalvelia.web.app.tfeditor.client;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.tfeditor.client.tf.TF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data container for disp preview images, display set presets and selection (ds_nr, sel_id, []{(id, image)})
 */
public class DisplaySetPresets {

  /**
   * Presets matching protocol (transfer function presets)
   */
  protected List<Preset> presetsImg;
  /**
   * Single supplementary preset matching protocol
   */
  protected Preset presetsSup;
  /**
   * Preview images matching presets
   */
  protected List<Image> images;
  /**
   * Display set number from which presets are received
   */
  protected int ds;
  /**
   * Selected preset for this display set
   */
  protected String selected;
  /**
   * Preset object of the selected preset ID
   */
  protected Preset selectedPre;
  /**
   * Indicates that preview images were requested already for active presets
   */
  protected boolean previewTriggered = false;

  /**
   * Constructor
   * @param ds
   *          original display set number
   * @param presImg
   *          JSONArray of JSONObject
   * @param presSup
   *          JSONArray of JSONObject
   */
  public DisplaySetPresets(int ds, JSONArray presImg, JSONArray presSup) {

    this.ds = ds;

    // images is kept the same length as presetsImg, with null for a preset without a preview yet.
    presetsImg = new ArrayList<Preset>(presImg.size());
    images = new ArrayList<Image>(presImg.size());

    for (int i = 0; i < presImg.size(); i++) {
      JSONObject preset = presImg.get(i).isObject();
      presetsImg.add(new Preset(TF.getId(preset)).readFromJSON(preset));
      images.add(null);
    }

    // sort data and move DICOM presets to the end
    Collections.sort(presetsImg);
    // Runs after sorting so each group keeps the sorted order, e.g. [DICOM_A, B, C] becomes [B, C,
    // DICOM_A].
    presetsImg = arrangeStandardLuts(presetsImg);

    // The first preset after arranging is the default selection; with no presets selected stays
    // null.
    if (!presetsImg.isEmpty()) {
      selected = presetsImg.get(0).getId();
      selectedPre = presetsImg.get(0);
    }

    // Only the first supplementary preset is used; any others are ignored.
    if ((presSup != null) && presSup.size() > 0) {
      JSONObject obj = presSup.get(0).isObject();
      presetsSup = new Preset(TF.getId(obj)).readFromJSON(obj);
    }
  }


  /**
   * Arrange DICOM presets behind the other presets and keep the order within both groups
   * @param presets
   *
   * @return
   */
  protected static List<Preset> arrangeStandardLuts(List<Preset> presets) {
    if ((presets == null) || presets.isEmpty()) {
      return presets;
    }

    List<Preset> standard = new ArrayList<Preset>(presets.size());

    for (int i = 0; i < presets.size(); i++) {
      Preset preset = presets.get(i);
      // Grouping is by the "DICOM" prefix of the ID and is case sensitive.
      if (!preset.id.startsWith("DICOM")) {
        standard.add(preset);
      }
    }

    for (int i = 0; i < presets.size(); i++) {
      Preset preset = presets.get(i);
      if (preset.id.startsWith("DICOM")) {
        standard.add(preset);
      }
    }

    return standard;
  }


  /**
   * Returns original displayset number for these display set presets
   * @return
   *      displaySet number
   */
  public int getDsNr() {
    return ds;
  }


  /**
   * Retrieves transfer function presets for image volume
   * @return presets
   */
  public List<Preset> getPresetsImg() {
    return presetsImg;
  }


  /**
   * Retrieves transfer function preset for supplementary data volume
   * @return preset
   */
  public Preset getPresetsSup() {
    return presetsSup;
  }


  /**
   * Retrieves preview images for transfer function preset string IDs
   * @return images
   */
  public List<Image> getImages() {
    return images;
  }


  /**
   * Sets the currently selected preset ID
   * @param selected
   */
  public void setSelected(String selected) {
    // If no ID matches, selectedPre keeps its previous preset while selected still changes to the
    // new ID.
    for (int idx = 0; idx < presetsImg.size(); idx++) {
      if (selected.equals(presetsImg.get(idx).getId())) {
        this.selectedPre = presetsImg.get(idx);
        break;
      }
    }

    this.selected = selected;
  }


  /**
   * Retrieves transfer function preset currently selected for image volume, as preset Id
   * @return
   */
  public String getSelected() {
    return selected;
  }


  /**
   * Sets the image for the given preset
   * @param preset
   *          preset string ID
   * @param img
   *          display preview image for the preset
   */
  public void setPreview(String preset, Image img) {
    // Set even when the preset is unknown, so a received preview suppresses a later preview
    // request.
    previewTriggered = true;
    int idx;

    for (idx = 0; idx < presetsImg.size(); idx++) {
      if (preset.equals(presetsImg.get(idx).getId())) {
        break;
      }
    }

    // Previews for IDs not in presetsImg are dropped.
    if (idx == presetsImg.size()) {
      return;
    }

    // Works on index only because images was built with one slot per preset; after sorting these
    // slots all start as null.
    images.set(idx, img);
  }


  /**
   * Sends request of display preview images for new retrieved presets
   */
  public synchronized void checkRequestPreviews() {
    // Previews are requested at most once per instance; a fresh instance from an update requests
    // again.
    if (previewTriggered == false) {
      previewTriggered = true;
      boolean round = EventComm.isButtonMode();

      JSONArray dsAndIds = new JSONArray();
      // Payload layout is [dsNr, id0, id1, ...], following presetsImg order.
      dsAndIds.set(0, new JSONNumber(ds));
      for (int i = 0; i < presetsImg.size(); i++) {
        dsAndIds.set(i + 1, new JSONString(presetsImg.get(i).getId()));
      }

      EventComm.sendCheckPreviews(round, dsAndIds);
    }
  }


  /**
   * Notifies transfer function preset handles are updated, and propagates it to selected preset
   * @param params
   * @param volIdx
   * @param range
   */
  public void handlesUpdate(JSONObject params, int volIdx, double[] range) {
    // Volume index 1 targets the supplementary preset, every other index the selected image
    // preset.
    Preset pre = volIdx == 1 ? presetsSup : selectedPre;
    if (pre != null) {
      pre.handlesUpdate(params, range);
    }

  }


}
