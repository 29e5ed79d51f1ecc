/*
 * Collects a multi-selection as a JSON tree keyed by location and then by study UID, plus the SOP
 * classes recorded per study. getSOPClasses merges the classes of the studies present in the tree.
 * getSingleLoc and getDataTree collapse the tree when exactly one location is present.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.json.client.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MultiInfo {


    public JSONObject tree = new JSONObject();

    /**
     * Maps a study UID to its comma-separated SOP class list; a later call for the same study
     * overwrites the entry.
     */
    protected Map<String, String> sopcs = new HashMap<String, String>();

    // ***************************************************

    public void applySOPClasses(String styUid, String sopClasses) {
        if (sopClasses == null) {
            return;
        }

        sopcs.put(styUid, sopClasses);
    }

    // ***************************************************

    public String getSOPClasses() {
        // Returns null when no classes were recorded, but an empty string when no recorded study
        // appears in the tree.
        if (sopcs.isEmpty()) {
            return null;
        }

        Set<String> resSet = new HashSet<String>();

        Iterator<String> locItr = tree.keySet().iterator();
        while (locItr.hasNext()) {
            JSONObject loc = tree.get(locItr.next()).isObject();
            Iterator<String> styItr = loc.keySet().iterator();
            while (styItr.hasNext()) {
                String sty = styItr.next();
                String cls = sopcs.get(sty);
                if (cls == null) {
                    continue;
                }

                // Splits and trims each list, and the set removes duplicates; the order is
                // whatever HashSet yields. Example: "a, b" and "b,c" merge to a, b and c, each
                // once.
                String[] toks = cls.split(",");
                for (int p = 0; p < toks.length; p++) {
                    resSet.add(toks[p].trim());
                }
            }
        }

        StringBuilder buf = new StringBuilder();
        Iterator<String> resItr = resSet.iterator();
        while (resItr.hasNext()) {
            buf.append(resItr.next());
            if (resItr.hasNext()) {
                buf.append(",");
            }
        }

        return buf.toString();
    }

    // ***************************************************

    public String getSingleLoc() {
        if (tree.size() == 1) {
            return tree.keySet().iterator().next();
        }
        return null;
    }

    // ***************************************************

    public JSONObject getDataTree() {
        // With exactly one location the inner study map is returned, otherwise the full tree, so
        // callers receive two different shapes.
        if (tree.size() == 1) {
            String key = tree.keySet().iterator().next();
            return tree.get(key).isObject();
        }
        return tree;
    }

    // ***************************************************

    @Override
    public String toString() {
        return new StringBuilder("Tree:\n").append(tree.toString()).append("\nSOPClasses:\n").append(sopcs).toString();
    }
}
