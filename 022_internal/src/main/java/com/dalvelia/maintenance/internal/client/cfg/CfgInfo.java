package com.dalvelia.maintenance.internal.client.cfg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CfgInfo {
  public static enum State {
    Saved,
    Saving,
    Error
  }

  public static class CfgFile {
    public String name;
    public String content;
    public State state;
  }

  protected List<CfgFile> files = new ArrayList<CfgFile>();

  public CfgInfo() {
  }

  /**
   * A null array yields an empty list; entries missing "na" or "cn" throw JSONException.
   */
  public CfgInfo(JSONArray cfgFiles) {
    if (cfgFiles == null)
      return;

    for (int i = 0; i < cfgFiles.length(); i++) {
      JSONObject cfgFile = cfgFiles.getJSONObject(i);
      CfgFile c = new CfgFile();
      c.name = cfgFile.getString("na");
      c.content = cfgFile.getString("cn");
      // Files that came from the client count as already saved.
      c.state = State.Saved;

      files.add(c);
    }
  }

  /**
   * Lists names and states only; content is fetched per file through query to keep this reply
   * small.
   */
  public JSONArray get() {
    JSONArray cfgs = new JSONArray();
    for (int i = 0; i < files.size(); i++) {
      CfgFile file = files.get(i);
      JSONObject cfg = new JSONObject();
      cfg.put("na", file.name);
      cfg.put("st", file.state);
      cfgs.put(cfg);
    }
    return cfgs;
  }

  /**
   * Returns true whenever the "file=" prefix matches, even if no file has that name, so the caller
   * treats the query as handled with c left unchanged.
   */
  public boolean query(JSONObject c, String params) {
    if (params.startsWith("file=")) {
      String filename = params.substring("file=".length());
      CfgFile file = getFile(filename);
      if (file != null) {
        c.put("cn", file.content);
        c.put("st", file.state);
      }
      return true;
    }
    return false;
  }

  /**
   * Linear search by exact name; with duplicate names the first one wins.
   */
  public CfgFile getFile(String filename) {
    for (int i = 0; i < files.size(); i++)
      if (files.get(i).name.equals(filename))
        return files.get(i);
    return null;
  }

  /**
   * Responses for unknown file names are ignored; any status other than "suc" marks the file as
   * Error.
   */
  public void storeResponse(JSONObject response, String id) {
    String filename = response.getString("na");
    CfgFile file = getFile(filename);
    if (file != null) {
      String status = response.getString("sta");
      if (status.equals("suc")) {
        file.state = State.Saved;
      } else {
        file.state = State.Error;
        System.out.println("Saving file " + filename + " on " + id + " failed: " + response.getString("msg"));
      }
    }
  }
}
