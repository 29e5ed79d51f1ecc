/*
 * Holds a montage name with its channel names kept both as a Java array and as a JSON array, so it
 * can be built from either form and reported as JSON or as text.
 */
package com.dalvelia.renderer.tail.neuro.internal.eeg;

import org.json.JSONArray;
import org.json.JSONObject;

public class EegMontage
{
  protected String name;
  protected JSONArray jsonChannelNames;
  protected String[] javaChannelNames;

  public EegMontage(String name, String[] javaChannelNames)
  {
    this.name = name;
    // Stores the given array itself and copies its names into a new JSON array.
    this.javaChannelNames = javaChannelNames;
    this.jsonChannelNames = new JSONArray();
    for (int i = 0; i < javaChannelNames.length; i++) {
      jsonChannelNames.put(javaChannelNames[i]);
    }
  }

  public EegMontage(String name, JSONArray jsonChannelNames)
  {
    this.name = name;
    // Keeps the given JSON array itself; getString throws on any entry that is not a string.
    this.jsonChannelNames = jsonChannelNames;
    javaChannelNames = new String[jsonChannelNames.length()];
    for (int i = 0; i < javaChannelNames.length; i++) {
      javaChannelNames[i] = jsonChannelNames.getString(i);
    }
  }

  public String getName()
  {
    return this.name;
  }

  public JSONObject getMontageComm()
  {
    JSONObject obj = new JSONObject();
    obj.put("name", name);
    // Puts the stored JSON array, so every montage JSON built here shares it.
    obj.put("channelNames", jsonChannelNames);
    return obj;
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    buf.append(name);
    // Text form is name (count) [a, b, c], with no separator after the last name.
    buf.append(" (").append(javaChannelNames.length).append(") [");
    for (int i = 0; i < javaChannelNames.length; i++) {
      buf.append(javaChannelNames[i]);
      if (i < javaChannelNames.length - 1) {
        buf.append(", ");
      }
    }
    buf.append("]");
    return buf.toString();
  }

}
