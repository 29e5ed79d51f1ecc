/*
 * Builds one table that maps key codes to action descriptions from the "accelerators"
 * configuration and hands it out through a lazily created shared instance. The constructor first
 * fills the fixed action templates, then resolves each configured key against them by the template
 * name given as the key's value. Names with no template are only logged as warnings. Every
 * accelerator group is merged into a single table under the empty id, which get returns whatever
 * arguments it receives.
 */
package com.dalvelia.ui.keys;

import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;
import com.dalvelia.ui.hpparser.HPParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class KeyShortcutsFactory {

    /**
     * The configuration is read only on the first call; later calls return the same object
     * whatever cfg they pass.
     */
    public static KeyShortcutsFactory getInstance(IConfig cfg) {
        if(instance == null) {
            instance = new KeyShortcutsFactory(cfg);
        }
        return instance;
    }

    protected static KeyShortcutsFactory instance;

    protected Map<String, JSONObject> shortcuts = new HashMap<String, JSONObject>();

    protected Map<String, JSONObject> specifications = new HashMap<String, JSONObject>();

    /**
     * initSpecs must run before the key loop because each key value is looked up in
     * specifications; without an "accelerators" section the table stays empty.
     */
    protected KeyShortcutsFactory(IConfig cfg) {
        initSpecs();

        shortcuts.put("", new JSONObject()); // specs for widgets.

        IConfig accs = cfg.getConfig("accelerators");
        if(accs == null) return;
        Iterator<? extends IConfig> accItr = accs.getChildren();
        while(accItr.hasNext()) {
            IConfig acc = accItr.next();
            // Every accelerator group is stored under the same empty id, so all groups are merged
            // into one table.
            String pgId = ""; // For now all w/ global key spaces.
            JSONObject actions = shortcuts.get(pgId);
            IConfig keys = acc.getConfig("keys");
            Iterator<String> keyItr = keys.getValueKeys();
            while(keyItr.hasNext()) {
                String key = keyItr.next();
                String eve = keys.getString(key);
                String k = key;
                // A name such as "@37" is used as the code "37"; any other name maps to the code
                // of its first character, so "n" and "N" both give "78".
                if(k.startsWith("@")) {
                    k = k.substring(1);
                } else {
                    k = ""+(int)k.toUpperCase().charAt(0); // Key code of the uppercase first letter.
                }
                JSONObject action = specifications.get(eve);
                if(action != null) {
                    // Keys bound to the same event share one template object, and a later key or
                    // group with the same code replaces the earlier entry.
                    actions.put(k, action);
                } else {
                    System.out.println("{"+EventManager.getInstance().getSessionId() +"} WARN: Acceleration key mapping not found:"+key);
                }
            }
            // actions is the object already stored under pgId, so this put re-stores the same
            // instance.
            shortcuts.put(pgId, actions);
        }
    }

    /**
     * Destinations keep their [var:...] placeholders unfilled; the two focus actions have an empty
     * destination and payload.
     */
    private void initSpecs() {
        
        specifications.put("action.img.navi.back",create("action.img.navi.back", "ch.[var:chan].naviui.ds[var:dsNr]", "back"));
        specifications.put("action.img.navi.next",create("action.img.navi.next", "ch.[var:chan].naviui.ds[var:dsNr]", "next"));
        specifications.put("action.img.fullscreen",create("action.img.fullscreen", "ch.[var:chan].ui.ds.[var:dsNr].front", ""));

        specifications.put("local.focus.next",create("local.focus.next", "", ""));
        specifications.put("local.focus.back",create("local.focus.back", "", ""));

        specifications.put("action.series.back",create("action.series.back", "ch.[var:chan].tracker.series.handler", "back"));
        specifications.put("action.series.next",create("action.series.next", "ch.[var:chan].tracker.series.handler", "next"));

        specifications.put("action.pg.back",create("action.pg.back", "ch.[var:chan].pg.handler", "back"));
        specifications.put("action.pg.next",create("action.pg.next", "ch.[var:chan].pg.handler", "next"));
    }

    /**
     * Actions use the short keys "e" (event), "d" (destination) and "p" (payload).
     */
    private JSONObject create(String event, String destination, String payload) {
        JSONObject action = new JSONObject();
        action.put("e", event);
        action.put("d", destination);
        action.put("p", payload);
        return action;
    }

    /**
     * Both arguments are ignored; the returned table is never null because the constructor stores
     * it before reading any configuration.
     */
    public JSONObject get(HPParser hpP, int currentPG) {
        return shortcuts.get(""); // For now all w/ global key spaces.
    }

}
