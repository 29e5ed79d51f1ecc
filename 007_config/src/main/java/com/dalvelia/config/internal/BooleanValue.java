/*
 * Wraps boolean text and returns it unchanged from every accessor, without checking it. jsonValue
 * emits it without quotes, so "true" becomes a bare JSON literal.
 */
package com.dalvelia.config.internal;

import com.dalvelia.config.nodes.ICfgValue;

public class BooleanValue implements ICfgValue {
  
  protected String value;
  
  public BooleanValue(String value) {
    this.value = value;
  }
  
  @Override
  public String getString() {
    return value;
  }

  @Override
  public String jsonValue() {
    return value;
  }

  @Override
  public ICfgValue clone(String value) {
    return new BooleanValue(value);
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }

}
