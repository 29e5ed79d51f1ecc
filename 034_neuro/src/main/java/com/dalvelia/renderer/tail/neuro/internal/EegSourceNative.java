package com.dalvelia.renderer.tail.neuro.internal;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.instances.VirtualEegChannel;
import com.dalvelia.renderer.tail.neuro.internal.data.cache.MontageProcessor;
import com.dalvelia.renderer.tail.neuro.internal.data.cache.MontageProcessorMuxGroups;
import com.dalvelia.renderer.tail.neuro.internal.data.cache.MontageProcessorRecording;
import com.dalvelia.renderer.tail.neuro.internal.data.cache.MontageProcessorSingleChannel;
import com.dalvelia.renderer.tail.neuro.internal.data.cache.MontageProcessorTest;
import com.dalvelia.renderer.tail.neuro.internal.data.cache.WaveCacheFiller;
import com.dalvelia.renderer.tail.neuro.internal.data.cache.WaveCacheFillerNative;
import com.dalvelia.renderer.tail.neuro.internal.eeg.EegMontage;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;
import com.dalvelia.renderer.tail.neuro.internal.processing.Processing;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class implements the native mode of the EEG DICOM data source.
 */
public class EegSourceNative extends EegSource {

    protected IEegInstance instEEG;
    protected WaveCacheFillerNative cacheFiller;

    /**
     * This is only read in the streaming loop, which ends on the first pass that sees it set.
     */
    protected boolean isStreamingEnd; //on handleStreamingEnd a flag is set to stop processing

    /**
     * Creates the native montage processors and default filters for the given instance.
     */
    public EegSourceNative(IEegInstance instEEG) {
        this.instEEG = instEEG;

        //set acqu time and first/last available sample times
        acquisitionTimeMillis = instEEG.getAcquisitionTimeMillis();
        long fr = instEEG.getFirstSampleMillis();
        long to = instEEG.getLastSampleMillis();
        totalTimeMillis = (to == -1) ? -1 : to - fr;

        //create cachFiller object
        cacheFiller = new WaveCacheFillerNative(instEEG);

        //add fixed montage processors
        //add recording (hybrid) montage
        cacheFiller.addMontageProcessor(new MontageProcessorRecording(instEEG));
        //add multiplex group secondary montage processors
        List<VirtualEegChannel> channels = instEEG.getVirtualChannelsOrdered();
        ArrayList<String> muxGroupLabels = new ArrayList<String>();
        for (int i = 0; i < channels.size(); i++) {
            String muxGroupLabel = channels.get(i).getMuxGroup().getDicomObject().getString(Tag.MultiplexGroupLabel);
            // Multiplex groups without a label get no group montage. Repeated labels produce only
            // one processor.
            if (muxGroupLabel != null && !muxGroupLabels.contains(muxGroupLabel)) {
                muxGroupLabels.add(muxGroupLabel);
                cacheFiller.addMontageProcessor(new MontageProcessorMuxGroups(muxGroupLabel, instEEG));
            }
        }
        //add single channel montage processors
        for (int i = 0; i < channels.size(); i++) {
            // The index passed here is the channel's position in getVirtualChannelsOrdered.
            // Reordering that list changes which channel each processor shows.
            cacheFiller.addMontageProcessor(new MontageProcessorSingleChannel(channels.get(i).getLabel(), i));
        }
        //add test montage processor
        cacheFiller.addMontageProcessor(new MontageProcessorTest(channels));

        //get number of processors and choose default recording montage
        montageDefault = cacheFiller.getMontageProcessorName(0); //recording montage is on first positon

        //create montages array
        montages = new EegMontage[cacheFiller.getMontageProcessorCount()];
        for (int i = 0; i < montages.length; i++) {
            //retrieve current montage processor
            MontageProcessor montageProcessor = cacheFiller.getMontageProcessor(i);
            //create montage model
            montages[i] = new EegMontage(montageProcessor.getName(), montageProcessor.getChannelNames());
        }

        //filters (default values - deactivated)
        filtersLo = new JSONArray(new double[] { -1 });
        filtersHi = new JSONArray(new double[] { -1 });
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#handleStreamingEnd()
     */
    @Override
    public void handleStreamingEnd() {
        //set flag to stop processing task
        isStreamingEnd = true;
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#getTotalTimeMillis()
     */
    @Override
    public long getTotalTimeMillis() {
        if (totalTimeMillis == -1) {
            //instance returns LastAvailableSampleTime during streaming mode
            return instEEG.getLastAvailableSampleMillis();
        }
        return super.getTotalTimeMillis();
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#getInfo()
     */
    @Override
    public String getInfo() {
        return getClass().getSimpleName();
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#getWaveCacheFiller()
     */
    @Override
    public WaveCacheFiller getWaveCacheFiller() {
        return cacheFiller;
    }

    /**
     * The native source only provides simulated processing results.
     */
    @Override
    public void doProcess(Processing processing, Markers markers, String dest, int maxProcessingResults) {
        doMockupProcessing(processing, markers, dest, maxProcessingResults);
    }

    /**
     * Generates simulated processing results and sends progress events until the data (or the stream) is done.
     */
    private void doMockupProcessing(Processing processing, Markers markers, String dest, int maxProcessingResults) {
        System.out.println("WARNING EegSourceNative PERFORMS MOCKUP PROCESSING");
        // The field, not the overriding getter, decides the mode. The getter returns the growing
        // available time while streaming.
        boolean isStreaming = this.totalTimeMillis == -1;
        long totalTimeMillis = getTotalTimeMillis();
        markers.setTotalTimeMillis(totalTimeMillis);
        markers.setAcquisitionTimeMillis(acquisitionTimeMillis);
        ProcessingMockup mockup = new ProcessingMockup(0.01);
        int nProcessingResults = 0;
        if (!isStreaming) {
            //fixed length: process until total time is reached
            mockup.setDelay(10L);
            // This overrides the 10 ms delay set just above, so each step waits 1 ms.
            mockup.setDelay(1L);
            long doneTimeMillis = 0;
            // The total time is read once before the loop. A total of 0 or less produces no
            // results and only the end event is fired.
            while (doneTimeMillis < totalTimeMillis) {
                JSONObject dataResp = new JSONObject();
                long procMillis = mockup.process(dataResp, totalTimeMillis - doneTimeMillis);
                nProcessingResults++;
                doneTimeMillis += procMillis;
                markers.append(dataResp);
                if (maxProcessingResults != -1 && nProcessingResults >= maxProcessingResults) {
                    doneTimeMillis = totalTimeMillis;
                }
                // A step can go past the remaining time. Clamping keeps the reported progress at
                // or below the total, for example 9980 plus 50 gives 10000 when the total is
                // 10000.
                if (doneTimeMillis > totalTimeMillis) {
                    doneTimeMillis = totalTimeMillis;
                }
                markers.setProgressTimeMillis(doneTimeMillis);
                fireProcessingProgress(processing, markers, dest);
            }
        } else {
            //streaming: process until streaming ends, total time grows meanwhile
            mockup = new ProcessingMockup(0.25);
            mockup.setDelay(100L);
            long doneTimeMillis = 0;
            boolean done = false;
            while (!isStreamingEnd && !done) {
                totalTimeMillis = getTotalTimeMillis();
                JSONObject dataResp = new JSONObject();
                long procMillis = mockup.process(dataResp, totalTimeMillis - doneTimeMillis);
                nProcessingResults++;
                doneTimeMillis += procMillis;
                markers.setTotalTimeMillis(totalTimeMillis);
                markers.append(dataResp);
                if (maxProcessingResults != -1 && nProcessingResults >= maxProcessingResults) {
                    done = true;
                    markers.setProgressTimeMillis(totalTimeMillis);
                } else if (!isStreamingEnd) {
                    // While the stream is still open, progress stays one millisecond below the
                    // total, so the result does not look complete. The full total is reported only
                    // at the limit or after the streaming end.
                    markers.setProgressTimeMillis(totalTimeMillis - 1);
                } else {
                    markers.setProgressTimeMillis(totalTimeMillis);
                }
                fireProcessingProgress(processing, markers, dest);
            }
        }
        fireProcessingEnd(processing, markers, dest);
    }

}
