/*
 * Matches configuration class names for node lookups. Each class can name one direct parent class
 * and any number of mapped classes. isCompatible answers queries from both tables, and
 * applyMapping expands a default value into one copy per mapped class. A single shared instance
 * holds both tables.
 */
package com.dalvelia.config.defaults;

import com.dalvelia.config.nodes.ICfgValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigClasses {
  
  protected static final ConfigClasses instance = new ConfigClasses();
  
  public static ConfigClasses getInstance() { return instance; }
  
  protected Map<String, String> hierarchy = new HashMap<String, String>();
  protected Map<String, List<String>> mappings = new HashMap<String, List<String>>();
  
  /**
   * Overwrites any earlier parent for cls, so a class keeps exactly one parent.
   */
  public void registerDerive(String cls, String sup) {
    hierarchy.put(cls, sup);
  }
  
  public void registerMapping(String used, String required) {
    List<String> mapping = mappings.get(used);
    if(mapping == null) mappings.put(used, mapping = new ArrayList<String>());
    mapping.add(required);
  }
  
  /**
   * Matches only one level up: with B deriving A and C deriving B, isCompatible("A", "C") is
   * false.
   */
  public boolean isCompatible(String clsQry, String clsNode) {
    if(clsQry.equals(clsNode)) return true;
    String sup = hierarchy.get(clsNode);
    if(sup != null && clsQry.equals(sup)) return true;
    List<String> mapping = mappings.get(clsNode);
    if(mapping == null) return false;
    for(int i=0; i < mapping.size(); i++)
      if(mapping.get(i).equals(clsQry)) return true;
    return false;
  }
  
  public List<ICfgValue> applyMapping(String cls, ICfgValue def) {
    List<String> mapping = mappings.get(cls);
    if(mapping == null) return Collections.singletonList(def.clone(cls));
    List<ICfgValue> clones = new ArrayList<ICfgValue>(mapping.size());
    for(int i=0; i < mapping.size(); i++)
      clones.add(def.clone(mapping.get(i)));
    return clones;
  }

}
