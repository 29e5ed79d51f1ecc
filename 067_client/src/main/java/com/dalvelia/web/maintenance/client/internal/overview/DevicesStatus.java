/*
 * Keeps one short label per device in step with each JSON array passed to update. Devices are
 * keyed by their "a" and "d" fields. Labels are created and inserted for new keys, and every key
 * seen gets a background colour from its "s" status. Labels whose key is missing from the latest
 * array are removed. The map and the panel's children must stay in step, because removal finds
 * each widget through the map.
 */
package com.dalvelia.web.maintenance.client.internal.overview;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DevicesStatus extends FlowPanel {

    /**
     * Maps the key a + "_" + d to its label; every value here is also a child of this panel.
     */
    protected Map<String, Widget> existingDevices = new HashMap<String, Widget>();

    public DevicesStatus() {
        setStylePrimaryName("prop-ove-devs");
    }

    public void update(JSONArray devices) {
        // A null array leaves the display as it is rather than clearing it.
        if (devices == null) {
            return;
        }

        // Starts as a copy of all known keys, and each key found in the array is struck off. For
        // example, with known keys x_arc and y_dsp and an array holding only x_arc, y_dsp is left
        // and its label is removed below.
        Map<String, Widget> toRemove = new HashMap<String, Widget>(existingDevices);

        for (int i = 0; i < devices.size(); i++) {
            JSONObject device = devices.get(i).isObject();
            String d = device.get("d").isString().stringValue();
            String s = device.get("s").isString().stringValue();
            String a = device.get("a").isString().stringValue();

            // For example, a = "h1" and d = "arc" give the key "h1_arc". Two entries with the same
            // key share one label, and the later entry's status colour wins.
            String key = a + "_" + d;
            toRemove.remove(key);

            Widget devLbl = existingDevices.get(key);
            if (devLbl == null) {
                devLbl = create(d, a);
                if (getWidgetCount() == 0) {
                    add(devLbl);
                } else {
                    // New widgets go at the position of their entry in the list, or at the end if
                    // fewer widgets exist; existing ones are not moved when the order changes.
                    insert(devLbl, Math.min(i, getWidgetCount()));
                }
                existingDevices.put(key, devLbl);
            }

            update(devLbl, s);
        }
        if (!toRemove.isEmpty()) {
            Iterator<Map.Entry<String, Widget>> itr = toRemove.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, Widget> e = itr.next();
                existingDevices.remove(e.getKey());
                remove(e.getValue());
            }
        }
    }

    /**
     * Picks a short letter by the "d" code, using "U" for any unlisted code; the "a" value becomes
     * the tooltip.
     */
    protected Widget create(String d, String a) {
        Label lbl = null;
        switch (d) {
            case "arc":
                lbl = new Label("A");
                break;
            case "dsl":
                lbl = new Label("(D)");
                break;
            case "dsp":
                lbl = new Label("D");
                break;
            case "pxy":
                lbl = new Label("P");
                break;
            case "qry":
                lbl = new Label("Q");
                break;
            case "vie":
                lbl = new Label("V");
                break;
            default:
                lbl = new Label("U");
        }
        lbl.setStylePrimaryName("prop-ove-devs-entry");
        lbl.setTitle(a);
        return lbl;
    }

    /**
     * OK, WARN, ERR and UNK map to green, yellow, red and grey; any other status falls through to
     * black.
     */
    protected void update(Widget w, String s) {
        switch (s) {
            case "OK":
                w.getElement().getStyle().setBackgroundColor("green");
                return;
            case "WARN":
                w.getElement().getStyle().setBackgroundColor("yellow");
                return;
            case "ERR":
                w.getElement().getStyle().setBackgroundColor("red");
                return;
            case "UNK":
                w.getElement().getStyle().setBackgroundColor("grey");
                return;
        }
        w.getElement().getStyle().setBackgroundColor("black");
    }

}
