/*
 * Keeps one volume per instance list in a map stored as an add-on of the image set under a tag,
 * "VOL" by default. A missing volume is created by a synchronous createBrickedVolume event to
 * "vol.handler". The whole lookup holds the image set's lock, so concurrent callers for the same
 * set wait until the creating call returns.
 */
package com.dalvelia.renderer.vol;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * represents  VolumeUtil class with several vol related static methods
 */
public class VolumeUtil {

    protected static final int eventCreateBrickedVolume = EventManager.getEventId("createBrickedVolume");

    // returns a possible volume decoded in a synchronous manner
    public static IVolume getVolume(FilteredImageSet imgSet) {
        return getVolume(imgSet, imgSet.getInstances(), "VOL");
    }

    // returns a possible volume decoded in a synchronous manner
    public static IVolume getVolume(FilteredImageSet imgSet, List<IInstance> insts) {
        return getVolume(imgSet, insts, "VOL");
    }

    // returns a possible volume decoded in a synchronous manner
    public static IVolume getVolume(FilteredImageSet imgSet, List<IInstance> insts, String volTag) {
        synchronized (imgSet) {
        // The map is created on first use and stored under the tag. Different tags keep separate
        // caches.
        Map<List<IInstance>, IVolume> cont = (Map<List<IInstance>, IVolume>) imgSet.getAddOn(volTag);
        if (cont == null)
            imgSet.putAddOn(volTag, cont = new HashMap<>());
        IVolume vol = cont.get(insts);
        if (vol == null) {
            // A key that maps to null records an earlier creation that returned no volume. Such
            // lists get null again and no new event is sent.
            if (cont.containsKey(insts))
                return null;

            // The current thread already holds this monitor, so entering it again does not block.
            synchronized (imgSet) {
                if ((vol = cont.get(insts)) == null) {
                    if (cont.containsKey(insts))
                        return null;

                    IEvent createVolume = EventManager.getInstance().createEvent(eventCreateBrickedVolume);
                    createVolume.setPayload(insts);
                    createVolume.setDestination(null, "vol.handler");
                    IResultInfo ret = createVolume.sendSync();
                    // The result is stored even when it is null. The key is the list itself,
                    // compared by its elements, so the list must not change after this call or
                    // later lookups will miss the entry.
                    cont.put(insts, vol = (IVolume) ret.get("vol"));
                }
            }
        }
        return vol;
        }
    }
}
