package com.dalvelia.web.app.maskeditor.client;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.maskeditor.client.msk.MSK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keep an overview of all mask presets, and received mask previews.
 * 
 */
public class DisplaySetMasks {

    /**
     * Sorted by mask id; images holds the preview at the same index as its mask, null until
     * received.
     */
    protected List<Mask> masks;
    protected List<Image> images;
    protected int ds;
    protected String selected;
    protected Mask selectedPre;
    protected boolean previewTriggered = false;

    /**
     * DisplaySet ID, receives Images
     * @param ds
     * @param msks
     */
    public DisplaySetMasks(int ds, JSONArray msks) {

        this.ds = ds;
        setMasks(msks);
    }


    public void setMasks(JSONArray msks) {

        // overview preparation
        masks = new ArrayList<Mask>(msks.size());
        // One null slot per mask keeps images index-aligned with masks; sorting masks afterwards
        // is harmless because every slot is still null.
        images = new ArrayList<Image>(msks.size());
        for (int i = 0; i < msks.size(); ++i) {
            JSONObject mask = msks.get(i).isObject();
            masks.add(new Mask(MSK.getId(mask)).readFromJSON(mask));
            images.add(null);
        }
        
        // make sure the ordering is part of the data object
        Collections.sort(masks);
        
        // set initial selected mask
        if(selected == null && masks.isEmpty() == false) {
            // An existing selection survives a new mask list, even if its id is no longer in it.
            selected = masks.get(0).getId();
        }
    }

    /**
     * Get DisplaySet ID
     * @return
     */
    public int getDsNr() {

        return ds;
    }

    /**
     * Get list of all available mask presets.
     * @return
     */
    public List<Mask> getMasks() {

        return masks;
    }

    /**
     * Get list of (partially filled) previews, ordered by the list of presets.
     * @return
     */
    public List<Image> getImages() {

        return images;
    }

    /**
     * Set selected mask id
     * @param selected
     */
    public void setSelected(String selected) {

        // An unknown id still becomes the selected id, but selectedPre keeps its previous mask.
        for(int idx=0; idx<masks.size(); ++idx) {
            if(selected.equals(masks.get(idx).getId())) {
                this.selectedPre = masks.get(idx);
                break;
            }
        }

        this.selected = selected;
    }

    /**
     * Get currently selected mask id
     * @return mask id
     */
    public String getSelected() {

        return selected;
    }

    /**
     * Set a preview image for a specific preset.
     * @param preset
     * @param img
     */
    public void setPreview(String preset, Image img) {

        // Any received preview also counts as triggered, so checkRequestPreviews sends nothing
        // afterwards; previewTriggered is never reset.
        previewTriggered = true;
        
        // find index
        int idx = 0;
        while(idx < masks.size() && preset.equals(masks.get(idx).getId()) == false)
            idx++;

        if (idx == masks.size()) {
            return;
        }

        images.set(idx,img);
    }

    /**
     * Check if previews have been requested yet.
     * If not yet, send a request with the DS number and the list of mask IDs.
     */
    public synchronized void checkRequestPreviews() {

        if (previewTriggered) {
            return;
        }
        previewTriggered = true;
        
        boolean round = EventComm.isButtonMode();
        JSONArray dsAndIds = new JSONArray();
        // Payload is the DS number first, then mask ids in sorted order, e.g. DS 2 with masks b, a
        // gives [2, "a", "b"].
        dsAndIds.set(0, new JSONNumber(ds));
        for (int i = 0; i < masks.size(); ++i) {
            dsAndIds.set(i+1, new JSONString(masks.get(i).getId()));
        }
        EventComm.sendCheckPreviews(round, dsAndIds);
    }

}
