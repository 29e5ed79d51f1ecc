/*
 * Holds a three-level map: outer key, then group, then key-value pairs, read and replaced through
 * getValue and setValue. The text accessors and clone return null, so ConfigDefaults.resolve
 * passes it through unchanged and ConfigNode's typed getters return their default.
 */
package com.dalvelia.config.internal;

import com.dalvelia.config.nodes.ICfgValue;

import java.util.Map;

public class MultiMapsValue implements ICfgValue {
  
  public static final String KEY = "MULTI_MAPS_VALUE";
  
  protected Map<String, Map<String, Map<String, String>>> value;
  
  public MultiMapsValue(Map<String, Map<String, Map<String, String>>> value) {
    this.value = value;
  }
  
  public MultiMapsValue() {
  }
  
  public void setValue(Map<String, Map<String, Map<String, String>>> value) {
    this.value = value;
  }
  
  @Override
  public Map<String, Map<String, Map<String, String>>> getValue() {
    return value;
  }

  @Override
  public String getString() {
    return null;
  }

  @Override
  public String jsonValue() {
    return null;
  }

  @Override
  public ICfgValue clone(String value) {
    return null;
  }

}
