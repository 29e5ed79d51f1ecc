/*
 * Node of a configuration tree with a class name, a key, child nodes and named lists of values.
 * Children are kept both in a lookup map and in insertion order, and values keep insertion order.
 * Dotted paths (getConfig, hasKey, getString) walk the lookup map, while slash paths serve node
 * creation and relative links. Typed getters read the first value of a key. Copying and JSON and
 * text output walk the ordered child list, and class matching in getConfigsByClass comes from the
 * shared ConfigClasses registry.
 */
package com.dalvelia.config.internal;

import com.dalvelia.config.ConfigUtils;
import com.dalvelia.config.IConfig;
import com.dalvelia.config.defaults.ConfigClasses;
import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.config.nodes.ICfgValue;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigNode implements IConfig {
  
  protected ICfgNode parent;
  
  protected String cls;
  
  protected String key;
  
  /**
   * put(String, ICfgNode) fills both child collections; lookups use the map, while iteration and
   * output use the list.
   */
  protected Map<String, ICfgNode> childrenLookup = new HashMap<String, ICfgNode>();
  
  protected List<IConfig> childrenSorted = new ArrayList<IConfig>();
  
  /**
   * Each key holds a list because puts append; the first entry serves the single-value getters.
   */
  protected Map<String, List<ICfgValue>> values = new LinkedHashMap<String, List<ICfgValue>>();
  
  protected Map<String, String> attributes;
  
  public ConfigNode(ICfgNode parent, String cls, String key) { this(parent, cls, key, new HashMap<String, String>(0)); }
  
  /**
   * A null key falls back to the class, so new ConfigNode(null, "root", null) gets key "root". The
   * key is also written into the attributes map passed in.
   */
  public ConfigNode(ICfgNode parent, String cls, String key, Map<String, String> attributes) {
    this.parent = parent;
    this.cls = cls;
    if(key == null) key = cls; // auto generated key from class
    this.key = key;
    
    this.attributes = attributes;
    if(attributes != null) attributes.put("key", this.key);
  }
  
  @Override
  public String getKey() { return key; }
  
  @Override
  public String getCls() { return cls; }
  
  public boolean isResolveVariables() { return ConfigUtils.getAttributeValueBoolean(attributes, "resolveVars", true); }
  
  @Override
  public IConfig getConfig(String key) {
    // Example: "a.b.c" looks up child a, then asks it for "b.c".
    int idx = key.indexOf('.');
    if(idx < 0) return (IConfig)childrenLookup.get(key);
    else{
      return (IConfig)childrenLookup.get(key.substring(0, idx)).getConfig(key.substring(idx + 1));
    }
  }
  
  @Override
  public boolean hasKey(String key) {
    int idx = key.indexOf('.');
    // Without a dot, a child or a value of that name both count, which is why ConfigDefaults skips
    // a default whose name matches a child.
    if(idx < 0) {
      if(childrenLookup.containsKey(key) || values.containsKey(key)) return true;
      return false;
    }else{
      ICfgNode c = childrenLookup.get(key.substring(0, idx));
      return c != null && c.hasKey(key.substring(idx+1));
    }
  }
  
  @Override
  public String getString(String key) {
    int idx = key.indexOf('.');
    // Reads only the first value and casts it to StringValue.
    if(idx < 0) return ((StringValue)values.get(key).get(0)).getString();
    else{
      return childrenLookup.get(key.substring(0, idx)).getString(key.substring(idx + 1));
    }
  }
  
  @Override
  public List<ICfgValue> get(String key) { return values.get(key); }
  
  @Override
  public void putString(String key, String value) { put(key, new StringValue(value)); }
  
  @Override
  public void put(String key, ICfgNode val) {
    childrenLookup.put(key, val);
    childrenSorted.add((IConfig)val);
  }
  
  /**
   * Appends, so putting "x" and then "y" under one key gives a two-entry list, which toJSONString
   * writes as an array.
   */
  @Override
  public void put(String key, ICfgValue val) {
    List<ICfgValue> list = values.get(key);
    if(list == null) values.put(key, list = new ArrayList<ICfgValue>());
    list.add(val);
  }
  
  @Override
  public Iterator<? extends IConfig> getChildren() { return childrenSorted.iterator(); }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T extends ICfgNode> List<T> getConfigsByClass(String cls) {
    // Keeps insertion order and tests each child's class against the queried class with
    // ConfigClasses.isCompatible.
    List<T> byClass = new ArrayList<T>(childrenSorted.size());
    for(int i=0; i < childrenSorted.size(); i++)
      if(ConfigClasses.getInstance().isCompatible(cls, childrenSorted.get(i).getCls())) byClass.add((T)childrenSorted.get(i));
    return byClass;
  }
  
  @Override
  public Iterator<String> getValueKeys() {
    // Returns an iterator over a copy, so values can be added to this node while the keys are
    // being iterated.
    List<String> valueKeys = new ArrayList<String>(values.size());
    Iterator<String> itr = values.keySet().iterator();
    while(itr.hasNext()) valueKeys.add(itr.next());
    return valueKeys.iterator();
  }
  
  @Override
  public String[] childrenNames() {
    String[] names = new String[childrenSorted.size()];
    for(int i=0; i < childrenSorted.size(); i++) names[i] = childrenSorted.get(i).getKey();
    return names;
  }
  
  @Override
  public String[] valueNames() { return values.keySet().toArray(new String[values.keySet().size()]); }
  
  @Override
  public boolean nodeExists(String key) {
    if(rek(key, false) != null) return true;
    return false;
  }
  
  @Override
  public ICfgNode node(String key) { return rek(key, true); }
  
  /**
   * Splits on the first '/' and recurses. With create true, each missing segment gets a new node
   * with a null class and the segment as key. These nodes go only into the lookup map, so
   * getChildren does not list them.
   */
  protected ICfgNode rek(String key, boolean create) {
    int idx = key.indexOf('/');
    if(idx < 0) {
      ICfgNode c = childrenLookup.get(key);
      if(c == null) {
        if(!create) return null;
        childrenLookup.put(key, c = new ConfigNode(this, null, key));
      }
      return c;
    }else{
      String k = key.substring(0, idx);
      String s = key.substring(idx+1);
      ICfgNode c = childrenLookup.get(k);
      if(c == null) {
        if(!create) return null;
        childrenLookup.put(k, c = new ConfigNode(this, null, k));
      }
      return ((ConfigNode)c).rek(s, create);
    }
  }
  
  @Override
  public ICfgNode resolve(String link) {
    if(link == null) return null;
    
    ICfgNode node = this;
    
    // Each "../" prefix steps up one level, and stepping above the top returns null. A leading "/"
    // first climbs to the top node. The rest is split on '/' and followed child by child. Example:
    // from node c, "../x/y" goes to c's parent, then its child x, then x's child y.
    do {
      if(link.startsWith("../")) {
        node = node.parent();
        link = link.substring(3);
        if(node == null) return null;
        continue;
      }else if(link.startsWith("/")) {
        while(node.parent() != null) node = node.parent();
        link = link.substring(1);
      }
      
      int idx = link.indexOf('/');
      while(idx > 0) {
        String sub = link.substring(0, idx);
        link = link.substring(idx + 1);
        node = ((ConfigNode)node).childrenLookup.get(sub);
        if(node == null) return null;
        idx = link.indexOf('/');
      }
      return ((ConfigNode)node).childrenLookup.get(link);
    }while(true);
  }
  
  @Override
  public ICfgNode parent() { return parent; }
  
  @Override
  public String get(String key, String def) { return get(key, def, false); }
  
  /**
   * The node's own first value wins. When the key is absent and hierarchical is true, ancestors
   * are asked non-hierarchically and the nearest non-null answer is returned, otherwise def. A
   * present key whose first entry is null returns def without climbing.
   */
  @Override
  public String get(String key, String def, boolean hierarchical) {
    String s = def;
    List<ICfgValue> vals = values.get(key);
    if(vals != null){
      ICfgValue val = vals.get(0);
      if(val != null) s = val.getString();
    }else if(hierarchical) {
      ICfgNode parent = parent();
      while(parent != null) {
        String v = parent.get(key, null);
        if(v != null) return v;
        parent = parent.parent();
      }
    }
    return s;
  }
  
  @Override
  public int getInt(String key, int def) {
    List<ICfgValue> vals = values.get(key);
    if(vals == null) return def;
    ICfgValue val = vals.get(0);
    if(val == null) return def;
    String s = val.getString();
    if(s == null) return def;
    // Non-numeric text throws NumberFormatException instead of returning def.
    return Integer.parseInt(s);
  }
  
  @Override
  public boolean getBoolean(String key, boolean def) {
    List<ICfgValue> vals = values.get(key);
    if(vals == null) return def;
    ICfgValue val = vals.get(0);
    if(val == null) return def;
    String s = val.getString();
    if(s == null) return def;
    // Only "true", ignoring case, yields true; any other text yields false.
    return Boolean.parseBoolean(s);
  }
  
  @Override
  public byte[] getByteArray(String key, byte[] def) {
    List<ICfgValue> vals = values.get(key);
    if(vals == null) return def;
    ICfgValue val = vals.get(0);
    if(val == null) return def;
    String s = val.getString();
    if(s == null) return def;
    // Text that is not valid Base64 throws IllegalArgumentException.
    return Base64.getDecoder().decode(s);
  }
  
  @Override
  public void put(String key, String val) {}
  
  @Override
  public void putInt(String key, int val) {}
  
  @Override
  public void putBoolean(String key, boolean val) {}
  
  @Override
  public void putByteArray(String key, byte[] val) {}
  
  @Override
  public void removeNode() {}
  
  @Override
  public void remove(String key) {}
  
  @Override
  public void sync() {}
  
  @Override
  public void flush() {}
  
  public Map<String, ICfgNode> accessChildren() { return childrenLookup; }
  
  /**
   * Children are copied recursively with the copy as their parent and keyed by each child's own
   * key. If the source has no attributes map, the copy keeps the fresh map made by its
   * constructor.
   */
  public ConfigNode deepCopy(ICfgNode newParent) {
    ConfigNode clone = new ConfigNode(newParent, cls, key);
    // The map and the value lists are copied; the value objects are shared with the source node.
    clone.values = new LinkedHashMap<String, List<ICfgValue>>(values);
    for(Map.Entry<String, List<ICfgValue>> e : clone.values.entrySet()) e.setValue(new ArrayList<ICfgValue>(e.getValue()));
    if(attributes != null) clone.attributes = new HashMap<String, String>(attributes);
    Iterator<? extends IConfig> itr = childrenSorted.iterator();
    while(itr.hasNext()) {
      ConfigNode e = (ConfigNode)itr.next();
      ConfigNode ce = e.deepCopy(clone);
      clone.childrenSorted.add(ce);
      clone.childrenLookup.put(e.getKey(), ce);
    }
    return clone;
  }
  
  @Override
  public String toJSONString() {
    StringBuilder buf = new StringBuilder();
    buf.append("{");
    
    Map.Entry<String, List<ICfgValue>> e;
    boolean hasVal = false;
    boolean isFirst = true;
    Iterator<Map.Entry<String, List<ICfgValue>>> itr = values.entrySet().iterator();
    while(itr.hasNext()) {
      e = itr.next();
      hasVal = true;
      if(isFirst) isFirst = false;
      else buf.append(",");
      
      buf.append("\""); 
      buf.append(e.getKey());
      buf.append("\":");
      List<ICfgValue> vals = e.getValue();
      if(vals != null){
        // A key with one value is written bare and a key with several is wrapped in brackets, each
        // value rendered by jsonValue.
        if(vals.size() > 1) buf.append("[");
        for(int i=0; i < vals.size(); i++) {
          ICfgValue val = vals.get(i);
          buf.append(val.jsonValue());
          if(i < vals.size() - 1) buf.append(",");
        }
        if(vals.size() > 1) buf.append("]");
      }else {
        buf.append("null");
      }
    }
    
    getChildren();
    // Values come before children, and this comma separates the two groups only when both exist.
    if(hasVal && childrenSorted.size() > 0) buf.append(",");
    for(int i=0; i < childrenSorted.size(); i++) {
      buf.append("\"");
      buf.append(childrenSorted.get(i).getKey());
      buf.append("\":");
      buf.append(childrenSorted.get(i).toJSONString());
      if(i < childrenSorted.size() - 1) buf.append(",");
    }
    
    buf.append("}");
    return buf.toString();
  }
  
  @Override
  public String toString() { return toString(""); }
  
  @Override
  public String toString(String prefix) {
    StringBuilder sb = new StringBuilder();
    // Each level indents two more spaces; value keys are sorted by name, while children keep
    // insertion order.
    sb.append(prefix+getKey() + " (" + getCls() + ")\n");
    
    List<String> valKeys = new ArrayList<String>(values.keySet());
    Collections.sort(valKeys);
    for(int i=0; i < valKeys.size(); i++) 
      sb.append(prefix + "  " + valKeys.get(i) + ": " + values.get(valKeys.get(i)) + "\n");
    
    for(int i=0; i < childrenSorted.size(); i++)
      sb.append(childrenSorted.get(i).toString(prefix+"  "));

    return sb.toString();
  }
  
  @Override
  public void setAttributes(Map<String, String> attributes) { this.attributes = attributes; }
  
  @Override
  public Map<String, String> getAttributes() { return attributes; }
  
}
