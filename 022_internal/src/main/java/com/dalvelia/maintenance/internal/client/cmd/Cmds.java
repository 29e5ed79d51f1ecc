package com.dalvelia.maintenance.internal.client.cmd;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON commands sent to a client and holds a FIFO queue of pending ones.
 */
public class Cmds {

  public static JSONObject cmdSleep(int sleepInterval) {
    JSONObject ret = new JSONObject();
    ret.put("cm", "sleep");
    // A zero or negative interval leaves out "d", leaving the delay to the receiver.
    if (sleepInterval > 0)
      ret.put("d", sleepInterval);
    return ret;
  }

  public static JSONObject cmdSysInfo() {
    JSONObject ret = new JSONObject();
    ret.put("cm", "c.sysInf");
    return ret;
  }

  public static JSONObject cmdAppInfo() {
    JSONObject ret = new JSONObject();
    ret.put("cm", "c.appInf");
    return ret;
  }

  public static JSONObject cmdDevInfo() {
    JSONObject ret = new JSONObject();
    ret.put("cm", "c.devInf");
    return ret;
  }

  public static JSONObject cmdStaInfo() {
    JSONObject ret = new JSONObject();
    ret.put("cm", "c.staInf");
    return ret;
  }

  public static JSONObject cmdAppDaily() {
    JSONObject ret = new JSONObject();
    ret.put("cm", "c.appDaily");
    return ret;
  }

  public static JSONObject cmdStore(String name, String content) {
    JSONObject ret = new JSONObject();
    ret.put("cm", "c.appStore");
    ret.put("na", name);
    ret.put("cn", content);
    return ret;
  }

  public static JSONObject cmdAppUpgrade() {
    JSONObject ret = new JSONObject();
    ret.put("cm", "c.appUpgrade");
    return ret;
  }

  public static JSONObject cmdAppRestart() {
    JSONObject ret = new JSONObject();
    ret.put("cm", "c.appRestart");
    return ret;
  }

  public static JSONObject cmdAppLogfile(String name) {
    JSONObject ret = new JSONObject();
    ret.put("cm", "c.appLogfile");
    ret.put("na", name);
    return ret;
  }

  public static JSONObject cmdConnectionRefresh(JSONArray targets) {
    JSONObject ret = new JSONObject();
    ret.put("cm", "c.connRefresh");
    ret.put("ta", targets);
    return ret;
  }

  /**
   * Guarded by its own monitor in add and nextCmd; AllScopedCmds also adds from other threads.
   */
  protected List<JSONObject> pendingCmds = new LinkedList<JSONObject>();

  public void add(JSONObject cmd) {
    synchronized (pendingCmds) {
      pendingCmds.add(cmd);
    }
  }

  /**
   * An empty queue yields a fresh sleep command, so a caller always gets something to send.
   */
  public JSONObject nextCmd(int sleepInterval) {
    // isEmpty is read outside the lock; with two concurrent readers the remove can hit an empty
    // list and throw.
    if (pendingCmds.isEmpty()) {
      return cmdSleep(sleepInterval);
    } else {
      synchronized (pendingCmds) {
        return pendingCmds.remove(0);
      }
    }
  }
}
