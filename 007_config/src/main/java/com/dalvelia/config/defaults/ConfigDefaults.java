/*
 * Keeps a tree of default settings whose top-level keys are class names, and fills those defaults
 * into a configuration tree. addDefaults has to run first to load the defaults. applyDefaults then
 * visits every node and adds each default value the node lacks, replacing the placeholders "{key}"
 * and "{cls}" per node.
 */
package com.dalvelia.config.defaults;

import com.dalvelia.config.IConfig;
import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.config.nodes.ICfgValue;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ConfigDefaults {
  
  protected static final ConfigDefaults instance = new ConfigDefaults();
  
  public static ConfigDefaults getInstance() { return instance; }
  
  protected ConfigNode defaults = new ConfigNode(null, "root", null);
  
  /**
   * Each child of defs is copied with the shared root as its parent and stored under its own key,
   * so a later set with the same key takes over lookups by that key.
   */
  public void addDefaults(ConfigNode defs) {
    Iterator<? extends IConfig> itr = defs.getChildren();
    while(itr.hasNext()) {
      IConfig cfg = itr.next();
      defaults.put(cfg.getKey(), ((ConfigNode)cfg).deepCopy(defaults));
    }
  }
  
  /**
   * Children are filled before their parent, and only values are added; default child nodes are
   * never copied in.
   */
  public void applyDefaults(ConfigNode node) {
    Iterator<? extends IConfig> itrChilds = node.getChildren();
    while(itrChilds.hasNext()) applyDefaults((ConfigNode)itrChilds.next());
    
    ConfigNode def = (ConfigNode)defaults.getConfig(node.getCls());
    if(def == null) return;

    Iterator<String> itrValues = def.getValueKeys();
    while(itrValues.hasNext()) {
      String key = itrValues.next();
      if(node.hasKey(key)) continue; // applies only if the config does not contain the value
      List<ICfgValue> defVals = def.get(key);
      for(int j=0; j < defVals.size(); j++) { // iterate over each value of the key
        List<ICfgValue> resolved = resolve(node, defVals.get(j));
        for(int i=0; i < resolved.size(); i++) node.put(key, resolved.get(i));
      }
    }
  }
  
  /**
   * Example: a node keyed db1 whose default is "{key}" gets "db1". "{cls}" can yield several
   * values through the class mappings. Any other value object is shared, not copied.
   */
  protected List<ICfgValue> resolve(ConfigNode node, ICfgValue def) {
    if("{key}".equals(def.getString()))
      return Collections.singletonList(def.clone(node.getKey()));
    if("{cls}".equals(def.getString())) return ConfigClasses.getInstance().applyMapping(node.getCls(), def);
    return Collections.singletonList(def);
  }

}
