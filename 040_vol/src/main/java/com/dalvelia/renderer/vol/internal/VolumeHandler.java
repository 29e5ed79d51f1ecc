/*
 * Serves volume requests that arrive as events. The create events turn a payload list of instances
 * into a cached empty or bricked volume, and the suitability event only reports whether the list
 * can form a volume. Both create branches pass the list through VolumePreparator.prepareInstances
 * and derive a cache key from the prepared list. Under this handler's lock they then return the
 * cached volume for that key, or build, store and announce a new one. The volume is handed back
 * under the result key "vol".
 */
package com.dalvelia.renderer.vol.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.internal.bricked.BrickedVolumeConstr;
import com.dalvelia.renderer.vol.internal.empty.EmptyVolumeConstr;
import com.dalvelia.renderer.vol.internal.preparator.FailedReason;
import com.dalvelia.renderer.vol.internal.preparator.VolumePreparator;

import java.util.List;

public class VolumeHandler implements IEventHandler {

  /**
   * Ids are looked up once from their names when the class loads, and handleEvent dispatches by
   * comparing these ints.
   */
  protected static final int eventCreateBrickedVolume = EventManager.getEventId("createBrickedVolume");
  protected static final int eventCreateEmptyVolume = EventManager.getEventId("createEmptyVolume");
  protected static final int eventIsSuitableVolume = EventManager.getEventId("isSuitableVolume");
  protected static final int eventMetadataVolume = EventManager.getEventId("metadataVolume");

  /**
   * One cache is shared by every event this handler serves; the create branches read and write it
   * only under synchronized(this).
   */
  protected VolumeCache volCache = new VolumeCache();

  public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    
    if (event.getEventId() == eventCreateEmptyVolume) {
      List<IInstance> request = (List<IInstance>) event.getPayload();
      // A null payload returns without putting anything into the result. So does a list the
      // preparator rejects below.
      if(request == null){ return ; }
      List<IInstance> instances = VolumePreparator.prepareInstances(request);
      if(instances == null) {return;}
      String key = volCache.createKey(instances);
      IVolume vol = null;
      // Lookup, construction and insert share one lock, so two concurrent requests for the same
      // key build and announce only one volume.
      synchronized (this) {
        vol = volCache.getVolume(key);
        if(vol == null) {
          vol = new EmptyVolumeConstr().createVolume(instances, key);
          volCache.putVolume(key, vol);
          // Only newly built volumes are announced; cache hits skip the notification.
          sendNotification(vol);
        }
      }
      result.put("vol", vol);
    } else if (event.getEventId() == eventCreateBrickedVolume) {
      List<IInstance> request = (List<IInstance>) event.getPayload();
      if(request == null){ return ; }
      List<IInstance> instances = VolumePreparator.prepareInstances(request);
      if(instances == null) {return;}
      String key = volCache.createKey(instances);
      IVolume vol = null;
      synchronized (this) {
        vol = volCache.getVolume(key);
        if(vol == null) {
          vol = new BrickedVolumeConstr().createVolume(instances, key);
          volCache.putVolume(key, vol);
          sendNotification(vol);
        }
      }
      result.put("vol", vol);
    } else if (event.getEventId() == eventIsSuitableVolume) {
      List<IInstance> request = (List<IInstance>) event.getPayload();
      FailedReason reason = new FailedReason();
      // When the list is rejected, the preparator records why in reason. The reason is reported as
      // a string next to the "false" flag.
      List<IInstance> instances = VolumePreparator.prepareInstances(request, reason);
      if(instances != null) {
        result.put("vol-suitable", "true");
      } else {
        result.put("vol-suitable", "false");
        result.put("vol-failed-reason", reason.get());
      }
    }
    
  }

  public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    
  }

  public IDiscardControl provideAccessControl() {
    return null;
  }

  protected void sendNotification(IVolume vol){
    IEvent success = EventManager.getInstance().createEvent(eventMetadataVolume);
    success.setPayload(vol);
    success.setPersistent(true);
    success.setDestination(null, vol.getEventPath());
    // The event is marked persistent, addressed by the volume's event path, and sent with
    // sendAsync while handleEvent may still hold the handler's lock.
    success.sendAsync();
  }
  
  
}
