package com.dalvelia.maintenance.internal.client.cmd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps one command queue per application server id; a null id addresses all known queues at once.
 */
public class ScopedCmds {

  public static interface IScopedCmds {
    void add(JSONObject cmd);

    JSONObject nextCmd(int sleepInterval);
  }

  protected Map<String, Cmds> pendingLookup = new HashMap<String, Cmds>();

  /**
   * Drops the queue with any commands still pending in it.
   */
  public void remove(String asId) {
    if (asId == null)
      return;
    synchronized (pendingLookup) {
      pendingLookup.remove(asId);
    }
  }

  /**
   * The map is locked here as AllScopedCmds locks it when adding.
   */
  public IScopedCmds resolve(String asId) {
    if (asId == null)
      return new AllScopedCmds(pendingLookup);

    synchronized (pendingLookup) {
      Cmds pendingCmds = pendingLookup.get(asId);
      // First use of an id creates its queue, so unknown ids are never rejected.
      if (pendingCmds == null)
        pendingLookup.put(asId, pendingCmds = new Cmds());
      return new SingleScopedCmds(pendingCmds);
    }
  }

  public static class SingleScopedCmds implements IScopedCmds {

    protected Cmds pendingCmds;

    protected SingleScopedCmds(Cmds pendingCmds) {
      this.pendingCmds = pendingCmds;
    }

    @Override
    public void add(JSONObject cmd) {
      pendingCmds.add(cmd);
    }

    @Override
    public JSONObject nextCmd(int sleepInterval) {
      return this.pendingCmds.nextCmd(sleepInterval);
    }
  }

  /**
   * Broadcast view used when no id is given; it can only add commands.
   */
  public static class AllScopedCmds implements IScopedCmds {

    protected Map<String, Cmds> pendingLookup;

    public AllScopedCmds(Map<String, Cmds> pendingLookup) {
      this.pendingLookup = pendingLookup;
    }

    @Override
    public void add(JSONObject cmd) {
      // Only ids that already have a queue receive the command; ids seen later miss it.
      synchronized (pendingLookup) {
        Iterator<Cmds> itr = pendingLookup.values().iterator();
        // The same JSONObject instance is shared by every queue, so a change to it shows up in all
        // of them.
        while (itr.hasNext())
          itr.next().add(cmd);
      }
    }

    @Override
    public JSONObject nextCmd(int sleepInterval) {
      throw new RuntimeException("nextCmd not possible for asId == null");
    }
  }
}
