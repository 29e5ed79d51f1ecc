/*
 * Blocks a caller until a volume reports success, and also requests bricked volumes. The
 * constructor registers this handler on the volume's event path. handleEvent reacts only to
 * successVolume: it unregisters the handler, clears the provider and wakes all waiters.
 * waitForReady treats a null provider as the ready state. accessVolume is separate from this: it
 * sends createBrickedVolume synchronously to "vol.handler" and returns whatever the result holds
 * under "vol".
 */
package com.dalvelia.renderer.vol;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.util.List;

/*
 * represents a specific IEventHandler implementation to check asynchronous access to volume data
 */
public class VolumeChecker implements IEventHandler {

    protected static final int eventCreateBrickedVolume = EventManager.getEventId("createBrickedVolume");
    protected static final int eventSuccessVolume = EventManager.getEventId("successVolume");

    /*
     * static method to request the creation of a bricked volume for the given instances synchronously
     */
    public static IVolume accessVolume(List<IInstance> insts) {
        IEvent createVolume = EventManager.getInstance().createEvent(eventCreateBrickedVolume);
        createVolume.setPayload(insts);
        createVolume.setDestination(null, "vol.handler");
        IResultInfo ret = createVolume.sendSync();
        return (IVolume) ret.get("vol");
    }

    protected IEventHandlerProvider<VolumeChecker> prov;

    public VolumeChecker(IVolume vol) {
        prov = EventManager.createEventHandlerProvider(this);
        EventManager.getInstance().register(prov, vol.getEventPath());
    }

    /*
     * release the prov and notify if init event
     */
    public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
        if (event.getEventId() == eventSuccessVolume) {
            EventManager.getInstance().unregister(prov);
            // Cleared before notifyAll, so a woken waiter sees null and returns true.
            prov = null;
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /*
     * wait for the init event fired
     */
    public synchronized boolean waitForReady() {
        // Returns at once if success already arrived before the wait began.
        if (prov == null)
            return true;
        try {
            // A single wait of at most 50 seconds. A notify, an interrupt or the timeout ends it,
            // and the provider check below decides the result.
            this.wait(50000);
        } catch (InterruptedException e) {
        }
        if (prov == null)
            return true;
        return false;
    }

    public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    }

    public IDiscardControl provideAccessControl() {
        return null;
    }
}
