/*
 * Wraps one mask preset JSON object and keeps its id separately. Every getter other than getId
 * reads its value from the stored object through MSK, so readFromJSON must run before them.
 */
package com.dalvelia.web.app.maskeditor.client;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.maskeditor.client.msk.MSK;

public class Mask implements Comparable<Mask> {

    protected JSONObject original;
    protected String id;
    
    public Mask(String id) {

        this.id = id;
    }

    public String getId() {

        return id;
    }

    public String getLabel() {

        return MSK.getLabel(original);
    }

    public double getAlpha() {

        return MSK.getAlpha(original);
    }

    public int getRed() {

        return MSK.getRed(original);
    }

    public int getGreen() {

        return MSK.getGreen(original);
    }

    public int getBlue() {

        return MSK.getBlue(original);
    }
    public double getColorPos() {

        return MSK.getColorPos(original);
    }

    public String getStyle() {

        return MSK.getStyle(original);
    }

    public boolean isEnabled() {

        return MSK.isEnabled(original);
    }
    
    /**
     * Returns this so it can be chained onto the constructor, as DisplaySetMasks does.
     */
    protected Mask readFromJSON(JSONObject preset) {

        original = preset;
        return this;
    }

    /**
     * Plain String order on ids, so sorting puts "10" before "9".
     */
    @Override
    public int compareTo(Mask o) {
        
        return getId().compareTo(o.getId());
    }
    
    /**
     * Produces e.g. Msk( id - label |style| alpha/red/green/blue ).
     */
    @Override
    public String toString() {

        return "Msk( " + getId() + " - " + getLabel() + " |" + getStyle()
                + "| " + getAlpha() + "/" + getRed() + "/" + getGreen() + "/"
                + getBlue() + " )";
    }
}
