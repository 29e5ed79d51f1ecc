/*
 * Tracks attached profiling clients and coordinates them through an event bus. handleEvent
 * dispatches on event id. Attach and detach events add or remove a PerfSlave in the shared map,
 * and update events feed a slave's timings. Profile start, stop, reset and kill events reset
 * statistics or send command events to the clients. Changes to the set of clients are broadcast on
 * "perf.notify", and timing updates go there too, limited to one every two seconds unless forced.
 * Most map accesses synchronize on the map itself.
 */
package com.dalvelia.profiling.performance;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.profiling.system.SystemStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PerformanceMaster implements IEventHandler
{
    /**
     * Event ids are looked up once when the class is loaded, and handleEvent compares incoming ids
     * against them.
     */
    protected static final int eventMasterAttached = EventManager.getEventId("master.attached");
    protected static final int eventSlaveAttached  = EventManager.getEventId("slave.attached");
    protected static final int eventSlaveUpdated  = EventManager.getEventId("slave.updated");
    protected static final int eventProfileStart   = EventManager.getEventId("profile.start");
    protected static final int eventProfileStop    = EventManager.getEventId("profile.stop");
    protected static final int eventProfileKill    = EventManager.getEventId("profile.kill");
    protected static final int eventProfileReset   = EventManager.getEventId("profile.reset");
    
    protected static final int eventSlaveDetached  = EventManager.getEventId("slave.detached");
    protected static final int eventSlavesChanged  = EventManager.getEventId("slaves.changed");
    protected static final int eventSlavesUpdated  = EventManager.getEventId("slaves.updated");
    protected static final int eventSlaveCommand   = EventManager.getEventId("slave.cmd");
    
    /**
     * Keyed by generated ids such as "Slave0"; holds the statistics for each client.
     */
    protected Map<String, PerfSlave> slaves = new HashMap<String, PerfSlave>();
    /**
     * Set by reset; the elapsed value in updates is measured from it.
     */
    protected long startTime;

    protected final static long UpdateInterval = 2000; // in ms
    /**
     * Time of the last sent update, whether throttled or not.
     */
    protected long lastUpdateTime;
    
    /**
     * Static, so the counter is shared by all instances and an id number is not handed out twice
     * within a run.
     */
    protected static int slaveId = 0;
    
    /**
     * Takes the next counter value, so the first client becomes "Slave0". Returns "Invalid"
     * instead of replacing an entry that already has the same id; the timestamp is only logged and
     * stored in the slave.
     */
    protected String slaveAttached(String timestamp) {
        int id = 0;
        synchronized(this) {
            id = PerformanceMaster.slaveId;
            ++PerformanceMaster.slaveId;
        }
        final PerfSlave slave = new PerfSlave(id, timestamp);
        System.out.println("{" + EventManager.getInstance().getSessionId() + "} Slave attached: " + slave.getId() + "(" + timestamp + ")");
        // Lookup and insert happen under one lock, so two attaches cannot both see the same id as
        // free.
        synchronized(slaves) {
            final PerfSlave existing = slaves.get(slave.getId());
            if(existing != null) {
                System.out.println("{" + EventManager.getInstance().getSessionId() + "} Slave exists: " + existing.getId() + "(" + existing.getTimestamp() + ")");
                return "Invalid";
            }
            slaves.put(slave.getId(), slave);
        }
        return slave.getId();
    }
    
    protected void slaveDetached(String id) {
        System.out.println("{" + EventManager.getInstance().getSessionId() + "} Slave detached: " + id);
        synchronized(slaves) {
            slaves.remove(id);
        }
    }
    
    /**
     * Serializes every slave while holding the map lock and sends the array only after releasing
     * it, so sending never happens under the lock.
     */
    protected void notifySlavesChanged() {
        final JSONArray jsSlaves = new JSONArray();
        synchronized(slaves) {
            final Iterator<PerfSlave> slItr = slaves.values().iterator();
            while(slItr.hasNext())
                jsSlaves.put(slItr.next().toJSON());
        }
        final IEvent changed = EventManager.getInstance().createEvent(eventSlavesChanged);
        changed.setPayload(jsSlaves);
        changed.setDestination(null, "perf.notify");
        changed.setPersistent(true);
        changed.sendAsync();
    }
    
    /**
     * Returns false for an unknown id, so no update is broadcast; a known id hands the whole
     * report to PerfSlave.update.
     */
    protected boolean slaveUpdated(final JSONObject obj) {
        final String id = obj.getString("id");
        final PerfSlave slave = slaves.get(id);
        if(slave == null)
            return false;
        return slave.update(obj);
    }
    
    /**
     * With throttle on, an update is dropped if less than 2000 ms have passed since the last one:
     * after a send at 10000, a call at 11500 returns and a call at 12000 sends. Unthrottled calls
     * always send and restart the window.
     */
    protected void notifySlavesUpdated(boolean throttle) {
        if(throttle) {
            final long now = System.currentTimeMillis();
            if(now - lastUpdateTime < UpdateInterval)
                return;
            lastUpdateTime = now;
        } else {
            lastUpdateTime = System.currentTimeMillis();
        }

        final JSONObject status = new JSONObject();
        final JSONArray jsSlaves = new JSONArray();
        synchronized(slaves) {
            final Iterator<PerfSlave> slItr = slaves.values().iterator();
            while(slItr.hasNext())
                jsSlaves.put(slItr.next().toJSON());
        }
        status.put("slaves", jsSlaves);
        // Besides the slaves, the payload carries the time since startTime and system information
        // from SystemStatus.
        status.put("elapsed", System.currentTimeMillis() - startTime);
        status.put("os", SystemStatus.getSysInfo());
        final IEvent changed = EventManager.getInstance().createEvent(eventSlavesUpdated);
        changed.setPayload(status);
        changed.setDestination(null, "perf.notify");
        changed.setPersistent(true);
        changed.sendAsync();
    }
    
    /**
     * Clears every slave's statistics and restarts the elapsed clock.
     */
    protected void reset() {
        synchronized(slaves) {
            final Iterator<PerfSlave> slItr = slaves.values().iterator();
            while(slItr.hasNext())
                slItr.next().reset();
        }
        startTime = System.currentTimeMillis();
    }
    
    protected void sendStart(final JSONObject req) {
        final JSONObject cmd = new JSONObject();
        cmd.put("cmd", "START");
        cmd.put("url", req.getString("url"));
        cmd.put("mod", req.getString("mod"));
        // With an "id" in the request the command goes to that one slave; otherwise scope is null
        // and a single broadcast is sent.
        sendCmd(cmd, req.has("id") ? Collections.singletonList(req.getString("id")) : null, true); 
    }
    
    protected void sendStop(final JSONObject req) {
        final JSONObject cmd = new JSONObject();
        cmd.put("cmd", "STOP");
        sendCmd(cmd, req.has("id") ? Collections.singletonList(req.getString("id")) : null, true);
    }
    
    /**
     * Removes the targets from the map before sending, so the change notification that follows no
     * longer lists them.
     */
    protected void sendKill(final JSONObject req) {
        final JSONObject cmd = new JSONObject();
        cmd.put("cmd", "KILL");
        final List<String> targets;
        synchronized(slaves) {
            // Without an id, every known slave is sent its own kill instead of a broadcast; with
            // an empty map the list is empty and no command is sent.
            if(!req.has("id")) {
                targets = new ArrayList<String>(slaves.size());
                final Iterator<PerfSlave> itr = slaves.values().iterator();
                while(itr.hasNext())
                    targets.add(itr.next().getId());
                slaves.clear();
            } else {
                final String id = req.getString("id");
                targets = Collections.singletonList(id);
                slaves.remove(id);
            }
        }
        // Kill commands are sent non-persistent, unlike start and stop.
        sendCmd(cmd, targets, false);
    }
    
    /**
     * A null scope sends one event to "perf.slaves"; otherwise one event per id goes to
     * "perf.slaves." followed by that id, all sharing the same payload object.
     */
    protected void sendCmd(final JSONObject cmd, final List<String> scope, boolean persistent) {
        if(scope != null) {
            for(int i = 0; i < scope.size(); ++i) {
                final IEvent cmdEvent = EventManager.getInstance().createEvent(PerformanceMaster.eventSlaveCommand);
                cmdEvent.setPayload(cmd);
                cmdEvent.setDestination(null, new StringBuilder("perf.slaves.").append(scope.get(i)).toString());
                cmdEvent.setPersistent(persistent);
                cmdEvent.sendAsync();
            }
        } else {
            final IEvent cmdEvent = EventManager.getInstance().createEvent(PerformanceMaster.eventSlaveCommand);
            cmdEvent.setPayload(cmd);
            cmdEvent.setDestination(null, "perf.slaves");
            cmdEvent.setPersistent(persistent);
            cmdEvent.sendAsync();
        }
    }
    
    @Override
    public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
        if(event.getEventId() == eventMasterAttached) {
            notifySlavesChanged();
        } else if(event.getEventId() == eventSlaveAttached) {
            // The payload is the client's timestamp string; the assigned id, or "Invalid", goes
            // into the result only when the caller supplied one.
            final String id = slaveAttached((String)event.getPayload());
            notifySlavesChanged();
            if(result != null)
                result.put("id", id);
        } else if(event.getEventId() == eventSlaveDetached) {
            final String id = (String)event.getPayload();
            slaveDetached(id);
            notifySlavesChanged();
        } else if(event.getEventId() == eventSlaveUpdated) {
            // Only updates for known slaves are broadcast, and those are throttled.
            if(slaveUpdated((JSONObject)event.getPayload()))
                notifySlavesUpdated(true);
        } else if(event.getEventId() == eventProfileStart) {
            final JSONObject req = (JSONObject)event.getPayload();
            // A start for all slaves first clears their statistics and pushes an unthrottled
            // update, so the view restarts at zero before START goes out; a start for one slave
            // keeps the existing statistics.
            if(!req.has("id")) {
                reset();
                notifySlavesUpdated(false);
            }
            sendStart(req);
        } else if(event.getEventId() == eventProfileStop) {
            sendStop((JSONObject)event.getPayload());
        } else if(event.getEventId() == eventProfileReset) {
            reset();
            notifySlavesUpdated(false);
        } else if(event.getEventId() == eventProfileKill) {
            // Notifies after the kill because sendKill has already removed the slaves from the
            // map.
            sendKill((JSONObject)event.getPayload());
            notifySlavesChanged();
        }
    }

    @Override
    public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    }

    @Override
    public IDiscardControl provideAccessControl() {
        return null;
    }
}
