/*
 * Holds grouped key-value maps as a configuration value that can be read only through getValue.
 * getString, jsonValue and clone all return null, so ConfigNode's getInt, getBoolean and
 * getByteArray fall back to their default, and toJSONString writes the text null for it.
 */
package com.dalvelia.config.internal;

import com.dalvelia.config.nodes.ICfgValue;

import java.util.Map;

public class MultiMapEntryValue implements ICfgValue {
  
  // value type of this CfgValue is: Map<String, Map<String, String>>: sub-HashMaps with key-value pairs
  protected Map<String, Map<String, String>> value;
  
  public MultiMapEntryValue(Map<String, Map<String, String>> value) {
    this.value = value;
  }
  
  public MultiMapEntryValue() {
  }
  
  public void setValue(Map<String, Map<String, String>> value) {
    this.value = value;
  }
  
  @Override
  public Map<String, Map<String, String>> getValue() {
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
