package com.dalvelia.renderer.tail.neuro.internal;

import com.dalvelia.renderer.tail.neuro.internal.data.cache.WaveCacheFiller;
import com.dalvelia.renderer.tail.neuro.internal.eeg.EegMontage;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;
import com.dalvelia.renderer.tail.neuro.internal.processing.Processing;

import org.json.JSONArray;

/**
 * This interface defines methods to be used in client code in order to avoid knowledge about different derivatives.
 * - WARNING not thread-safe: concurrency has to be handled in client code!
 */
public interface IEegSource {

    /**
     * Unique info<br>
     */
    String getInfo();

    /**
     * Called when streaming of the sequence has ended
     */
    void handleStreamingEnd();

    /**
     * Acquisition time of sequence<br>
     * <b>WARNING may be not available</b>
     */
    long getAcquisitionTimeMillis();

    /**
     * Total time of sequence<br>
     * <b>WARNING may be not available or expanding (mode: streaming)</b>
     */
    long getTotalTimeMillis();

    /**
     * Cache filler providing the wave data
     */
    WaveCacheFiller getWaveCacheFiller();

    /**
     * Number of montages<br>
     */
    int getMontageCount();

    /**
     * Montage via index<br>
     */
    EegMontage getMontage(int index);

    /**
     * Default montage<br>
     */
    String getMontageDefault();

    /**
     * Filters low<br>
     * <b>filters = array of double num values where negative == OFF</b>
     */
    JSONArray getFiltersLo();

    /**
     * Filters hi<br>
     * <b>filters = array of double num values where negative == OFF</b>
     */
    JSONArray getFiltersHi();

    /**
     * Process EEG data source with typical neuronal effects, such as spikes.<br>
     * <b>maxProcessingResults limits the number of processing results, -1 == unlimited</b>
     */
    void doProcess(Processing processing, Markers markers, String dest, int maxProcessingResults);

}
