/*
 * Base visual tied to one markup: tickets and visibility come from that markup, and
 * secondaryCapture, shrink, finish, meta2d and meta3d do nothing unless overridden.
 */
package com.dalvelia.markup.markups;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MarkupVisual<M extends IMarkup> implements IMarkupVisual {

    public static JSONArray assureContainer(JSONObject content) {
        // Returns the content's "ovls" array, first storing an empty one when absent, so repeated
        // calls share one array.
        JSONArray overlays = content.optJSONArray("ovls");
        if (overlays == null) {
            content.put("ovls", overlays = new JSONArray());
        }
        return overlays;
    }

    protected M markup;

    public MarkupVisual(M markup) {
        this.markup = markup;
    }

    public void secondaryCapture(DicomObject sc) {

    }

    public void shrink() {

    }

    @Override
    public void finish() {

    }

    public int getStatePixTicket() {
        return markup.getStatePixTicket();
    }

    public int getStateMetaTicket() {
        return markup.getStateMetaTicket();
    }

    public void meta2d(JSONObject content) {
    }

    public void meta3d(JSONObject content) {
    }

    public boolean isVisible() {
        return markup.isVisible();
    }
}
