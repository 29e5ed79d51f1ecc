package com.dalvelia.maintenance.internal.client.aps;

import com.dalvelia.maintenance.internal.util.BytesFormatter;

import org.json.JSONObject;

public class ApsInfo {
  public String jv; // Java version
  public String jb; // Jboss version

  public long maxJavaMem = -1;
  public long maxMetaMem = -1;

  public String maxJava;
  public String maxMeta;

  public ApsInfo() {
  }

  public ApsInfo(JSONObject params) {
    this.jv = params.optString("jv");
    this.jb = params.optString("jb");
    // Missing "me" or "mt" keys leave -1, the same default as the field initializers, so unknown
    // sizes look identical from either constructor.
    this.maxJavaMem = params.optLong("me", -1);
    this.maxMetaMem = params.optLong("mt", -1);
    init();
  }

  /**
   * Must be called again after the raw byte counts change, since the display strings are not
   * recomputed on read.
   */
  public void init() {
    this.maxJava = BytesFormatter.format(maxJavaMem);
    this.maxMeta = BytesFormatter.format(maxMetaMem);
  }
}
