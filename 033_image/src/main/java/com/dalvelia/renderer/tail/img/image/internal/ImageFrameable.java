/*
 * Renders animation frames from stored renderer states. Each key frame is a clone of the
 * renderer's state, resized to the frame size and handed to SecondaryReCapture with a DICOM
 * object. captureFrame blends the key frames around a fractional time into its own state. It then
 * sends that state to the renderer in a synchronous secondaryCapture event.
 */
package com.dalvelia.renderer.tail.img.image.internal;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.Frameable;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.tail.img.image.ImageRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

public class ImageFrameable extends Frameable {
    protected static final int eventSecondaryCapture = EventManager.getEventId("secondaryCapture");
    protected ImageRenderer ren;
    protected EventManager man = EventManager.getInstance();
    protected List<RendererState> keyFrames = new ArrayList<RendererState>();
    protected RendererState renState;

    public ImageFrameable(ImageRenderer ren, int width, int height) {
        super(width, height);
        this.ren = ren;
        renState = ren.getRendererState().clone();
        renState.getTrafoStack().resizeDisplay(width, height);
        renState.getTrafoStack().getDisplayToData();
    }

    /**
     * Fills params in place with the compression, a null rendition, the size, the transform stack
     * and tf. It then returns the map that the event result holds under ren0.
     */
    protected Map<String, Object> captureRenderState(Map<String, Object> params,
            String compression) throws Exception {
        params.put("compression", compression);
        params.put("rendition", null);
        params.put("size", new int[]{ width, height });
        renState.getTrafoStack().getDisplayToData();
        TrafoStack t = renState.getTrafoStack();
        params.put("tStack", t);
        params.put("tf", renState.getTf());
        IEventHandlerProvider<ImageRenderer> prov = EventManager.createEventHandlerProvider(ren);
        IEvent sc = man.createEvent(eventSecondaryCapture);
        sc.setDestination(prov, null);
        sc.setPayload(params);
        IResultInfo info = sc.sendSync();
        return (Map<String, Object>) info.get("ren0");
    }

    public Map<String, Object> captureFrame(double time) throws Exception {
        // The integer part picks the key frame pair and the fraction is the blend weight: time
        // 2.25 uses frames 2 and 3 at 0.25, with 1 and 4 as outer neighbours if present. At the
        // last frame next equals prev, and outer neighbours past either end stay null.
        RendererState prev = keyFrames.get((int) time);
        RendererState next = (int) time < keyFrames.size() - 1 ? keyFrames.get((int) time + 1) : prev;
        RendererState prevPrev = null;
        RendererState nextNext = null;
        if (time >= 1) {
            prevPrev = keyFrames.get((int) time - 1);
        }
        if ((int) time + 2 < keyFrames.size()) {
            nextNext = keyFrames.get((int) time + 2);
        }
        Map<String, Object> params = new HashMap<String, Object>();
        renState.blend(prev, next, prevPrev, nextNext, time - (int) time, null);
        // The map returned by the capture is dropped; the caller gets the params that were filled.
        captureRenderState(params, getCompression());
        return params;
    }

    public void addKeyFrame(DicomObject obj) {
        RendererState ref = ren.getRendererState().clone();
        TrafoStack tStack = ref.getTrafoStack();
        tStack.resizeDisplay(width, height);
        tStack.getDataToDisplay();
        new SecondaryReCapture(ref, null, false).recapture(obj, null, 0);
        keyFrames.add(ref);
    }
}
