package com.dalvelia.web.app.maskeditor.client;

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
 * Holds the mask state of every DisplaySet and queues previews and selections that arrive before
 * the masks of their DS.
 */
public class DisplaySetMasksContainer {

    /**
     * Mask previews received, but still no DisplaySet-object to store to.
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
     * Apply command received, but didn't know where to apply to.
     */
    private static class Applied {

        public int dsNr;
        public String preset;

        public Applied(int dsNr, String preset) {

            this.dsNr = dsNr;
            this.preset = preset;
        }
    }

    // masks and masks in panels, prepared to handle multiple ds
    // (all actions with index+1 or -1 as DsNr)
    private List<Prev> prevs;
    /**
     * Only the most recent unmatched selection is kept.
     */
    private Applied applied;
    /**
     * Keyed by DS number minus one, so DS 1 is stored under 0; null until the first available
     * call.
     */
    private Map<Integer,DisplaySetMasks> dsPresets;
    
    /**
     * The current DS-setting including focus.
     */
    protected int dsCurrent = 1;

    /**
     * The DS to be used for this gallery (if app used for specific one only).
     */
    protected int dsFixed = -1;


    /**
     * Already receive the masks from the handler.
     * Swallow over all already existing information.
     * 
     * @param allPresets
     */
    public synchronized void available(JSONArray allPresets) {

        // store values
        if (dsPresets == null) {
            dsPresets = new HashMap<Integer, DisplaySetMasks>(allPresets.size());
        }
        for (int i = 0; i < allPresets.size(); ++i) {
            
            JSONObject dsPreset = (JSONObject)allPresets.get(i);
            // Fractional DS numbers are truncated by the int cast.
            int dsNr = (int)dsPreset.get("ds").isNumber().doubleValue();

            JSONArray masks = dsPreset.get("masks").isArray();
            
            // set mask list
            DisplaySetMasks dsp = dsPresets.get(dsNr-1);
            if (dsp == null) {
                dsPresets.put(dsNr-1, dsp = new DisplaySetMasks(dsNr,masks));
            } else {
                dsp.setMasks(masks);
            }
            
            // set selected
            String selId = dsPreset.get("selMaskId").isString().stringValue();
            dsp.setSelected(selId);
        }

        // check if any previews are now available
        if (prevs != null) {
            for (int i = 0; i < prevs.size(); ++i) {
                Prev prev = prevs.get(i);
                if (dsPresets.containsKey(prev.dsNr-1)) {
                    dsPresets.get(prev.dsNr-1).setPreview(prev.preset, prev.image);
                    // Index steps back after removal so the entry now shifted into slot i is not
                    // skipped.
                    prevs.remove(i);
                    --i;
                }
            }
            if (prevs.isEmpty()) {
                prevs = null;
            }
        }

        if (applied != null && dsPresets.containsKey(applied.dsNr-1)) {
            dsCurrent = applied.dsNr;
            dsPresets.get(applied.dsNr-1).setSelected(applied.preset);
            applied = null;
        }

        // Falls back to DS 1 whenever the current DS has no entry, even if DS 1 has none either;
        // getCurrent then returns null.
        if (!dsPresets.containsKey(dsCurrent-1)) {
            dsCurrent = 1;
        }
    }
    
    
    /**
     * Receive some defined DisplaySetMask object.
     * Swallow over all existing information.
     * 
     * @param dsNr
     * @param ds
     */
    public synchronized void update(int dsNr, DisplaySetMasks ds) {
    
        if (dsPresets != null) {
            // Ignored until available() has created the map.
            dsPresets.put(dsNr-1, ds);
        }
    }


    /**
     * Receive set selected signal. Apply immediately if available, otherwise queue.
     * @param dsNr
     * @param preset
     */
    public synchronized void applied(int dsNr, String preset) {

        if (dsPresets != null && dsPresets.containsKey(dsNr-1)) {
            try {
                dsPresets.get(dsNr-1).setSelected(preset);
            } catch (Throwable e) {
                // this should never be happening
                ConsoleLog.log(Level.SEVERE, "Exception in set preset selected: " + e.getMessage() + " / " + preset);
            }
        } else {
            // Replaces any earlier queued selection; it is applied on the next available() call
            // that brings this DS.
            applied = new Applied(dsNr,preset);
        }
    }

    /**
     * Receive set preview signal. Apply immediately if available, otherwise queue.
     * @param dsNr
     * @param preset
     * @param image
     */
    public synchronized void preview(int dsNr, String preset, Image image) {

        if (dsPresets != null && dsPresets.containsKey(dsNr-1)) {
            dsPresets.get(dsNr-1).setPreview(preset,image);
        } else {
            if (prevs == null) {
                prevs = new ArrayList<Prev>();
            }
            prevs.add(new Prev(dsNr,preset,image));
        }
    }

    /**
     * Activate
     */
    public synchronized void activate(int dsNr) {

        // A bound DS always wins over focus changes.
        if (isBound()) {
            return;
        }
        dsCurrent = dsNr;
    }

    /**
     * Set a fixed DS.
     * 
     * @param dsNr
     */
    public synchronized void bind(int dsNr) {

        dsFixed = dsNr;
        dsCurrent = dsFixed;
    }

    /**
     * Is DS bound?
     * 
     * @return
     */
    public synchronized boolean isBound() {

        // dsFixed starts at -1; any bind, even to 0, counts as bound.
        if (dsFixed >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Get DS settings for the current focussed DisplaySet.
     * @return
     */
    public synchronized DisplaySetMasks getCurrent() {

        // Null when no masks have arrived yet or the current DS has none.
        if (dsPresets == null || !dsPresets.containsKey(dsCurrent-1)) {
            return null;
        }

        return dsPresets.get(dsCurrent-1);
    }

}
