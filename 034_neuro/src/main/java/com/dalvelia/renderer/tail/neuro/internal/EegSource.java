package com.dalvelia.renderer.tail.neuro.internal;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.Warning;
import com.dalvelia.renderer.tail.neuro.internal.eeg.EegMontage;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;
import com.dalvelia.renderer.tail.neuro.internal.processing.Processing;

import org.json.JSONArray;

/**
 * This base class is to be used to derive specific data source modes.
 */
public abstract class EegSource implements IEegSource {

    /**
     * The progress events and the end events share this one id. Listeners tell them apart by the
     * discard info.
     */
    protected static final int eventProcessProgr = EventManager.getEventId("processing.progr");

    protected long acquisitionTimeMillis;
    protected long totalTimeMillis;

    protected String montageDefault;
    protected EegMontage[] montages;
    protected JSONArray filtersLo;
    protected JSONArray filtersHi;

    /**
     * Creates the Encevis source if possible, otherwise the native source.
     */
    public static IEegSource createSource(IEegInstance instEEG, String chan, int dsNumber, boolean nativeSourceOnly) {
        // Any exception from EnceServer.isEnabled or the Encevis constructor ends up in the catch
        // block. The caller then falls back to the native source instead of seeing the failure.
        try {
            //try to create Encevis source if server is enabled (as default)
            if (!nativeSourceOnly && EnceServer.isEnabled()) {
                return new EegSourceEncevis(instEEG);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The warning is shown only when creation failed, not when Encevis is disabled or
            // nativeSourceOnly is set. In those cases the native source is created silently.
            Warning.showWarning(chan, dsNumber, "ServerNotAvailable", "Encevis server not available: " + EnceServer.getUrl(), null);
        }

        //encevis is not enabled or does not respond => create native source
        return new EegSourceNative(instEEG);
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#getAcquisitionTimeMillis()
     */
    @Override
    public long getAcquisitionTimeMillis() {
        return acquisitionTimeMillis;
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#getTotalTimeMillis()
     */
    @Override
    public long getTotalTimeMillis() {
        return totalTimeMillis;
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#getMontageDefault()
     */
    @Override
    public String getMontageDefault() {
        return montageDefault;
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#getMontageCount()
     */
    @Override
    public int getMontageCount() {
        // montages is only assigned by subclass constructors. Calling this before one has run
        // throws NullPointerException.
        return montages.length;
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#getMontage(int)
     */
    @Override
    public EegMontage getMontage(int index) {
        return montages[index];
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#getFiltersLo()
     */
    @Override
    public JSONArray getFiltersLo() {
        return filtersLo;
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#getFiltersHi()
     */
    @Override
    public JSONArray getFiltersHi() {
        return filtersHi;
    }

    /**
     * This method simply sends a processing event with the current processing progress info.
     */
    protected void fireProcessingProgress(Processing processing, Markers markers, String dest) {
        //send event with processing progress
        IEvent progr = EventManager.getInstance().createEvent(eventProcessProgr);
        progr.setPayload(new Object[] { processing, markers });
        // Progress is marked as a Progress discard type, while the end event uses End. This lets
        // the event system tell intermediate updates apart from the final notice, which carries
        // the same payload.
        progr.setDiscardInfo(EventDiscardInfo.Progress);
        progr.setDestination(null, dest);
        // Both events are persistent and asynchronous. A receiver registering late can still get
        // the latest processing state for dest.
        progr.setPersistent(true);
        progr.sendAsync();
    }

    /**
     * This method sends a processing event signalling the end of processing.
     */
    protected void fireProcessingEnd(Processing processing, Markers markers, String dest) {
        //send event with processing end
        IEvent progr = EventManager.getInstance().createEvent(eventProcessProgr);
        progr.setPayload(new Object[] { processing, markers });
        progr.setDiscardInfo(EventDiscardInfo.End);
        progr.setDestination(null, dest);
        progr.setPersistent(true);
        progr.sendAsync();
    }

}
